package com.android.apps.views.activities.reading

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.adapter.recyclerview.ChapterAdapter
import com.android.apps.realm.getStoryInHistory
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.put
import com.android.apps.views.StoryViewModel
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.android.apps.views.activities.main.MainScreen.launch
import com.android.apps.views.fragments.bottomsheet.BottomSheetChapter
import com.android.apps.views.fragments.storydetail.ChapterFragment
import com.android.apps.views.fragments.storydetail.openStory
import com.apps.library.manga_reading_view.view.MangaViewReading
import com.apps.library.manga_reading_view.view.bottomsheetfragment.ChaptersBottomSheet
import com.apps.library.manga_reading_view.view.dialogfragment.ConfigDialog
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    /**
     * Key used by currentChapterInHistory to find this story's history record; it must match the
     * story the "en" tests open.
     */
    private val story = "https://readmanganato.com/manga-iron-fist-academy"

    @After
    fun down() = StandInServer.stop()

    /** The reader the detail starts when chapter row [position] is tapped (the intent it starts). */
    private fun readerIntent(language: String, position: Int, name: String = "Iron Fist Academy"): Intent {
        // The language preference picks the source whose stories the main screen lists, so it has
        // to be set before launch.
        Preferences.default.put("LANGUAGE", language)
        val main = launch()
        openStory(main, name)
        // The `!!` makes the helper fail at once if the detail has not built its chapter list yet.
        val adapter = ChapterFragment.chapterAdapter!!
        // A holder is created against a throwaway FrameLayout and bound to [position], so no
        // layout pass is needed. Clicking it makes the detail start the reader. In the "en" source
        // row 2 opens chapter 3, as the first test shows.
        adapter.onCreateViewHolder(FrameLayout(main), 0).also { adapter.onBindViewHolder(it, position) }.itemView.performClick()
        // Robolectric records the start but does not perform it, so the caller launches the reader
        // from this intent itself.
        return shadowOf(main).nextStartedActivity
    }

    /** Starts [intent]'s activity and waits until the reading view holds its pages; returns them in the order shown. */
    private fun read(intent: Intent): Pair<MangaViewerActivity, List<String>> {
        // setup() runs create, start and resume, so the reading fragment is attached when the next
        // line looks it up.
        val activity = Robolectric.buildActivity(MangaViewerActivity::class.java, intent).setup().get()
        // single() fails the test if there is no reading fragment, or more than one.
        val view = activity.supportFragmentManager.fragments.filterIsInstance<MangaViewReading>().single()
        // takeIf turns an empty adapter into null, so idleUntil keeps idling the loopers until at
        // least one page is bound.
        idleUntil { view.requireView().findViewById<RecyclerView>(R.id.recycler_view_image).adapter?.itemCount?.takeIf { it > 0 } }
        @Suppress("UNCHECKED_CAST")
        val pages = MangaViewReading::class.java.getDeclaredField("listImage").apply { isAccessible = true }.get(view) as List<String>
        return activity to pages
    }

    /**
     * Page URLs in reading order; for example pages(3, 4) is chapter 3's 1.png through 4.png.
     */
    private fun pages(chapter: Int, count: Int) = (1..count).map { "https://readmanganato.com/img/s1/iron-fist-academy/$chapter/$it.png" }

    private fun click(activity: AppCompatActivity, id: Int): Intent? {
        // Each call looks the reading fragment up again, so the helper also works after the
        // activity is recreated.
        activity.supportFragmentManager.fragments.filterIsInstance<MangaViewReading>().single().requireView().findViewById<View>(id).performClick()
        // Returns null when the click starts no activity; the last-chapter check relies on this.
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * The Realm instance is closed by use; the `!!` fails the test if the story was never written
     * to history.
     */
    private fun currentChapterInHistory() = Realm.getDefaultInstance().use { it.getStoryInHistory(story)!!.currentChapter }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theChapterPagesShowInOrderAndReadingRecordsTheChapterInHistory() {
        // Row 2 is chapter 3, which has four pages.
        val intent = readerIntent("en", 2)
        assertEquals(MangaViewerActivity::class.java.name, intent.component!!.className)
        val (reader, shown) = read(intent)
        assertEquals(pages(3, 4), shown)
        assertEquals(3, currentChapterInHistory())
        // The reader's StoryViewModel must hold the same list the reading view shows.
        assertTrue(ViewModelProvider(reader)[StoryViewModel::class.java].listImage.value == shown)
        val screen = reader.window.decorView
        // The canvas matches the window's size, so drawing the decor view lays out and renders the
        // whole screen.
        val canvas = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
        // Walks the view tree recursively and is true as soon as any SubsamplingScaleImageView
        // reports its image loaded.
        fun loaded(view: View): Boolean = view is SubsamplingScaleImageView && view.isImageLoaded || view is ViewGroup && view.children.any(::loaded)
        // takeIf turns false into null, so idleUntil keeps drawing frames until a page image has
        // loaded. NATIVE graphics mode lets this drawing use real rendering.
        assertEquals(true, idleUntil { screen.draw(canvas); loaded(screen).takeIf { it } })
    }

    @Test
    fun nextAndPreviousLoadThoseChaptersAndThereIsNoNextAfterTheLast() {
        val (third, _) = read(readerIntent("en", 2))
        // Both buttons are clicked on the same chapter 3 reader before either intent is used. So
        // next is chapter 4 with two pages, and previous is chapter 2 with three pages.
        val next = click(third, R.id.next_chapter)!!
        val previous = click(third, R.id.prev_chapter)!!
        assertEquals(pages(4, 2), read(next).second)
        // Only the last reader opened (chapter 4) has been recorded when this is checked.
        assertEquals(4, currentChapterInHistory())
        assertEquals(pages(2, 3), read(previous).second)
        // A copy of the next intent, pointed at chapter 6, the last one; its next button must
        // start nothing.
        val (last, _) = read(Intent(next).putExtra("CURRENT_CHAPTER", 6))
        assertNull(click(last, R.id.next_chapter))
    }

    @Test
    fun theChapterSheetOpensTheChapterTapped() {
        val (reader, _) = read(readerIntent("en", 0))
        reader.supportFragmentManager.fragments.filterIsInstance<MangaViewReading>().single().requireView()
            .findViewById<Toolbar>(R.id.toolbar_reading_view).menu.performIdentifierAction(R.id.chapters, 0)
        val sheet = idleUntil { reader.supportFragmentManager.fragments.filterIsInstance<ChaptersBottomSheet>().firstOrNull() }!!
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule)
        val adapter = list.adapter!!
        @Suppress("UNCHECKED_CAST")
        (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).let { a ->
            a.onCreateViewHolder(FrameLayout(reader), a.getItemViewType(4)).also { a.onBindViewHolder(it, 4) }.itemView.performClick()
        }
        // Row 4 of the sheet is chapter 5, so the sheet lists chapters oldest first.
        assertEquals(5, shadowOf(reader).nextStartedActivity.getIntExtra("CURRENT_CHAPTER", 0))
    }

    @Test
    fun backLeavesTheReaderAfterTwentySecondsWhenNoInterstitialIsReady() {
        val (reader, _) = read(readerIntent("en", 0))
        // Idling the main looper for 25 seconds passes the twenty-second mark in the test name.
        // After that, back finishes the reader even with no interstitial loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        reader.onBackPressed()
        assertTrue(reader.isFinishing)
    }

    @Test
    fun aReaderOpenedWithoutAStoryPassesTheVolumeKeysOn() {
        // An empty intent, so the reader has no story.
        val reader = Robolectric.buildActivity(MangaViewerActivity::class.java, Intent()).setup().get()
        reader.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // Nothing is asserted: the test passes as long as neither key dispatch throws.
        reader.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
    }

    @Test
    fun theModeAndDirectionSetInTheConfigDialogAreKeptAndUsedOnTheNextOpen() {
        val intent = readerIntent("en", 0)
        val (reader, _) = read(intent)
        click(reader, R.id.config)
        val dialog = idleUntil { reader.supportFragmentManager.fragments.filterIsInstance<ConfigDialog>().firstOrNull() }!!.requireView()
        dialog.findViewById<RadioGroup>(R.id.radio_group_mode).check(R.id.mode_page)
        dialog.findViewById<View>(R.id.direction_to_left).performClick()
        // Applying the dialog is what writes the choices to the reader's preferences, which the
        // next lines read.
        dialog.findViewById<View>(R.id.apply_config).performClick()
        val prefs = reader.getSharedPreferences("prefs_view_reading", Context.MODE_PRIVATE)
        // The getInt defaults differ from the expected values, so a missing key fails the check.
        // The stored 1 and 2 are the values written for the page mode and leftward direction
        // picked above.
        assertEquals(1 to 2, prefs.getInt("CONFIG_MODE", 0) to prefs.getInt("CONFIG_DIRECTION", 1))
        val (again, _) = read(intent)
        val layout = again.supportFragmentManager.fragments.filterIsInstance<MangaViewReading>().single().requireView()
            .findViewById<RecyclerView>(R.id.recycler_view_image).layoutManager as LinearLayoutManager
        // A second reader from the same intent reads those settings back: the page list becomes
        // horizontal and reversed.
        assertEquals(RecyclerView.HORIZONTAL to true, layout.orientation to layout.reverseLayout)
    }

    @Test
    fun theOlderReaderShowsAChapterAndItsChapterSheet() {
        // The Vietnamese source has no new reading view in the config: the older reader opens.
        val intent = readerIntent("vi", 1, "The Last Lighthouse")
        // With "vi" the detail starts ReadingActivity, not MangaViewerActivity.
        assertEquals(ReadingActivity::class.java.name, intent.component!!.className)
        // The controller is kept so the activity can be recreated later, which stands in for a
        // rotation.
        val controller = Robolectric.buildActivity(ReadingActivity::class.java, intent).setup()
        var reader = controller.get()
        val pages = reader.findViewById<RecyclerView>(R.id.list_image_reading)
        // Waits until the older reader's ImageAdapter has images; the non-null list is returned.
        val shown = idleUntil { (pages.adapter as ReadingActivity.ImageAdapter).images.takeIf { it.isNotEmpty() } }!!
        // The second row of this source's list (newest first) is its chapter 3.
        assertEquals("Chapter 3", reader.findViewById<Toolbar>(R.id.toolbar_reading).title)
        // Only the path from "/the-" is compared, so the host the images come from does not
        // matter. Chapter 3 has two pages.
        assertEquals((1..2).map { "/the-last-lighthouse/3/$it.png" }, shown.map { it.substring(it.indexOf("/the-")) })
        reader.findViewById<Toolbar>(R.id.toolbar_reading).menu.performIdentifierAction(R.id.reading_chapters, 0)
        idleUntil { reader.supportFragmentManager.fragments.filterIsInstance<BottomSheetChapter>().firstOrNull()?.view }!!
        // Rotated with the sheet open: the restored sheet lists the chapters again.
        reader = controller.recreate().get()
        val sheet = idleUntil { reader.supportFragmentManager.fragments.filterIsInstance<BottomSheetChapter>().firstOrNull()?.view }!!
        val adapter = sheet.findViewById<RecyclerView>(R.id.list_chapter_in_reading).adapter as ChapterAdapter
        // Row 3 of the restored sheet's ChapterAdapter is clicked, and the reader it starts must
        // be chapter 4.
        adapter.onCreateViewHolder(FrameLayout(reader), 0).also { adapter.onBindViewHolder(it, 3) }.itemView.performClick()
        val next = shadowOf(reader).nextStartedActivity
        assertEquals(ReadingActivity::class.java.name to 4, next.component!!.className to next.getIntExtra("CURRENT_CHAPTER", 0))
    }
}
