/*
 * Tests the history and favourites lists opened from MainActivity's drawer: their order, deleting
 * selected rows, new-chapter marks, the sort dialog and how both come back after the activity is
 * recreated. Stories are written to the default Realm either after launch or through launch's
 * block, which runs after the database reset. topScreen finds the fragment showing list_story, and
 * every wait goes through idleUntil. The @After method closes the screen and servers.
 */
package com.android.apps.views.activities.main

import android.content.DialogInterface
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.apps.views.fragments.dialogfragment.DialogSortStories
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.model.Story
import com.android.apps.realm.addFavorite
import com.android.apps.realm.addHistory
import com.android.apps.realm.deleteHistory
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.android.apps.views.activities.main.MainScreen.launch
import com.android.apps.views.activities.main.MainScreen.storyNames
import com.android.apps.views.activities.main.MainScreen.tapDrawer
import com.google.android.material.appbar.MaterialToolbar
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StoryListsTest {
    @After
    fun down() = MainScreen.close()

    /**
     * Builds a Story whose thumbnail and url are made from slug and whose recentlyRead lies read
     * milliseconds after epoch, 0 by default.
     */
    private fun story(name: String, slug: String, read: Long = 0) =
        Story(name = name, thumbnail = "https://mangakakalot.com/cover/$slug.jpg", url = "https://mangakakalot.com/manga/$slug", recentlyRead = Date(read))

    /**
     * The last fragment whose view holds list_story; unlike storyNames it throws
     * NoSuchElementException when no such list is shown.
     */
    private fun topScreen(main: MainActivity) = main.supportFragmentManager.fragments.last { it.view?.findViewById<RecyclerView>(R.id.list_story) != null }

    @Test
    fun historyShowsTheStoriesReadNewestFirstAndDeletesTheSelected() {
        val main = launch()
        Realm.getDefaultInstance().use { realm ->
            realm.deleteHistory()
            realm.addHistory(story("Moon Garden", "moon-garden", 1_000))
            realm.addHistory(story("Shadow Ledger", "shadow-ledger", 3_000))
            realm.addHistory(story("Night Market Tales", "night-market-tales", 2_000))
        }
        tapDrawer(main, main.getString(R.string.recently_read))
        // Read times 3000, 2000 and 1000 give Shadow Ledger, Night Market Tales, Moon Garden:
        // newest first, not insertion order.
        assertEquals(listOf("Shadow Ledger", "Night Market Tales", "Moon Garden"), idleUntil { storyNames(main).takeIf { it.size == 3 } })

        val list = topScreen(main).requireView().findViewById<RecyclerView>(R.id.list_story)
        // The long click selects row 0 (Shadow Ledger) and the later click adds row 2 (Moon
        // Garden), so Night Market Tales is what remains after the delete.
        list.getChildAt(0).performLongClick()
        // Lets the work posted by the long click run before the next click.
        idleUntil(1) { null }
        list.getChildAt(2).performClick()
        topScreen(main).requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story).menu.performIdentifierAction(R.id.delete_history, 0)
        (idleUntil { ShadowDialog.getLatestDialog() as AlertDialog? })!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("Night Market Tales"), idleUntil { storyNames(main).takeIf { it.size == 1 } })
    }

    @Test
    fun aFavouriteShowsInFavouritesSortedAsChosenWithItsNewChapterMark() {
        // Favourites kept with 3 chapters; the backend stand-in knows Moon Garden and Iron Fist Academy got new ones this week
        val main = launch {
            listOf(story("Moon Garden", "moon-garden"), story("Shadow Ledger", "shadow-ledger"), story("Iron Fist Academy", "iron-fist-academy"))
                .forEach { addFavorite(it.apply { chapterCount = 3 }) }
        }
        // Waits for the main view model's story list to fill before opening favourites.
        idleUntil { main.storyViewModel.listStory.value?.takeIf { it.isNotEmpty() } }
        tapDrawer(main, main.getString(R.string.favorite))
        assertEquals(3, idleUntil { storyNames(main).size.takeIf { it == 3 } })
        val favourites = topScreen(main)
        // Names of the rows whose dot view is visible; only rows currently attached to the
        // RecyclerView are checked.
        val marked = favourites.requireView().findViewById<RecyclerView>(R.id.list_story).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.dot).visibility == View.VISIBLE }
                .map { it.findViewById<TextView>(R.id.name_story).text.toString() }
        }
        // Compared as a set, so the row order does not matter here.
        assertEquals(setOf("Moon Garden", "Iron Fist Academy"), marked.toSet())
        // sort_favorites opens DialogSortStories as a child fragment of the favourites fragment.
        favourites.requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story).menu.performIdentifierAction(R.id.sort_favorites, 0)
        val dialog = idleUntil { favourites.childFragmentManager.fragments.filterIsInstance<DialogSortStories>().firstOrNull() }!!
        dialog.requireView().findViewById<RadioButton>(R.id.sort_by_z_a).performClick()
        // Z to A gives Shadow Ledger, Moon Garden, Iron Fist Academy; the wait ends once Shadow
        // Ledger is first.
        assertEquals(listOf("Shadow Ledger", "Moon Garden", "Iron Fist Academy"), idleUntil { storyNames(main).takeIf { it.first() == "Shadow Ledger" } })
        // After a choice is made, view_sort_by is expected to be shown.
        assertEquals(View.VISIBLE, favourites.requireView().findViewById<View>(R.id.view_sort_by).visibility)
    }

    @Test
    fun favouritesAndTheirSortDialogComeBackAfterARotation() {
        val main = launch { listOf(story("Moon Garden", "moon-garden"), story("Shadow Ledger", "shadow-ledger")).forEach { addFavorite(it) } }
        tapDrawer(main, main.getString(R.string.favorite))
        assertEquals(2, idleUntil { storyNames(main).size.takeIf { it == 2 } })
        topScreen(main).requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story).menu.performIdentifierAction(R.id.sort_favorites, 0)
        idleUntil { topScreen(main).childFragmentManager.fragments.filterIsInstance<DialogSortStories>().firstOrNull() }!!
        // Rebuilds the activity from its saved state; later lookups go through again, not main.
        val again = MainScreen.recreate()
        // Compared as a set: the check is which favourites come back, not their order.
        assertEquals(setOf("Moon Garden", "Shadow Ledger"), idleUntil { storyNames(again).toSet().takeIf { it.size == 2 } })
        val favourites = topScreen(again)
        // The toolbar title shows that the restored list_story screen is the favourites list.
        assertEquals(again.getString(R.string.favorite), favourites.requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story).title)
        // Waits until the restored dialog has its view, since requireView throws before that.
        val dialog = idleUntil { favourites.childFragmentManager.fragments.filterIsInstance<DialogSortStories>().firstOrNull()?.takeIf { it.view != null } }!!
        dialog.requireView().findViewById<RadioButton>(R.id.sort_by_z_a).performClick()
        // Choosing Z to A in the restored dialog still stores "Z_A" under SORT_FAVORITE_STORIES.
        assertEquals("Z_A", Preferences.default["SORT_FAVORITE_STORIES", ""])
    }
}
