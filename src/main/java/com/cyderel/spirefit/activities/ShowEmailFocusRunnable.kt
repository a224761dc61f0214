/*
 * Only in the two email login states, schedules the email field to take focus 500 ms later through
 * the form layout.
 */
package com.cyderel.spirefit.activities

class ShowEmailFocusRunnable(private val activity: WelcomeActivity): Runnable {
  override fun run() {
    val showInput = activity.uiState == WelcomeActivity.UiState.LOGIN_EMAIL
        || activity.uiState == WelcomeActivity.UiState.LOGIN_EMAIL_PASSWORD
    if (showInput) activity.formLayout.postDelayed(FocusEmailRunnable(activity), 500)
  }
}
