/*
 * Story model persisted by Realm and serialized by Gson. @Expose marks the fields Gson keeps when
 * exposure filtering is on, so chapters is skipped then, and @Ignore keeps comment and countTime
 * out of Realm storage. The companion converts a parser StoryContent into a Story.
 */
package com.android.apps.model

import com.android.apps.extensions.createFirstDate
import com.apps.library.manga_parser.model.StoryContent
import com.google.gson.annotations.Expose
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import java.util.Date

/**
 * Defaults on every parameter give Realm the no-argument constructor it needs.
 */
open class Story(@Expose var name: String = "",
                 @Expose var alternativeName: String = "",
                 @Expose var thumbnail: String = "",
                 @Expose var url: String = "",
                 @Expose var lastedChapter: String = "",
                 @Expose var view: String = "",
                 @Expose var author: String = "",
                 @Expose var status: String = "",
                 @Expose var category: String = "",
                 @Expose var rate: String = "",
                 @Expose var summary: String = "",
                 @Ignore var comment: String = "",
                 var chapters: RealmList<Chapter> = RealmList(),
                 @Expose var currentChapter: Int = -1,
                 @Ignore var countTime: Int = 0,
                 @Expose var recentlyRead: Date = Date(System.currentTimeMillis()),
                 @Expose var chapterCount: Int = 0,
                 @Expose var newChapterAt: Date = createFirstDate()) : RealmObject() {

    companion object {
        fun fromStoryContent(storyContent: StoryContent): Story {
            // Arguments are positional, so their order must match the constructor; latestChapter
            // feeds lastedChapter, and chapters, currentChapter (-1), recentlyRead (now),
            // chapterCount and newChapterAt keep their defaults.
            return Story(
                    storyContent.name,
                    storyContent.alternativeName,
                    storyContent.thumbnail,
                    storyContent.url,
                    storyContent.latestChapter,
                    storyContent.view,
                    storyContent.author,
                    storyContent.status,
                    storyContent.category,
                    storyContent.rate,
                    storyContent.summary)
        }
    }
}
