/*
 * A list entry for one page image, identified by its URL.
 */
package com.apps.library.manga_reading_view.model

class Image(val url: String) : Item()
