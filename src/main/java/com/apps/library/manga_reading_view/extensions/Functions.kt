/*
 * Unit conversions based on the system display density, plus an MD5 hex digest for strings.
 */
package com.apps.library.manga_reading_view.extensions

import android.content.res.Resources
import android.util.Log

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Divides pixels by density, so at density 2.0, 48.dp is 24.
 */
val Int.dp: Float get() = this / Resources.getSystem().displayMetrics.density
val Int.px: Float get() = this * Resources.getSystem().displayMetrics.density

fun String.md5(): String {
    try {
        val md = MessageDigest.getInstance("MD5")
        val array = md.digest(this.toByteArray())
        val sb = StringBuffer()
        for (a in array) {
            sb.append(Integer.toHexString(a.toInt() and 0xFF))
        }
        return sb.toString()
    } catch (e: NoSuchAlgorithmException) {
        Log.d("md5Failed", "Failed md5")
    }

    return ""
}
