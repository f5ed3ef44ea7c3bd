/*
 * Reads each row of the "#tab-chapper" table into a ChapterContent, numbered from 1 in document
 * order. Rows are added one at a time, so a failure keeps the earlier rows.
 */
package com.apps.library.manga_parser.loveheaven

import android.util.Log
import com.apps.library.manga_parser.model.ChapterContent
import com.apps.library.manga_parser.parser.ListChapterParser
import org.jsoup.nodes.Document

class LoveHeavenListChapterParser(url: String) : ListChapterParser(url) {
    override fun getListChapter(document: Document): List<ChapterContent> {
        val listResult = ArrayList<ChapterContent>()
        try {
            var countRecord = 1;
            // The name is "Chapter" plus the link title's text after its first "Chapter", so "Foo
            // Chapter 12" gives "Chapter 12". A title without the word is used whole after the
            // prefix. Here the href is appended to the base URL with its first character kept.
            document.select("#tab-chapper tr")
                .forEach { item ->
                    listResult.add(
                        ChapterContent(
                            countRecord++,
                            "Chapter" + item.select("a").attr("title")
                                .substringAfter("Chapter")
                            ,
                            "https://loveheaven.net/" + item.select("a").attr("href"),
                            item.select("time").text(),
                        )
                    )
                }

        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to load list chapter loveheaven")
        }
        return listResult;
    }
}
