/*
 * Checks that the Play licence check, with no store available, emits false within 10 seconds and
 * leaves the pro flag off in the default preferences.
 */
package com.android.apps.repository.iap

import android.os.Looper
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.isPro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IAPRepositoryTest {
    @Test
    fun withNoStoreTheLicenceCheckAnswersUnpaid() {
        val answer = IAPRepository.getInstance(RuntimeEnvironment.getApplication()).connectionGooglePlay(true)
            .timeout(10, TimeUnit.SECONDS).blockingFirst()
        // Runs work posted to the main looper before isPro is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, answer)
        assertFalse(Preferences.default.isPro)
    }
}
