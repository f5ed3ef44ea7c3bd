/*
 * Collects the image URLs of a chapter page, in document order, by applying the CSS selector
 * passed to the constructor as pattern. If parsing throws, the URLs found so far are returned.
 */
package com.apps.library.manga_parser.mangajp

import android.util.Log

import com.apps.library.manga_parser.parser.ChapterContentParser

import org.jsoup.nodes.Document

class MangaJPChapterContentParser(url: String, private val pattern: String): ChapterContentParser(url) {
    override fun getListImage(document: Document): List<String> {
        val result = mutableListOf<String>()

        try {
            document.select(pattern).forEach {
                // Prefer the lazy-loaded source, fall back to src
                val url = it.attr("data-src").ifEmpty {
                    null
                } ?: it.attr("src")

                result.add(url)

            }
        } catch (ex: Exception){
            Log.w("MangaJPChapterParser", "Failed to parse chapter content")
        }

        return result
    }

    override val enableTLSV1_3: Boolean = true
}
