/*
 * Loads a chapter page and lists its image sources. request prefers the html string supplied by
 * the caller and fetches url only when that string is empty. getListImage then reads the src
 * attribute of every element matching the caller-supplied CSS pattern.
 */
package com.apps.library.manga_parser.mangakakalot

import android.util.Log
import com.apps.library.manga_parser.parser.ChapterContentParser
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class MGKakalotChapterContentParser constructor(
    url: String,
    private val html: String,
    private val pattern: String
) : ChapterContentParser(url) {

    override fun getListImage(document: Document): List<String> {
        val listImage = arrayListOf<String>()
        try {
            val images = document.select(pattern)
            for (image in images) {
                listImage.add(image.attr("src"))
            }
        } catch (e: Exception) {
            Log.d("LoadFailedData", "Failed to load list image mangakakalot")
        }
        return listImage
    }

    /**
     * On any failure, including both html and url being empty, an empty Document is returned, so
     * getListImage yields an empty list.
     */
    override fun request(): Document {
        try {
            return when {
                html.isNotEmpty() -> Jsoup.parse(html)
                url.isNotEmpty() -> Jsoup.connect(url).get()
                else -> throw Exception("Failed to parse chapter image")
            }
        } catch (e: Exception) {
            Log.d("Request url failed", "Failed to connect url")
            return Document("")
        }
    }
}
