/*
 * Runs when the splash loading stream completes. It marks the cache as invalidated, connects
 * Google Fit, and routes the user by the outcome: to the main screen, to profile setup, or to the
 * Google Fit screen. Each route starts the next activity with a slide-in animation and finishes
 * this one after the transition.
 */
package com.cyderel.spirefit.activities

import android.app.ActivityOptions
import android.content.Intent
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.utilities.BackedBoolean
import rx.Subscriber
import rx.functions.Action0
import timber.log.Timber

internal class LoadingDoneAction(private val activity: WelcomeActivity) : Action0 {
    override fun call() {
        try {
            // The cacheInvalidated flag is set before the Fit connection starts.
            BackedBoolean("cacheInvalidated", App.current).value = true
            // Built once and shared by all three routes below.
            val options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_partial_left).toBundle()
            //connect Google Fit, then route the user depending on the outcome
            Gfit(activity, false, object : Subscriber<Int>() {
                // Progress values are ignored; only completion or error decides the route.
                override fun onNext(t: Int?) {
                }

                override fun onCompleted() {
                    //users without a name still have to fill in their profile
                    App.user?.name?.let {
                        val mainIntent = Intent(activity, MainActivity::class.java)
                        activity.startActivity(mainIntent, options)
                        activity.finishAfterTransition()
                    } ?: run {
                        val profileIntent = Intent(activity, EditProfileActivity::class.java)
                        profileIntent.putExtra(EditProfileActivity.EXTRA_IS_WELCOME_FLOW, true)
                        activity.startActivity(profileIntent, options)
                        activity.finishAfterTransition()
                    }
                }

                // Any Fit connection error sends the user to GoogleFitActivity instead of the main
                // flow.
                override fun onError(e: Throwable) {
                    val googleFitIntent = Intent(activity, GoogleFitActivity::class.java)
                    activity.startActivity(googleFitIntent, options)
                    activity.finishAfterTransition()
                }
            })
        } catch (e: Exception) {
            // An exception during setup is only logged, and this activity stays open.
            Timber.e(e, e.message)
        }
    }
}
