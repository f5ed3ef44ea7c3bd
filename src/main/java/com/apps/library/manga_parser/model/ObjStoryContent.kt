/*
 * Pairs a list of StoryContent entries with a nextPage string; both default to empty.
 */
package com.apps.library.manga_parser.model

import java.util.ArrayList

data class ObjStoryContent(
    var nextPage: String = "",
    var listStoryContent: ArrayList<StoryContent> = arrayListOf()
)
