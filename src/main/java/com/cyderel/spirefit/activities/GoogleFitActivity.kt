/*
 * Shows the Google Fit onboarding screen and sends the user onward once they either connect or
 * skip. onCreate builds the layout from GoogleFitActivityUi first, because the click streams read
 * that UI's connectButton and skipButton fields. A connect click hands a Subscriber to Gfit. Only
 * that subscriber's onCompleted moves on: onError shows a message in the UI's coordinator layout,
 * and onNext values are ignored. Both paths choose the next screen the same way: profile editing
 * in welcome-flow mode when the user has no name, otherwise the main screen.
 */
package com.cyderel.spirefit.activities

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.Gfit
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventType
import org.jetbrains.anko.setContentView
import rx.Subscriber

class GoogleFitActivity : SpireFitActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setScreenName(EventType.SCREEN_GOOGLE_FIT)
        val ui = GoogleFitActivityUi()
        // This must run before the click bindings below, since it fills the UI's lateinit button
        // fields.
        ui.setContentView(this)

        val connectButtonClicks = RxView.clicks(ui.connectButton).map(VoidToUnit)
        connectButtonClicks.subscribe({
            // Each click builds a new Subscriber, and the screen only changes when that subscriber
            // completes.
            Gfit(this, true, object : Subscriber<Int>() {
                override fun onNext(t: Int?) {

                }

                override fun onCompleted() {
                    val options = ActivityOptions.makeCustomAnimation(
                            this@GoogleFitActivity,
                            R.anim.slide_in_right,
                            R.anim.slide_out_partial_left)
                            .toBundle()

                    // This is true when there is no user and also when the user's name is null;
                    // either case opens EditProfileActivity with the welcome-flow extra.
                    if (App.user?.name == null) {
                        val intent = Intent(this@GoogleFitActivity, EditProfileActivity::class.java)
                        intent.putExtra(EditProfileActivity.EXTRA_IS_WELCOME_FLOW, true)
                        startActivity(intent, options)
                        // Finishes this activity once the transition ends, so Back does not return
                        // to this screen.
                        finishAfterTransition()
                    } else {
                        val intent = Intent(this@GoogleFitActivity, MainActivity::class.java)
                        startActivity(intent, options)
                        finishAfterTransition()
                    }
                }

                override fun onError(e: Throwable) {
                    // The user stays on this screen, and a later click starts a fresh attempt.
                    ui.coordinatorLayout.showRoveMessage("Error while connecting to Google Fit", true)
                }
            })
        })

        val skipButtonClicks = RxView.clicks(ui.skipButton).map(VoidToUnit)
        skipButtonClicks.subscribe {
            // The skip is recorded on App before navigating, whichever screen follows.
            App.skippedGoogle = true

            val options = ActivityOptions.makeCustomAnimation(
                    this,
                    R.anim.slide_in_right,
                    R.anim.slide_out_partial_left)
                    .toBundle()

            if (App.user?.name == null) {
                val intent = Intent(this, EditProfileActivity::class.java)
                intent.putExtra(EditProfileActivity.EXTRA_IS_WELCOME_FLOW, true)
                startActivity(intent, options)
                finishAfterTransition()
            } else {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent, options)
                finishAfterTransition()
            }
        }
    }
}
