package com.android.apps.views.activities.main

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.apps.R
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.put
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.android.apps.views.activities.main.MainScreen.launch
import com.android.apps.views.activities.main.MainScreen.storyNames
import com.android.apps.views.activities.main.MainScreen.texts
import com.android.apps.views.fragments.liststory.ListStoryFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun down() = StandInServer.stop()

    private fun blockTitles(main: MainActivity) = texts(main.findViewById<RecyclerView>(R.id.list_home), R.id.title_block_story)

    @Test
    fun homeShowsTheSelectedSourceAndRefreshReloadsIt() {
        Preferences.default.put("LANGUAGE", "en")
        val main = launch()
        assertNotNull(idleUntil { blockTitles(main).takeIf { "POPULAR MANGA" in it } })
        assertTrue(texts(main.findViewById(R.id.list_home), R.id.name_story).contains("Moon Garden"))

        // Another source chosen, then pulled to refresh: its home replaces the blocks
        Preferences.default.put("LANGUAGE", "vi")
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_main)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertNotNull(idleUntil { blockTitles(main).takeIf { "TRUYỆN ĐỀ CỬ" in it } })
    }

    @Test
    fun drawerCategoryOpensItsListAndTheNextPageLoads() {
        val main = launch()
        idleUntil { main.findViewById<android.widget.ExpandableListView>(R.id.list_left_menu).expandableListAdapter.groupCount.takeIf { it > 4 } }
        MainScreen.tapDrawer(main, "ALL")
        val firstPage = idleUntil { storyNames(main).takeIf { it.isNotEmpty() } }!!
        assertEquals(3, firstPage.size)
        assertNotNull(idleUntil { storyNames(main).takeIf { it.size > 3 && it.take(3) == firstPage } })
    }

    @Test
    fun searchOfTwoWordsOpensTheMatchingStoriesAndAnEmptyOneDoesNothing() {
        val main = launch()
        val search = main.findViewById<Toolbar>(R.id.toolbar_main).menu.getItem(0).actionView as SearchView
        search.setQuery("", true)
        idleUntil(2) { null }
        assertTrue(main.supportFragmentManager.fragments.none { it is ListStoryFragment })

        search.setQuery("moon garden", true)
        assertEquals(listOf("Moon Garden"), idleUntil { storyNames(main).takeIf { it.isNotEmpty() } })
    }
}
