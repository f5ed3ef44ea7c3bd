/*
 * Turns a fetched chapter page into a list of strings, with parse delegating to getListImage.
 */
package com.apps.library.manga_parser.parser

import org.jsoup.nodes.Document

abstract class ChapterContentParser(url: String): Parser<List<String>>(url) {
    override fun parse(document: Document): List<String> = getListImage(document)
    abstract fun getListImage(document: Document): List<String>
}
