/*
 * Parses one page of a story listing: the articles under #main become StoryContent items, and
 * getNextPage reads the pagination link. getListManga repeats the per-article mapping used for
 * home-page blocks. Parse errors are logged and give a partial list or an empty URL.
 */
package com.apps.library.manga_parser.mangajp

import android.util.Log

import com.apps.library.manga_parser.model.StoryContent
import com.apps.library.manga_parser.parser.ListStoryParser

import java.util.ArrayList

import org.jsoup.nodes.Document
import org.jsoup.select.Elements

class MangaJPListStoryParser(url: String): ListStoryParser(url) {
    override val enableTLSV1_3: Boolean = true

    /**
     * Each article gives its id, .entry-title text, first img src and first link href. If one
     * article throws, the remaining ones are dropped.
     */
    private fun getListManga(elements: Elements): ArrayList<StoryContent> {
        val result = arrayListOf<StoryContent>()

        try {
            elements.forEach {
                result.add(StoryContent(
                    id = it.attr("id"),
                    name = it.select(".entry-title").text(),
                    thumbnail = it.select("img").attr("src"),
                    url = it.select("a").first().attr("href")
                ))
            }
        } catch (ex: Exception){
            Log.w("MangaJPBlockStoryParser", "Failed to parse list story")
        }

        return result
    }

    override fun getListStory(document: Document): ArrayList<StoryContent> {
        val result = arrayListOf<StoryContent>()

        try {
            document.select("#main").select("article").let {
                result.addAll(getListManga(it))
            }
        } catch (ex: Exception){
            Log.w("MangaJPListStoryParser", "Failed to parse list story")
        }

        return result
    }

    override fun getNextPage(document: Document): String {
        return try {
            // The attribute selector matches the class value exactly, so classes in a different
            // order or with extra classes don't match. No match returns an empty string, the same
            // as the catch branch.
            document.select("a[class=next page-numbers]").attr("href")
        } catch (ex: Exception){
            Log.w("MangaJPListStoryParser", "Failed to parse next page")
            ""
        }
    }
}
