/*
 * After auth is cleared, syncs the token to the wearable through a new WearCommunication and then
 * logs a debug message. The Boolean result is ignored.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.WearCommunication

import rx.functions.Action1

import timber.log.Timber

class SyncTokenAfterClearAction(private val activity: WelcomeActivity): Action1<Boolean> {
  override fun call(it: Boolean?) {
    WearCommunication(activity).syncTokenToWear()
    Timber.d("User auth credentials have been cleared")
  }
}
