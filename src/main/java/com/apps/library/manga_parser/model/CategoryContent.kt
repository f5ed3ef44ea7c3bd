/*
 * Category entry with a title, url and nested child categories.
 */
package com.apps.library.manga_parser.model

data class CategoryContent(
    var title: String = "",
    var url: String = "",
    var listCategoryContent: ArrayList<CategoryContent> = arrayListOf()
)
