/*
 * Turns a fetched page into a list of ChapterContent, with parse only passing the document on to
 * the subclass's getListChapter.
 */
package com.apps.library.manga_parser.parser

import com.apps.library.manga_parser.model.ChapterContent
import org.jsoup.nodes.Document

abstract class ListChapterParser(url: String) : Parser<List<ChapterContent>>(url) {
    override fun parse(document: Document): List<ChapterContent> = getListChapter(document)
    abstract fun getListChapter(document: Document): List<ChapterContent>
}
