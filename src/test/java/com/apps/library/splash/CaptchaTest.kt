/*
 * Shows the captcha on a SplashView inside a plain Activity and answers it through the view's own
 * field and button. The onClose callback counts closings. Empty or wrong answers must leave the
 * count at 0 and set an error, the shown code must close it once and remove the CaptchaView child,
 * and a second showCaptchaView call must close at once without adding the view again.
 */
package com.apps.library.splash

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.apps.library.splash.captcha.CaptchaView
import com.apps.library.splash.view.SplashView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptchaTest {
    @Test
    fun theCaptchaRefusesAnEmptyOrWrongAnswerAndAcceptsTheShownCode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The theme is set before SplashView is built, so its inflated Material widgets find their
        // attributes.
        activity.setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar)
        val splash = SplashView(activity)
        activity.setContentView(splash)
        var closed = 0
        splash.showCaptchaView(onClose = { closed++ })

        fun answer(text: String) {
            splash.findViewById<EditText>(R.id.edit_captcha_answer).setText(text)
            splash.findViewById<TextView>(R.id.button_captcha_confirm).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun shownCode() = splash.findViewById<TextView>(R.id.text_captcha_code).text.toString()

        assertEquals(5, shownCode().length)
        answer("")
        // Six characters that start with the code must still be refused, so matching the start of
        // the answer is not enough.
        answer(shownCode() + "X")
        assertEquals(0, closed)
        assertNotNull(splash.findViewById<EditText>(R.id.edit_captcha_answer).error)

        answer(shownCode())
        assertEquals(1, closed)
        assertNull(findCaptcha(splash))

        // Solved once, it is not asked again unless forced.
        splash.showCaptchaView(onClose = { closed++ })
        assertEquals(2, closed)
        assertNull(findCaptcha(splash))
    }

    /**
     * Looks only at the splash view's direct children.
     */
    private fun findCaptcha(splash: SplashView) =
        (0 until splash.childCount).map { splash.getChildAt(it) }.firstOrNull { it is CaptchaView }
}
