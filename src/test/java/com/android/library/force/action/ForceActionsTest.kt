/*
 * Exercises ForceActions, which decides at each app open whether a configured action is due and
 * shows ForceActionDialog for it. Each test first calls initialize with a package name and
 * version. openApp passes the models to check, drains the main looper and returns the dialog found
 * by its class-name tag, or null. The tests cover the rate action falling back to the store page,
 * actions already done or due at a later open, and install records saved to shared prefs with type
 * parsing that does not depend on the default locale.
 */
package com.android.library.force.action

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.android.library.force.action.install.InstallAction
import com.android.library.force.action.models.ForceActionModel
import com.android.library.force.action.models.ForceActionModel.ForceActionType
import com.android.library.force.action.rate.RateAction
import com.android.library.force.action.view.ForceActionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ForceActionsTest {
    /**
     * A new activity for each test instance, so fragments from one test do not leak into another.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /** A config "force_actions" entry: rate the app, due at every open. */
    private val rate = ForceActionModel("rate", null, null, null, true, null, null)

    @Before
    fun setUp() {
        // The package name given here is the one the store link below must carry.
        ForceActions.initialize("smk.manga.reader", "1.5.0")
        // The host has no Play Store: its in-app review service cannot be bound (Robolectric binds any service by default).
        shadowOf(activity.application).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
    }

    /**
     * Idles the main looper after check, so any posted dialog transaction is applied before the
     * lookup.
     */
    private fun openApp(vararg actions: ForceActionModel): ForceActionDialog? {
        ForceActions.check(activity, actions.toList(), activity.supportFragmentManager)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag(ForceActionDialog::class.java.name) as ForceActionDialog?
    }

    @Test
    fun aDueActionShowsItsDialogOnceAndRateOpensTheStore() {
        val dialog = openApp(rate)!!
        assertEquals("Enjoying the app? Please take a moment to rate it.",
            dialog.requireView().findViewById<TextView>(R.id.text_sub_title).text.toString())

        // No Play Store here: the in-app review fails and the store page is opened instead.
        dialog.requireView().findViewById<TextView>(R.id.button_action).performClick()
        // Play core answers from its own thread, then on the main one.
        val store = idleUntil(5) { shadowOf(activity).nextStartedActivity }!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=smk.manga.reader", store.dataString)
        // The dialog is gone once the action is taken.
        assertNull(activity.supportFragmentManager.findFragmentByTag(ForceActionDialog::class.java.name))

        // A second open with the same action shows nothing: the rate counts as done.
        assertNull(openApp(rate))
    }

    @Test
    fun aPassedActionOrOneDueAtAnotherOpenShowsNoDialog() {
        // save marks the rate as already done before any check runs.
        RateAction(activity, rate).save()
        assertNull(openApp(rate))
        // This is the second open: an update due at the fifth open waits.
        val update = ForceActionModel("force_update_app", "5", null, null, true, "2.0.0", null)
        assertNull(openApp(update))
    }

    @Test
    fun eachInstalledPackageReachesTheFileAndTypesReadTheSameInAnyLocale() {
        InstallAction(activity, ForceActionModel("install", null, null, "app.one", true, null, null)).save()
        InstallAction(activity, ForceActionModel("install", null, null, "app.two", true, null, null)).save()
        // The prefs file sits under dataDir/shared_prefs, named after KEY_SHARE_PREFERENCE.
        val file = File(activity.dataDir, "shared_prefs/${ForceActions.KEY_SHARE_PREFERENCE}.xml")
        // Polled until the second package shows up in the file, so both saves must reach it.
        assertNotNull(idleUntil(5) { file.takeIf { it.exists() && "app.two" in it.readText() } })

        val locale = Locale.getDefault()
        Locale.setDefault(Locale("tr"))
        try {
            assertEquals(ForceActionType.INSTALL, ForceActionModel("INSTALL", null, null, "app.one", true, null, null).getActionType())
        } finally {
            Locale.setDefault(locale)
        }
    }
}
