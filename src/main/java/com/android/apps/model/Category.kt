/*
 * Holds a category's title and url, which fromCategoryContent copies field by field from a parser
 * CategoryContent.
 */
package com.android.apps.model

import com.apps.library.manga_parser.model.CategoryContent

data class Category(
    var title: String = "",
    var url: String = ""
) {
    companion object {
        fun fromCategoryContent(categoryContent: CategoryContent): Category {
            return Category(
                title = categoryContent.title,
                url = categoryContent.url
            )
        }
    }
}
