package com.android.apps

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.File
import java.time.Duration

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`), also the start-up smoke test: Robolectric
 * plays the Android host. With the stand-in servers up, the host has created MainApplication; this starts
 * the manifest's launcher activity with the launcher intent and then, as the host does, builds each
 * activity the app starts, until a screen starts no other. Each screen reached is saved as
 * target/start/NN-Name.png and what it shows (title, texts, list items, a dialog) goes to target/start/start.log.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Wiped when the test starts, so the pictures and the log describe only this run.
     */
    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }
    private val log = StringBuilder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        StandInServer.start()
        log.append("application: ${app.javaClass.name}\n")
        // The same launcher intent Android uses. It is null when the manifest declares no launcher
        // activity.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val screens = mutableListOf<String>()
        try {
            // The cap of 8 screens ends a loop of screens that start each other.
            while (intent != null && screens.size < 8) {
                val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                val activity = Robolectric.buildActivity(type, intent).setup().get()
                intent = settle(activity)
                screens += type.simpleName
                record(activity, "%02d-%s".format(screens.size, type.simpleName))
                if (intent != null) log.append("  starts: $intent\n")
            }
        } finally {
            // The servers stop even when a screen fails to build.
            StandInServer.stop()
        }
        File(out, "start.log").writeText(log.toString())
        print(log)
        // Passes only when more than one screen was reached and the last one started nothing. The
        // whole log is the failure message.
        assertTrue(log.toString(), screens.size > 1 && intent == null)
    }

    /** Runs the main looper (and lets the app's threads work) until the screen starts an activity (returned) or stays unchanged for 5 s. */
    private fun settle(activity: Activity): Intent? {
        // A hard limit of 60 s per screen, even while its texts keep changing.
        val end = System.currentTimeMillis() + 60_000
        var shown = ""
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            // The looper clock moves in 200 ms steps, so delayed posts such as a splash timer come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            shadowOf(app).nextStartedActivity?.let { return it }
            // The texts of the screen and of any dialog showing; any change restarts the 5 s quiet
            // period.
            val now = texts(activity.window.decorView) + dialog()?.let { texts(it.window!!.decorView) }
            if (now != shown) { shown = now; since = System.currentTimeMillis() }
            if (System.currentTimeMillis() - since > 5_000) return null
            // A real sleep, so the app's background threads can progress between looper steps.
            Thread.sleep(50)
        }
        return null
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun record(activity: Activity, name: String) {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draw(activity.window.decorView, canvas, MeasureSpec.EXACTLY)
        log.append("$name: ${activity.javaClass.name} \"${activity.title}\"\n").append(texts(activity.window.decorView))
        dialog()?.let {
            // The dialog is drawn 10% in and 30% down, which is 72 px and 384 px on 720 x 1280.
            canvas.translate(WIDTH * 0.1f, HEIGHT * 0.3f)
            draw(it.window!!.decorView, canvas, MeasureSpec.AT_MOST)
            log.append("  dialog:\n").append(texts(it.window!!.decorView))
        }
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun draw(view: View, canvas: Canvas, heightMode: Int) {
        // A dialog gets 80% of the width (576 px) and at most the full height. A screen gets
        // exactly 720 x 1280.
        val width = if (heightMode == MeasureSpec.EXACTLY) WIDTH else (WIDTH * 0.8).toInt()
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(HEIGHT, heightMode))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(canvas)
    }

    /** The texts on show, in layout order, one a line. */
    private fun texts(view: View): String = when {
        // Hidden views and everything under them add nothing.
        !view.isShown -> ""
        view is TextView -> view.text.toString().trim().let { if (it.isEmpty()) "" else "  | $it\n" }
        view is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    private companion object {
        const val WIDTH = 720
        const val HEIGHT = 1280
    }
}
