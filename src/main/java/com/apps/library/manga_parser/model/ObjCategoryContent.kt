/*
 * Groups a category's title and url with its CategoryContent entries, all empty by default.
 */
package com.apps.library.manga_parser.model

import java.util.ArrayList

data class ObjCategoryContent(
    var title: String = "",
    var url: String = "",
    var listCategoryContent: ArrayList<CategoryContent> = arrayListOf()
)
