/*
 * Shared preference file name, keys for reader settings, and a folder path under external storage.
 */
package com.apps.library.manga_reading_view.model

import android.os.Environment

const val PREF_NAME = "prefs_view_reading"
const val MANGAREADER = "MangaReader"
const val VOLUME_KEY = "VOLUME_UP_DOWN"
const val BRIGHTNESS = "BRIGHTNESS"
const val SCREEN_ROTATE = "SCREEN_ROTATE"
const val COLOR_OVERLAY = "COLOR_OVERLAY"
const val STYLES_LIST_CHAPTER = "STYLES_LIST_CHAPTER"
const val CONFIG_MODE = "CONFIG_MODE"
const val CONFIG_DIRECTION = "CONFIG_DIRECTION"
/**
 * Built once from the external storage root plus MangaReader; being a var, it can be reassigned.
 */
var ROOT_PATH = Environment.getExternalStorageDirectory().absolutePath + "/" + MANGAREADER
