package com.android.apps.realm

import com.android.apps.model.RealmDownload
import com.android.apps.model.RealmListStory
import com.android.apps.model.RecommendedStory
import com.android.apps.model.Story
import io.realm.i0
import io.realm.l0
import io.realm.w
import java.util.Date
import java.util.Random

fun w.getRealmListStory(): RealmListStory {
    return b(RealmListStory::class.java).c()!!
}

fun w.updateRecentlyRead(url: String) {
    val storyInDb = getStoryInDb(url)
    a {
        storyInDb.forEach {
            it.recentlyRead = Date(System.currentTimeMillis())
        }
    }
}

fun w.getMaxTime(): Int? {
    // Null when history is empty.
    return getRealmListStory().realmListHistory.a("countTime")?.toInt()
}

fun w.updateCountTime(url: String, time: Int) {
    val storyInDB = getStoryInHistory(url)
    if (storyInDB != null) {
            a {
                storyInDB.countTime = time
            }
    }
}

fun w.updateCurrentChapter(url: String, curChapter: Int) {
    val storyInDb = getStoryInDb(url)
    a {
        storyInDb.forEach {
            it.currentChapter = curChapter
        }
    }
}

fun w.getStoryInHistory(url: String): Story? {
    val realmListHistory = getRealmListStory().realmListHistory
    val index = realmListHistory.indexOf(realmListHistory.find { it.url == url })
    // Null is returned when no history entry has this url.
    return if (index != -1) realmListHistory[index] else null
}

fun w.isExistsStoryInHistory(url: String): Boolean {
    return getRealmListStory().realmListHistory.find { it.url == url } != null
}

fun w.addHistory(story: Story): Story {
    val listHistory = getRealmListStory()
    // Reading a story takes it out of the recommended set, so recommendations only hold unread
    // stories.
    removeFromRecommended(story.url)
    a {
        listHistory.realmListHistory.add(story)
    }
    // The new story is appended, so the last element is the entry this call just added.
    return listHistory.realmListHistory[listHistory.realmListHistory.size - 1]!!
}

fun w.deleteHistory() {
    val listHistory = getRealmListStory()
    a {
        listHistory.realmListHistory.clear()
    }
}

fun w.deleteStoryInFavorite(url: String) {
    val listFavorite = b(RealmListStory::class.java).c()!!
    a {
        listFavorite.realmListFavorite.remove(listFavorite.realmListFavorite.find { it.url == url })
    }
}

fun w.deleteHistoryItems(items: List<Story>) {
    a { realm ->
        realm.getRealmListStory().realmListHistory.let {
            it.f().a(
                "url",
                items.map { item -> if (item.isValid) item.url else null }
                    .filterNotNull()
                    .toTypedArray()
            ).b().a()
        }
    }
}

fun w.addAllStoryInHistory(list: List<Story>, isTransaction: Boolean = false) {
    val addBlock = { items: List<Story>, db: w ->
        val listHistory = db.getRealmListStory()
        val size = items.size
        for (i in 0 until size) {
            if (!db.isExistsStoryInHistory(items[i].url)) {
                listHistory.realmListHistory.add(items[i])
            } else {
                // Every stored Story with this url is updated, not only the history entry, so a
                // copy in favorites gets the same reading state.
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
    // With isTransaction set, the block runs on the receiver directly and the caller provides the
    // surrounding write scope.
    if (isTransaction) addBlock(list, this) else a {
        addBlock(list, it)
    }
}

fun w.getLinkChapter(url: String, chapterNum: Int): String? {
    val storyInHistory = getStoryInHistory(url)
    return if (storyInHistory != null) {
        storyInHistory.chapters?.find { it.index == chapterNum }?.chapterLink
    } else ""
}

fun w.getNameCurrentChapter(url: String, chapterNum: Int): String? {
    val story = getStoryInHistory(url) ?: getStoryInFavorite(url)
    return if (story != null) {
        story.chapters?.find {
            it.index == chapterNum
        }?.chapterName
    } else ""
}

fun w.getChapterCountFavorite(url: String): Int {
    // An unknown url counts as zero chapters rather than null.
    return getRealmListStory().realmListFavorite.find { it.url == url }?.chapterCount ?: 0
}

fun w.isExistsStoryInFavorite(url: String): Boolean {
    return b(RealmListStory::class.java).c()!!.realmListFavorite.find { it.url == url } != null
}

fun w.getStoryInFavorite(url: String): Story? {
    val realmListFavorite = getRealmListStory().realmListFavorite
    val index = realmListFavorite.indexOf(realmListFavorite.find { it.url == url })
    return if (index != -1) realmListFavorite[index] else null
}

fun w.updateNewChapterAt(favorites: List<Story>) {
    val listFavorite = getRealmListStory()
    a {
        val size = favorites.size
        for (i in 0 until size) {
            listFavorite.realmListFavorite.find {
                // This match ignores case, unlike the exact url lookups elsewhere, so a url
                // differing only in case still gets its newChapterAt updated.
                it.url.equals(
                    favorites[i].url,
                    ignoreCase = true
                )
            }?.newChapterAt = favorites[i].newChapterAt
        }
    }
}

fun w.addFavorite(story: Story) {
    a {
        b(RealmListStory::class.java).c()!!.realmListFavorite.add(story)
    }
}

fun w.addAllStoryInFavorite(list: List<Story>, isTransaction: Boolean = false) {
    val addBlock = { items: List<Story>, db: w ->
        val listFavorite = db.getRealmListStory()
        val size = items.size
        for (i in 0 until size) {
            if (!db.isExistsStoryInFavorite(items[i].url)) {
                listFavorite.realmListFavorite.add(items[i])
            } else {
                // Every stored Story with this url is updated, including the copy in history, so
                // both lists stay in step.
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
    // With isTransaction set, the block runs on the receiver directly and the caller provides the
    // surrounding write scope.
    if (isTransaction) addBlock(list, this) else a {
        addBlock(list, it)
    }
}

fun w.getMaxIndex(url: String): Int? {
    return getStoryInHistory(url)?.chapters?.a("index")?.toInt()
}

fun w.getMinIndex(url: String): Int? {
    return getStoryInHistory(url)?.chapters?.b("index")?.toInt()
}

fun w.isValidForRecommend(url: String): Boolean {
    // A url qualifies only when it is in none of favorites, history or the recommended set, which
    // avoids recommending something already seen or queued.
    return !(isExistsStoryInFavorite(url) || isExistsStoryInHistory(url)
            || getRecommend(url).isNotEmpty())
}

fun w.getRecommendedStories(): i0<RecommendedStory> {
    return b(RecommendedStory::class.java).b()
}

fun w.getRecommend(url: String): i0<RecommendedStory> {
    return b(RecommendedStory::class.java).b("story.url", url).b()
}

fun w.addToRecommended(stories: List<Story>) {
    a { realm ->
        val results = realm.getRecommendedStories().a("date", l0.DESCENDING)
        // Once the limit is reached, the two oldest entries are dropped
        if (results.size >= 50) {
            results.b()
            results.b()
        }
        realm.a(stories.map {
            RecommendedStory(
                (System.currentTimeMillis() + Random().nextInt()).toString(),
                it
            )
        })
    }
}

fun w.removeFromRecommended(storyUrl: String) {
    this.b(RecommendedStory::class.java).b("story.url", storyUrl)
        .c()
        ?.let { story ->
            this.a {
                story.deleteFromRealm()
            }
        }
}


fun w.getStoryInDb(url: String): i0<Story> {
    return b(Story::class.java).b("url", url).b()
}

fun w.getRealmDownload(string: String?): RealmDownload? {
    return b(RealmDownload::class.java).b("uuid", string).c()
}

fun w.addRealmDownload(list: List<RealmDownload>) {
    val addBlock = { realm: w ->
        for (i in list) {
            val download = i
            // A download whose uuid is already stored is skipped, so repeated calls do not add
            // duplicates.
            if (getRealmDownload(download.uuid) == null) {
                realm.a(i)
            }
        }
    }
    a {
        addBlock(it)
    }
}

fun w.deleteRealmDownload(uuid: String?) {
    // The branch on q() decides whether the delete is wrapped or done directly on the receiver;
    // both paths do nothing when the uuid is not found.
    if (!this.q()) {
        this.getRealmDownload(uuid)?.let { realmDownload ->
            this.a {
                realmDownload.deleteFromRealm()
            }
        }
    } else {
        this.getRealmDownload(uuid)?.deleteFromRealm()
    }
}

fun w.deleteAllRealmDownload() {
    val realmResults = this.b(RealmDownload::class.java).b()
    if (!this.q()) {
        this.a {
            realmResults.a()
        }
    } else {
        realmResults.a()
    }
}

fun w.updateProgress(progress: Int, uuid: String?) {
    if (!this.q()) {
        this.getRealmDownload(uuid)?.let { realmDownload ->
            this.a {
                // The value is added to the stored progress, so callers pass an increment, not the
                // new total.
                realmDownload.progress = realmDownload.progress + progress
            }
        }
    } else {
        this.getRealmDownload(uuid)?.let { realmDownload ->
            realmDownload.progress = realmDownload.progress + progress
        }
    }
}
