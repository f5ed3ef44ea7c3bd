/*
 * Reads each field of a LoveHeaven story page from a parsed Document, one getter per field, each
 * using a fixed CSS selector. Every getter logs and returns an empty string on failure instead of
 * throwing. A page whose layout has partly changed still yields the fields that match.
 */
package com.apps.library.manga_parser.loveheaven

import android.util.Log
import com.apps.library.manga_parser.parser.StoryParser
import org.jsoup.nodes.Document

class LoveHeavenStoryParser(url: String) : StoryParser(url) {
    override fun getAuthor(document: Document): String {
        var result = ""
        try {
            // select(...).text() joins the text of all matching elements with spaces and gives ""
            // when none match. This getter and the other text getters therefore usually return ""
            // rather than reaching the catch.
            result = document.select(".manga-info .btn-info").text()
        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to get author story loveheaven")
        }
        return result;
    }

    override fun getCategory(document: Document): String {
        var result = ""
        try {
            // Several category buttons come back as one space-separated string, for example
            // "Action Comedy".
            result = document.select(".manga-info .btn-danger").text()
        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to get category story loveheaven")
        }
        return result;
    }

    override fun getName(document: Document): String {
        var result = ""
        try {
            result = document.select(".manga-info h1").text()
        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to get name story loveheaven")
        }
        return result;
    }

    override fun getRate(document: Document): String {
        var result = ""
        try {
            result = document.select(".row .info-cover .text-center").text()
        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to get rate story loveheaven")
        }
        return result;
    }

    override fun getStatus(document: Document): String {
        var result = ""
        try {
            result = document.select(".manga-info .btn-success").text()
        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to get status story loveheaven")
        }
        return result;
    }

    override fun getSummary(document: Document): String {
        var result = ""
        try {
            // Takes the second ".row" element on the page. With fewer than two, the index throws
            // and the catch returns an empty summary.
            result = document.select(".row")[1].select("p").text()
        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to get summary story loveheaven")
        }
        return result;
    }

    override fun getThumbnail(document: Document): String {
        var result = ""
        try {
            // Elements.attr returns the src of the first matched ".thumbnail" element that has
            // one, so later matches are ignored.
            result = document.select(".thumbnail").attr("src")
        } catch (ex: Exception) {
            Log.d("LoadFailedData", "Failed to get thumbnail story loveheaven")
        }
        return result;
    }
}
