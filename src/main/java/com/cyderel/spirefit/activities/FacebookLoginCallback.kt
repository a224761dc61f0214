/*
 * Handles the result of a Facebook login started from the welcome screen. On success it sends the
 * current Facebook access token and the device timezone to the API to get app auth, then stores
 * that auth and starts a session. On cancel, on a Facebook error or on a failed exchange, it stops
 * the loading hex and enables the screen again. Both failure paths also show a message and log a
 * warning.
 */
package com.cyderel.spirefit.activities

import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.cyderel.spirefit.App
import com.cyderel.spirefit.components.Core
import com.cyderel.spirefit.components.SignInFacebookBody
import com.cyderel.spirefit.components.User
import com.cyderel.spirefit.components.appCurrentTimezone
import com.cyderel.spirefit.components.showRoveMessage
import com.cyderel.spirefit.components.views.DoubleHexView

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class FacebookLoginCallback(private val activity: WelcomeActivity, private val loadingHex: DoubleHexView): FacebookCallback<LoginResult> {
  override fun onSuccess(result: LoginResult?) {
    // The token is read from the SDK's current access token, not from the login result.
    val accessToken = AccessToken.getCurrentAccessToken()
    val signInBody = SignInFacebookBody(accessToken.token, User(timezone = appCurrentTimezone().id))
    // The request runs on the IO scheduler and both callbacks run on the main thread, because both
    // of them touch views.
    Core.api.service.signInFacebook(signInBody).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
      { response ->
        App.authCache.value = response?.auth
        // Auth is stored before the session starts, and a null response stores a null auth.
        activity.startNewSession(loadingHex)
      },
      {
        activity.ui.coordinatorLayout.showRoveMessage("Error while signing in with Facebook")
        loadingHex.stopAnimation()
        activity.setAllEnabled(true)
        Timber.w(it, "Facebook Rove login error")
      }
    )
  }

  /**
   * Cancelling only restores the UI, with no message and no log.
   */
  override fun onCancel() {
    loadingHex.stopAnimation()
    activity.setAllEnabled(true)
  }

  override fun onError(error: FacebookException?) {
    activity.ui.coordinatorLayout.showRoveMessage("Unable to log in with Facebook")
    loadingHex.stopAnimation()
    activity.setAllEnabled(true)
    Timber.w(error, "Facebook login error")
  }
}
