/*
 * Handles a successful account creation. It records a success event, restores the proceed button
 * to full opacity, and opens the email-sent screen for the parsed address.
 */
package com.cyderel.spirefit.activities

import android.app.ActivityOptions
import android.content.Intent
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.UserResponse
import com.cyderel.spirefit.components.tracking.EventResult
import com.cyderel.spirefit.components.tracking.EventType
import rx.functions.Action1

internal class SignUpSuccessAction(private val activity: WelcomeActivity,
                                   private val ui: WelcomeActivityUi,
                                   private val parsedEmail: String) : Action1<UserResponse?> {
    /**
     * The UserResponse itself is not read; only parsedEmail is passed on.
     */
    override fun call(it: UserResponse?) {
        activity.trackEvent(EventType.EVENT_SIGNUP, EventResult.SUCCESS)
        ui.proceedButton.alpha = 1f

        val options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_partial_left).toBundle()
        val emailIntent = Intent(activity, EmailSentActivity::class.java)
        emailIntent.putExtra(EmailSentActivity.EXTRA_EMAIL_ADDRESS, parsedEmail)
        // This activity is not finished, so back returns to the welcome screen.
        activity.startActivity(emailIntent, options)
    }

}
