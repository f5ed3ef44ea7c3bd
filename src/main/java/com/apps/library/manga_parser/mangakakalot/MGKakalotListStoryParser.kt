/*
 * Parses story listing pages and finds the URL of the next page. getListStory uses the
 * search-result layout when the location contains the search path, and the list layout otherwise.
 * getNextPage reads the current and last page numbers from the pager and builds the following
 * page's URL, returning an empty string when there is none.
 */
package com.apps.library.manga_parser.mangakakalot

import android.util.Log
import com.apps.library.manga_parser.extentions.getIdStory
import com.apps.library.manga_parser.model.StoryContent
import com.apps.library.manga_parser.parser.ListStoryParser
import org.jsoup.nodes.Document

class MGKakalotListStoryParser(url: String) : ListStoryParser(url) {
    override fun getListStory(document: Document): ArrayList<StoryContent> {
        val arrStoryContent = arrayListOf<StoryContent>()
        try {
            if (document.location()
                    .contains("https://mangakakalot.com/search/story/")
            ) {
                // Each search item needs at least three links and three spans. The third link
                // gives the latest chapter, and the text after "View : " in the third span becomes
                // view. A missing piece throws and ends the loop, keeping the stories parsed
                // before it.
                val mangaList = document.select(".panel_story_list > .story_item")
                for (item in mangaList) {
                    val url = item.select("a")[0].attr("href")
                    val story = StoryContent(
                        name = item.select("a")[1].text(),
                        id = getIdStory(url),
                        thumbnail = item.select("img").attr("src"),
                        url = url,
                        latestChapter = item.select("a")[2].text(),
                        view = item.select("span")[2].text().split("View : ")[1]
                    )
                    arrStoryContent.add(story)
                }
            } else {
                val mangaList = document.select(".truyen-list > .list-truyen-item-wrap")
                for (item in mangaList) {
                    val url = item.select("a")[0].attr("href")
                    // In this layout the name comes from the first link's title attribute, not its
                    // text.
                    val txtName = item.select("a")[0].attr("title")
                    val story = StoryContent(
                        id = getIdStory(url),
                        name = txtName,
                        thumbnail = item.select("img").attr("src"),
                        url = url,
                        latestChapter = item.select("a")[2].text(),
                        view = item.select("span").text()
                    )
                    arrStoryContent.add(story)
                }
            }
        } catch (e: Exception) {
            Log.d("LoadFailedData", "Failed to load list story mangakakalot")
        }
        return arrStoryContent
    }

    override fun getNextPage(document: Document): String {
        try {
            // A pager text that is not a plain number gives null, which makes the method return an
            // empty string.
            val page = document.select(".group_page").select(".page_select").text().toIntOrNull()
            // A text such as "Last(12)" split on "Last(" and ")" gives ["", "12", ""], so index 1
            // yields 12. Without that text, index 1 is out of range, the catch logs it and an
            // empty string is returned.
            val lastPage =
                document.select(".group_page").select(".page_last").text().split("Last(", ")")[1].toIntOrNull()
            if (page != null && lastPage != null && page < lastPage) {
                // An existing "page=N" in the url is replaced; a url without it gets the parameter.
                val location = document.location()
                // For page 3 of 12, a location ending "?type=new&page=3" becomes "page=4". A
                // location ending "?type=new" gets "&page=4" appended, and one with no query gets
                // "?page=4".
                return if (location.contains("page=")) location.replace("page=$page", "page=${page + 1}")
                else location + (if (location.contains("?")) "&" else "?") + "page=${page + 1}"
            }
        } catch (e: Exception) {
            Log.d("LoadFailedData", "Failed to get next page mangakakalot")
        }
        return ""
    }
}
