/*
 * Robolectric tests of the downloaded-stories screen, built from folders on disk rather than from
 * real downloads. downloaded writes a story's info through DownloadChapterWorker.writeInfoToFolder
 * and adds one chapter folder holding a one-byte page. openDownloaded writes two such stories, a
 * .nomedia file and an unrelated file, then launches the app and opens the downloaded list from
 * the drawer. The tests open a story from the list, then delete either a long-pressed story or all
 * stories. They check that only the matching story folders leave filesDir.
 */
package com.android.apps.views.fragments.downloaded

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.extensions.DownloadChapterWorker
import com.android.apps.extensions.addNoMediaFile
import com.android.apps.extensions.md5
import com.android.apps.model.Story
import com.android.apps.views.activities.main.MainActivity
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.android.apps.views.activities.main.MainScreen.launch
import com.android.apps.views.activities.main.MainScreen.storyNames
import com.android.apps.views.activities.main.MainScreen.tapDrawer
import com.android.apps.views.fragments.storydetail.StoryDetailFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadedTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val moon = "https://mangakakalot.com/manga/moon-garden"
    private val iron = "https://readmanganato.com/manga-iron-fist-academy"
    // Another internal file (as the databases Realm keeps in filesDir on a device)
    private val other get() = File(app.filesDir, "manga_reader.realm")

    @After
    fun down() = StandInServer.stop()

    /** A story left as a finished download leaves it: info.json and a chapter folder with its pages. */
    private fun downloaded(name: String, url: String) {
        // Writes the story's info file into its md5(url) folder, as a finished download would.
        DownloadChapterWorker.writeInfoToFolder(app, Story(name = name, url = url, thumbnail = "$url/cover.png"))
        // A one-page chapter, so the story folder holds real content for the delete checks.
        File(app.filesDir, "${md5(url)}/chapter_1").apply { mkdirs() }.resolve("001.png").writeBytes(byteArrayOf(1))
    }

    private fun openDownloaded(): MainActivity {
        downloaded("Moon Garden", moon)
        downloaded("Iron Fist Academy", iron)
        app.addNoMediaFile()
        // Any content will do; the check is only that this file is still there after deletes.
        other.writeText("db")
        val main = launch()
        tapDrawer(main, app.getString(R.string.text_downloaded))
        // The names are sorted because the list order is not part of this check.
        assertEquals(listOf("Iron Fist Academy", "Moon Garden"), idleUntil { storyNames(main).sorted().takeIf { it.size == 2 } })
        return main
    }

    private fun row(main: MainActivity, name: String): View {
        val list = main.supportFragmentManager.fragments.last { it.view != null }.requireView().findViewById<RecyclerView>(R.id.list_story)
        // Only rows currently laid out as children are searched, and first() fails if no row has
        // that name.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<android.widget.TextView>(R.id.name_story).text == name }
    }

    private fun deleteFromMenu(main: MainActivity) {
        // The same menu action deletes only the long-pressed stories when some are selected and
        // all stories otherwise; the dialog's positive button confirms it.
        main.supportFragmentManager.fragments.last { it.view != null }.requireView().findViewById<Toolbar>(R.id.toolbar_list_story).menu.performIdentifierAction(R.id.delete_history, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun theDownloadedListOpensAStoryAndDeletesOnlyTheSelectedFolder() {
        val main = openDownloaded()
        row(main, "Moon Garden").performClick()
        val detail = idleUntil { main.supportFragmentManager.fragments.filterIsInstance<StoryDetailFragment>().lastOrNull() }!!
        assertEquals("Moon Garden", idleUntil { detail.view?.findViewById<android.widget.TextView>(R.id.story_title)?.text?.toString()?.takeIf { it.isNotEmpty() } })
        // Back closes the detail so the list is on top again before the long press.
        main.onBackPressed()
        idleUntil { main.supportFragmentManager.fragments.none { it is StoryDetailFragment }.takeIf { it } }

        // A long press selects this story, so the delete that follows removes only it.
        row(main, "Moon Garden").performLongClick()
        deleteFromMenu(main)
        assertEquals(listOf("Iron Fist Academy"), idleUntil { storyNames(main).takeIf { it.size == 1 } })
        // The deleted story's whole md5 folder is gone, while the other story's page file is left
        // in place.
        assertFalse(File(app.filesDir, md5(moon)).exists())
        assertTrue(File(app.filesDir, "${md5(iron)}/chapter_1/001.png").exists())
        // Files in filesDir that are not story folders survive the delete.
        assertTrue(other.exists() && File(app.filesDir, ".nomedia").exists())
    }

    @Test
    fun deletingAllRemovesTheStoryFoldersOnly() {
        val main = openDownloaded()
        deleteFromMenu(main)
        assertEquals(listOf<String>(), idleUntil { storyNames(main).takeIf { it.isEmpty() } })
        // Neither story folder remains after deleting all.
        assertFalse(File(app.filesDir, md5(moon)).exists() || File(app.filesDir, md5(iron)).exists())
        assertTrue(other.exists() && File(app.filesDir, ".nomedia").exists())
    }
}
