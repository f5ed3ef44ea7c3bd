/*
 * Drives the reader's fragment, its go-to-chapter dialog and its chapter adapter under
 * Robolectric, inside ReaderHostActivity. Images are written as real PNG files, and the reader is
 * fed their file URIs. The main looper is paused, so the tests advance it by hand. idleUntil also
 * sleeps in real time so that work running off the main thread can finish. One test catches
 * exceptions from any thread through the default uncaught-exception handler, so a crash in a
 * background thread fails the test instead of going unseen.
 */
package com.apps.library.manga_reading_view

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.library.manga_reading_view.components.adapter.ChaptersAdapter
import com.apps.library.manga_reading_view.extensions.md5
import com.apps.library.manga_reading_view.model.ChapterContent
import com.apps.library.manga_reading_view.model.StoryContent
import com.apps.library.manga_reading_view.view.MangaViewReading
import com.apps.library.manga_reading_view.view.dialogfragment.GotoChapterDialog
import com.github.piasy.biv.view.BigImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The theme is set before super.onCreate so that the Material views inflated inside the fragments
 * find the attributes they need.
 */
class ReaderHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

@RunWith(RobolectricTestRunner::class)
class MangaViewReadingTest {
    /**
     * A fresh folder for each test, deleted afterwards, that holds the page images.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Polls for up to 10 s. Each round moves the main looper's clock on by 100 ms and sleeps 20 ms
     * of real time. On timeout it returns quietly, so callers assert afterwards.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun pagerShowsThePagesInOrderAndAsksForTheNextChapterOnlyPastTheLastPage() {
        // Widths 8, 9 and 10 make the three files' bytes differ, so a shown image can be matched
        // back to its page by its content.
        val pages = (0..2).map { i ->
            File(folder.root, "page$i.png").also { ImageIO.write(BufferedImage(8 + i, 12, BufferedImage.TYPE_INT_RGB), "png", it) }
        }
        // setup() takes the activity through create, start and resume, so fragments can be added
        // to it at once.
        val controller = Robolectric.buildActivity(ReaderHostActivity::class.java).setup()
        val activity = controller.get()
        // Paged mode, left to right.
        activity.getSharedPreferences("prefs_view_reading", Context.MODE_PRIVATE).edit()
            .putInt("CONFIG_MODE", 1).putInt("CONFIG_DIRECTION", 1).commit()
        val chapters = arrayListOf(ChapterContent(1, "Chapter 1", ""), ChapterContent(2, "Chapter 2", ""))
        val reader = MangaViewReading.getInstance(StoryContent("Story", chapters, 1, "https://example.com/manga/story"), "", 1, 0)
        val asked = mutableListOf<Int>()
        // Records every position the reader passes when it asks for another chapter.
        reader.chapterClick = object : MangaViewReading.ChapterClick {
            override fun onClick(position: Int) { asked.add(position) }
        }
        // commitNow makes the fragment's view exist before the images and the ad are added below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, reader).commitNow()

        reader.addListImage(pages.map { Uri.fromFile(it).toString() })
        // A filled ad slot sits in the middle: page 0, page 1, ad, page 2.
        reader.addViewAd(View(activity), "admob_native")
        val list = reader.requireView().findViewById<RecyclerView>(R.id.recycler_view_image)
        val layoutManager = list.layoutManager as LinearLayoutManager
        val shown = mutableListOf<Int>()
        // Steps 0 to 3 cover the four adapter positions: step 0 is the opening position, and each
        // later step follows one nextPage call.
        for (step in 0..3) {
            if (step > 0) reader.nextPage()
            idleUntil { layoutManager.findFirstCompletelyVisibleItemPosition() == step }
            assertEquals(step, layoutManager.findFirstCompletelyVisibleItemPosition())
            // The ad row has no image_content view, so this gives null at step 2 and the row is
            // skipped; shown therefore collects three entries.
            val image = layoutManager.findViewByPosition(step)!!.findViewById<BigImageView?>(R.id.image_content)
            if (image != null) {
                idleUntil { image.currentImageFile != null }
                // indexOfFirst gives -1 if the decoded file matches none of the pages, which would
                // make the final list check fail.
                shown.add(pages.indexOfFirst { it.readBytes().contentEquals(image.currentImageFile.readBytes()) })
            }
            assertEquals("no chapter change before the last page", emptyList<Int>(), asked)
        }
        // Pages 0, 1 and 2 in order confirm that the ad slot added a row without taking a page's
        // place.
        assertEquals(listOf(0, 1, 2), shown)
        assertEquals(View.VISIBLE, list.visibility)

        // One nextPage past the last position must call the listener once, with 2.
        reader.nextPage()
        // idle() runs the tasks already due at the current clock, without moving it on.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2), asked)
    }

    @Test
    fun leavingTheReaderRightAfterOpeningItCrashesNothing() {
        val activity = Robolectric.buildActivity(ReaderHostActivity::class.java).setup().get()
        val chapters = arrayListOf(ChapterContent(1, "Chapter 1", ""))
        val reader = MangaViewReading.getInstance(StoryContent("Story", chapters, 1, "https://example.com/manga/story"), "", 1, 0)
        val failures = mutableListOf<Throwable>()
        // Keeps the current handler so that the finally block can restore it.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from threads that have no handler of their own; the synchronized
        // block guards the list against threads adding at once.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(failures) { failures.add(e) } }
        try {
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, reader).commitNow()
            // 100 ms of real time lets the work that opening the reader started get under way
            // before the detach.
            Thread.sleep(100)
            // The user leaves before the menu hides (800 ms) and before the loading bar fills.
            activity.supportFragmentManager.beginTransaction().detach(reader).commitNow()
            // 15 rounds move the main clock on by 1.5 s, past the 800 ms menu delay, and sleep 450
            // ms of real time in all.
            repeat(15) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(30)
            }
        } finally {
            // Restored in finally, so later tests get the original handler even if this one
            // throws.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Comparing with an empty list makes a failure print the collected throwables.
        assertEquals(emptyList<Throwable>(), failures)
    }

    @Test
    fun gotoChapterTakesANumberInRangeAndRefusesOtherText() {
        val activity = Robolectric.buildActivity(ReaderHostActivity::class.java).setup().get()
        val asked = mutableListOf<Int>()
        val dialog = GotoChapterDialog(5, object : GotoChapterDialog.GotoPostion {
            override fun onGoto(postion: Int) { asked.add(postion) }
        })
        dialog.showNow(activity.supportFragmentManager, "goto")
        // 12345678901 is above Int's maximum of 2,147,483,647, so it cannot parse as an Int and
        // must be refused without a crash; "3" is then accepted.
        for (text in listOf("12345678901", "3")) {
            dialog.requireView().findViewById<EditText>(R.id.input_position).setText(text)
            dialog.requireView().findViewById<View>(R.id.confirm_goto).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The toast is checked only while nothing has been accepted, which means after the
            // first text only.
            if (asked.isEmpty()) assertEquals(activity.getString(R.string.text_chapter_not_exists), ShadowToast.getTextOfLatestToast())
        }
        // Exactly [3] shows that the out-of-range text produced no call.
        assertEquals(listOf(3), asked)
    }

    @Test
    fun chapterListMarksTheChaptersTheDownloadWorkerSaved() {
        val activity = Robolectric.buildActivity(ReaderHostActivity::class.java).setup().get()
        val url = "https://example.com/manga/story"
        // Where the app's DownloadChapterWorker saves chapter 2: filesDir/<md5(url)>/chapter_2.
        File(activity.filesDir, "${url.md5()}/chapter_2").mkdirs()
        val chapters = arrayListOf(ChapterContent(1, "Chapter 1", ""), ChapterContent(2, "Chapter 2", ""))
        // The adapter is given the same story URL whose md5 named the folder above.
        val adapter = ChaptersAdapter(StoryContent("Story", chapters, 1, url))
        val marks = (0..1).map { i ->
            val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(activity), 0)
            adapter.onBindViewHolder(holder, i)
            holder.itemView.findViewById<View>(R.id.icon_downloaded_submodule).visibility
        }
        // Chapter 1 has no folder, so its mark is INVISIBLE; chapter 2's folder exists, so its
        // mark is VISIBLE.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), marks)
    }
}
