/*
 * Context and SharedPreferences helpers for the actions: listing user-installed apps, opening a
 * store page, a web page or a channel page, and writing a preference value of any supported type.
 * Each launch adds FLAG_ACTIVITY_NEW_TASK, so these helpers can be called on a non-Activity
 * Context.
 */
package com.android.library.force.action

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.Uri

/**
 * Returns the package names of installed packages without FLAG_SYSTEM. The 0 flag asks the package
 * manager for no extra package details.
 */
fun Context.getInstalledApps(): List<String> {
    val apps = arrayListOf<String>()
    packageManager.getInstalledPackages(0).forEach {
        // Skip system packages
        if (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
            apps.add(it.packageName.toString())
        }
    }
    return apps
}

/**
 * Tries the market URI first. If starting it throws, for example when no app handles that scheme,
 * it falls back to the web store page in a browser.
 */
fun Context.goStore(packageId: String) {
    try {
        startActivity(
            Intent(
                Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageId")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        e.printStackTrace()
        // This fallback is not wrapped, so a failure here propagates to the caller.
        openBrowser("https://play.google.com/store/apps/details?id=$packageId")
    }
}

fun Context.openBrowser(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun Context.openYoutubeChannel(channelId: String) {
    val url = "https://www.youtube.com/channel/$channelId"
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Picks the typed putter from the runtime type. Sets whose elements are not all Strings, and any
 * other type, are skipped silently, and apply then commits an empty edit.
 */
fun SharedPreferences.put(key: String, value: Any) {
    edit().run {
        when (value) {
            is Int -> putInt(key, value)
            is Float -> putFloat(key, value)
            is Long -> putLong(key, value)
            is String -> putString(key, value)
            is Boolean -> putBoolean(key, value)
            is Set<*> -> if (value.all { it is String }) putStringSet(key, value as Set<String>)
            else -> Unit
        }

        apply()
    }
}
