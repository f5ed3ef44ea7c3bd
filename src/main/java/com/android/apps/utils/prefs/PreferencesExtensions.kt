/*
 * Wraps SharedPreferences with generic get, put and remove helpers, and builds named settings on
 * top of them. put picks the typed setter by the value's runtime type inside an edit block, and
 * get falls back to a default for missing keys. prefsDefault is the holder that Preferences.inject
 * fills.
 */
package com.android.apps.utils.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

operator fun <T> SharedPreferences.get(key: String, default: T): T =
    (all[key] as? T) ?: default

fun SharedPreferences.put(key: String, value: Any) = edit {
    // Values of any other type, and sets holding a non-string, are not written at all.
    when (value) {
        is Int -> putInt(key, value)
        is Float -> putFloat(key, value)
        is Long -> putLong(key, value)
        is String -> putString(key, value)
        is Boolean -> putBoolean(key, value)
        is Set<*> -> {
            // Only sets made entirely of strings can be stored
            if (value.all { it is String }) {
                @Suppress("UNCHECKED_CAST")
                putStringSet(key, value as Set<String>)
            }
        }
    }
}

fun SharedPreferences.remove(key: String) = edit {
    remove(key)
}

fun Context.prefs(name: String): SharedPreferences =
    getSharedPreferences(name, Context.MODE_PRIVATE)

internal var prefsDefault: SharedPreferences? = null

//Preferences extensions
val SharedPreferences.isPro get() = getInt("PRO_VERSION", -1) != -1

/**
 * The server index defaults to 0 for each url.
 */
fun SharedPreferences.getServer(url: String) = getInt("server_$url", 0)
fun SharedPreferences.setServer(url: String, server: Int) = put("server_$url", server)

val SharedPreferences.isSynchronizedData get() = getBoolean("synchronized_data", false)
fun SharedPreferences.setSynchronizedData(value: Boolean) = put("synchronized_data", value)

/**
 * Null when trial_time has never been stored.
 */
val SharedPreferences.trialTime: Long?
    get() = get("trial_time", null)

/**
 * The key is the url itself with no prefix, and a stored -1 counts as unlocked, as does a missing
 * key.
 */
fun SharedPreferences.isLocked(url: String) = contains(url) && getLockChapter(url) != -1
fun SharedPreferences.getLockChapter(url: String) = getInt(url, -1)
fun SharedPreferences.setLockChapter(url: String, fromChapter: Int) = put(url, fromChapter)

val SharedPreferences.appOpenTimes get() = getInt("OPEN_APP_TIMES", 1)

var SharedPreferences.isExpireTrialTime: Boolean
    get() = get("is_expire_trial_time", false)
    set(value) = put("is_expire_trial_time", value)

var SharedPreferences.readingView: String
    get() = get("reading", "v1")
    set(value) = put("reading", value)
/**
 * True also when reading was never set, because the default is v1.
 */
val SharedPreferences.isReadingV1 get() = readingView == "v1"
