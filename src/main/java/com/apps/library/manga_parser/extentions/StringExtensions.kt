/*
 * Hashes the string's UTF-8 bytes with MD5 and returns the digest as lowercase hex, or an empty
 * string if MD5 is unavailable.
 */
package com.apps.library.manga_parser.extentions

import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun String.md5(): String {
        try {
            // Create MD5 Hash
            val digest = MessageDigest.getInstance("MD5")
            digest.update(toByteArray())
            val messageDigest = digest.digest()

            // Create Hex String
            val hexString = StringBuffer()
            // Masking with 0xFF turns a signed byte such as -1 into 255, so toHexString gives "ff"
            // rather than a sign-extended "ffffffff".
            for (aMessageDigest in messageDigest) hexString.append(
                Integer
                    .toHexString(0xFF and aMessageDigest.toInt())
            )
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            Log.d("md5Failed", "md5 failed")
        }
        return ""
    }
