/*
 * Upgrades the main Realm's schema step by step from an older stored version. The steps add Story
 * fields, fill in their data and create the RecommendedStory class. migrate walks a version
 * counter through chained if blocks, so a file at version 2 runs the 2, 3 and 4 steps in order,
 * while the private helpers fill values for fields just added.
 */
package com.android.apps.realm.migrate

import com.android.apps.extensions.createFirstDate

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.Sort

import java.util.Date

class AppMigration: RealmMigration {

    /**
     * Realm compares configurations when the same file is opened again, so every AppMigration
     * instance must be equal for configurations built with new instances to match.
     */
    override fun equals(other: Any?): Boolean {
        return other is AppMigration
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    /**
     * Gives each favorite story the createFirstDate() value for the new newChapterAt field;
     * history entries are not touched.
     */
    private fun setNewChapterAt(realm: DynamicRealm) {
        realm.run {
            val listStory =
                realm.where("RealmListStory").findFirst()
            val favorite = listStory?.getList("realmListFavorite")
            favorite?.forEach {
                it?.set("newChapterAt", createFirstDate())
            }
        }
    }

    /**
     * Orders history by countTime, highest first, and assigns decreasing dates one millisecond
     * apart, so the old ranking survives as recentlyRead; with three items and current time T they
     * get T-1, T-2 and T-3.
     */
    private fun convertDataRecentlyRead(realm: DynamicRealm) {
        realm.run {
            var dateTime = Date(System.currentTimeMillis()).time
            val listHistory = realm.where("RealmListStory").findFirst()
                ?.getList("realmListHistory")
                ?.sort("countTime", Sort.DESCENDING)

            if (listHistory != null) {
                for (item in listHistory.indices) {
                    dateTime -= 1L
                    listHistory[item]?.set("recentlyRead", Date(dateTime))
                }
            }
        }
    }

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        var version = oldVersion
        // Version 1 needs no schema change and falls through to the version 2 step.
        if (version == 1L) {
            version++
        }

        if (version == 2L) {
            val story = realm.schema.get("Story")!!
            // The step's schema changes run only when all seven new fields are absent.
            if (!story.hasField("author") && !story.hasField("status") && !story.hasField("category") &&
                !story.hasField("rate") && !story.hasField("summary") && !story.hasField("recentlyRead") &&
                !story.hasField("chapterCount")
            ) {
                story
                    .addField("author", String::class.java, FieldAttribute.REQUIRED)
                    .addField("status", String::class.java, FieldAttribute.REQUIRED)
                    .addField("category", String::class.java, FieldAttribute.REQUIRED)
                    .addField("rate", String::class.java, FieldAttribute.REQUIRED)
                    .addField("summary", String::class.java, FieldAttribute.REQUIRED)
                    .addField("recentlyRead", Date::class.java, FieldAttribute.REQUIRED)
                    .addField("chapterCount", Int::class.java)
                    .renameField("chapter", "lastedChapter")
                // Must run before countTime is removed, since it sorts by that field.
                convertDataRecentlyRead(realm)
                if (story.hasField("countTime")) {
                    story.removeField("countTime")
                }
            }
            version++
        }

        if (version == 3L) {
            val story = realm.schema.get("Story")!!
            if (!story.hasField("newChapterAt")) {
                realm.schema.get("Story")!!
                    .addField("newChapterAt", Date::class.java, FieldAttribute.REQUIRED)
                setNewChapterAt(realm)
            }

            // The story field links to the existing Story class.
            if (!realm.schema.contains("RecommendedStory")) {
                realm.schema.create("RecommendedStory")
                    .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    .addRealmObjectField("story", realm.schema.get("Story"))
                    .addField("date", Date::class.java, FieldAttribute.REQUIRED)
            }
            version++
        }

        if (version == 4L) {
            val story = realm.schema.get("Story")!!
            if (!story.hasField("alternativeName")) {
                story.addField("alternativeName", String::class.java, FieldAttribute.REQUIRED)
            }
        }
    }
}
