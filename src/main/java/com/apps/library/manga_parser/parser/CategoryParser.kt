/*
 * Turns a fetched page into a list of ObjCategoryContent, with parse only forwarding the document
 * to the subclass's getListCategory.
 */
package com.apps.library.manga_parser.parser

import com.apps.library.manga_parser.model.ObjCategoryContent
import org.jsoup.nodes.Document

abstract class CategoryParser(url: String): Parser<List<ObjCategoryContent>>(url) {
    override fun parse(document: Document): List<ObjCategoryContent> = getListCategory(document)
    abstract fun getListCategory(document: Document): List<ObjCategoryContent>
}
