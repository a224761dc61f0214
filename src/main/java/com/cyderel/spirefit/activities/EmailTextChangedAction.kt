/*
 * On every change to the email text, resets the email field and binds enter again so it triggers
 * the proceed button.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.onEnter

import rx.functions.Action1

class EmailTextChangedAction(private val activity: WelcomeActivity): Action1<CharSequence?> {
  override fun call(it: CharSequence?) {
    activity.reset(activity.ui.emailField)
    activity.ui.emailField.onEnter(EmailEnterAction(activity))
  }
}
