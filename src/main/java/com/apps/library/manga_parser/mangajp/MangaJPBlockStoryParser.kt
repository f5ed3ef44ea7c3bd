/*
 * Builds the home-page blocks from the site's primary menu, where each menu link becomes one
 * BlockStoryContent. The first entry reads its stories from the document already passed in, and
 * each later entry makes a blocking Jsoup fetch of its href. In both cases the stories come from
 * the article elements under #main, and getListManga maps each article to a StoryContent. If
 * parsing throws, a warning is logged and the blocks collected so far are returned.
 */
package com.apps.library.manga_parser.mangajp

import android.util.Log

import com.apps.library.manga_parser.model.BlockStoryContent
import com.apps.library.manga_parser.model.StoryContent
import com.apps.library.manga_parser.parser.BlockStoryParser

import java.util.ArrayList

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.select.Elements

class MangaJPBlockStoryParser(url: String): BlockStoryParser(url) {
    /**
     * Reads the id attribute, the .entry-title text, the first img src and the first link's href
     * from each article. If any article throws, the rest are dropped and the stories already
     * parsed are returned.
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

    override val enableTLSV1_3: Boolean = true
    override fun getBlockStory(document: Document): List<BlockStoryContent> {
        val result = mutableListOf<BlockStoryContent>()

        try {
            var tabPosition = 0
            // Takes the direct children of the menu's li items, skipping select elements. A child
            // without an href yields an empty url, so its fetch fails inside runCatching and the
            // block is left out.
            document.select("#primary-menu > li > :not(select)").forEach {
                val name = it.text()
                val url = it.attr("href")
                // The first tab is the page already loaded; the other tabs are fetched
                when{
                    tabPosition==0->{
                        document.let {
                            val listManga = it.select("#main").select("article")
                            result.add(BlockStoryContent(
                                title = name,
                                seeMore = url,
                                listStoryContent = getListManga(listManga)
                            ))
                        }
                    }
                    else->{
                        // Blocking network call per extra tab; a tab that fails to load is skipped.
                        runCatching { Jsoup.connect(url).get() }.getOrNull()?.let {
                            val listManga = it.select("#main").select("article")
                            result.add(BlockStoryContent(
                                title = name,
                                seeMore = url,
                                listStoryContent = getListManga(listManga)
                            ))
                        }
                    }
                }

                // This counts every menu child, even one whose fetch failed, so only the very
                // first entry reuses the loaded document.
                tabPosition += 1
            }
        } catch (ex: Exception){
            Log.w("MangaJPBlockStoryParser", "Failed to parse block story")
        }

        return result
    }
}
