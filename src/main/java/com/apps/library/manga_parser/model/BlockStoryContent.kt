/*
 * Holds a titled block of stories plus its see-more value.
 */
package com.apps.library.manga_parser.model

data class BlockStoryContent(
    var title: String = "",
    var seeMore: String = "",
    var listStoryContent: ArrayList<StoryContent> = arrayListOf()
)
