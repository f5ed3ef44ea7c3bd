/*
 * Assembles one StoryContent from a story page by calling eight field getters on the same document
 * and passing their results to the constructor.
 */
package com.apps.library.manga_parser.parser

import com.apps.library.manga_parser.model.StoryContent
import org.jsoup.nodes.Document

abstract class StoryParser(url: String): Parser<StoryContent>(url) {
    override fun parse(document: Document): StoryContent {
        val thumbnail = getThumbnail(document)
        val nameStory = getName(document)
        val alternativeName = getAlternativeName(document)
        val author = getAuthor(document)
        val category = getCategory(document)
        val rate = getRate(document)
        val status = getStatus(document)
        val summary = getSummary(document)

        // Named arguments keep each value tied to its field even though the getters run in a
        // different order.
        return StoryContent(
            name = nameStory, alternativeName = alternativeName, thumbnail = thumbnail,
            author = author, status = status, category = category, rate = rate, summary = summary
        )
    }

    abstract fun getStatus(document: Document): String
    /**
     * Returns an empty string unless a subclass overrides it, which makes this the only optional
     * getter.
     */
    open fun getAlternativeName(document: Document): String {
        return ""
    }
    abstract fun getThumbnail(document: Document): String
    abstract fun getName(document: Document): String
    abstract fun getAuthor(document: Document): String
    abstract fun getCategory(document: Document): String
    abstract fun getRate(document: Document): String
    abstract fun getSummary(document: Document): String

}
