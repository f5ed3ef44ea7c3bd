/*
 * Parses one LoveHeaven listing page into StoryContent rows and finds the link to the following
 * page. getListStory and getNextPage each read the same Document on their own. An empty next-page
 * string means there is no further page.
 */
package com.apps.library.manga_parser.loveheaven

import android.util.Log
import com.apps.library.manga_parser.model.StoryContent
import com.apps.library.manga_parser.parser.ListStoryParser
import org.jsoup.nodes.Document

class LoveHeavenListStoryParser(url: String) : ListStoryParser(url) {
    override fun getListStory(document: Document): ArrayList<StoryContent> {
        val listResult = ArrayList<StoryContent>()
        try {
            // Each row needs an onmouseenter "show(...)" value, at least one link and a span
            // containing "Total views: ". If any of these is missing, the lookup throws and
            // parsing stops, keeping the rows already added. The chapter label is "Chapter " plus
            // the text of the row's last link.
            document.select(".row .row-list").forEach { item ->
                listResult.add(
                    StoryContent(
                        item.select("img").attr("onmouseenter").split("show(", ")")[1],
                        item.select("img").attr("alt"),
                        "",
                        item.select("img").attr("data-src"),
                        "https://loveheaven.net/" + item.select("a").attr("href"),
                        "Chapter " + item.select("a").last().text(),
                        item.select("span").text().split("Total views: ")[1]
                    )
                )
            }
        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to load list story loveheaven")
        }
        return listResult;
    }

    override fun getNextPage(document: Document): String {
        var nextPage = ""
        try {
            // The href of the link in the last pagination item is taken as the next page. An empty
            // href, or no pagination at all, leaves the result as "".
            var pageItem = document.select(".pagination li").last().select("a").attr("href");
            if (pageItem.length > 0)
                nextPage = "https://loveheaven.net/" + pageItem
        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to load list story loveheaven")
        }
        return nextPage;
    }
}
