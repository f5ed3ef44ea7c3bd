/*
 * Tests the auto notification library against the app. A favourite set from a story's detail fires
 * through the scheduled alarm and posts a notification, and tapping it reopens the story through a
 * deep link. The data dialog's buttons do nothing when nothing is stored. ScheduleService still
 * notifies when the cover image fails to load. Before each test, freshProcess clears
 * AutoNotificationManager's static alarmManager and runs init again with this test's application.
 * Each test then empties the library's Realm.
 */
package com.apps.library.auto.notification.library

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import com.android.apps.R
import com.android.apps.model.Story
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.put
import com.android.apps.views.activities.main.MainActivity
import com.android.apps.views.activities.main.MainScreen
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.android.apps.views.activities.main.MainScreen.launch
import com.android.apps.views.fragments.storydetail.StoryDetailFragment
import com.android.apps.views.fragments.storydetail.openStory
import com.apps.library.auto.notification.library.services.ScheduleService
import com.apps.library.manga_reading_view.ReaderHostActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.lang.reflect.InvocationTargetException

@RunWith(RobolectricTestRunner::class)
class AutoNotificationTest {
    /**
     * A getter, so it is resolved on each access rather than stored when the test instance is
     * built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() {
        // A new process on Android: the manager's alarm service and prefs are this test's application's.
        AutoNotificationManager::class.java.getDeclaredField("alarmManager").apply { isAccessible = true }.set(null, null)
        // init runs after the field is cleared, so it takes this application's alarm service.
        AutoNotificationManager.init(app)
    }

    @After
    fun down() = StandInServer.stop()

    @Test
    fun aFavouriteEntryFiresThroughTheAlarmAndItsNotificationOpensTheStory() {
        // Emptied, so the only entry is the favourite added below.
        AutoNotificationManager.getRealmInstance().use { realm -> realm.executeTransaction { it.deleteAll() } }
        Preferences.default.put("LANGUAGE", "en")
        val main = launch()
        val detail = openStory(main, "Iron Fist Academy")
        detail.requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.performIdentifierAction(R.id.favorite, 0)

        // The alarm the app set at start-up fires.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        // Sending the PendingIntent does what the alarm would do when it fires.
        alarm.operation!!.send()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = idleUntil { notifications.allNotifications.firstOrNull() }!!
        assertEquals(app.getString(R.string.title_favorite_notification), notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        // The notification's text is the favourite story's name.
        assertEquals("Iron Fist Academy", notification.extras.getString(NotificationCompat.EXTRA_TEXT))

        // Its tap opens the launcher with the story's deep link, which the splash hands to the main screen.
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The tap targets the package's launcher activity.
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, tap.component)
        // The app was left meanwhile: its first screen is gone when the tap comes.
        idleUntil(1) { null }
        // The first MainActivity is closed before the tap is replayed.
        MainScreen.close()
        // The server is started again before the new activity loads the story.
        StandInServer.start()
        // The notification intent's data is passed as a VIEW intent, as the launcher would receive
        // it.
        val opened = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, tap.data)).setup().get()
        // A longer limit of 60, since the deep link has to load the story before the detail
        // appears.
        val story = idleUntil(60) { opened.supportFragmentManager.fragments.filterIsInstance<StoryDetailFragment>().firstOrNull() }!!
        assertEquals("Iron Fist Academy", idleUntil {
            story.view?.findViewById<TextView>(R.id.story_title)?.text?.toString()?.takeIf { it.isNotEmpty() }
        })
        // The deep link carries the story URL in its url query parameter.
        assertEquals("https://readmanganato.com/manga-iron-fist-academy", Uri.parse(tap.dataString).getQueryParameter("url"))
        // Reflection reads the detail's private story field to confirm it holds that URL.
        assertEquals("https://readmanganato.com/manga-iron-fist-academy", (StoryDetailFragment::class.java.getDeclaredField("story").apply { isAccessible = true }.get(story) as Story).url)
    }

    @Test
    fun theDataDialogsButtonsDoNothingWhenNothingIsStored() {
        AutoNotificationManager.getRealmInstance().use { realm -> realm.executeTransaction { it.deleteAll() } }
        // ReaderHostActivity only hosts the dialog here.
        val activity = Robolectric.buildActivity(ReaderHostActivity::class.java).setup().get()
        // The dialog is shown anew for each button: neutral first, then positive.
        for (button in listOf(DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE)) {
            AutoNotificationManager.showDataDialog(activity)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // With nothing stored, neither button schedules an alarm or sends a broadcast.
        assertNull(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm())
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun theServiceStillNotifiesWhenTheImageCannotLoad() {
        AutoNotificationManager.getRealmInstance().use { realm -> realm.executeTransaction { it.deleteAll() } }
        // Stores an entry with id moon whose image URL cannot load.
        AutoNotificationManager.updateData("moon", "Moon Garden", "New chapter", "https://mangakakalot.com/no-such-cover.jpg", "https://mangakakalot.com/manga/moon-garden", 3)
        // Only create runs; onHandleIntent is called directly below rather than through a start
        // command.
        val service = Robolectric.buildService(ScheduleService::class.java).create().get()
        var failure: Throwable? = null
        // The sites are down, so the image load fails; the service runs this on its worker thread.
        Thread {
            try {
                // onHandleIntent is protected, hence the reflection. invoke wraps anything it
                // throws in InvocationTargetException, and the cause is kept as failure.
                ScheduleService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java).apply { isAccessible = true }
                    .invoke(service, Intent().putExtra("id", "moon"))
            } catch (e: InvocationTargetException) {
                failure = e.cause
            }
        }.apply { start(); join() }
        assertNull(failure)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Exactly one notification must be posted, titled with the story name.
        assertEquals("Moon Garden", notifications.single().extras.getString(NotificationCompat.EXTRA_TITLE))
    }
}
