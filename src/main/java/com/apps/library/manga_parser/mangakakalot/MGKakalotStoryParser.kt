/*
 * Reads story details out of a parsed jsoup page for the mangakakalot family of sites. Every
 * getter first tests the page location for the manganelo or readmanganato base and reads the table
 * layout under .story-info-right, otherwise the list layout under .manga-info-text. Labelled rows
 * such as author, genres and status go through getStoryInfoPattern. Any exception is logged under
 * the LoadFailedData tag and becomes "N/A", or "" for the name and thumbnail.
 */
package com.apps.library.manga_parser.mangakakalot

import android.util.Log

import com.apps.library.manga_parser.model.BASE_MANGA_NELO
import com.apps.library.manga_parser.model.BASE_MANGA_NETO
import com.apps.library.manga_parser.parser.StoryParser

import org.jsoup.nodes.Document
import org.jsoup.select.Elements

class MGKakalotStoryParser(url: String) : StoryParser(url) {

    override fun getAuthor(document: Document) = try {
        // location() is the URL the document was loaded from, so a page under the readmanganato
        // base contains BASE_MANGA_NETO and takes the table branch.
        if (document.location().contains(BASE_MANGA_NELO) || document.location()
                .contains(BASE_MANGA_NETO)
        ) {
            getStoryInfoPattern(
                document.select(".story-info-right tbody > tr"), "Author(s) : "
            )
        } else {
            getStoryInfoPattern(
                document.select(".manga-info-top > .manga-info-text > li"), "Author(s) : "
            )
        }
    } catch (ex: Exception) {
        Log.d("LoadFailedData", "Failed to get author mangakakalot")
        "N/A"
    }

    override fun getCategory(document: Document) = try {
        if (document.location().contains(BASE_MANGA_NELO) || document.location()
                .contains(BASE_MANGA_NETO)
        ) {
            getStoryInfoPattern(
                document.select(".story-info-right tbody > tr"), "Genres : "
            )
        } else {
            getStoryInfoPattern(
                document.select(".manga-info-top > .manga-info-text > li"), "Genres : "
            )
        }
    } catch (ex: Exception) {
        Log.d("LoadFailedData", "Failed to get category mangakakalot")
        "N/A"
    }

    override fun getName(document: Document) = try {
        if (document.location()
                .contains(BASE_MANGA_NELO) || document.location().contains(BASE_MANGA_NETO)
        ) {
            // Elements.text() gives "" when nothing matches, so a missing title returns "" without
            // reaching the catch.
            document.select(".story-info-right > h1").text()
        } else {
            document.select(".manga-info-top > .manga-info-text > li > h1").text()
        }

    } catch (ex: Exception) {
        Log.d("LoadFailedData", "Failed to get name mangakakalot")
        ""
    }

    override fun getRate(document: Document): String = try {
        if (document.location()
                .contains(BASE_MANGA_NELO) || document.location().contains(BASE_MANGA_NETO)
        ) {
            // If the #rate_row_cmd text lacks the "MangaNelo.com rate : " label, split returns a
            // single piece, index 1 throws and the catch yields "N/A".
            document.select(".story-info-right .story-info-right-extent")
                .select("#rate_row_cmd")
                .text()
                .split("MangaNelo.com rate : ")[1]
        } else {
            // Here a page with no matching li gives "" through the elvis operator rather than
            // "N/A".
            val pattern = "Mangakakalot.com rate : "
            document.select(".manga-info-top > .manga-info-text > li")
                .firstOrNull { ele ->
                    return@firstOrNull ele.text().contains(pattern)
                }?.text()?.split(pattern)?.get(1) ?: ""
        }
    } catch (ex: Exception) {
        Log.d("LoadFailedData", "Failed to get rate mangakakalot")
        "N/A"
    }

    override fun getStatus(document: Document) = try {
        if (document.location().contains(BASE_MANGA_NELO) || document.location()
                .contains(BASE_MANGA_NETO)
        ) {
            getStoryInfoPattern(
                document.select(".story-info-right tbody > tr"), "Status : "
            )
        } else {
            getStoryInfoPattern(
                document.select(".manga-info-top > .manga-info-text > li"), "Status : "
            )
        }
    } catch (ex: Exception) {
        Log.d("LoadFailedData", "Failed to get status mangakakalot")
        "N/A"
    }

    override fun getSummary(document: Document) = try {
        if (document.location().contains(BASE_MANGA_NELO) || document.location()
                .contains(BASE_MANGA_NETO)
        ) {
            val summary = document.select("#panel-story-info-description").text()
            // Text such as "Description : A tale" splits into "" and "A tale", and index 1 keeps
            // the part after the label.
            val arrSummary = summary.split("Description : ")
            if (arrSummary.isNotEmpty()) arrSummary[1]
            else ""
        } else {
            // The second text node of #noidungm is taken as the summary; with fewer than two,
            // get(1) throws and the catch returns "N/A".
            document.select("#noidungm").textNodes()?.get(1)?.text() ?: ""
        }
    } catch (ex: Exception) {
        Log.d("LoadFailedData", "Failed to get summary mangakakalot")
        "N/A"
    }

    override fun getThumbnail(document: Document) = try {
        if (document.location().contains(BASE_MANGA_NELO) || document.location()
                .contains(BASE_MANGA_NETO)
        ) {
            // attr gives the src of the first matched element that has one, or "" when none does.
            document.select(".story-info-left").select(".img-loading").attr("src")
        } else {
            document.select(".manga-info-pic > img").attr("src")
        }
    } catch (ex: Exception) {
        Log.d("LoadFailedData", "Failed to get thumbnail mangakakalot")
        ""
    }

    /**
     * Picks the first element whose text contains the label and returns what follows it: "Status :
     * Ongoing" with "Status : " gives "Ongoing", and no match gives "". Text after a second copy
     * of the label is dropped.
     */
    private fun getStoryInfoPattern(elements: Elements, pattern: String) =
        elements.firstOrNull { ele ->
            return@firstOrNull ele.text().contains(pattern)
        }?.text()?.split(pattern)?.get(1) ?: ""
}
