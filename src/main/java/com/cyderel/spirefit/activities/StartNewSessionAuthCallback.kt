/*
 * Handles the result of an auth request on the welcome screen. A non-null Auth is stored on App,
 * and the code waits for the loading hex animation to finish. It then marks the cache invalidated
 * and runs a Gfit check, which opens MainActivity when it completes and GoogleFitActivity when it
 * fails. A null Auth waits for the animation to end and then returns the screen to the WELCOME
 * state. Every subscription is bound to the activity's DESTROY event, and each one is made before
 * stopAnimation is called.
 */
package com.cyderel.spirefit.activities

import android.app.ActivityOptions
import android.content.Intent
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Auth
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.utilities.BackedBoolean
import com.cyderel.spirefit.components.views.DoubleHexView
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.kotlin.bindUntilEvent
import rx.Subscriber
import rx.functions.Action1
import timber.log.Timber

internal class StartNewSessionAuthCallback (
      private val activity : WelcomeActivity
    , private val loadingHex : DoubleHexView
    , private val fadeIn : Boolean
) : Action1<Auth?> {
    override fun call(auth : Auth?) {
        if (auth != null) {
            // User and token are stored before any navigation, so they are already set when
            // MainActivity or GoogleFitActivity starts.
            App.user = auth.user
            App.token = auth.jwt

            // If loadingObservable is null, the safe calls skip the subscription, so no navigation
            // happens. Binding until DESTROY drops the callbacks once the activity is destroyed.
            loadingHex.loadingObservable?.bindUntilEvent(activity, ActivityEvent.DESTROY).apply {
                this?.subscribe(
                    StartSessionTickAction,
                    {},
                    {
                        // Once the loading animation has finished, move on to the next screen
                        try {
                            BackedBoolean("cacheInvalidated", App.current).value = true

                            // fadeIn picks the fade pair, otherwise a slide-from-right pair. Both
                            // Gfit outcomes reuse this one bundle.
                            var bundle = if(fadeIn) ActivityOptions.makeCustomAnimation(
                                activity,
                                R.anim.fade_in,
                                R.anim.fade_out)
                                .toBundle()
                            else ActivityOptions.makeCustomAnimation(
                                activity,
                                R.anim.slide_in_right,
                                R.anim.slide_out_partial_left)
                                .toBundle()

                            Gfit(activity, false, object : Subscriber<Int>() {
                                override fun onNext(ignored : Int?) {}

                                override fun onCompleted() {
                                    // Controls are re-enabled just before leaving, because the
                                    // success path keeps them disabled until navigation actually
                                    // starts.
                                    activity.setAllEnabled(true)

                                    val intent = Intent(activity, MainActivity::class.java)
                                    activity.startActivity(intent, bundle)
                                    // finishAfterTransition removes the welcome activity once the
                                    // transition has played, so Back does not return to it.
                                    activity.finishAfterTransition()
                                }

                                override fun onError(e : Throwable) {
                                    activity.setAllEnabled(true)

                                    // A Gfit error sends the user to GoogleFitActivity instead of
                                    // MainActivity, with the same animation.
                                    val intent = Intent(activity, GoogleFitActivity::class.java)
                                    activity.startActivity(intent, bundle)
                                    activity.finishAfterTransition()
                                }
                            })
                        } catch (e : Exception) {
                            // This catch covers only exceptions thrown while setting up the
                            // transition. The user stays on the welcome screen with its controls
                            // usable again.
                            activity.setAllEnabled(true)

                            Timber.w(e, "Error while transitioning to MainActivity")
                        }
                    }
                )

            }

            loadingHex.stopAnimation()
        } else {
            // With no Auth, the code still waits for the animation to complete, then restores the
            // WELCOME state after a 200 ms delay posted on the splash hex.
            loadingHex.loadingObservable?.bindUntilEvent(activity, ActivityEvent.DESTROY).apply {
                this?.subscribe(
                    {},
                    {},
                    { activity.ui.splashHex.postDelayed({ activity.renderUiState(activity.ui, WelcomeActivity.UiState.WELCOME) }, 200) }
                )
            }

            loadingHex.stopAnimation()
            // Here controls are re-enabled right away rather than after the animation, since no
            // navigation follows.
            activity.setAllEnabled(true)
        }
    }
}
