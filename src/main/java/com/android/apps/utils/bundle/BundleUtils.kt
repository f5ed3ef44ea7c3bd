package com.android.apps.utils.bundle

import android.os.Bundle

fun <T : Any> Bundle.get(key: String, defaultValue: T): T {
    // A present value of another type yields defaultValue rather than throwing: its class is
    // checked against the default's, as the cast to T is erased.
    return this[key]?.takeIf { defaultValue.javaClass.isInstance(it) } as T? ?: defaultValue
}

fun Bundle.init(vararg data: Pair<String, Any> ): Bundle {
    for (entry in data) {
        when (val value = entry.second) {
            is Byte -> putByte(entry.first, value)
            is Int -> putInt(entry.first, value)
            is Float -> putFloat(entry.first, value)
            is Long -> putLong(entry.first, value)
            is String -> putString(entry.first, value)
            is Boolean -> {
                putBoolean(entry.first, value)
            }
            is Array<*> -> {
                var invalid = false
                for (i in value) {
                    if (i !is String) invalid = true
                }
                // Only arrays whose every element is a String are stored; other arrays, and
                // unlisted types, are silently dropped.
                if (!invalid) putStringArray(entry.first, value as Array<String>)
            }
        }
    }
    return this
}
