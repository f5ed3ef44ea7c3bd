/*
 * Drives MainActivity, launched through MainScreen against the servers it starts, through its home
 * list, drawer and search, plus two checks that need no main screen: BlockStoryAdapter rebinding
 * and RxJava's global error hook. Each wait goes through idleUntil, which returns null on timeout,
 * so assertNotNull and assertEquals fail with the state last seen. The @After method closes the
 * screen and the servers after every test.
 */
package com.android.apps.views.activities.main

import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.apps.R
import com.android.apps.components.adapter.recyclerview.BlockStoryAdapter
import com.android.apps.model.BlockStory
import com.android.apps.model.RecommendedBlockStory
import com.android.apps.model.Story
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.put
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.android.apps.views.activities.main.MainScreen.launch
import com.android.apps.views.activities.main.MainScreen.storyNames
import com.android.apps.views.activities.main.MainScreen.texts
import com.android.apps.views.fragments.liststory.ListStoryFragment
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun down() = MainScreen.close()

    /**
     * Titles of the home blocks: the texts of title_block_story views inside list_home.
     */
    private fun blockTitles(main: MainActivity) = texts(main.findViewById<RecyclerView>(R.id.list_home), R.id.title_block_story)

    @Test
    fun homeShowsTheSelectedSourceAndRefreshReloadsIt() {
        // LANGUAGE selects the source whose home the screen loads; with "en" the POPULAR MANGA
        // block and Iron Fist Academy are expected.
        Preferences.default.put("LANGUAGE", "en")
        val main = launch()
        // The message argument is evaluated before idleUntil runs, so on failure it shows the
        // texts present right after launch.
        assertNotNull(blockTitles(main).toString() + texts(main.findViewById(R.id.list_home), R.id.name_story), idleUntil { blockTitles(main).takeIf { "POPULAR MANGA" in it && "Iron Fist Academy" in texts(main.findViewById(R.id.list_home), R.id.name_story) } })

        // Another source chosen, then pulled to refresh: its home replaces the blocks
        Preferences.default.put("LANGUAGE", "vi")
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_main)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertNotNull(blockTitles(main).toString(), idleUntil { blockTitles(main).takeIf { "TRUYỆN ĐỀ CỬ" in it } })
    }

    @Test
    fun drawerCategoryOpensItsListAndTheNextPageLoads() {
        val main = launch()
        // Waits until the drawer adapter has more than four groups before tapping.
        idleUntil { main.findViewById<android.widget.ExpandableListView>(R.id.list_left_menu).expandableListAdapter.groupCount.takeIf { it > 4 } }
        MainScreen.tapDrawer(main, "ALL")
        // The stand-in serves this category's 7 stories 3 to a page: the list pages on as it is shown
        assertEquals("Moon Garden", idleUntil { storyNames(main).firstOrNull() })
        // The most recently added fragment is the list the drawer tap opened.
        val list = main.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.list_story)
        // 7 items means all three pages, 3 + 3 + 1, were fetched.
        assertNotNull(idleUntil { list.adapter!!.itemCount.takeIf { it == 7 } })
    }

    @Test
    fun searchOfTwoWordsOpensTheMatchingStoriesAndAnEmptyOneDoesNothing() {
        val main = launch()
        val search = main.findViewById<Toolbar>(R.id.toolbar_main).menu.getItem(0).actionView as SearchView
        search.setQuery("", true)
        // The block always returns null, so this only idles for 2 seconds before the check.
        idleUntil(2) { null }
        // An empty submitted query must open no ListStoryFragment.
        assertTrue(main.supportFragmentManager.fragments.none { it is ListStoryFragment })

        search.setQuery("moon garden", true)
        // The two-word query must bring up exactly the one story named with both words.
        assertEquals(listOf("Moon Garden"), idleUntil { storyNames(main).takeIf { it.isNotEmpty() } })
    }

    @Test
    fun aRecycledBlockRowShowsViewAllAgainForAGridBlock() {
        // A bare FragmentActivity gives the adapter a context without starting MainActivity's
        // loading.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val adapter = BlockStoryAdapter()
        adapter.updateListBlockStory(listOf(RecommendedBlockStory("RECOMMENDED", "", listOf(Story(name = "Moon Garden"))), BlockStory("LATEST UPDATE", "", listOf(Story(name = "Iron Fist Academy")))))
        // One holder is bound to the recommended block at 0 and then reused for the grid block at
        // 1, as RecyclerView recycling does.
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), adapter.getItemViewType(0))
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        val more = holder.itemView.findViewById<TextView>(R.id.more_story)
        // The earlier recommended binding must not leave more_story hidden or with another text
        // for the grid block.
        assertEquals(true to "View all", more.isVisible to more.text.toString())
    }

    @Test
    fun anUndeliverableBugGoesToTheThreadsHandler() {
        val caught = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Swaps this thread's handler for the call and restores it in finally, so later tests keep
        // the original.
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> caught += e }
        try {
            // The message is compared directly, so the exception reaches the handler unwrapped;
            // RxJava counts IllegalStateException as a bug and does not wrap it in
            // UndeliverableException.
            RxJavaPlugins.onError(IllegalStateException("disposed"))
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        assertEquals(listOf("disposed"), caught.map { it.message })
    }
}
