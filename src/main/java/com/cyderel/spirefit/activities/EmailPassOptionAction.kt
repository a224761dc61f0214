/*
 * Switches the login form between email-only and email-plus-password sign-in when the option
 * button fires. From the email state it relabels the button to offer a magic link and moves to the
 * password state. Otherwise it resets the password field, relabels the button to offer the
 * password and moves back to the email state.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.setUnderlinedText

import rx.functions.Action1

class EmailPassOptionAction(private val activity: WelcomeActivity): Action1<Unit> {
  override fun call(it: Unit?) {
    val isEmailState = activity.uiState == WelcomeActivity.UiState.LOGIN_EMAIL
    var buttonText: String
    activity.ui.run {
      if (isEmailState) {
        buttonText = "Send me a magic link to sign in"
        emailPassOptionButton.setUnderlinedText(buttonText)
        // The re-render is posted to the button's queue, so it runs after this handler returns.
        emailPassOptionButton.post(RenderPasswordStateRunnable(activity))
      } else {
        activity.reset(passwordField)
        buttonText = "Use my password to sign in"
        emailPassOptionButton.setUnderlinedText(buttonText)
        emailPassOptionButton.post(RenderEmailStateRunnable(activity))
      }
    }
  }
}
