/*
 * On click, starts a Facebook login with a hex spinner chosen by screen state. It disables the
 * screen, logs out any earlier Facebook session, asks for profile and email permission and
 * registers the callback that later restores the UI.
 */
package com.cyderel.spirefit.activities

import com.facebook.login.LoginManager
import com.cyderel.spirefit.R

import rx.functions.Action1

class FacebookLoginClick(private val activity: WelcomeActivity): Action1<Unit> {
  override fun call(it: Unit?) {
    // Every state other than WELCOME uses the login hex.
    val hex = if (activity.uiState == WelcomeActivity.UiState.WELCOME) activity.ui.welcomeHex else activity.ui.loginHex
    hex.startAnimation()
    activity.setAllEnabled(false)
    LoginManager.getInstance().run {
      logOut()
      logInWithReadPermissions(activity, mutableListOf("public_profile", "email"))
      registerCallback(activity.callbackManager, FacebookLoginCallback(activity, hex))
    }
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
  }
}
