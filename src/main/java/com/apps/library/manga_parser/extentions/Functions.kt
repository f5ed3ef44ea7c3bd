/*
 * Normalizes URLs to https and derives a story id from the path, falling back to the URL's MD5 hex
 * when the marker is absent.
 */
package com.apps.library.manga_parser.extentions

fun String.formatUrl(): String {
    var newUrl = this
    if (this.startsWith("http:", true))
        newUrl = "https:" + this.substring(5)
    else if (!this.contains("https:", true))
        newUrl = "https:$this"
    return newUrl
}

fun getIdStory(url: String): String {
    var newUrl = url;
    if (url.contains("manga/", true))
        newUrl = url.substringAfter("manga/", url.md5())
    else newUrl = url.substringAfter(".com/", url.md5())
    return newUrl;
}
