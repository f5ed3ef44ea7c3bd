package com.android.apps.views.activities.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.realm.RealmDB
import com.android.apps.repository.config.ConfigRepository
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInServer
import java.time.Duration

/** MainActivity as Android starts it after the splash (config fetched, the database holding only what [launch] is given), against the stand-in servers. */
object MainScreen {
    /**
     * Kept so that close() and recreate() act on the activity launched last.
     */
    private var controller: ActivityController<MainActivity>? = null

    fun launch(stored: Realm.() -> Unit = {}): MainActivity {
        StandInServer.start()
        // The config is fetched and awaited first, as the splash does, so MainActivity finds it
        // when it is created.
        ConfigRepository.getInstance().fetchConfig(RuntimeEnvironment.getApplication(), true).blockingFirst()
        // The database is wiped before stored runs, so it holds only what the caller adds.
        Realm.getDefaultInstance().use { RealmDB.resetData(it); it.stored() }
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
    }

    /** Recreates the screen as a rotation does (its fragments restored from their saved state). */
    fun recreate(): MainActivity = controller!!.recreate().get()

    /** Closes the screen (its Realm listeners go with it) and the servers. */
    fun close() {
        // Stepped down through pause and stop before destroy, as Android does.
        controller?.pause()?.stop()?.destroy()
        controller = null
        StandInServer.stop()
    }

    /**
     * Returns the first non-null value, or null once the given seconds have passed. Each pass
     * moves the looper clock 100 ms.
     */
    fun <T> idleUntil(seconds: Int = 20, value: () -> T?): T? {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            value()?.let { return it }
            // A short real sleep lets background threads deliver their results.
            Thread.sleep(20)
        }
        return null
    }

    /** Texts of the views with [id] under [root], in layout order. */
    fun texts(root: View, id: Int): List<String> = when {
        root.id == id && root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it), id) }
        else -> emptyList()
    }

    /** The story names the list shown in R.id.main (the top screen) has bound. */
    fun storyNames(activity: MainActivity): List<String> =
        activity.supportFragmentManager.fragments.lastOrNull { it.view?.findViewById<RecyclerView>(R.id.list_story) != null }?.view?.findViewById<RecyclerView>(R.id.list_story)
            ?.let { texts(it, R.id.name_story) } ?: emptyList()

    /** Taps the drawer group or child titled [title] (a drawer row is clicked as the list view does). */
    fun tapDrawer(activity: MainActivity, title: String) {
        val list = activity.findViewById<ExpandableListView>(R.id.list_left_menu)
        val adapter = list.expandableListAdapter
        for (g in 0 until adapter.groupCount) {
            if ((adapter.getGroup(g) as com.android.apps.model.DataCategory).title == title) {
                // getFlatListPosition turns the packed group position into the row index that
                // performItemClick expects.
                list.performItemClick(View(activity), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g.toLong())
                return
            }
            for (c in 0 until adapter.getChildrenCount(g)) if ((adapter.getChild(g, c) as com.android.apps.model.Category).title == title) {
                // The group is expanded first, since a child of a collapsed group has no flat
                // position.
                list.expandGroup(g)
                list.performItemClick(View(activity), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c.toLong())
                return
            }
        }
        throw AssertionError("no drawer row $title")
    }
}
