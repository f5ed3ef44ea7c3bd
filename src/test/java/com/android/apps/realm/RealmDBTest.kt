/*
 * Exercises the Realm extension functions on the default Realm and on the separate download Realm.
 * setUp initialises both configurations, opens a default instance and wipes it with resetData;
 * tearDown closes that instance. Each test writes through the extensions, then checks the stored
 * rows, list order, the recommendation cap and when change listeners fire.
 */
package com.android.apps.realm

import android.os.Looper
import com.android.apps.model.Chapter
import com.android.apps.model.RealmDownload
import com.android.apps.model.Story
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObjectChangeListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RealmDBTest {
    private lateinit var realm: Realm

    @Before
    fun setUp() {
        RealmDB.init(RuntimeEnvironment.getApplication())
        RealmDB.initRealmDownload(RuntimeEnvironment.getApplication())
        realm = Realm.getDefaultInstance()
        // Objects live for the whole process: each test starts from a wiped database.
        RealmDB.resetData(realm)
    }

    @After
    fun tearDown() = realm.close()

    /**
     * Builds an unmanaged Story whose name and url are both url, read at epoch 0, with one Chapter
     * per index linking url/index; story("a", 1, 2, 3) gives the links a/1, a/2 and a/3.
     */
    private fun story(url: String, vararg chapters: Int) = Story(name = url, url = url, recentlyRead = Date(0),
        chapters = RealmList<Chapter>().apply { chapters.forEach { add(Chapter(it, "Chapter $it", "$url/$it")) } })

    @Test
    fun favouriteIsAddedThenRemoved() {
        realm.addFavorite(story("a"))
        assertTrue(realm.isExistsStoryInFavorite("a"))
        // What the lookup returns is the managed copy, not the unmanaged object handed to
        // addFavorite.
        assertTrue(realm.getStoryInFavorite("a")!!.isManaged)
        realm.deleteStoryInFavorite("a")
        assertFalse(realm.isExistsStoryInFavorite("a"))
    }

    @Test
    fun historyKeepsCurrentChapterAndReadTime() {
        val added = realm.addHistory(story("a", 1, 2, 3))
        realm.updateCurrentChapter("a", 2)
        realm.updateRecentlyRead("a")
        val inHistory = realm.getStoryInHistory("a")!!
        // Identity, not equality: addHistory's result and getStoryInHistory's are the same Java
        // object.
        assertTrue(added === inHistory)
        assertEquals(2, inHistory.currentChapter)
        // updateRecentlyRead has replaced the epoch-0 date that story() set.
        assertTrue(inHistory.recentlyRead.time > 0)
        assertEquals("a/2", realm.getLinkChapter("a", 2))
        // Max and min come from the chapter indexes 1, 2 and 3 passed to story().
        assertEquals(3, realm.getMaxIndex("a"))
        assertEquals(1, realm.getMinIndex("a"))
    }

    @Test
    fun historyItemsAreDeletedThenHistoryCleared() {
        realm.addAllStoryInHistory(listOf(story("a"), story("b"), story("c")))
        realm.deleteHistoryItems(listOf(realm.getStoryInHistory("a")!!))
        // Deleting a history item removes the Story object itself, unlike deleteHistory below.
        assertTrue(realm.getStoryInDb("a").isEmpty())
        assertEquals(listOf("b", "c"), realm.getRealmListStory().realmListHistory.map { it.url })
        realm.deleteHistory()
        assertTrue(realm.getRealmListStory().realmListHistory.isEmpty())
        // Clearing the list unlinks the stories; it does not delete them.
        assertEquals(1, realm.getStoryInDb("b").size)
    }

    @Test
    fun recommendedStoriesDropTheTwoOldestAtTheCap() {
        realm.addToRecommended((0 until 50).map { story("s$it") })
        // Dates each recommendation from its url: "s7" drops the "s", giving 7 and then 7000 ms
        // after epoch, so s0 and s1 are the oldest.
        realm.executeTransaction { r -> r.getRecommendedStories().forEach { it.date = Date(it.story!!.url.drop(1).toLong() * 1000) } }
        realm.addToRecommended(listOf(story("new")))
        // 50 stories plus "new" make 51; dropping the two oldest leaves 49.
        assertEquals(49, realm.getRecommendedStories().size)
        // The asserts show isValidForRecommend true for the two dropped stories and false for
        // those still in the list.
        assertTrue(realm.isValidForRecommend("s0") && realm.isValidForRecommend("s1"))
        assertFalse(realm.isValidForRecommend("s2") || realm.isValidForRecommend("new"))
        // Reading a recommended story takes it out of the recommendations.
        realm.addHistory(story("s2"))
        // 49 less s2, now in history, gives 48.
        assertEquals(48, realm.getRecommendedStories().size)
    }

    @Test
    fun downloadRecordsAreAddedUpdatedAndDeleted() {
        // use closes this download Realm instance when the block ends, even if an assert fails.
        RealmDB.getRealmDownloadInstance().use { db ->
            db.addRealmDownload(listOf(RealmDownload(uuid = "1"), RealmDownload(uuid = "2")))
            db.addRealmDownload(listOf(RealmDownload(uuid = "1", progress = 5)))
            db.updateProgress(10, "1")
            db.updateProgress(15, "1")
            // 25 is 10 + 15 added onto 0: progress adds up, and the progress 5 from the second
            // addRealmDownload of uuid "1" is not in the record read back.
            assertEquals(25, db.getRealmDownload("1")!!.progress)
            db.deleteRealmDownload("1")
            assertNull(db.getRealmDownload("1"))
            db.deleteAllRealmDownload()
            assertTrue(db.where(RealmDownload::class.java).findAll().isEmpty())
        }
    }

    @Test
    fun resetDataWipesAndSeedsTheLists() {
        realm.addFavorite(story("a"))
        realm.addHistory(story("b"))
        val old = realm.getRealmListStory()
        RealmDB.resetData(realm)
        // resetData deletes the old list object, so the reference taken before it is no longer
        // valid.
        assertFalse(old.isValid)
        val seeded = realm.getRealmListStory()
        assertTrue(seeded.realmListFavorite.isEmpty() && seeded.realmListHistory.isEmpty())
        // The stories are deleted too, not only unlinked from the lists.
        assertTrue(realm.where(Story::class.java).findAll().isEmpty())
    }

    @Test
    fun listenersFireOnTheLooperAfterTheCommit() {
        val history = realm.getRealmListStory().realmListHistory
        val inserted = mutableListOf<Int>()
        val listListener = OrderedRealmCollectionChangeListener<RealmList<Story>> { _, changes -> inserted += changes.insertions.toList() }
        history.addChangeListener(listListener)
        realm.addHistory(story("a"))
        realm.addHistory(story("b"))
        // Realm notifications are delivered through the looper, so nothing has arrived before it
        // is idled.
        assertTrue(inserted.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // Insertions at index 0 and then 1 show that addHistory appends each new story at the end
        // of the list.
        assertEquals(listOf(0, 1), inserted)

        val changedFields = mutableListOf<String>()
        val story = realm.getStoryInHistory("b")!!
        val storyListener = RealmObjectChangeListener<Story> { _, changes ->
            listOf("currentChapter", "name").filter { changes.isFieldChanged(it) }.let { changedFields += it }
        }
        story.addChangeListener(storyListener)
        realm.updateCurrentChapter("b", 4)
        shadowOf(Looper.getMainLooper()).idle()
        // Only currentChapter is reported, since updateCurrentChapter left name untouched.
        assertEquals(listOf("currentChapter"), changedFields)
        history.removeChangeListener(listListener)
        story.removeChangeListener(storyListener)
    }
}
