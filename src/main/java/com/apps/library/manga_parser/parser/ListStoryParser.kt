/*
 * Builds an ObjStoryContent from one page by asking the subclass for the next-page value and then
 * for the story list.
 */
package com.apps.library.manga_parser.parser

import com.apps.library.manga_parser.model.ObjStoryContent
import com.apps.library.manga_parser.model.StoryContent
import org.jsoup.nodes.Document
import java.util.ArrayList

abstract class ListStoryParser(url: String): Parser<ObjStoryContent>(url)
{
    override fun parse(document: Document): ObjStoryContent {
        val nextPage = getNextPage(document)
        val listStory = getListStory(document)
        // A null next page is stored as an empty string, so ObjStoryContent always receives a
        // non-null value.
        return ObjStoryContent(nextPage ?: "", listStory)
    }

    abstract fun getNextPage(document: Document) : String?
    abstract fun getListStory(document: Document): ArrayList<StoryContent>
}
