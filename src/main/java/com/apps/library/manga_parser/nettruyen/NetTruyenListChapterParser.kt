/*
 * Turns the chapter list of a story page into ChapterContent entries, each with a 1-based
 * position, title, formatted link and time text.
 */
package com.apps.library.manga_parser.nettruyen

import android.util.Log
import com.apps.library.manga_parser.extentions.formatUrl
import com.apps.library.manga_parser.model.ChapterContent
import com.apps.library.manga_parser.parser.ListChapterParser
import org.jsoup.nodes.Document

class NetTruyenListChapterParser(url: String) : ListChapterParser(url){

    override fun getListChapter(document: Document): List<ChapterContent> {
        val listChapter: MutableList<ChapterContent> = mutableListOf()
        try {
            val listElement = document.select("div[class=list-chapter] > nav > ul > li").toList()
            listElement
                .forEachIndexed { index, element ->
                    if(index<listElement.size-1){
                        val tempTitle = element.select("div[class=col-xs-5 chapter]").text()
                        // The link comes from the anchor inside the same title cell whose text
                        // gave the title.
                        val tempUrl = element.select("div[class=col-xs-5 chapter] > a").attr("href")
                        val tempTime = element.select("div[class=col-xs-4 text-center small]").text()
                        listChapter.add(
                            ChapterContent(index + 1, tempTitle, tempUrl.formatUrl(), tempTime)
                        )
                    }
                }

        } catch (e: Exception){
            Log.d("LoadFailedData", "Failed to load list chapter nettruyen")
        }
        return listChapter
    }
}
