/*
 * When run, renders the activity's UI in the LOGIN_EMAIL state.
 */
package com.cyderel.spirefit.activities

class RenderEmailStateRunnable(private val activity: WelcomeActivity): Runnable {
  override fun run() {
    activity.ui.run {
      activity.renderUiState(this, WelcomeActivity.UiState.LOGIN_EMAIL)
    }
  }
}
