/*
 * Handles a sign-in response. It clears email focus, hides the keyboard, and records a success
 * event. It then waits for the login view's loading stream to complete before SignInSuccessAction
 * navigates.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.SignInResponse
import com.cyderel.spirefit.components.tracking.EventResult
import com.cyderel.spirefit.components.tracking.EventType
import com.cyderel.spirefit.hideKeyboard
import rx.functions.Action1

internal class SignInAction(private val activity: WelcomeActivity,
                            private val password: String?,
                            private val parsedEmail: String) : Action1<SignInResponse?> {
    override fun call(it: SignInResponse?) {
        activity.ui.emailField.clearFocus()
        activity.hideKeyboard(activity.ui.coordinatorLayout)
        activity.trackEvent(EventType.EVENT_SIGNIN, EventResult.SUCCESS)
        // Errors are ignored, and nothing runs if loadingObservable is null.
        activity.ui.loginHex.loadingObservable?.toCompletable()
                ?.subscribe(SignInSuccessAction(activity, password, parsedEmail, it), SignInIgnoreErrorAction)
        // Loading is switched off right away, not when the stream completes.
        activity.setLoading(false)
    }
}
