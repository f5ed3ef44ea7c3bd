package com.android.apps.views.activities.splashscreen

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.apps.R
import com.android.apps.extensions.ChangeLanguage
import com.android.apps.extensions.readAssets
import com.android.apps.repository.location.LocationRepository
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.isExpireTrialTime
import com.android.apps.utils.prefs.put
import com.android.apps.utils.prefs.trialTime
import com.android.apps.views.activities.main.MainActivity
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is built, so down() can undo a test's Locale.setDefault.
     */
    private val locale = Locale.getDefault()

    @Before
    fun up() = StandInServer.start()

    @After
    fun down() {
        // Cleared so a country set by one test cannot leak into the next.
        System.clearProperty("standin.country")
        Locale.setDefault(locale)
        StandInServer.stop()
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()

    /**
     * Reads started activities from the application's shadow, because the splash may start
     * MainActivity from any context.
     */
    private fun nextActivity() = idleUntil { shadowOf(app).nextStartedActivity }

    /** The config server down and this config (the asset's, changed) cached from an earlier start. */
    private fun cachedConfigServerDown(change: JsonObject.() -> Unit) {
        StandInServer.stop()
        // The bundled config.json, parsed and then edited by the caller's block.
        val config = JsonParser.parseString(readAssets(app, "config.json")).asJsonObject.apply(change)
        // Stored as a JSON string under the key the splash reads its config from, so the launch
        // sees the edited values.
        Preferences.default.put("com.android.apps.utils.default.UIConfig.data", config.toString())
    }

    @Test
    fun firstStartTakesConfigAndLanguageFromTheServedConfig() {
        System.setProperty("standin.country", "JP")
        Locale.setDefault(Locale.FRANCE)
        val splash = launch()
        assertEquals(MainActivity::class.java.name, nextActivity()?.component?.className)
        assertTrue(splash.isFinishing)
        assertEquals("JP", LocationRepository.getInstance(app).location)
        assertEquals("ja", ChangeLanguage.getLang())
        // The served config has replaced the cached one; the check only looks for a string that
        // the served config contains.
        assertTrue(Preferences.default["com.android.apps.utils.default.UIConfig.data", ""].contains("manga1001"))
    }

    @Test
    fun serverDownTakesTheAssetAndTheDefaultCountryAndForwardsTheDeepLink() {
        StandInServer.stop()
        // Even with a Japanese default locale, the expected country is "US" and the language "en",
        // so the locale does not decide either.
        Locale.setDefault(Locale.JAPAN)
        val link = Uri.parse("manga://story?url=https://mangakakalot.com/manga/moon-garden")
        launch(Intent(Intent.ACTION_VIEW, link))
        val main = nextActivity()
        assertEquals(MainActivity::class.java.name, main?.component?.className)
        // The deep link's URI must arrive unchanged as MainActivity's data.
        assertEquals(link, main?.data)
        assertEquals("US", LocationRepository.getInstance(app).location)
        assertEquals("en", ChangeLanguage.getLang())
    }

    @Test
    fun forcedUpdateStopsAtTheUpdateDialog() {
        cachedConfigServerDown { getAsJsonObject("force_update").addProperty("enable", true) }
        val splash = launch()
        val dialog = idleUntil { ShadowDialog.getLatestDialog() as AlertDialog? }!!
        // The dialog text must be the force_update string resource.
        assertEquals(app.getString(R.string.force_update), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // While the dialog is up the splash starts nothing.
        assertNull(idleUntil(1) { shadowOf(app).nextStartedActivity })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the positive button leaves the splash, by opening the store page, and the splash
        // finishes.
        assertEquals("market://details?id=smk.manga.reader", nextActivity()?.data.toString())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun captchaKeepsTheSplashUntilTheRightAnswer() {
        cachedConfigServerDown { addProperty("captcha", true) }
        val splash = launch()
        val answer = idleUntil { splash.findViewById<EditText>(R.id.edit_captcha_answer) }!!
        // A wrong answer is entered first; the short wait after confirming shows it starts
        // nothing.
        answer.setText("?")
        splash.findViewById<TextView>(R.id.button_captcha_confirm).performClick()
        assertNull(idleUntil(1) { shadowOf(app).nextStartedActivity })
        // Copying the shown code into the answer field is the right answer, which lets the splash
        // move on.
        answer.setText(splash.findViewById<TextView>(R.id.text_captcha_code).text)
        splash.findViewById<TextView>(R.id.button_captcha_confirm).performClick()
        assertEquals(MainActivity::class.java.name, nextActivity()?.component?.className)
        // The open counter is 1 after the first launch that got past the captcha.
        assertEquals(1, Preferences.default["OPEN_APP_TIMES", 0])
    }

    @Test
    fun trialDeadlineIsStoredOnceAndExpiresOncePast() {
        // trial_time is given in seconds: 30 × 86400 = 2,592,000 s, which is 2,592,000,000 ms.
        cachedConfigServerDown { addProperty("trial_time", 30 * 86400) }
        val start = System.currentTimeMillis()
        launch()
        assertNotNull(nextActivity())
        val deadline = Preferences.default.trialTime!!
        // The stored deadline is in milliseconds and at least start plus 30 days.
        assertTrue(deadline >= start + 30 * 86400_000L)
        launch()
        assertNotNull(nextActivity())
        // A second launch leaves the deadline unchanged, so it is written only once.
        assertEquals(deadline, Preferences.default.trialTime)
        assertFalse(Preferences.default.isExpireTrialTime)
        // Moving the stored deadline one millisecond into the past and launching again makes the
        // trial count as expired.
        Preferences.default.put("trial_time", System.currentTimeMillis() - 1)
        launch()
        assertTrue(Preferences.default.isExpireTrialTime)
    }
}
