package com.apps.library.manga_parser

import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChapterListParserTest {
    @Test
    fun mangakakalotChapterListIsNumberedFromTheOldest() {
        val url = "https://mangakakalot.com/manga/story_one"
        val html = """<div class="chapter-list">
            <div class="row"><span><a href="https://mangakakalot.com/chapter/story_one/chapter_2">Chapter 2</a></span><span>1</span><span>Dec-02</span></div>
            <div class="row"><span><a href="https://mangakakalot.com/chapter/story_one/chapter_1">Chapter 1</a></span><span>1</span><span>Dec-01</span></div>
            </div>"""

        val chapters = HelperParser.getListChapter(url).getListChapter(Jsoup.parse(html, url))

        assertEquals(listOf(1, 2), chapters.map { it.index })
        assertEquals(listOf("Chapter 1", "Chapter 2"), chapters.map { it.chapterName })
        assertEquals("https://mangakakalot.com/chapter/story_one/chapter_1", chapters[0].chapterLink)
        assertEquals("Dec-01", chapters[0].dateUpdate)
    }
}
