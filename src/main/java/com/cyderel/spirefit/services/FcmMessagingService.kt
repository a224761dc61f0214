package com.cyderel.spirefit.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cyderel.spirefit.R
import com.cyderel.spirefit.activities.StarterActivity
import com.cyderel.spirefit.components.Core

import timber.log.Timber

/**
 * A [FirebaseMessagingService] that listens for remote messages and shows them as notification alerts.
 **/
class FcmMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * The same request code is reused for every notification, so each one opens the same
         * StarterActivity intent.
         */
        val NOTIFICATION_REQUEST_CODE = 77777
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        Timber.d("Received notification message: ${remoteMessage?.notification}")

        val body = remoteMessage?.notification?.body
        // Messages with no notification body or title, such as data-only messages, are logged but
        // not shown.
        if (body != null) {
            val title = remoteMessage.notification?.title
            if (title != null) {
                showNotification(title, body, remoteMessage.notification?.tag, null)
            }
        }
    }

    /**
     * Creates and shows an alert notification about some event.
     *
     * @param title     Notification's title.
     * @param message   Notification's content.
     * @param tag       Notification's tag (needed when adding multiple of the same notification).
     * @param bmp       A bitmap attached to the message (currently unused).
     **/
    private fun showNotification(title: String, message: String, tag: String?, bmp: Bitmap? = null) {
        val notification = NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setColor(Core.theme.backgroundGradientEnd)
                .setStyle(NotificationCompat.BigTextStyle())
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_REQUEST_CODE, Intent(this, StarterActivity::class.java).setAction(StarterActivity.ACTION_SHOW_MET_GOAL), 0))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (tag != null) {
            // The id is random in 0..100000, so notifications with the same tag usually add a new
            // alert instead of replacing one; two of them can collide by chance.
            notificationManager.notify(tag, Math.round(Math.random() * 100000).toInt(), notification)
        }
        else {
            notificationManager.notify(Math.round(Math.random() * 100000).toInt(), notification)
        }
    }
}
