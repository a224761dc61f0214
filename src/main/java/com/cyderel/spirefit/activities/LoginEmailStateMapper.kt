/*
 * Maps every emitted Unit to the LOGIN_EMAIL UI state.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func1

object LoginEmailStateMapper: Func1<Unit,WelcomeActivity.UiState> {
  override fun call(it: Unit?) = WelcomeActivity.UiState.LOGIN_EMAIL
}
