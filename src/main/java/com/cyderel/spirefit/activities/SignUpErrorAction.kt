/*
 * Reports a failed sign-up: records a failure event, restores the proceed button's opacity, and
 * shows an error message.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.tracking.EventResult
import com.cyderel.spirefit.components.tracking.EventType
import retrofit2.HttpException
import rx.functions.Action1
import timber.log.Timber

internal class SignUpErrorAction(private val activity: WelcomeActivity, private val ui: WelcomeActivityUi) : Action1<Throwable> {
    override fun call(it: Throwable) {
        activity.trackEvent(EventType.EVENT_SIGNUP, EventResult.FAILURE)
        ui.proceedButton.alpha = 1f
        // An HTTP error's response body goes to processValidationError, and null is passed if
        // there is no response.
        if (it is HttpException) {
            activity.processValidationError(it.response()?.errorBody())
            showRoveMessage(ui.coordinatorLayout, "Unable to create account")
        } else {
            // Any other failure is logged with its stack trace, and its message is shown to the
            // user.
            Timber.w(it, "Error while attempting to sign up")
            showRoveMessage(ui.coordinatorLayout, "Unable to create account: ${it.message}", false, true)
        }
    }

}
