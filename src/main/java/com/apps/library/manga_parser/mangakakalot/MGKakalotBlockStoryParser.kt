/*
 * Turns a parsed page into two story blocks, popular first and latest releases second. Each block
 * is a titled list of StoryContent built from CSS selections. getBlockStory calls the two private
 * builders in that order. Each builder catches its own exceptions and returns what it has
 * gathered, so a failure inside one block leaves that block partly filled and does not drop the
 * other.
 */
package com.apps.library.manga_parser.mangakakalot

import android.util.Log
import com.apps.library.manga_parser.extentions.getIdStory
import com.apps.library.manga_parser.model.BlockStoryContent
import com.apps.library.manga_parser.model.StoryContent
import com.apps.library.manga_parser.parser.BlockStoryParser
import org.jsoup.nodes.Document
import org.jsoup.select.Elements

class MGKakalotBlockStoryParser(
    url: String
) : BlockStoryParser(url) {
    /**
     * Takes the title from the section heading and seeMore from the link href under #loadpage.
     * Each .itemupdate inside .doreamon becomes one story, and its id is derived from the link
     * href via getIdStory.
     */
    private fun getBlockLatestRelease(document: Document): BlockStoryContent {
        val blockStory = BlockStoryContent()
        try {
            blockStory.title = document.select(".daily-update > h2").text()
            blockStory.seeMore = document.select("#loadpage").select("a").attr("href")
            val storyHtml: Elements = document.select(".doreamon").select(".itemupdate")
            for (story in storyHtml) {
                val txtInfo = story.select("h3 > a")
                // latestChapter is the text of the first "li > span", or an empty string when the
                // item has none, so items without a chapter span are still added.
                blockStory.listStoryContent.add(
                    StoryContent(
                        id = getIdStory(txtInfo.attr("href")),
                        name = txtInfo.text(),
                        thumbnail = story.select("img").attr("src"),
                        url = txtInfo.attr("href"),
                        latestChapter = if (story.select("li > span").size > 0)
                            story.select("li > span")[0].text() else ""
                    )
                )
            }
        } catch (e: Exception) {
            // An exception stops the loop, but stories added before it stay in the returned block.
            Log.d("LoadFailedData", "Failed to load block story mangakakalot")
        }
        return blockStory
    }

    /**
     * Takes each .item under #owl-demo, with latestChapter read from the .slide-caption link text.
     * Unlike the latest-release block, seeMore is left unset here.
     */
    private fun getBlockPopular(document: Document): BlockStoryContent {
        val blockStory = BlockStoryContent()
        try {
            blockStory.title = document.select(".slide > h3").text()
            val storyHtml: Elements = document.select("#owl-demo").select(".item")
            for (story in storyHtml) {
                val txtInfo = story.select("h3 > a")
                blockStory.listStoryContent.add(
                    StoryContent(
                        id = getIdStory(txtInfo.attr("href")),
                        name = txtInfo.text(),
                        thumbnail = story.select("img").attr("src"),
                        url = txtInfo.attr("href"),
                        latestChapter = story.select(".slide-caption > a").text()
                    )
                )
            }
        } catch (e: Exception) {
            Log.d("LoadFailedData", "Failed to load block story mangakakalot")
        }
        return blockStory
    }

    /**
     * The result order is fixed: index 0 is the popular block and index 1 is the latest-release
     * block.
     */
    override fun getBlockStory(document: Document): List<BlockStoryContent> {
        val listBlockStory = arrayListOf<BlockStoryContent>()
        try {
            listBlockStory.add(getBlockPopular(document))
            listBlockStory.add(getBlockLatestRelease(document))
        } catch (e: Exception) {
            Log.d("LoadFailedData", "Failed to load block story mangakakalot")
        }
        return listBlockStory
    }
}
