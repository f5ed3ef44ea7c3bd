/*
 * Drives MainActivity's settings screen under Robolectric and checks what each preference does:
 * the pro gate and recolouring of the theme dialog, the language switch and restart, backup and
 * restore of history and favourites, reset, and the purchase and licence paths that leave the user
 * free. freshProcess clears the IAP singletons and MainActivity's static flags before every test.
 * launch must come before settings: it starts StandInServer and blocks on a forced config fetch,
 * and only then builds the activity. settings then opens the nested PrefsFragment, and pick
 * answers the account chooser.
 */
package com.android.apps.views.fragments.setting

import android.accounts.AccountManager
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.util.TypedValue
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import com.android.apps.R
import com.android.apps.model.MANGA_READER
import com.android.apps.model.Story
import com.android.apps.realm.RealmDB
import com.android.apps.realm.addFavorite
import com.android.apps.realm.addHistory
import com.android.apps.realm.getRealmListStory
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.iap.IAPRepository
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.put
import com.android.apps.views.activities.main.MainActivity
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.android.apps.views.activities.main.MainScreen.tapDrawer
import com.android.apps.views.activities.splashscreen.SplashScreenActivity
import com.android.apps.views.fragments.dialogfragment.DialogPaypalPayment
import com.android.apps.views.fragments.dialogfragment.DialogTheme
import com.apps.android.library.iab.client.IAPClient
import com.apps.android.library.iab.view.PaymentBottomSheetDialogFragment
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so it is resolved on each access rather than stored when the test instance is
     * built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Preferences.default
    /**
     * Account name that pick hands back, and that the backup lookup and the payment page URL are
     * checked against.
     */
    private val email = "reader@example.com"

    @Before
    fun freshProcess() {
        // A new process on Android: the singletons and MainActivity's flags start empty.
        for ((type, field) in listOf(IAPClient::class.java to "INSTANCE", IAPRepository::class.java to "instance")) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // These static flags would otherwise keep the values an earlier test left in the same JVM,
        // so each is reset before launching.
        MainActivity.clickRestore = false; MainActivity.clickBackupData = false; MainActivity.restore = false
        // English is pinned, so the English summary and the checked index 0 in the language test
        // hold.
        prefs.put("LANGUAGE", "en")
    }

    @After
    fun down() = StandInServer.stop()

    /**
     * Blocks until the forced config fetch emits its first value, so the config is in place before
     * MainActivity is created. A second call within one test stands for restarting the app.
     */
    private fun launch(): ActivityController<MainActivity> {
        StandInServer.start()
        ConfigRepository.getInstance().fetchConfig(app, true).blockingFirst()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Opens settings from the drawer, then polls until the last SettingFragment holds a
     * PrefsFragment among its children. The !! fails the test if idleUntil gives up with null.
     */
    private fun settings(main: MainActivity): PrefsFragment {
        tapDrawer(main, main.getString(R.string.main_settings))
        return idleUntil { main.supportFragmentManager.fragments.filterIsInstance<SettingFragment>().lastOrNull()?.childFragmentManager?.fragments?.filterIsInstance<PrefsFragment>()?.firstOrNull() }!!
    }

    /**
     * Throws if the key is not on the preference screen.
     */
    private fun PrefsFragment.tap(key: String) = findPreference<Preference>(key)!!.performClick()

    /** The system account chooser answers the last started pick with [email]. */
    private fun pick(main: MainActivity) {
        // Peeks at the last startActivityForResult call without removing it. receiveResult then
        // delivers the OK result under that call's request code.
        val chooser = shadowOf(main).peekNextStartedActivityForResult().intent
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email))
    }

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()

    /**
     * With resolveRefs true, data holds the resolved ARGB int, so it compares directly with
     * ContextCompat.getColor.
     */
    private fun colorPrimary(activity: Activity) = TypedValue().also { activity.theme.resolveAttribute(R.attr.colorPrimary, it, true) }.data

    @Test
    fun darkThemeIsProOnlyForAFreeUserWhenTheConfigSellsPro() {
        val main = launch().get()
        settings(main).tap("theme")
        // The dialog is looked up by its class name as tag, and polled until its view exists.
        val dialog = idleUntil { main.supportFragmentManager.findFragmentByTag(DialogTheme::class.java.name)?.view }!!
        assertFalse(dialog.findViewById<RadioButton>(R.id.dark).isEnabled)
        assertTrue(dialog.findViewById<RadioButton>(R.id.dark).text.endsWith(main.getString(R.string.text_only_pro_version)))
    }

    @Test
    fun aProUserSwitchesTheMainScreenBetweenLightAndDark() {
        // Stored before launch, so the activity starts as pro.
        prefs.put("PRO_VERSION", 1)
        val controller = launch()
        // Before any choice, the screen uses the light primary colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), colorPrimary(controller.get()))
        settings(controller.get()).tap("theme")
        // Dark, then light in the dialog that comes back with the recreated screen
        for ((choice, color) in listOf(R.id.dark to R.color.color_dark_mode, R.id.light to R.color.colorPrimary)) {
            // Re-read on each round, because a theme choice recreates the activity and the
            // controller then returns the new one.
            val main = controller.get()
            val dialog = idleUntil { main.supportFragmentManager.findFragmentByTag(DialogTheme::class.java.name)?.view }!!
            assertTrue(dialog.findViewById<RadioButton>(R.id.dark).isEnabled)
            dialog.findViewById<RadioButton>(choice).performClick()
            // Waits until the controller holds an activity other than main, then reads that
            // activity's colour. This keeps the old activity's colour from passing the check.
            assertEquals(ContextCompat.getColor(app, color), idleUntil { colorPrimary(controller.get()).takeIf { controller.get() !== main } })
        }
    }

    @Test
    fun theLanguageSwitchesAmongTheConfigSourcesAndTheScreensFollow() {
        val main = launch().get()
        val screen = settings(main)
        // English, because freshProcess stored en.
        assertEquals("English", screen.findPreference<Preference>("language")!!.summary)
        screen.tap("language")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(0, dialog.listView.checkedItemPosition)
        assertEquals("Tiếng Việt", dialog.listView.adapter.getItem(2))
        // Item 2 stores vi, starts SplashScreenActivity and finishes main, as the next lines
        // assert.
        dialog.listView.performItemClick(null, 2, 2)
        assertEquals("vi", prefs["LANGUAGE", ""])
        assertEquals(SplashScreenActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        // The restarted app shows its screens in the new language
        val again = settings(launch().get())
        // The second launch reads the stored vi, so both title and summary come out in Vietnamese.
        assertEquals("Ngôn ngữ", again.findPreference<Preference>("language")!!.title)
        assertEquals("Tiếng Việt", again.findPreference<Preference>("language")!!.summary)
    }

    /**
     * A pair of history URLs (first) and favourite URLs (second), read from a Realm instance that
     * use closes afterwards.
     */
    private fun keptStories() = Realm.getDefaultInstance().use { r -> r.getRealmListStory().let { it.realmListHistory.map { s -> s.url } to it.realmListFavorite.map { s -> s.url } } }

    @Test
    fun backupStoresHistoryAndFavouritesForThePickedAccountAndRestoreBringsThemBack() {
        val main = launch().get()
        Realm.getDefaultInstance().use { r ->
            RealmDB.resetData(r)
            // resetData runs first, so these are the only two stories kept.
            r.addHistory(Story(name = "Moon Garden", url = "https://mangakakalot.com/manga/moon-garden"))
            r.addFavorite(Story(name = "Iron Fist Academy", url = "https://readmanganato.com/manga-iron-fist-academy"))
        }
        // Snapshot taken before the backup, to compare with what restore brings back.
        val kept = keptStories()
        settings(main).tap("backup_restore")
        pick(main)
        // runCatching turns a failed request into null, so idleUntil keeps polling until the
        // account's backup can be read.
        val stored = idleUntil { runCatching { URL("https://iab-server.example/user?email=$email&source=$MANGA_READER").readText() }.getOrNull() }!!
        // The stored body is the failure message, shown if either story is missing.
        assertTrue(stored, "moon-garden" in stored && "iron-fist-academy" in stored)

        // A fresh install: no database, no account; backup and restore with the same account
        Realm.getDefaultInstance().use { RealmDB.resetData(it) }
        // Clears the IAP library's prefs, so no account is remembered.
        app.getSharedPreferences("com.apps.android.library.iab.client.IAP_PREFS", 0).edit().clear().commit()
        // Drops the IAPClient singleton again, so the next launch builds a new one.
        IAPClient::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val fresh = launch().get()
        settings(fresh).tap("backup_restore")
        pick(fresh)
        // Waits for restored history, then requires both lists to equal the snapshot, order
        // included.
        assertEquals(kept, idleUntil { keptStories().takeIf { it.first.isNotEmpty() } })
    }

    @Test
    fun resetDataEmptiesHistoryAndFavourites() {
        val main = launch().get()
        Realm.getDefaultInstance().use { r ->
            r.addHistory(Story(name = "Moon Garden", url = "https://mangakakalot.com/manga/moon-garden"))
            // The same story goes into both lists.
            r.addFavorite(Story(name = "Moon Garden", url = "https://mangakakalot.com/manga/moon-garden"))
        }
        settings(main).tap("reset_data")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // Polls until history is empty, then requires favourites to be empty too.
        assertEquals(emptyList<String>() to emptyList<String>(), idleUntil { keptStories().takeIf { it.first.isEmpty() } })
    }

    @Test
    fun restorePurchaseIsRefusedAndGooglePlayAnswersUnpaid() {
        val main = launch().get()
        settings(main).tap("restore_puchase")
        pick(main)
        // The licence server refuses; outside the PayPal countries the Google Play upgrade is offered
        val offer = idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }!!
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // No store on this device: the purchase never starts and the app stays free
        idleUntil(3) { null }
        // -1 is the default, so the key was never written.
        assertEquals(-1, prefs["PRO_VERSION", -1])
    }

    @Test
    fun thePayPalPathIsRefusedByTheLicenceServer() {
        val main = launch().get()
        settings(main).tap("upgrade_pro_version")
        pick(main)
        val paypal = idleUntil { main.supportFragmentManager.findFragmentByTag(DialogPaypalPayment::class.java.name)?.view }!!
        assertEquals("9.99$ / ${main.getString(R.string.text_year)}", paypal.findViewById<android.widget.TextView>(R.id.year).text.toString())
        paypal.findViewById<android.view.View>(R.id.block_year).performClick()
        // Clicking the yearly block leads to the library's payment bottom sheet, which is found by
        // type.
        val sheet = idleUntil { main.supportFragmentManager.fragments.filterIsInstance<PaymentBottomSheetDialogFragment>().firstOrNull()?.view }!!
        // The payment page's cancel link, as the web view reports it
        val web = sheet.findViewById<android.webkit.WebView>(com.apps.android.library.iab.R.id.web_view)
        // The loaded payment page carries the picked account in its query.
        assertTrue(shadowOf(web).lastLoadedUrl.contains("email=$email"))
        // Calls the web view client directly, as if the page had navigated to the failure URL.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://iab-server.example/payment/failed")
        idleUntil { main.supportFragmentManager.findFragmentByTag(DialogPaypalPayment::class.java.name).takeIf { it == null } ?: true }
        // After the failure, MainActivity is started.
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(-1, prefs["PRO_VERSION", -1])
    }

    @Test
    fun anExpiredTrialShowsItsPopupOnce() {
        // Written before launch, so the activity that starts reads this trial time.
        prefs.put("trial_time", System.currentTimeMillis() + 30_000)
        val main = launch().get()
        // Waits for the first AppCompat dialog shown, which is the trial popup.
        val popup = idleUntil { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().firstOrNull() }!!
        assertTrue(popup.isShowing)
        // The countdown ends again (the row rebound): no second popup
        main.blockStoryAdapter.blockProVersion!!.onTrialTimeExpire()
        // Lets the main looper drain any work the callback posted.
        idleUntil { null }
        // getShownDialogs keeps every dialog shown during the test, so a count of one means no
        // second popup appeared.
        assertEquals(1, ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().size)
    }
}
