package com.cyderel.spirefit.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the half-hourly background sync alarm; hands each tick to SyncIntentService.
 */
class SyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SyncIntentService.enqueueWork(context, intent)
    }
}
