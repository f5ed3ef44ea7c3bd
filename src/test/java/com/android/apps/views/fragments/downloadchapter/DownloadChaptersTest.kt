/*
 * Robolectric tests of chapter downloads from the story detail, run by WorkManager workers.
 * deviceOnline makes WorkManager see the app in its own process and online. Before each test a
 * Fuel request interceptor is installed that blocks every page-image request until the semaphore
 * gives a permit. This lets the tests see the queue between pages. After each test, 1000 permits
 * are released before the interceptor is removed and the server stopped. The tests pick chapters
 * with startDownload and then check queue records in Realm, work states by tag and the page files
 * under filesDir.
 */
package com.android.apps.views.fragments.downloadchapter

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.android.apps.R
import com.android.apps.extensions.md5
import com.android.apps.model.RealmDownload
import com.android.apps.realm.RealmDB
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.put
import com.android.apps.views.activities.main.MainActivity
import com.android.apps.views.activities.main.MainScreen.idleUntil
import com.android.apps.views.activities.main.MainScreen.launch
import com.android.apps.views.fragments.storydetail.openStory
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.Semaphore

/** The device as WorkManager sees it on Android: the app in its default process, online. */
fun deviceOnline() {
    val app = RuntimeEnvironment.getApplication()
    // The process name is set to the package name, so the app counts as running in its default
    // process.
    app.applicationInfo.processName = app.packageName
    val cm = app.getSystemService(ConnectivityManager::class.java)
    // The active network gets both INTERNET and VALIDATED, so network constraints see it as
    // connected and validated.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
        shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

@RunWith(RobolectricTestRunner::class)
class DownloadChaptersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val url = "https://mangakakalot.com/manga/moon-garden"
    /**
     * It starts with no permits, so the first page request blocks until the test calls release().
     */
    private val pages = Semaphore(0)

    /**
     * Only requests whose path contains "/img/" take a permit; chapter lists and other pages go
     * straight through. Each release() lets exactly one page image through.
     */
    private val gate: ((Request) -> Request) -> ((Request) -> Request) = { next -> { request -> if ("/img/" in request.url.path) pages.acquire(); next(request) } }

    @Before
    fun up() {
        deviceOnline()
        Preferences.default.put("LANGUAGE", "en")
        Preferences.default.put("PRO_VERSION", 1)
        // Each page image waits for a permit, so the test sees the queue between pages.
        FuelManager.instance.addRequestInterceptor(gate)
    }

    @After
    fun down() {
        // Wakes any request still blocked in the gate, so no worker stays stuck after the test
        // ends.
        pages.release(1000)
        FuelManager.instance.removeRequestInterceptor(gate)
        StandInServer.stop()
    }

    /**
     * The last fragment that has a view is the screen now shown.
     */
    private fun top(main: MainActivity) = main.supportFragmentManager.fragments.last { it.view != null }.requireView()
    /**
     * Pages of chapter N are saved under filesDir/md5(story url)/chapter_N.
     */
    private fun dir(chapter: Int) = File(app.filesDir, "${md5(url)}/chapter_$chapter")
    /**
     * Chapter numbers of all queued download records; the Realm is closed by use.
     */
    private fun queued() = RealmDB.getRealmDownloadInstance().use { r -> r.where(RealmDownload::class.java).findAll().map { it.chapterIndex } }
    /**
     * get() blocks on the work query, and only the workers tagged with that name are counted.
     */
    private fun works(state: WorkInfo.State) = WorkManager.getInstance(app).getWorkInfosByTag("com.android.apps.extensions.DownloadChapterWorker").get().count { it.state == state }

    private fun RecyclerView.row(position: Int): View? {
        // A manual measure and layout with a fixed size makes the RecyclerView create holders, so
        // rows can be found by position without a window.
        measure(0, 0); layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)?.itemView
    }

    /** Detail of Moon Garden, its download screen, chapters at [rows] picked and started; returns their numbers. */
    private fun startDownload(main: MainActivity, vararg rows: Int): List<Int> {
        val detail = openStory(main, "Moon Garden")
        detail.requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.performIdentifierAction(R.id.download_chapter, 0)
        val list = idleUntil { main.supportFragmentManager.fragments.filterIsInstance<DownloadChapterFragment>().lastOrNull()?.requireView()?.findViewById<RecyclerView>(R.id.list_chapter_download) }!!
        // Each picked row is clicked to select it, and its "#N" label is turned into the chapter
        // number N.
        val picked = rows.map { list.row(it)!!.run { performClick(); findViewById<android.widget.TextView>(R.id.position_chapter).text.removePrefix("#").toString().toInt() } }
        top(main).findViewById<View>(R.id.start_download).performClick()
        return picked
    }

    @Test
    fun twoPickedChaptersLandPageByPageInOrderWhileTheQueueShowsProgressThenEmpties() {
        val main = launch()
        val chapters = startDownload(main, 0, 1)
        // The progress button appears once the download has started.
        idleUntil { top(main).findViewById<View>(R.id.fab_prorgess_downloading).takeIf { it.visibility == View.VISIBLE } }
        // Exactly one page is let through; it belongs to the first chapter being fetched.
        pages.release()
        // Both picked chapters must be queued before the queue screen is opened.
        idleUntil { queued().takeIf { it.size == 2 } }
        top(main).findViewById<View>(R.id.fab_prorgess_downloading).performClick()
        val queue = idleUntil { main.supportFragmentManager.fragments.last { it.view != null }.view?.findViewById<RecyclerView>(R.id.chapters_downloading) }!!
        assertEquals(2, queue.adapter!!.itemCount)
        // One page of the first chapter fetched: its row shows the progress
        assertTrue(idleUntil { queue.row(0)?.findViewById<ProgressBar>(R.id.progress_downloading)?.progress?.takeIf { it > 0 } } != null)
        pages.release(1000)
        assertEquals(0, idleUntil { queue.adapter!!.itemCount.takeIf { it == 0 } })
        assertEquals(2, idleUntil { works(WorkInfo.State.SUCCEEDED).takeIf { it == 2 } })
        for (chapter in chapters) {
            // Sorting by number keeps page order whatever order listFiles returns.
            val files = dir(chapter).listFiles()!!.sortedBy { it.nameWithoutExtension.toInt() }
            // For example, three files must be named 001.png, 002.png and 003.png.
            assertEquals((1..files.size).map { "%03d.png".format(it) }, files.map { it.name })
            files.forEachIndexed { i, file ->
                assertArrayEquals(URL("https://mangakakalot.com/img/s1/moon-garden/$chapter/${i + 1}.png").readBytes(), file.readBytes())
            }
        }
    }

    @Test
    fun cancellingOneQueuedChapterStopsOnlyThatOne() {
        val main = launch()
        val picked = startDownload(main, 0, 1)
        // A single permit, so exactly one chapter gets one page in.
        pages.release()
        // The chapter being fetched (one page in) is cancelled from its queue row
        val running = idleUntil { picked.firstOrNull { dir(it).list()?.size == 1 } }!!
        val other = picked.first { it != running }
        top(main).findViewById<View>(R.id.fab_prorgess_downloading).performClick()
        val queue = idleUntil { main.supportFragmentManager.fragments.last { it.view != null }.view?.findViewById<RecyclerView>(R.id.chapters_downloading) }!!
        // The trailing space in the prefix keeps "Chapter 1 " from matching a "Chapter 10" row.
        val row = (0..1).map { queue.row(it)!! }.first { it.findViewById<android.widget.TextView>(R.id.chapter_index_downloading).text.startsWith("Chapter $running ") }
        row.findViewById<View>(R.id.cancel_download).performClick()
        // All remaining pages are let through once the cancel has been clicked.
        pages.release(1000)
        assertEquals(listOf<Int>(), idleUntil { queued().takeIf { it.isEmpty() } })
        assertEquals(0, idleUntil { queue.adapter!!.itemCount.takeIf { it == 0 } })
        // Only the other chapter's worker succeeds.
        idleUntil { works(WorkInfo.State.SUCCEEDED).takeIf { it == 1 } }
        // takeIf yields false once the folder is gone. If the wait yields null instead, `?: true`
        // makes the assertion fail.
        assertFalse(idleUntil { dir(running).exists().takeIf { !it } } ?: true)
        assertTrue(dir(other).list()!!.isNotEmpty())
    }

    @Test
    fun aPageThatFailsFailsItsChapterAndLeavesNoPartOfIt() {
        // Any request path ending in "/2.png" throws, so page 2 of any chapter fails after page 1
        // has been fetched.
        val failing: ((Request) -> Request) -> ((Request) -> Request) = { next -> { request -> if (request.url.path.endsWith("/2.png")) throw IOException("reset"); next(request) } }
        FuelManager.instance.addRequestInterceptor(failing)
        // The finally block removes the failing interceptor even if an assertion throws, so it
        // cannot affect later tests.
        try {
            val main = launch()
            // Destructuring takes the single chapter number picked from row 0.
            val (chapter) = startDownload(main, 0)
            pages.release(1000)
            assertEquals(1, idleUntil { works(WorkInfo.State.FAILED).takeIf { it == 1 } })
            // The failed chapter's folder is removed, including page 1, which had already been
            // saved.
            assertFalse(dir(chapter).exists())
        } finally {
            FuelManager.instance.removeRequestInterceptor(failing)
        }
    }

    @Test
    fun aDownloadWithTheServerDownEndsWithNothingSaved() {
        val main = launch()
        // The chapters were listed while the server was up; it goes down before the download
        val detail = openStory(main, "Moon Garden")
        // The server is stopped after the detail has loaded its chapter list but before the
        // download screen opens.
        StandInServer.stop()
        detail.requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.performIdentifierAction(R.id.download_chapter, 0)
        val list = idleUntil { main.supportFragmentManager.fragments.filterIsInstance<DownloadChapterFragment>().lastOrNull()?.requireView()?.findViewById<RecyclerView>(R.id.list_chapter_download) }!!
        list.row(0)!!.performClick()
        top(main).findViewById<View>(R.id.start_download).performClick()
        // The parser answers an unreachable page with an empty document: no pages, so the worker
        // ends the chapter as its code does, with its queue record removed and nothing saved
        assertEquals(1, idleUntil { works(WorkInfo.State.SUCCEEDED).takeIf { it == 1 } })
        assertEquals(listOf<Int>(), queued())
        // listFiles()!! requires the story folder itself to exist; only chapter subfolders must be
        // absent.
        assertFalse(File(app.filesDir, md5(url)).listFiles()!!.any { it.isDirectory })
    }
}
