/*
 * On every change to the password text, resets that field and binds enter again so it triggers the
 * proceed button.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.onEnter

import rx.functions.Action1

class PasswordTextChangedAction(private val activity: WelcomeActivity): Action1<CharSequence?> {
  override fun call(it: CharSequence?) {
    activity.reset(activity.ui.passwordField)
    activity.ui.passwordField.onEnter(PasswordEnterAction(activity))
  }
}
