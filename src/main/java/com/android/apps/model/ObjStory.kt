/*
 * Holds one page of stories plus a nextPage value. It is converted from a parser ObjStoryContent
 * by mapping each story content through Story.fromStoryContent into an ArrayList.
 */
package com.android.apps.model

import com.apps.library.manga_parser.model.ObjStoryContent

data class ObjStory(
    var nextPage: String = "",
    var listStory: ArrayList<Story> = ArrayList()
) {
    companion object {
        fun fromObjStoryContent(objStoryContent: ObjStoryContent) = ObjStory(
            nextPage = objStoryContent.nextPage,
            listStory = ArrayList(objStoryContent.listStoryContent.map {
                Story.fromStoryContent(it)
            })
        )
    }
}
