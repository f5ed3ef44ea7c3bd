/*
 * Reads a story detail page's fields. Each getter catches its own failure, logs it, and returns
 * "", so one missing field does not affect the others. Author, status and category share
 * getStoryInfo, which picks the info row by its exact class value.
 */
package com.apps.library.manga_parser.nettruyen

import android.util.Log
import com.apps.library.manga_parser.extentions.formatUrl
import com.apps.library.manga_parser.parser.StoryParser
import org.jsoup.nodes.Document

class NetTruyenStoryParser(url: String) : StoryParser (url){

    override fun getThumbnail(document: Document): String {
        return try {
            document.select(".col-image > img").attr("src").formatUrl()
        }catch (e: Exception){
            Log.d("LoadFailedData", "Failed to get thumbnail story nettruyen")
            return ""
        }
    }

    override fun getName(document: Document): String {
        return try {
            document.select(".title-detail").text()
        }catch (e: Exception){
            Log.d("LoadFailedData", "Failed to get name story nettruyen")
            return ""
        }
    }

    override fun getAuthor(document: Document): String {
        return getStoryInfo(document, "author row")
    }

    override fun getStatus(document: Document): String {
        return getStoryInfo(document, "status row")
    }

    override fun getCategory(document: Document): String {
        return getStoryInfo(document, "kind row")
    }

    override fun getRate(document: Document): String {
        return try {
            // The rating is the text after the "Xếp hạng: " label; without that label, index [1]
            // throws and "" is returned.
            document.select("div[class=mrt5 mrb10] > span").text().split("Xếp hạng: ")[1]
        }catch (e: Exception){
            Log.d("LoadFailedData", "Failed to get rate story nettruyen")
            return ""
        }
    }

    override fun getSummary(document: Document): String {
        return try {
            // Only the first paragraph is read, and indexing throws when there is none.
            val div = document.select("div[class=detail-content] > p")[0]
            // With more than one child node, only the first node is returned via toString(), which
            // gives that node's markup form rather than the full paragraph text.
            if(div.childNodeSize() > 1){
                div.childNode(0).toString()
            }else{
                div.text()
            }
        }catch (e: Exception){
            Log.d("LoadFailedData", "Failed to get summary story nettruyen")
            return ""
        }
    }

    private fun getStoryInfo(document: Document, divName: String): String{
        return try {
            // [class=...] compares the whole class attribute exactly, so divName such as "author
            // row" must match it word for word and in order.
            document.select("div[class=col-xs-8 col-info] > ul")
                .select("li[class=$divName] > p[class=col-xs-8]").text()
        }catch (e: Exception){
            Log.d("LoadFailedData", "Failed to load info story nettruyen")
            return ""
        }
    }
}
