/*
 * Fetches a URL and hands the resulting Jsoup Document to a subclass's parse. execute runs both
 * steps in that order and blocks until the fetch returns.
 */
package com.apps.library.manga_parser.parser

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

abstract class Parser<T>(protected val url: String) {
    protected open val enableTLSV1_3 = false
    fun execute(): T {
        val document = request()
        return parse(document)
    }

    /**
     * Any exception, such as a failed connection, is logged and becomes an empty Document, so
     * parse must cope with a page that has no matching elements.
     */
    protected open fun request(): Document = try {

        if (enableTLSV1_3) {
            // fetch through OkHttp instead of Jsoup's own connection
            val client = OkHttpClient()

            val request = Request.Builder().apply {
                url(url)
                get()
            }.build()

            val call = client.newCall(request)
            val response: Response = call.execute()
            // A missing response body is parsed as an empty string.
            val body = response.body?.string() ?: ""
            Jsoup.parse(body)
        } else {
            Jsoup.connect(url).get()
        }

    } catch (e: Exception) {
        Log.d("Request url failed", "Failed to connect url", e)
        Document("")
    }

    protected abstract fun parse(document: Document): T

}
