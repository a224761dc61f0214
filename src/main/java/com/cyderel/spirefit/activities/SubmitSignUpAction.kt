/*
 * Submits the sign-up form. It dims the proceed button, lets an email prefix switch the API
 * environment, then posts a new user with name, email and timezone. The request runs on IO,
 * reports on the main thread, and stops at activity destroy. It hands off to SignUpSuccessAction
 * or SignUpErrorAction.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.appCurrentTimezone
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.kotlin.bindUntilEvent
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

internal class SubmitSignUpAction(val activity: WelcomeActivity, private val ui: WelcomeActivityUi) : Action1<Boolean> {
    override fun call(it: Boolean?) {
        ui.proceedButton.alpha = 0.5f

        //handle special dev envs in email
        val emailSegments = ui.emailField.text.toString().split(":")
        // Only a first segment listed in VALID_ENVIRONMENTS switches the API. Any other input with
        // colons just uses its last segment as the email.
        if (emailSegments.size > 1 && Core.api.VALID_ENVIRONMENTS.contains(emailSegments.first())) {
            // For example, l:HOST:EMAIL gives three segments and points the API at HOST on port
            // 4001, while l:EMAIL uses DEFAULT_LOCAL_HOST.
            if (emailSegments.first() == "l") {
                //handle specially encoded local ip
                if (emailSegments.size == 3) {
                    Core.api.ROOT_URL.value = "http://${emailSegments[1]}:4001"
                } else {
                    Core.api.ROOT_URL.value = WelcomeActivity.DEFAULT_LOCAL_HOST
                }
            } else {
                Core.api.ROOT_URL.value = "https://api.${emailSegments.first()}.fitapp.example"
            }
            // Rebuilding applies the new root before createMe uses the service below.
            Core.api.rebuildService()
        }
        val parsedEmail = emailSegments.last()

        Core.api.service.createMe(User(name = ui.fullNameField.text.toString(),
                        email = parsedEmail,
                        timezone = appCurrentTimezone().id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(activity, ActivityEvent.DESTROY)
                .subscribe(SignUpSuccessAction(activity, ui, parsedEmail), SignUpErrorAction(activity, ui))
    }

}
