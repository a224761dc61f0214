/*
 * Clears stored auth asynchronously. On success it syncs the token to the wearable, and on failure
 * it logs a warning.
 */
package com.cyderel.spirefit.activities

import com.cyderel.spirefit.App

class ResetSessionAction(private val activity: WelcomeActivity): () -> Unit {
  override fun invoke() {
    clearAuth()
  }

  fun clearAuth() {
    App.authCache.clearAsync().subscribe(SyncTokenAfterClearAction(activity), ClearAuthErrorAction)
  }
}
