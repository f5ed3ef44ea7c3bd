/*
 * Holds a chapter's position index, display name and update date text.
 */
package com.apps.library.manga_reading_view.model

data class ChapterContent(val index: Int, val chapterName: String, val dateUpdate: String)
