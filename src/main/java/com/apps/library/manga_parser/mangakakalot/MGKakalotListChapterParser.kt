/*
 * Reads a story page's chapter list into ChapterContent entries, numbered from 1 with the oldest
 * chapter first. The page's location picks the layout: URLs containing either of the two hosts use
 * the chapter-panel layout, and any other URL uses rows of spans.
 */
package com.apps.library.manga_parser.mangakakalot

import android.util.Log
import com.apps.library.manga_parser.model.ChapterContent
import com.apps.library.manga_parser.parser.ListChapterParser
import org.jsoup.nodes.Document

class MGKakalotListChapterParser(url: String) : ListChapterParser(url) {
    override fun getListChapter(document: Document): List<ChapterContent> {
        val listChapterContent = arrayListOf<ChapterContent>()
        try {
            // location() is the URL the document was loaded from, so a page parsed from a string
            // without a base URL falls through to the row layout.
            if (document.location()
                    .contains("https://manganelo.com/")
                || document.location()
                    .contains("https://readmanganato.com/")
            ) {
                // The page lists the newest chapter first
                val chapters = document.select(".panel-story-chapter-list")?.select("ul > li")?.reversed()
                // After reversing, index 0 is the oldest chapter, so with 120 chapters the newest
                // one gets index 120.
                chapters?.forEachIndexed { index, chapter ->
                    listChapterContent.add(
                        ChapterContent(
                            index = index + 1,
                            chapterName = chapter.select("a").text(),
                            chapterLink = chapter.select("a").attr("href"),
                            dateUpdate = chapter.select(".chapter-time").text()
                        )
                    )
                }
            } else {
                // Each row must hold at least three spans: the name comes from the first span and
                // the date from the third. A row with fewer spans throws and ends the loop, and
                // the chapters already added are kept.
                val chapters = document.select(".chapter-list > .row")?.reversed()
                chapters?.forEachIndexed { index, chapter ->
                    listChapterContent.add(
                        ChapterContent(
                            index = index + 1,
                            chapterName = chapter.select("span")[0].text(),
                            chapterLink = chapter.select("a").attr("href"),
                            dateUpdate = chapter.select("span")[2].text()
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.d("LoadFailedData", "Failed to load list chapter mangakakalot")
        }
        return listChapterContent
    }
}
