/*
 * Runs the manga site parsers that HelperParser selects against four sites, using StandInServer,
 * which is started once before the class and stopped once after it. Each test calls a HelperParser
 * getter and runs its execute() synchronously, then checks the shape of the result. Most tests
 * repeat the same checks for every site, and each assertion message includes the URL so a failure
 * names the site. Because forEach runs inside one test method, the first site that fails ends that
 * test, and later sites in the list go unchecked in that run.
 */
package com.apps.library.manga_parser

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** The site parsers, as HelperParser picks them, against the stand-in sites. */
@RunWith(RobolectricTestRunner::class)
class SiteParsersTest {
    /**
     * Home page of each site, one per site. The tests that loop over this list run their checks
     * once per entry, in this order.
     */
    private val homes = listOf("https://mangakakalot.com/", "https://manga1001.com/", "https://www.nettruyen.com/", "https://loveheaven.net/")
    /**
     * The same story's page on each site, in the same site order as homes. The detail and chapter
     * tests expect the same name, author, summary text and chapter count from every one of them.
     */
    private val moonGarden = listOf(
        "https://mangakakalot.com/manga/moon-garden", "https://manga1001.com/moon-garden/",
        "https://www.nettruyen.com/truyen-tranh/moon-garden", "https://loveheaven.net/manga-moon-garden.html"
    )

    @Test
    fun homeShowsBlocksOfStories() = homes.forEach { home ->
        val blocks = HelperParser.getBlockStory(home).execute()
        // Every block must have a title, but only one block needs stories, so blocks with empty
        // story lists are allowed.
        assertTrue(home, blocks.all { it.title.isNotEmpty() } && blocks.any { it.listStoryContent.isNotEmpty() })
        assertTrue(home, blocks.flatMap { it.listStoryContent }.all { it.name.isNotEmpty() && it.url.startsWith("https://") })
    }

    @Test
    fun categoryMenuLeadsToStoryLists() = homes.forEach { home ->
        val categories = HelperParser.getListCategory(home).execute()
        // Top-level category URLs come before sub-category URLs, so the first match below prefers
        // a top-level link.
        val urls = categories.map { it.url } + categories.flatMap { it.listCategoryContent }.map { it.url }
        // If no URL contains any of the three markers, first throws NoSuchElementException. That
        // still fails the test, but with no site name in the message.
        val genre = urls.first { it.contains("genre") || it.contains("category=1") || it.contains("tim-truyen/") }
        assertTrue("$home $genre", HelperParser.getListStory(genre).execute().listStoryContent.isNotEmpty())
    }

    @Test
    fun storyListNextPageGivesTheFollowingStories() = homes.forEach { home ->
        val category = HelperParser.getBlockStory(home).execute().first { it.seeMore.isNotEmpty() }.seeMore
        val first = HelperParser.getListStory(category).execute()
        assertTrue("$home $category", first.nextPage.isNotEmpty())
        val second = HelperParser.getListStory(first.nextPage).execute()
        assertTrue(home, second.listStoryContent.isNotEmpty())
        // No story on page two may share a URL with page one, which catches a next-page link that
        // leads back to the same stories.
        assertTrue(home, second.listStoryContent.none { s -> first.listStoryContent.any { it.url == s.url } })
    }

    @Test
    fun kakalotListOpenedWithoutAPageParameterStillPagesOn() {
        // This list URL has no page parameter, so the parser has to build the next-page link
        // without one to change.
        val first = HelperParser.getListStory("https://mangakakalot.com/manga_list?type=latest&category=all&state=all").execute()
        val second = HelperParser.getListStory(first.nextPage).execute()
        // The message is the built next-page URL, so a failure shows the link the parser produced.
        assertTrue(first.nextPage, second.listStoryContent.isNotEmpty())
        assertTrue(first.nextPage, second.listStoryContent.none { s -> first.listStoryContent.any { it.url == s.url } })
    }

    /**
     * Each site's search results must be exactly ["Moon Garden"], so any extra story in the list
     * fails the test.
     */
    @Test
    fun searchKeepsTheStoriesWithEveryWord() = listOf(
        "https://mangakakalot.com/search/story/moon_garden?page=1",
        "https://manga1001.com/?s=moon+garden", "https://www.nettruyen.com/tim-truyen?keyword=moon+garden"
    ).forEach { url ->
        assertEquals(url, listOf("Moon Garden"), HelperParser.getListStory(url).execute().listStoryContent.map { it.name })
    }

    @Test
    fun storyDetailHasItsFields() = moonGarden.forEach { url ->
        val story = HelperParser.getStoryDetail(url).execute()
        assertEquals(url, "Moon Garden", story.name)
        // Uses contains rather than equality, so extra text around the author or the summary still
        // passes.
        assertTrue(url, story.author.contains("Aiko Sato") && story.summary.contains("second moon"))
    }

    @Test
    fun chapterListAndChapterPages() = moonGarden.forEach { url ->
        val chapters = HelperParser.getListChapter(url).execute()
        // Every site must yield exactly five chapters for this story.
        assertEquals(url, 5, chapters.size)
        // The chapter is picked by its index field, not by list position, so the order of the list
        // is not relied on; this throws if no chapter has index 1.
        val chapter = chapters.first { it.index == 1 }
        // Picks a CSS selector by checking which key the story URL contains. A URL that contains
        // none of the keys, such as the loveheaven one, gets "".
        val pattern = mapOf("mangakakalot" to ".container-chapter-reader > img", "manga1001" to ".entry-content img",
            "nettruyen" to ".page-chapter > img").entries.firstOrNull { url.contains(it.key) }?.value ?: ""
        val images = HelperParser.getListImageChapterContent(chapter.chapterLink, "", pattern).execute()
        // The loveheaven chapter parser yields no images by design.
        if (url.contains("loveheaven")) assertTrue(images.isEmpty())
        else assertTrue("$url ${chapter.chapterLink}", images.isNotEmpty() && images.all { it.startsWith("https://") })
    }

    @Test
    fun missingPageGivesEmptyResults() {
        // A missing page must give empty results rather than an exception from execute().
        assertTrue(HelperParser.getListStory("https://mangakakalot.com/no-such-page").execute().listStoryContent.isEmpty())
        assertTrue(HelperParser.getListChapter("https://www.nettruyen.com/truyen-tranh/no-such-story").execute().isEmpty())
    }

    companion object {
        /**
         * Starts before the first test, because every test reads pages through the sites it
         * serves.
         */
        @BeforeClass @JvmStatic fun startSites() = StandInServer.start()
        @AfterClass @JvmStatic fun stopSites() = StandInServer.stop()
    }
}
