/*
 * Maps every emitted Unit to the SIGNUP UI state.
 */
package com.cyderel.spirefit.activities

import rx.functions.Func1

object SignupStateMapper: Func1<Unit,WelcomeActivity.UiState> {
  override fun call(it: Unit?) = WelcomeActivity.UiState.SIGNUP
}
