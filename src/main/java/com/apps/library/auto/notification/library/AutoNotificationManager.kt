/*
 * Schedules one-shot wake-up alarms that broadcast to a receiver class, and stores notification
 * entries in a named Realm database. init must run first, because the other methods read the
 * lateinit preferences and Realm configuration it sets. start arms the first alarm after the
 * initial delay, and nextInterval arms each later one. Both pass the candidate time through
 * checkRule, which applies the floor saved by updateMinNextShowTime and the allowed hour window.
 * The chosen time is saved in preferences so showDataDialog can display it; that dialog also lists
 * the stored entries and can broadcast one of them right away or after a short delay.
 */
package com.apps.library.auto.notification.library

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import com.apps.library.auto.notification.library.adapter.DataAdapter
import com.apps.library.auto.notification.library.broadcast.ScheduleBroadcastReceiver
import com.apps.library.auto.notification.library.models.RealmData
import com.apps.library.auto.notification.library.module.NotificationModule
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.kotlin.where
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

object AutoNotificationManager {

    private const val PREFS_NAME = "auto_notification"
    private const val NOTIFICATION_SCHEDULED_SHOW_TIME = "notification_scheduled_show_time"
    private const val NOTIFICATION_SHOW_TIME = "notification_next_show_time"

    /**
     * Defaults: the first alarm comes 8 hours after start and later alarms 2 days apart. Both
     * values are in milliseconds because they are added to timeInMillis.
     */
    private var firstTimeDelay =  TimeUnit.HOURS.toMillis(8)
    private var nextInterval = TimeUnit.DAYS.toMillis(2)
    /**
     * The window runs from hour 8 to hour 21, and both ends count, so any time up to 21:59 is
     * allowed.
     */
    private var showTimeRange = arrayOf(8, 21)
    private lateinit var realmConfig: RealmConfiguration

    private var notificationClass: Class<*> = ScheduleBroadcastReceiver::class.java
    private var alarmManager: AlarmManager? = null
    private lateinit var pref : SharedPreferences

    /**
     * The alarm manager and preferences are set only on the first call, but the Realm
     * configuration is rebuilt on every call.
     */
    fun init(context: Context) {
        if (alarmManager == null) {
            alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        Realm.init(context)
        realmConfig = RealmConfiguration.Builder()
            .name("auto-notification")
            .modules(NotificationModule())
            .build()
    }

    /**
     * Both values are milliseconds and are not validated; a zero first delay makes start aim at
     * the current time before checkRule adjusts it.
     */
    fun setTimeInfo(first: Long, interval: Long) {
        this.firstTimeDelay = first
        this.nextInterval = interval
    }

    /**
     * The values are compared with HOUR_OF_DAY (0–23). Out-of-range times are moved to from,
     * whether they fall early or late.
     */
    fun setHourRangeRule(from: Int, to: Int) {
        this.showTimeRange = arrayOf(from, to)
    }

    fun getRealmInstance(): Realm {
        return Realm.getInstance(realmConfig)
    }

    fun start(context: Context) {
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.timeInMillis += this.firstTimeDelay

        checkRule(cal)

        val nextTime = cal.timeInMillis
        pref.edit{
            this.putLong(NOTIFICATION_SCHEDULED_SHOW_TIME, nextTime)
        }

        // Cancelling first drops an alarm armed earlier; the matching works because every call
        // builds the same request code and intent.
        alarmManager?.cancel(getPendingIntent(context))
        alarmManager?.set(AlarmManager.RTC_WAKEUP, nextTime, getPendingIntent(context))
    }

    fun nextInterval(context: Context) {
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(System.currentTimeMillis())
        cal.timeInMillis += nextInterval
        checkRule(cal)

        val nextTime = cal.timeInMillis
        pref.edit{
            this.putLong(NOTIFICATION_SCHEDULED_SHOW_TIME, nextTime)
        }

        // Setting an alarm with an equal PendingIntent replaces any earlier one, so no cancel is
        // needed here.
        alarmManager?.set(AlarmManager.RTC_WAKEUP, nextTime, getPendingIntent(context))
    }

    /**
     * Saves now plus the interval as the floor that checkRule enforces on later scheduling.
     */
    internal fun updateMinNextShowTime() {
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(System.currentTimeMillis())
        cal.timeInMillis += this.nextInterval
        pref.edit{
            this.putLong(NOTIFICATION_SHOW_TIME, cal.timeInMillis)
        }
    }

    private fun getMinNextShowTime(): Long {
        // If nothing has been saved, the floor is simply the current time.
        return pref.getLong(NOTIFICATION_SHOW_TIME, System.currentTimeMillis())
    }

    // Keeps the time at or after the minimum next show time and moves it into the allowed hour range
    private fun checkRule(cal: Calendar) {
        // Example: at 15:00 with the 8-hour delay the candidate is 23:00. That is past the floor,
        // but hour 23 is above 21, so it moves to 08:00 the next day. At 10:00 the candidate is
        // 18:00 and stays as it is.
        if (cal.timeInMillis < getMinNextShowTime()) {
            cal.timeInMillis = getMinNextShowTime()
        }

        val from = showTimeRange[0]
        val to = showTimeRange[1]
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        if (from <= hour && to >= hour) {
            Log.d("AutoNotification", "Rule apply return true, apply value")
            return
        } else {
            Log.d("AutoNotification", "Rule apply return false, reset value to rule ")
            when {
                // Before the window starts, the time stays on the same day at hour from.
                hour < from -> {
                    resetCalendarToHour(cal, from, false)
                }
                hour > to -> {
                    resetCalendarToHour(cal, from, true)
                }
            }
        }
    }

    private fun resetCalendarToHour(cal: Calendar, hour: Int, nextDay: Boolean) {
        // Adding 24 hours before setting the hour moves the result to the next day. Milliseconds
        // are not cleared.
        if (nextDay) cal.add(Calendar.HOUR, 24)
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
    }

    fun setCustomNotificationClass(clazz: Class<*>) {
        this.notificationClass = clazz
    }

    fun showDataDialog(context: Context) {
        // copyFromRealm detaches the results, so the list can still be used after use closes the
        // instance.
        val dataList = getRealmInstance().use { instance ->
            instance.copyFromRealm((instance.where<RealmData>()).findAll())
        }

        val alertText = SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(
            Calendar.getInstance().apply {
                // Defaults to 0 when no alarm has been scheduled, so the title then shows the
                // epoch in the local time zone.
                this.setTimeInMillis(pref.getLong(NOTIFICATION_SCHEDULED_SHOW_TIME, 0))
            }.time)
        val text = "Next push notification time: $alertText"

        AlertDialog.Builder(context)
            .setTitle(text)
            .setAdapter(DataAdapter(context, dataList)) { dialog, position ->
                dialog.dismiss()
                // position indexes dataList because the adapter was built from that same list.
                forcePushNotification(context, dataList[position])
            }
            .setNeutralButton("Delay 15s") {dialog, _ ->
                dialog.dismiss()
                // With no data stored there is nothing to schedule.
                val data = dataList.randomOrNull() ?: return@setNeutralButton
                val time: Long = System.currentTimeMillis() + 15000

                // PendingIntent matching ignores extras, so this shares the request-code-0
                // PendingIntent used by start. FLAG_UPDATE_CURRENT adds the id, and this alarm
                // replaces any pending scheduled one.
                alarmManager?.set(AlarmManager.RTC_WAKEUP, time, getPendingIntent(context, data))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton("Random") {dialog, _ ->
                dialog.dismiss()
                dataList.randomOrNull()?.let { forcePushNotification(context, it) }
            }
            .show()
    }

    fun forcePushNotification(context: Context, data: RealmData) {
        // The broadcast goes out right away and carries the entry's id under the key "id".
        val intent = Intent(context, notificationClass)
        intent.putExtra("id", data.id)
        context.sendBroadcast(intent)
    }

    private fun getPendingIntent(context: Context): PendingIntent {
        // It has no extras and uses request code 0; start and nextInterval both depend on it
        // staying identical between calls.
        return PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, notificationClass),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun getPendingIntent(context: Context, data: RealmData): PendingIntent {
        val intent = Intent(context, notificationClass)
        intent.putExtra("id", data.id)

        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * createObject throws when the primary key already exists. The catch logs it and the
     * transaction commits with no change, so existing ids keep their old values.
     */
    fun updateData(id:String, title: String, subtitle: String, image: String, uri: String, times: Int) {
        getRealmInstance().use { instance ->
            instance.beginTransaction()
             try {
                 instance.createObject(RealmData::class.java, id).apply {
                         this.title = title
                         this.subtitle = subtitle
                         this.image = image
                         this.uri = uri
                         this.times = times
                     }
            } catch (ex: Exception) {
                Log.d("AutoNotificationManager", "Failed to update data. Data with id=$id is existed")
            }

            instance.commitTransaction()
        }
    }

    fun removeNotification(id: String) {
        getRealmInstance().use {instance ->
            instance.executeTransaction {
                // If no entry has the id, the transaction completes without changing anything.
                it.where<RealmData>().equalTo("id", id).findFirst()?.apply {
                    this.deleteFromRealm()
                }
            }
        }
    }
}
