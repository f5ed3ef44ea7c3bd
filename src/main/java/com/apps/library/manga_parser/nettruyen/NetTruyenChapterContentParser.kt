/*
 * Collects a chapter's image URLs by selecting elements with the caller-supplied CSS pattern and
 * formatting each one's src attribute, in page order.
 */
package com.apps.library.manga_parser.nettruyen

import android.util.Log
import com.apps.library.manga_parser.extentions.formatUrl
import com.apps.library.manga_parser.parser.ChapterContentParser
import org.jsoup.nodes.Document

class NetTruyenChapterContentParser(url: String,private val pattern: String) :
    ChapterContentParser(url) {

    override fun getListImage(document: Document): List<String> {
        val listImage = mutableListOf<String>()
        try {
            // An element without src contributes formatUrl applied to "", so the list length
            // matches the selection count.
            for (it in document.select(pattern)) {
                val src = it.attr("src")
                listImage.add(src.formatUrl())
            }
        } catch (e: Exception){
            Log.d("LoadFailedData", "Failed to load list image nettruyen")
        }
        return listImage
    }
}
