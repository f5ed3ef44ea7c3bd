/*
 * Builds the category menu as ObjCategoryContent groups. Each top menu item after the first
 * becomes a group with a title and url. A final group holds genre entries taken from the links of
 * the category table.
 */
package com.apps.library.manga_parser.mangakakalot

import android.util.Log
import com.apps.library.manga_parser.model.CategoryContent
import com.apps.library.manga_parser.model.ObjCategoryContent
import com.apps.library.manga_parser.parser.CategoryParser
import org.jsoup.nodes.Document

class MGKakalotCategoryParser(url: String) : CategoryParser(url) {
    /**
     * Builds a single group titled from the panel heading, with one CategoryContent per remaining
     * table link.
     */
    private fun getCategoryGenres(document: Document): ObjCategoryContent {
        val objCategoryContent = ObjCategoryContent()
        try {
            objCategoryContent.title = document.select(".panel-category > h3").text()
            // Elements is a mutable list, so clearing the sublist below removes the first six
            // links from this selection itself. With fewer than six links the subList call throws,
            // the catch logs it, and the group keeps only its title.
            val categories = document.select(".panel-category > table").select("a")
            // The first six links of the table are not genres
            categories.subList(0, 6).clear()
            for (category in categories) {
                objCategoryContent.listCategoryContent.add(
                    CategoryContent(
                        title = category.text(),
                        url = category.attr("href")
                    )
                )
            }
        } catch (e: Exception) {
            Log.d("LoadFailedData", "Failed to load category mangakakalot")
        }
        return objCategoryContent
    }

    override fun getListCategory(document: Document): List<ObjCategoryContent> {
        val listObjCategoryContent = arrayListOf<ObjCategoryContent>()
        try {
            // next() takes the following sibling of each matched li, so the first menu item is
            // never included, and the last one contributes no sibling.
            val categories = document.select("#menu-menu-top > li").next()
            for (category in categories) {
                listObjCategoryContent.add(
                    ObjCategoryContent(
                        title = category.select("a").text(),
                        url = category.select("a").attr("href")
                    )
                )
            }
            // The genre group is always appended after the menu entries.
            listObjCategoryContent.add(getCategoryGenres(document))
        } catch (e: Exception) {
            Log.d("LoadFailedData", "Failed to load category mangakakalot")
        }
        return listObjCategoryContent
    }
}
