/*
 * Sets up two Realm files and provides Realm extension functions that read and change stored
 * stories, chapters, recommendations and downloads. init makes the main file the default
 * configuration and seeds it with a single RealmListStory holder. The story helpers reach that
 * holder's favorite and history lists through getRealmListStory. initRealmDownload must run before
 * getRealmDownloadInstance, which opens a separate file for RealmDownload records. Most writers
 * open their own transaction, so they must not be called while one is open; the exceptions are the
 * addAll helpers with isTransaction set and the download helpers, which check isInTransaction
 * first.
 */
package com.android.apps.realm

import android.content.Context

import com.android.apps.model.RealmDownload
import com.android.apps.model.RealmListStory
import com.android.apps.model.RecommendedStory
import com.android.apps.model.Story
import com.android.apps.realm.migrate.AppMigration

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmResults
import io.realm.Sort
import java.util.Date
import java.util.Random

object RealmDB {
    /**
     * Passed to the main configuration; Realm runs AppMigration when the file on disk has an older
     * version.
     */
    private var schemaVersion = 5L
    /**
     * Set only by initRealmDownload; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var realmDownloadConfig: RealmConfiguration

    /**
     * Ensures the main Realm holds one RealmListStory, the holder that getRealmListStory and the
     * list helpers dereference with !!. It opens the default instance, so the default
     * configuration must already be set.
     */
    private fun initialData() {
        Realm.getDefaultInstance().use { realm ->
            val items = realm.where(RealmListStory::class.java).findFirst()
            // Only a file without a holder gets a new one, so repeated calls never add a second
            // holder.
            if (items == null) {
                realm.executeTransaction { realm.copyToRealm(RealmListStory()) }
            }
        }
    }

    fun init(context: Context) {
        // Realm.init must come before any configuration is built or any instance is opened.
        Realm.init(context)
        // Compacts the file on each launch and limits the schema to the classes in RealmAppModule.
        val realmConfig = RealmConfiguration
            .Builder()
            .name("manga_reader.realm")
            .schemaVersion(schemaVersion)
            .migration(AppMigration())
            .modules(RealmAppModule())
            .compactOnLaunch()
            .build()
        // The main configuration becomes the default, so getDefaultInstance() in initialData opens it.
        Realm.setDefaultConfiguration(realmConfig)
        initialData()
    }

    /**
     * Download records live in their own file; on a schema change this file is deleted rather than
     * migrated, so stored downloads are dropped instead of converted.
     */
    fun initRealmDownload(context: Context) {
        Realm.init(context)
        realmDownloadConfig = RealmConfiguration
            .Builder().name("realm_download.realm")
            .deleteRealmIfMigrationNeeded()
            .compactOnLaunch()
            .modules(RealmDownloadModule())
            .build()
    }

    fun getRealmDownloadInstance(): Realm {
        return Realm.getInstance(realmDownloadConfig)
    }

    /**
     * Wipes every object in the given Realm, then recreates the empty holder in the default Realm.
     * It runs its own transaction, so it cannot be called inside one.
     */
    fun resetData(realm: Realm) {
        realm.executeTransaction {
            realm.deleteAll()
        }
        initialData()
    }

}

/**
 * Throws NullPointerException if the holder was never created by RealmDB.init or resetData.
 */
fun Realm.getRealmListStory(): RealmListStory {
    return where(RealmListStory::class.java).findFirst()!!
}

/**
 * Stamps the current time on every Story with this url, so the same story held in both history and
 * favorites is updated together.
 */
fun Realm.updateRecentlyRead(url: String) {
    val storyInDb = getStoryInDb(url)
    executeTransaction {
        storyInDb.forEach {
            it.recentlyRead = Date(System.currentTimeMillis())
        }
    }
}

/**
 * Largest countTime in history, or null when history is empty.
 */
fun Realm.getMaxTime(): Int? {
    return getRealmListStory().realmListHistory.max("countTime")?.toInt()
}

/**
 * Does nothing when the url is not in history, and only that history entry is changed, unlike the
 * url-wide updaters.
 */
fun Realm.updateCountTime(url: String, time: Int) {
    val storyInDB = getStoryInHistory(url)
    if (storyInDB != null) {
            executeTransaction {
                storyInDB.countTime = time
            }
    }
}

fun Realm.updateCurrentChapter(url: String, curChapter: Int) {
    val storyInDb = getStoryInDb(url)
    executeTransaction {
        storyInDb.forEach {
            it.currentChapter = curChapter
        }
    }
}

/**
 * find returns the first Story with the url and indexOf locates it again, so the result is that
 * first managed history entry or null.
 */
fun Realm.getStoryInHistory(url: String): Story? {
    val realmListHistory = getRealmListStory().realmListHistory
    val index = realmListHistory.indexOf(realmListHistory.find { it.url == url })
    return if (index != -1) realmListHistory[index] else null
}

fun Realm.isExistsStoryInHistory(url: String): Boolean {
    return getRealmListStory().realmListHistory.find { it.url == url } != null
}

/**
 * First drops the story from recommendations in a separate transaction, then appends it to
 * history. It returns the last list element, the managed object Realm stored, which callers should
 * use instead of the unmanaged argument.
 */
fun Realm.addHistory(story: Story): Story {
    val listHistory = getRealmListStory()
    removeFromRecommended(story.url)
    executeTransaction {
        listHistory.realmListHistory.add(story)
    }
    return listHistory.realmListHistory[listHistory.realmListHistory.size - 1]!!
}

/**
 * Empties the history list only; the Story objects themselves remain in the Realm.
 */
fun Realm.deleteHistory() {
    val listHistory = getRealmListStory()
    executeTransaction {
        listHistory.realmListHistory.clear()
    }
}

/**
 * Unlinks the first favorite with this url; the Story object is not deleted from the Realm.
 */
fun Realm.deleteStoryInFavorite(url: String) {
    val listFavorite = where(RealmListStory::class.java).findFirst()!!
    executeTransaction {
        listFavorite.realmListFavorite.remove(listFavorite.realmListFavorite.find { it.url == url })
    }
}

/**
 * Unlike deleteHistory, this deletes the matching Story objects from the Realm, which also removes
 * them from any other list. Invalid items are skipped before building the url query.
 */
fun Realm.deleteHistoryItems(items: List<Story>) {
    executeTransaction { realm ->
        realm.getRealmListStory().realmListHistory.let {
            it.where().`in`(
                "url",
                items.map { item -> if (item.isValid) item.url else null }
                    .filterNotNull()
                    .toTypedArray()
            ).findAll().deleteAllFromRealm()
        }
    }
}

/**
 * Merges a list into history: new urls are appended, and for known urls the reading fields are
 * copied onto every Story row with that url. Pass isTransaction = true only when the receiver is
 * already in a write transaction, since executeTransaction cannot be nested.
 */
fun Realm.addAllStoryInHistory(list: List<Story>, isTransaction: Boolean = false) {
    val addBlock = { items: List<Story>, db: Realm ->
        val listHistory = db.getRealmListStory()
        val size = items.size
        for (i in 0 until size) {
            if (!db.isExistsStoryInHistory(items[i].url)) {
                listHistory.realmListHistory.add(items[i])
            } else {
                db.getStoryInDb(items[i].url).let { stories ->
                    stories.forEach {
                        it.chapterCount = items[i].chapterCount
                        it.newChapterAt = items[i].newChapterAt
                        it.currentChapter = items[i].currentChapter
                        it.recentlyRead = items[i].recentlyRead
                        it.lastedChapter = items[i].lastedChapter
                    }
                }
            }
        }
    }
    if (isTransaction) addBlock(list, this) else executeTransaction {
        addBlock(list, it)
    }
}

/**
 * Looks only in history; returns an empty string when the story is not there, and null when it is
 * but no chapter has that index.
 */
fun Realm.getLinkChapter(url: String, chapterNum: Int): String? {
    val storyInHistory = getStoryInHistory(url)
    return if (storyInHistory != null) {
        storyInHistory.chapters.find { it.index == chapterNum }?.chapterLink
    } else ""
}

/**
 * Looks in history first and falls back to favorites; it returns the same empty string or null
 * results as getLinkChapter.
 */
fun Realm.getNameCurrentChapter(url: String, chapterNum: Int): String? {
    val story = getStoryInHistory(url) ?: getStoryInFavorite(url)
    return if (story != null) {
        story.chapters.find {
            it.index == chapterNum
        }?.chapterName
    } else ""
}

/**
 * Returns 0 when the url is not a favorite.
 */
fun Realm.getChapterCountFavorite(url: String): Int {
    return getRealmListStory().realmListFavorite.find { it.url == url }?.chapterCount ?: 0
}

fun Realm.isExistsStoryInFavorite(url: String): Boolean {
    return where(RealmListStory::class.java).findFirst()!!.realmListFavorite.find { it.url == url } != null
}

fun Realm.getStoryInFavorite(url: String): Story? {
    val realmListFavorite = getRealmListStory().realmListFavorite
    val index = realmListFavorite.indexOf(realmListFavorite.find { it.url == url })
    return if (index != -1) realmListFavorite[index] else null
}

/**
 * For each given story, updates only the first favorite whose url matches ignoring case; urls not
 * in favorites are skipped.
 */
fun Realm.updateNewChapterAt(favorites: List<Story>) {
    val listFavorite = getRealmListStory()
    executeTransaction {
        val size = favorites.size
        for (i in 0 until size) {
            listFavorite.realmListFavorite.find {
                it.url.equals(
                    favorites[i].url,
                    ignoreCase = true
                )
            }?.newChapterAt = favorites[i].newChapterAt
        }
    }
}

/**
 * Appends without checking for an existing favorite with the same url.
 */
fun Realm.addFavorite(story: Story) {
    executeTransaction {
        where(RealmListStory::class.java).findFirst()!!.realmListFavorite.add(story)
    }
}

/**
 * Same merge as addAllStoryInHistory, applied to the favorite list and its existence check.
 */
fun Realm.addAllStoryInFavorite(list: List<Story>, isTransaction: Boolean = false) {
    val addBlock = { items: List<Story>, db: Realm ->
        val listFavorite = db.getRealmListStory()
        val size = items.size
        for (i in 0 until size) {
            if (!db.isExistsStoryInFavorite(items[i].url)) {
                listFavorite.realmListFavorite.add(items[i])
            } else {
                db.getStoryInDb(items[i].url).let { stories ->
                    stories.forEach {
                        it.chapterCount = items[i].chapterCount
                        it.newChapterAt = items[i].newChapterAt
                        it.currentChapter = items[i].currentChapter
                        it.recentlyRead = items[i].recentlyRead
                        it.lastedChapter = items[i].lastedChapter
                    }
                }
            }
        }
    }
    if (isTransaction) addBlock(list, this) else executeTransaction {
        addBlock(list, it)
    }
}

/**
 * Null when the story is not in history or has no chapters; getMinIndex below behaves the same.
 */
fun Realm.getMaxIndex(url: String): Int? {
    return getStoryInHistory(url)?.chapters?.max("index")?.toInt()
}

fun Realm.getMinIndex(url: String): Int? {
    return getStoryInHistory(url)?.chapters?.min("index")?.toInt()
}

/**
 * True only when the url is in none of favorites, history or recommendations.
 */
fun Realm.isValidForRecommend(url: String): Boolean {
    return !(isExistsStoryInFavorite(url) || isExistsStoryInHistory(url)
            || getRecommend(url).isNotEmpty())
}

fun Realm.getRecommendedStories(): RealmResults<RecommendedStory> {
    return where(RecommendedStory::class.java).findAll()
}

fun Realm.getRecommend(url: String): RealmResults<RecommendedStory> {
    return where(RecommendedStory::class.java).equalTo("story.url", url).findAll()
}

fun Realm.addToRecommended(stories: List<Story>) {
    executeTransaction { realm ->
        val results = realm.getRecommendedStories().sort("date", Sort.DESCENDING)
        // Once the limit is reached, the two oldest entries are dropped
        if (results.size >= 50) {
            // Sorted newest first, so the last entries are the oldest; with 50 stored this leaves
            // 48 before the new ones are copied in.
            results.deleteLastFromRealm()
            results.deleteLastFromRealm()
        }
        // Each id is the current time plus a random Int, so 1000 + (-5) gives "995".
        realm.copyToRealm(stories.map {
            RecommendedStory(
                (System.currentTimeMillis() + Random().nextInt()).toString(),
                it
            )
        })
    }
}

/**
 * Deletes only the first recommendation for the url, and opens a transaction only when one is
 * found.
 */
fun Realm.removeFromRecommended(storyUrl: String) {
    this.where(RecommendedStory::class.java).equalTo("story.url", storyUrl)
        .findFirst()
        ?.let { story ->
            this.executeTransaction {
                story.deleteFromRealm()
            }
        }
}


/**
 * Queries the whole Story table, so it matches the entries in history, favorites and
 * recommendations alike.
 */
fun Realm.getStoryInDb(url: String): RealmResults<Story> {
    return where(Story::class.java).equalTo("url", url).findAll()
}

fun Realm.getRealmDownload(uuid: String?): RealmDownload? {
    return where(RealmDownload::class.java).equalTo("uuid", uuid).findFirst()
}

/**
 * Copies only downloads whose uuid is not stored yet; it always opens a transaction, so it cannot
 * be called inside one.
 */
fun Realm.addRealmDownload(list: List<RealmDownload>) {
    val addBlock = { realm: Realm ->
        for (download in list) {
            if (getRealmDownload(download.uuid) == null) {
                realm.copyToRealm(download)
            }
        }
    }
    executeTransaction {
        addBlock(it)
    }
}

fun Realm.deleteRealmDownload(uuid: String?) {
    // The branch on isInTransaction decides whether the delete is wrapped or done directly on the receiver;
    // both paths do nothing when the uuid is not found.
    if (!this.isInTransaction) {
        this.getRealmDownload(uuid)?.let { realmDownload ->
            this.executeTransaction {
                realmDownload.deleteFromRealm()
            }
        }
    } else {
        this.getRealmDownload(uuid)?.deleteFromRealm()
    }
}

/**
 * Deletes every RealmDownload, wrapping the delete in a transaction only when none is open.
 */
fun Realm.deleteAllRealmDownload() {
    val realmResults = this.where(RealmDownload::class.java).findAll()
    if (!this.isInTransaction) {
        this.executeTransaction {
            realmResults.deleteAllFromRealm()
        }
    } else {
        realmResults.deleteAllFromRealm()
    }
}

/**
 * Adds progress as a delta to the stored value, so 30 plus 10 gives 40; an unknown uuid does
 * nothing.
 */
fun Realm.updateProgress(progress: Int, uuid: String?) {
    if (!this.isInTransaction) {
        this.getRealmDownload(uuid)?.let { realmDownload ->
            this.executeTransaction {
                realmDownload.progress = realmDownload.progress + progress
            }
        }
    } else {
        this.getRealmDownload(uuid)?.let { realmDownload ->
            realmDownload.progress = realmDownload.progress + progress
        }
    }
}
