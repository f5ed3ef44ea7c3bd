/*
 * Shows one stored notification entry per intent on the IntentService worker thread. With an id
 * extra it shows that entry; without one it picks a random entry, shows it, decrements its count
 * and asks AutoNotificationManager to schedule the next show. Notifications are built as in the
 * broadcast receiver, but with no subclass hook and no empty-uri check.
 */
package com.apps.library.auto.notification.library.services

import android.app.IntentService
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.apps.library.auto.notification.library.AutoNotificationManager
import com.apps.library.auto.notification.library.R
import com.apps.library.auto.notification.library.models.RealmData
import com.apps.library.auto.notification.library.notification.NotificationUtils
import com.bumptech.glide.Glide
import io.realm.kotlin.where

class ScheduleService : IntentService(ScheduleService::class.java.name) {

    companion object {
        private const val NOTIFICATION_CHANNEL = "auto-notification-channel"
        private const val NOTIFICATION_NAME = "Auto Notification Channel"
    }

    /**
     * The blocking Glide get relies on onHandleIntent running off the main thread; a failed or
     * non-http image leaves out the large icon.
     */
    private fun buildNotification(data: RealmData): Notification {
        var imageBitmap: Bitmap? = null
        val dataImage = data.image
        if (dataImage.isNotEmpty() && dataImage.startsWith("http")) {
            try {
                imageBitmap = Glide.with(this).asBitmap().load(dataImage).centerCrop().override(144).submit().get()
            } catch (e: Exception) {
                Log.e("AutoNotification", "Failed to get large image", e)
            }
        }
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(data.title)
                .setContentText(data.subtitle)
                .setContentIntent(createPendingIntent(data.uri))
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(longArrayOf(600L))
        if (imageBitmap != null) {
            builder.setLargeIcon(imageBitmap)
        }
        return builder.build()
    }

    private fun createPendingIntent(uri: String): PendingIntent {
        // Requires the app to have a launch intent; request code 0 with FLAG_UPDATE_CURRENT means
        // entries sharing a uri share one PendingIntent.
        val intent = packageManager.getLaunchIntentForPackage(packageName)!!
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(uri)
        intent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onHandleIntent(intent: Intent?) {
        AutoNotificationManager.getRealmInstance().use { realm ->
            val id = intent?.getStringExtra("id")
            // Targeted show: the count and the schedule stay untouched.
            if (id != null) {
                val data: RealmData = realm.where<RealmData>().equalTo("id", id).findFirst()!!
                val notification = buildNotification(data)
                NotificationUtils.showNotification(this, notification, SystemClock.uptimeMillis().toInt())
            } else {
                val results = realm.where<RealmData>().findAll()
                if (results.isEmpty()) {
                    Log.d("AutoNotification", "No data found. Notification will not be showed.")
                    // Returns from use only, so the Realm is still closed.
                    return@use
                }
                // Pick a random stored entry to show
                val data: RealmData = results.random()
                val notification = buildNotification(data)
                // On Android O and later the notification is posted through startForeground, and
                // stopForeground(false) drops the foreground state while leaving the notification
                // visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForeground(SystemClock.uptimeMillis().toInt(), notification)
                    stopForeground(false)
                } else {
                    NotificationUtils.showNotification(this, notification, SystemClock.uptimeMillis().toInt())
                }
                // The count is decremented, and the entry possibly deleted, before the next show
                // time is recomputed and the next interval is set.
                data.decreaseTime(1)
                AutoNotificationManager.updateMinNextShowTime()
                AutoNotificationManager.nextInterval(this)
            }
        }
    }
}
