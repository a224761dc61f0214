/*
 * Focuses the email field and asks the activity to show the keyboard for it.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.showKeyboard

class FocusEmailRunnable(private val activity: WelcomeActivity): Runnable {
  override fun run() {
    activity.ui.emailField.requestFocus()
    activity.showKeyboard(activity.ui.emailField, 200)
  }
}
