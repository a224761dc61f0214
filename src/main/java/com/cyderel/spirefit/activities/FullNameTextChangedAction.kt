/*
 * On every change to the full-name text, resets that field and binds enter again so it triggers
 * the proceed button.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.onEnter

import rx.functions.Action1

class FullNameTextChangedAction(private val activity: WelcomeActivity): Action1<CharSequence?> {
  override fun call(it: CharSequence?) {
    activity.reset(activity.ui.fullNameField)
    activity.ui.fullNameField.onEnter(FullNameEnterAction(activity))
  }
}
