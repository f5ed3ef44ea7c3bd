/*
 * Chooses a site-specific parser for a URL, and on first use sets up the process-wide security
 * provider. All six factory methods test the URL with plain substring matches in the same order.
 * Any of three listed hosts goes to the MGKakalot family, then one host goes to LoveHeaven and one
 * to MangaJP. Every other URL falls through to NetTruyen. Callers get back only the abstract
 * parser type, and the object keeps no other state.
 */
package com.apps.library.manga_parser

import com.apps.library.manga_parser.loveheaven.LoveHeavenBlockStoryParser
import com.apps.library.manga_parser.loveheaven.LoveHeavenCategoryParser
import com.apps.library.manga_parser.loveheaven.LoveHeavenChapterContentParser
import com.apps.library.manga_parser.loveheaven.LoveHeavenListChapterParser
import com.apps.library.manga_parser.loveheaven.LoveHeavenListStoryParser
import com.apps.library.manga_parser.loveheaven.LoveHeavenStoryParser
import com.apps.library.manga_parser.mangajp.MangaJPBlockStoryParser
import com.apps.library.manga_parser.mangajp.MangaJPCategoryParser
import com.apps.library.manga_parser.mangajp.MangaJPChapterContentParser
import com.apps.library.manga_parser.mangajp.MangaJPListChapterParser
import com.apps.library.manga_parser.mangajp.MangaJPListStoryParser
import com.apps.library.manga_parser.mangajp.MangaJPStoryParser
import com.apps.library.manga_parser.mangakakalot.MGKakalotBlockStoryParser
import com.apps.library.manga_parser.mangakakalot.MGKakalotCategoryParser
import com.apps.library.manga_parser.mangakakalot.MGKakalotChapterContentParser
import com.apps.library.manga_parser.mangakakalot.MGKakalotListChapterParser
import com.apps.library.manga_parser.mangakakalot.MGKakalotListStoryParser
import com.apps.library.manga_parser.mangakakalot.MGKakalotStoryParser
import com.apps.library.manga_parser.nettruyen.NetTruyenBlockStoryParser
import com.apps.library.manga_parser.nettruyen.NetTruyenCategoryParser
import com.apps.library.manga_parser.nettruyen.NetTruyenChapterContentParser
import com.apps.library.manga_parser.nettruyen.NetTruyenListChapterParser
import com.apps.library.manga_parser.nettruyen.NetTruyenListStoryParser
import com.apps.library.manga_parser.nettruyen.NetTruyenStoryParser
import com.apps.library.manga_parser.parser.BlockStoryParser
import com.apps.library.manga_parser.parser.CategoryParser
import com.apps.library.manga_parser.parser.ChapterContentParser
import com.apps.library.manga_parser.parser.ListChapterParser
import com.apps.library.manga_parser.parser.ListStoryParser
import com.apps.library.manga_parser.parser.StoryParser
import java.security.Security
import org.conscrypt.Conscrypt

object HelperParser {
    /**
     * Runs once, the first time the object is touched, so Conscrypt is registered before any
     * factory method returns a parser. Position 1 puts it ahead of every other installed provider.
     * Later lookups that don't name a provider therefore get Conscrypt's TLS and crypto
     * implementations first.
     */
    init {
        Security.insertProviderAt(Conscrypt.newProvider(), 1)
    }

    /**
     * Matching uses contains rather than the host, so a URL that merely mentions one of these
     * prefixes anywhere, for example in a query string, is routed to that site. An unknown or
     * malformed URL never fails here; it just gets a NetTruyen parser.
     */
    fun getBlockStory(url: String): BlockStoryParser {
        return if (url.contains("https://mangakakalot.com/")
                || url.contains("https://manganelo.com/")
                || url.contains("https://readmanganato.com/")
            )
            MGKakalotBlockStoryParser(url)
        else if (url.contains("https://loveheaven.net/"))
            LoveHeavenBlockStoryParser(url)
        else if (url.contains("https://manga1001.com/"))
            MangaJPBlockStoryParser(url)
        else
            NetTruyenBlockStoryParser(url)
    }

    /**
     * Unlike the other factories, the LoveHeaven and MangaJP branches ignore the given URL and
     * always parse a fixed category page. Any path in the incoming URL is dropped for those two
     * sites.
     */
    fun getListCategory(url: String): CategoryParser {
        return if (url.contains("https://mangakakalot.com/")
            || url.contains("https://manganelo.com/")
            || url.contains("https://readmanganato.com/")
        )
            MGKakalotCategoryParser(url)
        else if (url.contains("https://loveheaven.net/"))
            LoveHeavenCategoryParser("https://loveheaven.net/manga-list.html")
        else if (url.contains("https://manga1001.com/"))
            MangaJPCategoryParser("https://manga1001.com/")
        else
            NetTruyenCategoryParser(url)
    }

    /**
     * The branch order is the same in all six factories, so a given URL maps to the same site
     * family for every kind of page.
     */
    fun getListChapter(url: String): ListChapterParser {
        return if (url.contains("https://mangakakalot.com/")
            || url.contains("https://manganelo.com/")
            || url.contains("https://readmanganato.com/")
        )
            MGKakalotListChapterParser(url)
        else if (url.contains("https://loveheaven.net/"))
            LoveHeavenListChapterParser(url)
        else if (url.contains("https://manga1001.com/"))
            MangaJPListChapterParser(url)
        else
            NetTruyenListChapterParser(url)
    }

    /**
     * The three arguments are forwarded unevenly. Only the MGKakalot parser receives the
     * pre-fetched html, MangaJP and NetTruyen get url and pattern, and LoveHeaven gets the url
     * alone, so html and pattern have no effect for that site.
     */
    fun getListImageChapterContent(
        url: String,
        html: String,
        pattern: String
    ): ChapterContentParser {
        return if (url.contains("https://mangakakalot.com/")
            || url.contains("https://manganelo.com/")
            || url.contains("https://readmanganato.com/")
        )
            MGKakalotChapterContentParser(url, html, pattern)
        else if (url.contains("https://loveheaven.net/")) LoveHeavenChapterContentParser(
            url
        ) else if (url.contains("https://manga1001.com/"))
            MangaJPChapterContentParser(url, pattern)
        else
            NetTruyenChapterContentParser(url, pattern)
    }

    /**
     * The URL is passed through unchanged, so any page number or filter in it reaches the chosen
     * parser as-is.
     */
    fun getListStory(url: String): ListStoryParser {
        return if (url.contains("https://mangakakalot.com/")
            || url.contains("https://manganelo.com/")
            || url.contains("https://readmanganato.com/")
        )
            MGKakalotListStoryParser(url)
        else if (url.contains("https://loveheaven.net/"))
            LoveHeavenListStoryParser(url)
        else if (url.contains("https://manga1001.com/"))
            MangaJPListStoryParser(url)
        else
            NetTruyenListStoryParser(url)
    }

    fun getStoryDetail(url: String): StoryParser {
        return if (url.contains("https://mangakakalot.com/")
            || url.contains("https://manganelo.com/")
            || url.contains("https://readmanganato.com/")
        )
            MGKakalotStoryParser(url)
        else if (url.contains("https://loveheaven.net/"))
            LoveHeavenStoryParser(url)
        else if (url.contains("https://manga1001.com/"))
            MangaJPStoryParser(url)
        else
            NetTruyenStoryParser(url)
    }
}
