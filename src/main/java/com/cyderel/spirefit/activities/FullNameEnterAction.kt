/*
 * Makes pressing enter in the full-name field act as a tap on the proceed button.
 */
package com.cyderel.spirefit.activities

import android.widget.EditText

class FullNameEnterAction(private val activity: WelcomeActivity): (EditText) -> Unit {
  override fun invoke(field: EditText) {
    activity.ui.proceedButton.performClick()
  }
}
