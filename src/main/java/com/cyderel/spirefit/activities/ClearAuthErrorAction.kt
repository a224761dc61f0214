/*
 * Logs a warning for any error raised while clearing auth during logout.
 */
package com.cyderel.spirefit.activities

import rx.functions.Action1

import timber.log.Timber

object ClearAuthErrorAction: Action1<Throwable> {
  override fun call(it: Throwable) {
    Timber.w(it, "Unable to clear auth while logging out")
  }
}
