package com.android.apps.views.activities.main

import android.content.DialogInterface
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.model.Story
import com.android.apps.realm.addFavorite
import com.android.apps.realm.addHistory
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
import standin.StandInServer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StoryListsTest {
    @After
    fun down() = StandInServer.stop()

    private fun story(name: String, slug: String, read: Long = 0) =
        Story(name = name, url = "https://mangakakalot.com/manga/$slug", recentlyRead = Date(read))

    private fun topScreen(main: MainActivity) = main.supportFragmentManager.fragments.last()

    @Test
    fun historyShowsTheStoriesReadNewestFirstAndDeletesTheSelected() {
        val main = launch()
        Realm.getDefaultInstance().use { realm ->
            realm.addHistory(story("Moon Garden", "moon-garden", 1_000))
            realm.addHistory(story("Shadow Ledger", "shadow-ledger", 3_000))
            realm.addHistory(story("Night Market Tales", "night-market-tales", 2_000))
        }
        tapDrawer(main, main.getString(R.string.recently_read))
        assertEquals(listOf("Shadow Ledger", "Night Market Tales", "Moon Garden"), idleUntil { storyNames(main).takeIf { it.size == 3 } })

        val list = topScreen(main).requireView().findViewById<RecyclerView>(R.id.list_story)
        list.getChildAt(0).performLongClick()
        list.getChildAt(2).let { idleUntil { true }; it.performClick() }
        topScreen(main).requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story).menu.performIdentifierAction(R.id.delete_history, 0)
        (idleUntil { ShadowDialog.getLatestDialog() as AlertDialog? })!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("Night Market Tales"), idleUntil { storyNames(main).takeIf { it.size == 1 } })
    }

    @Test
    fun aFavouriteShowsInFavouritesSortedAsChosen() {
        val main = launch()
        Realm.getDefaultInstance().use { realm ->
            listOf(story("Moon Garden", "moon-garden"), story("Shadow Ledger", "shadow-ledger"), story("Iron Fist Academy", "iron-fist-academy"))
                .forEach { realm.addFavorite(it) }
        }
        tapDrawer(main, main.getString(R.string.favorite))
        idleUntil { storyNames(main).takeIf { it.size == 3 } }
        val favourites = topScreen(main)
        favourites.requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story).menu.performIdentifierAction(R.id.sort_favorites, 0)
        val dialog = idleUntil { favourites.childFragmentManager.fragments.firstOrNull() as DialogFragment? }!!
        dialog.requireView().findViewById<RadioButton>(R.id.sort_by_z_a).performClick()
        assertEquals(listOf("Shadow Ledger", "Moon Garden", "Iron Fist Academy"), idleUntil { storyNames(main).takeIf { it.first() == "Shadow Ledger" } })
        assertEquals(View.VISIBLE, favourites.requireView().findViewById<View>(R.id.view_sort_by).visibility)
    }
}
