package com.apps.library.auto.notification.library.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

/**
 * Channel set-up and posting for the scheduled notifications (ScheduleBroadcastReceiver,
 * ScheduleService).
 */
object NotificationUtils {

    /** Channels exist from Android O on; creating an existing one again only updates its name. */
    fun createNotificationChannel(context: Context, id: String, name: String, description: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH lets notifications pop up as heads-up; once the channel exists, the
            // user's setting for it wins over this value.
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
            channel.description = description
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * Posting again with the same id replaces the earlier notification rather than adding one.
     */
    fun showNotification(context: Context, notification: Notification, id: Int) {
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
