/*
 * Collects LoveHeaven category links from the two columns of ".panel-body" as name/URL pairs.
 * Left-column links are skipped when their text contains "18+" or "adult" in any case;
 * right-column links are all kept. Entries are appended as they are read, so an exception partway
 * through still returns the ones gathered so far.
 */
package com.apps.library.manga_parser.loveheaven

import android.util.Log
import com.apps.library.manga_parser.model.ObjCategoryContent
import com.apps.library.manga_parser.parser.CategoryParser
import org.jsoup.nodes.Document

class LoveHeavenCategoryParser(url: String) : CategoryParser(url) {
    override fun getListCategory(document: Document): List<ObjCategoryContent> {
        val listResult = ArrayList<ObjCategoryContent>()
        try {
            document.select(".panel-body .pull-left a").forEach { item ->
                if (!item.text().contains("18+") && !item.text()
                        .contains("adult", true)
                ) {
                    // As in the block parser, the href's leading character is removed before the
                    // base URL is prefixed.
                    listResult.add(
                        ObjCategoryContent(
                            item.text(),
                            "https://loveheaven.net/" + item.attr("href").removeRange(0, 1)
                        )
                    )
                }
            }

            document.select(".panel-body .pull-right a").forEach { item ->
                listResult.add(
                    ObjCategoryContent(
                        item.text(),
                        "https://loveheaven.net/" + item.attr("href").removeRange(0, 1)
                    )
                )
            }
        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to load list category")
        }
        return listResult;
    }
}
