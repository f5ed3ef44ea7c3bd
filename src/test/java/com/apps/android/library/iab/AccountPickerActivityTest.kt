/*
 * Checks that AccountPickerActivity, with one account in the shadow AccountManager, finishes with
 * RESULT_OK and that account's name once the first row of its list is clicked.
 */
package com.apps.android.library.iab

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.view.ViewGroup
import android.widget.ListView
import com.apps.android.library.iab.view.AccountPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountPickerActivityTest {
    @Test
    fun aPickedAccountIsReturnedAsAnOkResult() {
        // Added before the activity is built, so its list holds this account at row 0.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(Account("reader@example.com", "com.google"))
        val activity = Robolectric.buildActivity(AccountPickerActivity::class.java).setup().get()

        // The screen is built in code: a LinearLayout holding the account list and a cancel button.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (layout.getChildAt(0) as ListView).performItemClick(null, 0, 0)

        // The result is read from the activity's shadow, which records setResult.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("reader@example.com", shadowOf(activity).resultIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
    }
}
