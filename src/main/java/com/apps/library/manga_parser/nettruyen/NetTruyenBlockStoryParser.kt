/*
 * Builds the home-page blocks from one NetTruyen document: a nominated slider block, a
 * latest-stories block, and a final link-only "View All" block, in that order. getBlockStory calls
 * parseNominatedStory first. It then hands the same document to NetTruyenListStoryParser to fill
 * the latest block. Failures are logged, and whatever blocks were added before the failure are
 * returned.
 */
package com.apps.library.manga_parser.nettruyen

import android.util.Log
import com.apps.library.manga_parser.extentions.formatUrl
import com.apps.library.manga_parser.model.BlockStoryContent
import com.apps.library.manga_parser.model.StoryContent
import com.apps.library.manga_parser.parser.BlockStoryParser
import org.jsoup.nodes.Document

class NetTruyenBlockStoryParser(url: String) : BlockStoryParser(url){
    override fun getBlockStory(document: Document): List<BlockStoryContent> {
        val listBlockStoryContent: MutableList<BlockStoryContent> = mutableListOf()
        // One try covers all three adds, so if a step throws, the blocks added before it are still
        // returned and later ones are not.
        try {
            // Add Nominated Story
            listBlockStoryContent.add(parseNominatedStory(document))
            // Add Latest Story
            listBlockStoryContent.add(BlockStoryContent().apply {
                title = document.select("div[class=row]").select("div[class=items]")
                    .select("h1").text()
                seeMore = "https://www.nettruyen.com/?page=1"
                // The list parser is built with an empty URL because only its
                // getListStory(document) is used here, reading the grid from the already-loaded
                // page.
                listStoryContent.addAll(NetTruyenListStoryParser("").getListStory(document))
            })
            // This block carries only a title and the first-page link, with no stories.
            listBlockStoryContent.add(BlockStoryContent("View All", "https://www.nettruyen.com/?page=1"))
        } catch (e: Exception){
            Log.d("LoadFailedData", "Failed to load block story nettruyen")
        }
        return listBlockStoryContent
    }


    /**
     * Each slide item is expected to hold at least three anchors: link with thumbnail, name text,
     * latest chapter text. An item with fewer throws and stops the loop, keeping the items parsed before it.
     */
    private fun parseNominatedStory(document: Document): BlockStoryContent {
        val blockStory = BlockStoryContent()
        try {
            val divNominated = document.select("div[id=ctl00_divAlt1]")

            // Jsoup's text() on an empty selection gives "", so a missing heading leaves an empty
            // title rather than throwing.
            blockStory.title = divNominated.select("h2[class=page-title]").text()

            divNominated.select("div[class=items-slide]")
                .select("div[class=item]").forEach {
                    val links = it.select("a")
                    val url = links[0].attr("href")
                    val name = links[1].text()
                    val latestChapter = links[2].text()
                    // The id is the href text before its first '-', e.g. "abc-123" gives "abc".
                    val id = url.split("-").first()
                    // The image inside the first anchor is read through its data-src attribute,
                    // not src.
                    val thumbnail = it.select("a")[0].select("img").attr("data-src")
                    blockStory.listStoryContent.add(StoryContent(id,name,
                        thumbnail = thumbnail.formatUrl(),url = url.formatUrl(),
                            latestChapter = latestChapter))
                }
        } catch (e: Exception){
            Log.d("LoadFailedData", "Failed to load block story nettruyen")
        }
        return blockStory
    }
}
