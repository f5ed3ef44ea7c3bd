/*
 * Holds app-wide preference keys, endpoint strings and a few mutable globals that the app shares.
 */
package com.android.apps.model

import android.os.Environment
import com.android.billingclient.api.SkuDetails

const val THEME = "THEME"
const val REFRESH_LAYOUT = "REFRESH_LAYOUT"
const val PREPARE_DOWNLOAD = "PREPARE_DOWNLOAD"
const val BASE_URL_FACEBOOK = "https://m.facebook.com/"
const val SYNC_DATA = "SYNC_DATA"
const val LAST_BACKUP = "LATEST_BACKUP"
const val IS_SUPPORT_COUNTRY_CODE = "IS_SUPPORT_COUNTRY_CODE"
/**
 * Declared var, unlike the constants around it, so that other code can reassign it at runtime.
 */
var MANGA_READER = "manga_reader"
const val MANGAREADER = "MangaReader"
const val KEY_IS_PRESS_RATING = "KEY_IS_PRESS_RATING"
const val SORT_FAVORITE_STORIES = "SORT_FAVORITE_STORIES"
const val STYLES_LIST_CHAPTER = "STYLES_LIST_CHAPTER"
const val FIRST_OPEN_APP = "FIRST_OPEN_APP"
const val PRO_VERSION = "PRO_VERSION"
const val API_FAVORITES_NEW_UPDATE = "https://stories-api.example/stories/check"
const val OPEN_APP_TIMES = "OPEN_APP_TIMES"
/**
 * Computed once, when this file is first initialized, from the external storage root, giving a
 * path such as <root>/MangaReader.
 */
var ROOT_PATH = Environment.getExternalStorageDirectory().absolutePath + "/" + MANGAREADER
var changeChapter: Int = 1
/**
 * Starts as null and holds billing SKU details only after some other code assigns them.
 */
var skuDetails: SkuDetails? = null
