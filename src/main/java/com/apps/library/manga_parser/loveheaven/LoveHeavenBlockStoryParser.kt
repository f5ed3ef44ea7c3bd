/*
 * Turns a LoveHeaven page Document into at most one BlockStoryContent. It holds a heading, a
 * see-more link and one StoryContent per ".doreamon .itemupdate" element. The whole parse sits in
 * one try block, and the block is added only after the loop. Any missing element or malformed item
 * therefore yields an empty list, never a partial block.
 */
package com.apps.library.manga_parser.loveheaven

import android.util.Log
import com.apps.library.manga_parser.model.BlockStoryContent
import com.apps.library.manga_parser.model.StoryContent
import com.apps.library.manga_parser.parser.BlockStoryParser
import org.jsoup.nodes.Document
import org.jsoup.nodes.TextNode

class LoveHeavenBlockStoryParser(url: String) : BlockStoryParser(url) {
    override fun getBlockStory(document: Document): List<BlockStoryContent> {
        val listResult = ArrayList<BlockStoryContent>()
        try {
            val blockContent = BlockStoryContent()
            // The heading is the element's first child node. The cast throws if that child is an
            // element rather than text, which ends the parse with an empty result.
            val title =
                document.selectFirst(".moicapnhat .centertext").childNode(0) as TextNode;
            blockContent.title = title.text().toUpperCase();
            // removeRange(0, 1) drops the href's first character, so "/list.html" becomes
            // "list.html" before the base URL is prefixed.
            blockContent.seeMore =
                "https://loveheaven.net/" + document.selectFirst(".moicapnhat .centertext a")
                    .attr("href").removeRange(0, 1)
            val storyList = document.select(".doreamon .itemupdate");
            for (item in storyList) {
                // The first argument is the text between "show(" and ")" in the image's
                // onmouseenter value. For example, "show(42)" splits into "", "42", "", and index
                // 1 gives "42". Without that pattern the index throws. The third argument is
                // always empty.
                blockContent.listStoryContent.add(
                    StoryContent(
                        item.select("img").attr("onmouseenter").split("show(", ")")[1],
                        item.select("img").attr("alt"),
                        "",
                        item.select("img").attr("data-src"),
                        "https://loveheaven.net/" + item.selectFirst("a").attr("href"),
                        item.select("ul .chapter").text(),
                        item.select("ul .view").text()
                    )
                );
            }
            listResult.add(blockContent);
        } catch (e: Exception) {
            Log.d("GetFailedData", "Failed to load block story")
        }
        return listResult
    }
}
