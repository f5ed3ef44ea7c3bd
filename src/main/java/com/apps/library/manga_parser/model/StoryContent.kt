/*
 * Holds one story's descriptive fields as mutable strings, each defaulting to empty.
 */
package com.apps.library.manga_parser.model

data class StoryContent(
    var id: String = "",
    var name: String = "",
    var alternativeName: String = "",
    var thumbnail: String = "",
    var url: String = "",
    var latestChapter: String = "",
    var view: String = "",
    var author: String = "",
    var status: String = "",
    var category: String = "",
    var rate: String = "",
    var summary: String = "",
    var comment: String = ""
)
