package com.android.apps.views.activities.main

import com.android.apps.model.RecommendedStory
import com.android.apps.model.Story
import com.android.apps.realm.getRealmListStory

import io.realm.w

/**
 * Stateless singleton, so one instance can be reused for every transaction.
 */
object SynchronizeDataTransaction : w.b {

    override fun execute(realm: w) {
        realm.run {
            getRealmListStory().apply {
                val hardCopy = getRealmListHistory()
                // History, favorites and stories below all apply the same "manganelo" url filter.
                hardCopy.f().apply { a("url", "manganelo").b().a() }
                val favorite = getRealmListFavorite()
                favorite.f().apply { a("url", "manganelo").b().a() }

                val recommendedStories = b(RecommendedStory::class.java)
                // Recommended stories are matched on their nested story's url, not a url of their
                // own.
                recommendedStories.a("story.url", "manganelo").b().a()

                val stories = b(Story::class.java)
                stories.a("url", "manganelo").b().a()
            }
        }
    }
}
