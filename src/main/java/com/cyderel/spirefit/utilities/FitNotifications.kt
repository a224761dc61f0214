/*
 * Posts a simple notification with a title, text and the app's small icon, doing nothing when the
 * context is null.
 */
package com.cyderel.spirefit.utilities

import android.app.NotificationManager
import android.content.Context
import android.support.v4.app.NotificationCompat

import com.cyderel.spirefit.R

class FitNotifications {
    companion object {
        fun sendNotification(context: Context?, title: String, content: String) {
            context?.let {
                val notifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Reusing the id 1001 means each call replaces the notification from the previous
                // call instead of adding another.
                notifyMgr.notify(1001,
                        NotificationCompat.Builder(context)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setSmallIcon(R.drawable.notification_icon)
                            .build())

            }
        }
    }
}
