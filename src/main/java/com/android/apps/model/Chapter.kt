/*
 * Defines the chapter record that is stored through Realm and marked @Expose for Gson, built from
 * parser ChapterContent lists.
 */
package com.android.apps.model

import com.apps.library.manga_parser.model.ChapterContent
import com.google.gson.annotations.Expose
import io.realm.RealmObject
import io.realm.annotations.Ignore

open class Chapter(
    @Expose
    var index: Int = 0,
    @Expose
    var chapterName: String = "",
    @Expose
    var chapterLink: String = "",
    @Expose
    var dateUpdate: String = "",
    // UI selection state, not stored in Realm
    @Ignore
    var isSelected: Boolean = false
): RealmObject() {

    companion object {
        /**
         * Maps each content to one chapter, in input order. New chapters always start with
         * isSelected false, since the mapping never sets it.
         */
        fun fromListChapterContent(chapterContents: List<ChapterContent>)= chapterContents.map {
            Chapter(
                index = it.index,
                chapterName = it.chapterName,
                chapterLink = it.chapterLink,
                dateUpdate = it.dateUpdate
            )
        }
    }

}
