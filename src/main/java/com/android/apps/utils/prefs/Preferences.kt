/*
 * Holds the app-wide default SharedPreferences, opened by inject with a Context; reading default
 * before inject throws IllegalAccessError.
 */
package com.android.apps.utils.prefs

import android.content.Context
import android.content.SharedPreferences

object Preferences {
    private const val PREFS_NAME_DEFAULT = "default"

    val default: SharedPreferences
        get() = prefsDefault ?: throw IllegalAccessError("")

    fun inject(context: Context) {
        prefsDefault = context.prefs(PREFS_NAME_DEFAULT)
    }
}
