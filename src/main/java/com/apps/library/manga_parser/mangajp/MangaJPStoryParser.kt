/*
 * Extracts the fields of a story detail page, each getter independently returning "N/A" when its
 * lookup throws. Author, category and summary all read the p.has-text-color paragraphs inside
 * .entry-content: the first holds the author text and category links, the second the summary. Rate
 * and status are always "N/A". Lookups that find nothing without throwing return an empty string
 * instead.
 */
package com.apps.library.manga_parser.mangajp

import android.util.Log

import com.apps.library.manga_parser.parser.StoryParser

import org.jsoup.nodes.Document

class MangaJPStoryParser(url: String): StoryParser(url) {
    override val enableTLSV1_3: Boolean = true

    override fun getAuthor(document: Document): String {
        return try {
            // The author is the first text node of the first paragraph, with colons turned into
            // spaces and then trimmed. For example, ":Name " becomes "Name".
            document.select(".entry-content")
                .select("p.has-text-color")
                .get(0)
                .textNodes()[0]
                .wholeText
                .replace(':', ' ')
                .trim()
        } catch (ex: Exception){
            Log.d("MangaJPStoryParser", "Failed to get author story")
            "N/A"
        }
    }

    override fun getCategory(document: Document): String {
        return try {
            // The link texts are joined with a comma and space, so links A and B give "A, B". A
            // paragraph without links gives an empty string, not "N/A".
            document.select(".entry-content")
                .select("p.has-text-color")
                .get(0)
                .select("a")
                .map {
                    it.text()
                }.joinToString(", ")
        } catch (ex: Exception){
            Log.d("MangaJPStoryParser", "Failed to get category story")
            "N/A"
        }
    }

    override fun getName(document: Document): String {
        return try {
            // text() joins every matching title with spaces, and returns an empty string when
            // nothing matches.
            document.select(".entry-title")
                .text()
        } catch (ex: Exception){
            Log.d("MangaJPStoryParser", "Failed to get name story")
            "N/A"
        }
    }

    override fun getRate(document: Document): String = "N/A"

    override fun getStatus(document: Document): String = "N/A"

    override fun getSummary(document: Document): String {
        return try {
            // Index 1 needs at least two matching paragraphs; with only one, get throws and "N/A"
            // is returned.
            document.select(".entry-content")
                .select("p.has-text-color")
                .get(1)
                .text()
        } catch (ex: Exception){
            Log.d("MangaJPStoryParser", "Failed to get summary story")
            "N/A"
        }
    }

    override fun getThumbnail(document: Document): String {
        return try {
            // attr on the selection gives the src of the first matched img that has one. No image
            // gives an empty string.
            document.select(".entry-content")
                .select(".wp-block-image")
                .select("img")
                .attr("src")
        } catch (ex: Exception){
            Log.d("MangaJPStoryParser", "Failed to get thumbnail story")
            "N/A"
        }
    }

}
