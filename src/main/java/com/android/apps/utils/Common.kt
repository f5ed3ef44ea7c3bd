/*
 * Shared helpers: a yes/no dialog builder and a blocking check that resolves a host name to judge
 * network availability.
 */
package com.android.apps.utils

import android.content.Context
import android.os.StrictMode
import androidx.appcompat.app.AlertDialog
import java.net.InetAddress

/**
 * Returns the dialog unshown, so the caller must show it; both buttons only dismiss it.
 */
fun confirm(context: Context, title: String = "", message: String = ""): AlertDialog {
    return AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes) { dialog, _ -> dialog.dismiss() }
        .setNegativeButton(android.R.string.no) { dialog, _ -> dialog.dismiss() }
        .create()
}

fun networkAvailable(): Boolean {
    var result = false
    try {
        // Allows the blocking lookup below to run on the calling thread
        val policy: StrictMode.ThreadPolicy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        // Blocks until the name resolves or fails.
        val ipAddress = InetAddress.getByName("google.com")
        result = ipAddress.toString() != ""
    } catch (e: Exception) { }
    return result
}
