/*
 * A LoveHeaven chapter-content parser that ignores the document and always returns an empty image
 * list.
 */
package com.apps.library.manga_parser.loveheaven

import com.apps.library.manga_parser.parser.ChapterContentParser
import org.jsoup.nodes.Document

class LoveHeavenChapterContentParser(url: String) : ChapterContentParser(url) {
    override fun getListImage(document: Document): List<String> {
        return ArrayList<String>()
    }
}
