/*
 * One chapter's index, name, link and update date, with empty defaults.
 */
package com.apps.library.manga_parser.model

data class ChapterContent(
    var index: Int = 0,
    var chapterName: String = "",
    var chapterLink: String = "",
    var dateUpdate: String = "",
)
