/*
 * Groups parser category content into titled sections, each holding an ArrayList of Category
 * entries. fromDataCategoryContent walks the input once and converts each nested entry through
 * Category.fromCategoryContent.
 */
package com.android.apps.model

import com.apps.library.manga_parser.model.CategoryContent
import com.apps.library.manga_parser.model.ObjCategoryContent

open class DataCategory(
    var title: String = "",
    var url: String = "",
    var listCategory: ArrayList<Category> = ArrayList()
) {
    companion object {
        fun fromDataCategoryContent(categoryContents: List<ObjCategoryContent>): List<DataCategory> {
            val result = mutableListOf<DataCategory>()
            for (item in categoryContents) {
                result.add(
                    DataCategory(
                        title = item.title,
                        url = item.url,
                        listCategory = ArrayList(item.listCategoryContent.map {
                            Category.fromCategoryContent(it)
                        })
                    )
                )
            }
            return result
        }
    }
}
