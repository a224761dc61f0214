package com.cyderel.spirefit

import android.content.Context
import timber.log.Timber

/**
 * Keeps a paired watch signed in with the phone's session. This build carries no wearable API, so
 * there is never a watch to reach and the sync only reports what it would send.
 */
class WearCommunication(private val context: Context) {
    fun syncTokenToWear() {
        Timber.d("No wear device to sync with; session token is ${if (App.token == null) "cleared" else "set"}")
    }
}
