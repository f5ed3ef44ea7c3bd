/*
 * Turns a fetched page into a list of BlockStoryContent, with parse handing the document straight
 * to the subclass's getBlockStory.
 */
package com.apps.library.manga_parser.parser

import com.apps.library.manga_parser.model.BlockStoryContent
import org.jsoup.nodes.Document

abstract class BlockStoryParser(url: String): Parser<List<BlockStoryContent>>(url) {
    override fun parse(document: Document): List<BlockStoryContent> = getBlockStory(document)
    abstract fun getBlockStory(document: Document): List<BlockStoryContent>
}
