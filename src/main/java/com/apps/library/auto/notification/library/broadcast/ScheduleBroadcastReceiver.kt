/*
 * Shows a stored notification entry when a broadcast arrives, either the one named by the intent's
 * id extra or a random one. onReceive creates the channel, then moves the Realm work and
 * notification building to a background thread kept alive by goAsync. Subclasses may supply their
 * own notification through buildCustomNotification; otherwise the default is built from the
 * entry's text, image and uri. Only the random path decrements the entry's count and asks
 * AutoNotificationManager to schedule the next show.
 */
package com.apps.library.auto.notification.library.broadcast

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.apps.library.auto.notification.library.AutoNotificationManager
import com.apps.library.auto.notification.library.R
import com.apps.library.auto.notification.library.models.RealmData
import com.apps.library.auto.notification.library.notification.NotificationUtils
import com.bumptech.glide.Glide
import io.realm.kotlin.where

open class ScheduleBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val NOTIFICATION_CHANNEL = "auto-notification-channel"
        private const val NOTIFICATION_NAME = "Auto Notification Channel"
    }

    private fun buildNotification(context: Context, data: RealmData): Notification {
        var imageBitmap: Bitmap? = null
        val dataImage = data.image
        // Only strings starting with http are fetched; the blocking get needs the background
        // thread started in onReceive, and any failure just drops the large icon.
        if (dataImage.isNotEmpty() && dataImage.startsWith("http")) {
            try {
                imageBitmap = Glide.with(context).asBitmap().load(dataImage).centerCrop().override(144).submit().get()
            } catch (e: Exception) {
                Log.e("AutoNotification", "Failed to get large image", e)
            }
        }
        val builder = NotificationCompat.Builder(context, getNotificationChannelId())
                .setContentTitle(data.title)
                .setContentText(data.subtitle)
                .setContentIntent(createPendingIntent(context, data.uri))
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(longArrayOf(600L))
        if (imageBitmap != null) {
            builder.setLargeIcon(imageBitmap)
        }
        return builder.build()
    }

    protected fun getNotificationChannelId(): String {
        return NOTIFICATION_CHANNEL
    }

    /**
     * Returns null on any exception. The uri takes part in intent matching, so different uris get
     * separate PendingIntents under request code 0, while a repeated uri reuses and updates one.
     */
    protected fun createPendingIntent(context: Context, uri: String): PendingIntent? {
        try {
            val intent: Intent? = context.packageManager?.getLaunchIntentForPackage(context.packageName)
            if (intent != null) {
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(uri)
                intent.flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            }
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } catch (e: Exception) {
            return null
        }

    }

    override fun onReceive(context: Context, intent: Intent) {
        NotificationUtils.createNotificationChannel(context, getNotificationChannelId(), NOTIFICATION_NAME, "")
        // The work runs on a new thread because image loading blocks and Realm is queried here;
        // goAsync keeps the process alive until it finishes.
        val pendingResult = goAsync()
        Thread {
            AutoNotificationManager.getRealmInstance().use { realm ->
                val id = intent.getStringExtra("id")
                // Targeted show: the entry is displayed, but its count and the schedule stay
                // unchanged.
                if (id != null) {
                    val data: RealmData = realm.where<RealmData>().equalTo("id", id).findFirst()!!
                    (buildCustomNotification(context, data.id)
                            ?: data.uri.takeIf { it.isNotEmpty() }?.let { buildNotification(context, data) })?.let {
                        // A custom notification wins; the default is built only for a non-empty
                        // uri, and if neither exists nothing is posted. Uptime cast to Int gives
                        // each post its own id, so earlier notifications are not replaced.
                        NotificationUtils.showNotification(context, it, SystemClock.uptimeMillis().toInt())
                    }
                } else {
                    val results = realm.where<RealmData>().findAll()
                    if (results.isEmpty()) {
                        Log.d("AutoNotification", "No data found. Notification will not be showed.")
                        // Leaves only the use block, so the Realm is closed and
                        // pendingResult.finish still runs.
                        return@use
                    }
                    // Pick a random stored entry to show
                    val data: RealmData = results.random()
                    (buildCustomNotification(context, data.id)
                            ?: data.uri.takeIf { it.isNotEmpty() }?.let { buildNotification(context, data) })?.run {
                        NotificationUtils.showNotification(context, this, SystemClock.uptimeMillis().toInt())
                        // Runs only when a notification was posted; decreaseTime opens a
                        // transaction on this thread's Realm and may delete the entry.
                        data.decreaseTime(1)
                        AutoNotificationManager.updateMinNextShowTime()
                        AutoNotificationManager.nextInterval(context)
                    }
                }
            }
            pendingResult.finish()
        }.start()
    }

    /**
     * Subclass hook, called on the background thread with the entry id; a non-null result replaces
     * the default notification.
     */
    open fun buildCustomNotification(context: Context, id: String): Notification? {
        return null
    }
}
