/*
 * Runs after the sign-in animation completes and chooses the next screen by whether a password was
 * given. Without one, it shows the email-sent screen; with one, it stores the auth token and opens
 * the main screen.
 */
package com.cyderel.spirefit.activities

import android.app.ActivityOptions
import android.content.Intent
import com.cyderel.spirefit.App
import com.cyderel.spirefit.R
import com.cyderel.spirefit.components.SignInResponse
import rx.functions.Action0

internal class SignInSuccessAction(private val activity: WelcomeActivity,
                                   private val password: String?,
                                   private val parsedEmail: String,
                                   private val response: SignInResponse?) : Action0 {
    override fun call() {
        activity.ui.proceedButton.alpha = 1f
        // With no password, the user is only told an email was sent to parsedEmail, and this
        // activity is not finished.
        if (password == null) {
            val options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_partial_left).toBundle()
            val emailIntent = Intent(activity, EmailSentActivity::class.java)
            emailIntent.putExtra(EmailSentActivity.EXTRA_EMAIL_ADDRESS, parsedEmail)
            activity.startActivity(emailIntent, options)
        } else {
            //we have standard logon, so process things as such
            val authCache = App.authCache
            // A null response, or one without auth, stores a null token.
            authCache.value = response?.auth
            val options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_partial_left).toBundle()
            val mainIntent = Intent(activity, MainActivity::class.java)
            activity.startActivity(mainIntent, options)
            // Finishing here means back does not return to the welcome screen after signing in.
            activity.finishAfterTransition()
        }
    }

}
