/*
 * Converts parsed block content from the parser library into BlockStory items, each a titled story
 * list with a see-more value, so they can appear among other Item entries.
 */
package com.android.apps.model

import com.apps.library.manga_parser.model.BlockStoryContent

open class BlockStory(
    var title: String = "",
    var seeMore: String = "",
    var listStory: List<Story> = emptyList()
) : Item() {
    companion object {
        fun fromListBlockStoryContent(blockStoryContent: List<BlockStoryContent>): List<BlockStory> {
            val result = mutableListOf<BlockStory>()

            for (item in blockStoryContent) {
                result.add(
                    BlockStory(
                        title = item.title,
                        seeMore = item.seeMore,
                        listStory = item.listStoryContent.map { Story.fromStoryContent(it) }
                    )
                )
            }

            return result
        }
    }
}
