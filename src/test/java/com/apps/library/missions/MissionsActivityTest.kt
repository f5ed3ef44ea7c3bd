/*
 * Checks the missions screen against a per-country missions config. setUp parses the config with
 * MissionManager's own Gson, initialises MissionManager with the application, and loads the VN
 * entry before each test, so both tests see its two missions. Days of use come from a first-usage
 * timestamp in MissionManager's prefs, which usedForDays backdates. The tests then click the claim
 * buttons and read the toasts and dialogs that result.
 */
package com.apps.library.missions

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.apps.library.missions.model.MissionInfo
import com.apps.library.missions.view.MissionsActivity
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MissionsActivityTest {
    /** The config's "missions" field, one entry per country. */
    private val configMissions = """{
      "VN": {"currency": "VND", "list": [
        {"id": "use3", "type": "usage_time", "title": "Use the app for 3 days", "day": 3, "earning": 1000},
        {"id": "listen", "type": "listen_time", "title": "Read 2 stories", "count": 2, "earning": 300}]},
      "default": {"currency": "USD", "list": [
        {"id": "d1", "type": "usage_time", "title": "Open the app", "day": 1, "earning": 1}]}}"""

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The TypeToken subclass keeps the Map<String, MissionInfo> type at runtime, which Gson
        // needs to build MissionInfo values.
        val missions: Map<String, MissionInfo> = MissionManager.getGson()
            .fromJson(configMissions, object : TypeToken<Map<String, MissionInfo>>() {}.type)
        MissionManager.init(app)
        // getValue throws if the config has no VN entry, so the test fails in setUp.
        MissionManager.setData(missions.getValue("VN"))
    }

    /**
     * Backdates the first use by days × 86,400,000 ms; for 4 days that is now − 345,600,000.
     * commit writes synchronously, so the value is stored before the next line reads it.
     */
    private fun usedForDays(days: Long) = MissionManager.getPrefs().edit()
        .putLong("com.apps.library.missions.FIRST_USAGE_TIME", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).commit()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out; !! makes that
     * fail at once.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun listsTheCountrysMissionsAndClaimsACompletedOneOnce() {
        // Four days of use exceed the 3-day mission, and the expected progress still shows 3/3.
        usedForDays(4)
        val activity = Robolectric.buildActivity(MissionsActivity::class.java).setup().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.list_mission)

        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Use the app for 3 days", text(row(list, 0), R.id.text_title))
        assertEquals("Progress: 3/3 (Completed)", text(row(list, 0), R.id.text_progress))
        // An earning of 1000 is expected with grouping, as "1,000", followed by the country's
        // currency.
        assertEquals("Reward: 1,000 VND", text(row(list, 0), R.id.text_earning))
        // Nothing has been read, so the listen mission shows 0 of 2 and its claim button is
        // disabled.
        assertEquals("Progress: 0/2", text(row(list, 1), R.id.text_progress))
        assertEquals(false, row(list, 1).findViewById<View>(R.id.button_claim).isEnabled)

        row(list, 0).findViewById<View>(R.id.button_claim).performClick()
        idle()
        assertEquals("Reward claimed", ShadowToast.getTextOfLatestToast())
        assertEquals(1000, MissionManager.getTotalReward())
        assertEquals(View.INVISIBLE, row(list, 0).findViewById<View>(R.id.button_claim).visibility)

        // The button is now INVISIBLE, but performClick still runs its listener, which must refuse
        // the repeat; the total stays 1000.
        row(list, 0).findViewById<View>(R.id.button_claim).performClick()
        assertEquals("This reward is already claimed", ShadowToast.getTextOfLatestToast())
        assertEquals(1000, MissionManager.getTotalReward())
    }

    @Test
    fun theTotalClaimIsRefusedBeforeTenDaysOfUse() {
        // Eight days of use are fewer than the ten the total claim needs.
        usedForDays(8)
        val activity = Robolectric.buildActivity(MissionsActivity::class.java).setup().get()
        idle()

        activity.findViewById<View>(R.id.snackbar_action).performClick()
        idle()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("Withdrawal is only allowed after 10 days of use.", message.text.toString())

        // From the tenth day on, the claim goes on; with no claim handler the app has no credit.
        usedForDays(10)
        // Exactly ten days meets the limit, so the same click now gets past the day check.
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        idle()
        val next = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("We have run out of rewards for now. Stop showing your earnings?", next.text.toString())
    }
}
