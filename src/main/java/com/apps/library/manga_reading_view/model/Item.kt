/*
 * Open base type that both Image and ViewAd extend.
 */
package com.apps.library.manga_reading_view.model

open class Item
