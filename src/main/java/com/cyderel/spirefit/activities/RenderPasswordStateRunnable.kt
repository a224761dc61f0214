/*
 * When run, renders the activity's UI in the LOGIN_EMAIL_PASSWORD state.
 */
package com.cyderel.spirefit.activities

class RenderPasswordStateRunnable(private val activity: WelcomeActivity): Runnable {
  override fun run() {
    activity.renderUiState(activity.ui, WelcomeActivity.UiState.LOGIN_EMAIL_PASSWORD)
  }
}
