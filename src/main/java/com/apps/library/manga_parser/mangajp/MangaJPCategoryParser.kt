/*
 * Lists categories from two places in one page: first the primary-menu links (text and href), then
 * the #menu dropdown options (text and value). Duplicates between the two sources are kept. If
 * parsing throws, a warning is logged and the partial list is returned.
 */
package com.apps.library.manga_parser.mangajp

import android.util.Log

import com.apps.library.manga_parser.model.ObjCategoryContent
import com.apps.library.manga_parser.parser.CategoryParser

import org.jsoup.nodes.Document

class MangaJPCategoryParser(url: String): CategoryParser(url) {
    override val enableTLSV1_3: Boolean = true
    override fun getListCategory(document: Document): List<ObjCategoryContent> {
        val result = mutableListOf<ObjCategoryContent>()

        try {
            document.select("#primary-menu > li > :not(select)").forEach {
                val category = it.text()
                val urlCategory = it.attr("href")

                result.add(ObjCategoryContent(title = category, url = urlCategory))
            }

            // Options with an empty value are excluded, and the value attribute holds the category
            // URL.
            document.select("#menu > option:not([value=\"\"])").forEach {
                val category = it.text()
                val urlCategory = it.attr("value")

                result.add(ObjCategoryContent(title = category, url = urlCategory))
            }
        } catch (ex: Exception){
            Log.w("MangaJPCategoryParser", "Failed to parse category")
        }

        return result
    }
}
