/*
 * Opens stories in MainActivity under Robolectric and checks the detail screen. It covers title,
 * author, summary and chapters, survival after recreation and after fast exits, the favourite and
 * go-to-chapter menu actions, the chapter lock for a free user, and tabs that update while
 * detached. openStory is the shared entry point and other test classes use it too: it waits for
 * the home list, clicks the row showing a title, and waits for the detail fragment. It also waits
 * until ChapterFragment's static adapter is replaced by a filled one. Each test clears the
 * ChapterLockUtils singleton and pins English first, and stops StandInServer at the end.
 */
package com.android.apps.views.fragments.storydetail

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.adapter.recyclerview.ChapterAdapter
import com.android.apps.extensions.md5
import com.android.apps.model.Story
import com.android.apps.realm.addHistory
import com.android.apps.realm.getStoryInHistory
import com.android.apps.realm.isExistsStoryInFavorite
import com.android.apps.utils.fragment.push
import com.android.apps.views.StoryViewModel
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.put
import com.android.apps.utils.prefs.setLockChapter
import com.android.apps.utils.lock.ChapterLockUtils
import com.android.apps.views.activities.main.MainActivity
import com.android.apps.views.activities.main.MainScreen
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.android.apps.views.activities.main.MainScreen.launch
import com.android.apps.views.activities.reading.MangaViewerActivity
import com.android.apps.views.activities.reading.ReadingActivity
import com.android.apps.model.changeChapter
import com.android.apps.views.fragments.dialogfragment.DialogInputChapter
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File

/** Opens [name] from the home of MainActivity as a tap does, and waits for its detail and chapters. */
fun openStory(main: MainActivity, name: String): StoryDetailFragment {
    // The home list needs rows before the title can be found in it.
    idleUntil { main.findViewById<RecyclerView>(R.id.list_home).adapter?.itemCount?.takeIf { it > 0 } }
    val row = idleUntil { findText(main.findViewById(R.id.list_home), name) }!!
    // The current static adapter is kept so that the wait below can tell a new one from one left
    // by an earlier story.
    val old = ChapterFragment.chapterAdapter
    // Walks up from the title's TextView to the view whose parent is the RecyclerView, which is
    // the item root, and clicks it as a tap would. first throws if there is no such ancestor.
    generateSequence(row) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
    val detail = idleUntil { main.supportFragmentManager.fragments.filterIsInstance<StoryDetailFragment>().lastOrNull() }!!
    // Waits for an adapter that differs from old and has at least one item.
    idleUntil { ChapterFragment.chapterAdapter?.takeIf { it !== old && it.itemCount > 0 } }!!
    return detail
}

/**
 * Depth-first search that returns the first TextView whose whole text equals text. Children are
 * visited in order, and null means no match.
 */
private fun findText(root: View, text: String): View? = when {
    root is TextView && root.text.toString() == text -> root
    root is android.view.ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class StoryDetailTest {
    /**
     * URL of the story these tests open. Realm queries and intent extras are checked against it.
     */
    private val story = "https://readmanganato.com/manga-iron-fist-academy"

    @Before
    fun freshProcess() {
        // English is pinned, so the English strings asserted below match.
        Preferences.default.put("LANGUAGE", "en")
        // A new process on Android: the lock helper's instance holds the previous test's prefs.
        ChapterLockUtils::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun down() = StandInServer.stop()

    /**
     * performIdentifierAction on this menu runs the same handler as a tap on the item.
     */
    private fun menu(detail: StoryDetailFragment) = detail.requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu

    @Test
    fun aStoryOpenedFromTheHomeShowsItsDetailAndChapters() {
        val detail = openStory(launch(), "Iron Fist Academy")
        val view = detail.requireView()
        assertEquals("Iron Fist Academy", view.findViewById<TextView>(R.id.story_title).text)
        // The author arrives after the detail loads, so it is polled until not blank. The leading
        // space is part of the expected text.
        assertEquals(" Kenji Mori", idleUntil { view.findViewById<TextView>(R.id.story_author).text.toString().takeIf { it.isNotBlank() } })
        // The summary is read through the static detailFragment, not through detail's own view.
        assertTrue(StoryDetailFragment.detailFragment!!.requireView().findViewById<TextView>(R.id.content_summary).text.startsWith("The weakest"))
        // Binds all six rows and keeps the first and last names: row 0 must be Chapter 1 and row 5
        // Chapter 6.
        assertEquals(listOf("Chapter 1", "Chapter 6"), (0..5).map { tapChapterName(it) }.let { listOf(it.first(), it.last()) })
        // A loaded text with a percent sign shows as it is.
        detail.showInfoStory(Story(author = "Kenji Mori 100%", category = "Action", status = "Ongoing", rate = "4.5"))
        assertEquals(" Kenji Mori 100%", view.findViewById<TextView>(R.id.story_author).text.toString())
    }

    @Test
    fun theDetailComesBackWithItsTitleAndChaptersAfterARotation() {
        openStory(launch(), "Iron Fist Academy")
        // recreate returns the activity that replaces the launched one, as after a rotation.
        val main = MainScreen.recreate()
        // The detail is the one the fragment manager restored; it is not reopened.
        val detail = idleUntil { main.supportFragmentManager.fragments.filterIsInstance<StoryDetailFragment>().lastOrNull() }!!
        assertEquals("Iron Fist Academy", idleUntil { detail.view?.findViewById<TextView>(R.id.story_title)?.text?.toString()?.takeIf { it.isNotEmpty() } })
        val chapters = { detail.childFragmentManager.fragments.filterIsInstance<ChapterFragment>().firstOrNull() }
        // Six chapters again, counted from the restored ChapterFragment's own list rather than the
        // static adapter.
        assertEquals(6, idleUntil { chapters()?.view?.findViewById<RecyclerView>(R.id.list_chapter)?.adapter?.itemCount?.takeIf { it > 0 } })
        assertEquals(main.getString(R.string.tab_chapter), chapters()!!.getFragmentTitle())
    }

    @Test
    fun leavingTheDetailRightAfterItsDataArrivesOrFailsDoesNotCrash() {
        // A story the server is expected not to have, so its load should end in the model's error.
        val gone = "https://readmanganato.com/manga-no-such-story"
        val main = launch { addHistory(Story(name = "Gone Story", url = gone)) }
        // Each case pairs a story with the check that its data has arrived: the author filled for
        // the real one, or the error set for the missing one.
        val cases = listOf<Pair<Story, (StoryViewModel) -> Boolean>>(
            Story(name = "Iron Fist Academy", url = story) to { it.storyDetail.value?.author?.isNotEmpty() == true },
            Story(name = "Gone Story", url = gone) to { it.error.value == true })
        for ((data, arrived) in cases) {
            main.supportFragmentManager.push(StoryDetailFragment.getInstance(data), container = R.id.main, allowAddToBackStack = true)
            val detail = idleUntil { main.supportFragmentManager.fragments.filterIsInstance<StoryDetailFragment>().lastOrNull() }!!
            // With detail as owner, this returns the StoryViewModel scoped to that fragment.
            val model = ViewModelProvider(detail)[StoryViewModel::class.java]
            // The main looper runs without its clock moving, so the screen is left before its 200 ms update.
            val end = System.currentTimeMillis() + 20_000
            while (!arrived(model) && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertTrue(arrived(model))
            // Leaves the detail straight after its data arrives.
            main.supportFragmentManager.popBackStack()
            // Lets the pop and anything queued after it run, so a late update on the destroyed
            // view would surface here.
            idleUntil(1) { null }
            assertNull(detail.view)
        }
    }

    @Test
    fun theTabsTakeAStyleOrChapterChangeWhileTheirViewsAreGone() {
        // The story is put in history first, so its current chapter can be changed below.
        val main = launch { addHistory(Story(name = "Iron Fist Academy", url = story)) }
        val tabs = openStory(main, "Iron Fist Academy").childFragmentManager
        val chapters = tabs.fragments.filterIsInstance<ChapterFragment>().first()
        val summary = tabs.fragments.filterIsInstance<DetailFragment>().first()
        // Detaching destroys both tab views while the fragments stay in the manager.
        tabs.beginTransaction().detach(chapters).detach(summary).commitNow()
        Preferences.default.put("STYLES_LIST_CHAPTER", 1)
        // The current chapter is changed inside a Realm transaction while the views are gone.
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.getStoryInHistory(story)!!.currentChapter = 3 } }
        idleUntil(1) { null }
        // Reattaching rebuilds the views, which must pick up the new style and chapter.
        tabs.beginTransaction().attach(chapters).attach(summary).commitNow()
        assertEquals(1, (chapters.requireView().findViewById<RecyclerView>(R.id.list_chapter).adapter as ChapterAdapter).VIEW_TYPE)
        assertEquals(View.VISIBLE, summary.requireView().findViewById<TextView>(R.id.current_chapter).visibility)
    }

    /**
     * Builds a type-0 holder in a throwaway FrameLayout and binds the given row, so the displayed
     * chapter name is read without scrolling the real list.
     */
    private fun tapChapterName(position: Int): String {
        val adapter = ChapterFragment.chapterAdapter!!
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(holder, position)
        return holder.itemView.findViewById<TextView>(R.id.chapter_name).text.toString()
    }

    @Test
    fun theFavouriteToggleAddsAndRemovesTheStory() {
        val detail = openStory(launch(), "Iron Fist Academy")
        // Opens and closes a Realm instance on every call, so each check reads the current state.
        val favourite = { Realm.getDefaultInstance().use { it.isExistsStoryInFavorite(story) } }
        // The first action adds the favourite; the same action again removes it.
        menu(detail).performIdentifierAction(R.id.favorite, 0)
        assertTrue(favourite())
        menu(detail).performIdentifierAction(R.id.favorite, 0)
        assertFalse(favourite())
    }

    @Test
    fun goToChapterOpensTheReaderThereAndRefusesANumberPastTheLast() {
        val main = launch()
        val detail = openStory(main, "Iron Fist Academy")
        // Opens the go-to dialog from the menu, types number and confirms, then returns the next
        // started activity. It returns null when nothing starts.
        val goTo = { number: String ->
            menu(detail).performIdentifierAction(R.id.goto_chapter_sdetail, 0)
            val dialog = idleUntil { main.supportFragmentManager.fragments.lastOrNull() as? DialogInputChapter }!!
            dialog.requireView().findViewById<EditText>(R.id.input_number).setText(number)
            dialog.requireView().findViewById<View>(R.id.confirm_chapter).performClick()
            idleUntil(1) { null }
            shadowOf(main).nextStartedActivity
        }
        // 7 is past the six chapters, so no activity starts and a toast says the chapter does not
        // exist.
        assertNull(goTo("7"))
        assertEquals(main.getString(R.string.chapter_not_exist), ShadowToast.getTextOfLatestToast())
        // An ad is due (30 s on the reader, third chapter change) but none is ready: the reader still opens.
        ReadingActivity.second = 30
        changeChapter = 3
        // Chapter 3 still opens the reader.
        val reader = goTo("3")!!
        assertEquals(MangaViewerActivity::class.java.name, reader.component!!.className)
        assertEquals(3, reader.getIntExtra("CURRENT_CHAPTER", 0))
        assertEquals(story, reader.getStringExtra("URL_STORY"))
    }

    @Test
    fun aLockedChapterOffersTheUpgradeAndDoesNotOpenForANonProUser() {
        val main = launch()
        // This story's lock was decided as "from chapter 3" (the decision the detail stores per story).
        Preferences.default.setLockChapter(story, 3)
        openStory(main, "Iron Fist Academy")
        val adapter = ChapterFragment.chapterAdapter!!
        val row = adapter.onCreateViewHolder(FrameLayout(main), 0)
        val icon = row.itemView.findViewById<ImageView>(R.id.icon_downloaded)
        // For a free user, binding position 3 shows the red lock icon.
        adapter.onBindViewHolder(row, 3)
        assertEquals(R.drawable.baseline_lock_red_600_24dp, shadowOf(icon.drawable).createdFromResId)
        // Clicking the locked row shows an upgrade dialog, and no reader is started.
        row.itemView.performClick()
        val upgrade = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }!!
        assertNull(shadowOf(main).nextStartedActivity)
        // The purchase path answers unpaid: still not pro.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(2) { null }
        assertEquals(-1, Preferences.default["PRO_VERSION", -1])
        // The same row recycled for a downloaded chapter before the lock shows the downloaded mark and opens.
        File(main.filesDir, "${md5(story)}/chapter_1").mkdirs()
        // Rebinds the same holder at position 0, so the lock icon from the last bind must be
        // replaced.
        adapter.onBindViewHolder(row, 0)
        assertEquals(R.drawable.ic_downloaded, shadowOf(icon.drawable).createdFromResId)
        row.itemView.performClick()
        // The downloaded, unlocked chapter opens the reader at chapter 1.
        assertEquals(1, shadowOf(main).nextStartedActivity.getIntExtra("CURRENT_CHAPTER", 0))
    }
}
