package com.android.apps.realm.migrate

import com.android.apps.extensions.createFirstDate

import io.realm.DynamicRealmObject
import io.realm.c0
import io.realm.h_2
import io.realm.i_2
import io.realm.l0

import java.util.Date

class AppMigration: c0 {

    /**
     * Equality by type makes any two instances compare equal, so configurations holding separate
     * AppMigration objects also compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is AppMigration
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    private fun setNewChapterAt(realm: h_2) {
        realm.use {
            val listStory =
                realm.b("RealmListStory").c() as DynamicRealmObject?
            val favorite = listStory?.a<DynamicRealmObject>("realmListFavorite")
            favorite?.forEach {
                it?.a("newChapterAt", createFirstDate())
            }
        }
    }

    private fun convertDataRecentlyRead(realm: h_2) {
        realm.use {
            // Starts from now and steps back one millisecond per entry, so the newest by countTime
            // gets now minus 1 ms, the next minus 2 ms, keeping the old order.
            var dateTime = Date(System.currentTimeMillis()).time
            val listHistory = (realm.b("RealmListStory").c() as DynamicRealmObject?)
                ?.a<DynamicRealmObject>("realmListHistory")
                ?.a("countTime", l0.DESCENDING)

            if (listHistory != null) {
                for (item in listHistory.indices) {
                    dateTime -= 1L
                    listHistory[item]?.a("recentlyRead", Date(dateTime))
                }
            }
        }
    }

    override fun migrate(realm: h_2, oldVersion: Long, newVersion: Long) {
        // Each block moves one version forward and falls through, so a database at version 2 runs
        // the steps for 2, 3 and 4 in turn.
        var version = oldVersion
        if (version == 1L) {
            version++
        }

        if (version == 2L) {
            val story = realm.n().c("Story")!!
            // Fields are added only when none exists yet, so running this step again does not fail
            // on duplicates.
            if (!story.d("author") && !story.d("status") && !story.d("category") &&
                !story.d("rate") && !story.d("summary") && !story.d("recentlyRead") &&
                !story.d("chapterCount")
            ) {
                story
                    .a("author", String::class.java, i_2.REQUIRED)
                    .a("status", String::class.java, i_2.REQUIRED)
                    .a("category", String::class.java, i_2.REQUIRED)
                    .a("rate", String::class.java, i_2.REQUIRED)
                    .a("summary", String::class.java, i_2.REQUIRED)
                    .a("recentlyRead", Date::class.java, i_2.REQUIRED)
                    .a("chapterCount", Int::class.java)
                    .a("chapter", "lastedChapter")
                // Must run before countTime is removed, because the order for recentlyRead is read
                // from it.
                convertDataRecentlyRead(realm)
                if (story.d("countTime")) {
                    story.e("countTime")
                }
            }
            version++
        }

        if (version == 3L) {
            val story = realm.n().c("Story")!!
            if (!story.d("newChapterAt")) {
                realm.n().c("Story")!!
                    .a("newChapterAt", Date::class.java, i_2.REQUIRED)
                // Fills the new required field on existing favorites with a start date.
                setNewChapterAt(realm)
            }

            if (!realm.n().a("RecommendedStory")) {
                realm.n().b("RecommendedStory")
                    .a("id", String::class.java, i_2.PRIMARY_KEY, i_2.REQUIRED)
                    .a("story", realm.n().c("Story"))
                    .a("date", Date::class.java, i_2.REQUIRED)
            }
            version++
        }

        // Final step; version is not increased, as 5 is the current schema version.
        if (version == 4L) {
            val story = realm.n().c("Story")!!
            if (!story.d("alternativeName")) {
                story.a("alternativeName", String::class.java, i_2.REQUIRED)
            }
        }
    }
}
