package com.android.apps.utils.bundle

import android.os.Bundle

fun <T : Any> Bundle.get(key: String, defaultValue: T): T {
    // A present value of another type yields defaultValue rather than throwing: its class is
    // checked against the default's, as the cast to T is erased.
    return this[key]?.takeIf { defaultValue.javaClass.isInstance(it) } as T? ?: defaultValue
}

fun Bundle.init(vararg data: Pair<String, Any> ): Bundle {
    for (key in data) {
        when (val value = key.second) {
            is Byte -> putByte(key.first, value)
            is Int -> putInt(key.first, value)
            is Float -> putFloat(key.first, value)
            is Long -> putLong(key.first, value)
            is String -> putString(key.first, value)
            is Boolean -> {
                putBoolean(key.first, value)
            }
            is Array<*> -> {
                var invalid = false
                for (i in value) {
                    if (i !is String) invalid = true
                }
                // Only arrays whose every element is a String are stored; other arrays, and
                // unlisted types, are silently dropped.
                if (!invalid) putStringArray(key.first, value as Array<String>)
            }
        }
    }
    return this
}
