/*
 * Parses a story grid page into StoryContent items and finds the link to the next page. Each item
 * is built inside its own runCatching, so a malformed item is dropped without stopping the rest.
 * getNextPage chooses which pager element to read from the document's location.
 */
package com.apps.library.manga_parser.nettruyen

import com.apps.library.manga_parser.extentions.formatUrl
import com.apps.library.manga_parser.model.StoryContent
import com.apps.library.manga_parser.parser.ListStoryParser
import org.jsoup.nodes.Document

class NetTruyenListStoryParser(url: String) : ListStoryParser(url){

    override fun getListStory(document: Document): ArrayList<StoryContent> {
        val listStory = ArrayList<StoryContent>()
        try {
            // An item missing its latest-chapter link or the "truyen-tranh-" id prefix throws and
            // is skipped; the other stories are kept.
            val divListStory = document
                .select("div[class=ModuleContent] > div[class=items] > " +
                        "div[class=row] > div[class=item]")
            for(div in divListStory){
                // If any field throws, add is never reached, so no half-filled story enters the
                // list.
                runCatching { listStory.add(StoryContent().apply {
                    thumbnail =
                        (div.select("figure").select("div[class=image]").select("a > img")
                            .attr("data-original")).formatUrl()
                    // The view count is the text before the first space, e.g. "12K x" gives "12K".
                    view = div.select("figure").select("div[class=image]")
                        .select("div[class=view clearfix] > span").text().split(" ")[0]
                    url = (div.select("figure").select("figcaption > h3 > a")
                        .attr("href")).formatUrl()
                    name = div.select("figure").select("figcaption > h3 > a").text()
                    latestChapter = div.select("figure").select("figcaption > ul > li > a")[0].text()
                    // The id is the part after "truyen-tranh-" in the tooltip div's id, e.g.
                    // "truyen-tranh-123" gives "123".
                    id = div.select("div[class=box_tootip]").attr("id").split("truyen-tranh-")[1]
                }) }
            }
        } catch (e: Exception){

        }
        return listStory
    }

    override fun getNextPage(document: Document): String {
        return try {
            // Matching ignores case; for hot, girl, boy and recent-page URLs count is 0, otherwise
            // 1, giving pager ids ctl00_mainContent_ctl00_divPager or
            // ctl00_mainContent_ctl01_divPager.
            val count: Int = if(document.location().contains("hot", true) ||
                document.location().contains("truyen-con-gai", true) ||
                document.location().contains("truyen-con-trai", true) ||
                // Contains url for read recent story
                document.location().contains("https://www.nettruyen.com/?page=", true))
                0 else 1
            val divNextPage = document
                .select("div[id=ctl00_mainContent_ctl0${count}_divPager]" +
                        " > ul > li > a[class=next-page]")
            // "" is returned when there is no next-page link, as well as on any exception.
            if (divNextPage.size > 0)
                divNextPage.attr("href").formatUrl()
            else
                ""
        }catch (e: Exception){
            ""
        }
    }
}
