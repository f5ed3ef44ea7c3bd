/*
 * A Realm transaction that deletes stored records whose url contains "manganelo": history and
 * favorite entries from the story list, recommended stories, and Story objects.
 */
package com.android.apps.views.activities.main

import com.android.apps.model.RecommendedStory
import com.android.apps.model.Story
import com.android.apps.realm.getRealmListStory

import io.realm.Realm

object SynchronizeDataTransaction : Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.run {
            getRealmListStory().apply {
                val hardCopy = realmListHistory
                // deleteAllFromRealm removes the matching objects from the realm itself, not just
                // their entries in this list.
                hardCopy.where().apply { contains("url", "manganelo").findAll().deleteAllFromRealm() }
                val favorite = realmListFavorite
                favorite.where().apply { contains("url", "manganelo").findAll().deleteAllFromRealm() }

                // Recommended stories are matched on their linked story's url field.
                val recommendedStories = where(RecommendedStory::class.java)
                recommendedStories.contains("story.url", "manganelo").findAll().deleteAllFromRealm()

                val stories = where(Story::class.java)
                stories.contains("url", "manganelo").findAll().deleteAllFromRealm()
            }
        }
    }
}
