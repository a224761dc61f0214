/*
 * Clears auth even when the preceding step fails, then logs the error as a warning about the
 * registration-token unsubscribe.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

import timber.log.Timber

class ResetSessionOnErrorAction(private val resetSession: ResetSessionAction): Action1<Throwable?> {
  override fun call(it: Throwable?) {
    resetSession.clearAuth()
    Timber.w(it, "Error while unsubscribing registration token on logout")
  }
}
