/*
 * Groups a story's name and id with its chapter list and current chapter number.
 */
package com.apps.library.manga_reading_view.model

import java.util.ArrayList

data class StoryContent(
    val name: String,
    val listChapterContent: ArrayList<ChapterContent>,
    val currentChapter: Int,
    val idStory: String
)
