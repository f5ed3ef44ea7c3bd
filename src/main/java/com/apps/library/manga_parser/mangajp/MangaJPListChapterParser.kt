/*
 * Turns every link inside table rows under .chaplist into a ChapterContent, numbered by its
 * position on the page.
 */
package com.apps.library.manga_parser.mangajp

import android.util.Log

import com.apps.library.manga_parser.model.ChapterContent
import com.apps.library.manga_parser.parser.ListChapterParser

import org.jsoup.nodes.Document

class MangaJPListChapterParser(url: String): ListChapterParser(url) {
    override val enableTLSV1_3: Boolean = true
    override fun getListChapter(document: Document): List<ChapterContent> {
        val result = mutableListOf<ChapterContent>()

        try {
            document.select(".chaplist").select("tr").select("a").toList().forEachIndexed { index, item ->
                val chapter = item.text().trim()
                val url = item.attr("href")

                // The index is 1-based in page order, so the third link gets index 3. A row with
                // two links yields two entries.
                result.add(ChapterContent(index = index+1, chapterName = chapter, chapterLink = url))
            }
        } catch (ex: Exception){
            Log.w("MangaJPChapterParser", "Failed to parse list chapter")
        }

        return result
    }
}
