/*
 * Reads the site's main navigation menu into categories. Each top-level item is matched by its
 * Vietnamese text: three plain entries become single categories with their own link. The genre and
 * ranking entries become groups whose sub-entries come from the first and second dropdowns. Items
 * matching no branch are skipped, and an exception ends the loop, returning what was collected.
 */
package com.apps.library.manga_parser.nettruyen

import android.util.Log
import com.apps.library.manga_parser.extentions.formatUrl
import com.apps.library.manga_parser.model.CategoryContent
import com.apps.library.manga_parser.model.ObjCategoryContent
import com.apps.library.manga_parser.parser.CategoryParser
import org.jsoup.nodes.Document

class NetTruyenCategoryParser(url: String) : CategoryParser(url){

    override fun getListCategory(document: Document): List<ObjCategoryContent> {
        val listCategory = mutableListOf<ObjCategoryContent>()
        try {
            //Get list category
            val divCategory = document.select("ul[class=nav navbar-nav main-menu]")[0]
                .children()
            for(menuItem in divCategory){
                // text() of a menu item includes the text of any nested submenu, and branches are
                // tried in order, so the first matching phrase decides the item's branch.
                when {
                    menuItem.text().contains("Hot") -> {
                        // The whole item text becomes the title and the first anchor's href the
                        // link.
                        listCategory.add(ObjCategoryContent(title = menuItem.text(),
                            url =  menuItem.select("a").attr("href").formatUrl()))
                    }
                    menuItem.text().contains("Con gái") -> {
                        listCategory.add(ObjCategoryContent(title = menuItem.text(),
                            url =  menuItem.select("a").attr("href").formatUrl()))
                    }
                    menuItem.text().contains("Con trai") -> {
                        listCategory.add(ObjCategoryContent(title = menuItem.text(),
                            url =  menuItem.select("a").attr("href").formatUrl()))
                    }
                    // The genre submenu is read from the first dropdown of the menu, by position
                    // rather than from the matched entry menuItem.
                    menuItem.text().contains("Thể loại") -> {
                        //Get list menu inside
                        val menuInside = ObjCategoryContent(title = menuItem.selectFirst("a").text())
                    // List menu inside of `Category`
                        document.select("ul[class=nav navbar-nav main-menu]")[0]
                            .select("li[class=dropdown]")[0].select("ul > li > a")
                            .forEach {
                                // Only entries whose text is exactly "Adult" are excluded.
                                if(it.text() != "Adult"){
                                    menuInside.listCategoryContent.add(
                                        CategoryContent(it.text(), it.attr("href").formatUrl())
                                    )
                                }
                            }
                        // The group is added even when no sub-entries were found.
                        listCategory.add(menuInside)
                    }
                    // The ranking entries sit in the second dropdown and are matched as div > a,
                    // unlike the ul > li > a used for genres.
                    menuItem.text().contains("Xếp hạng") -> {
                        //Get list menu inside
                        val menuInside = ObjCategoryContent(title = menuItem.selectFirst("a").text())
                        // List menu inside of `Rank ranking`
                        document.select("ul[class=nav navbar-nav main-menu]")[0]
                            .select("li[class=dropdown]")[1].select("div > a")
                            .forEach {
                                menuInside.listCategoryContent.add(
                                    CategoryContent(it.text(),
                                    "https://www.nettruyen.com/" +
                                            it.attr("href").removeRange(0,1)))
                            }
                        listCategory.add(menuInside)
                    }
                }
            }
        } catch (e: Exception){
            Log.d("LoadFailedData", "Failed to load category nettruyen")
        }
        return listCategory
    }
}
