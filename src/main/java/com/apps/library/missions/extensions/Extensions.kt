package com.apps.library.missions.extensions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Opens the store page of [packageId]: the Play Store app first, the web listing when no app
 * handles market links.
 */
fun Context.goStore(packageId: String) {
    // startActivity throws ActivityNotFoundException when no app takes market links, and the web
    // listing is opened instead.
    try {
        openUri("market://details?id=$packageId")
    } catch (e: ActivityNotFoundException) {
        openUri("https://play.google.com/store/apps/details?id=$packageId")
    }
}

/** True when [packageId] is installed on this device. */
fun Context.isAppInstalled(packageId: String): Boolean = try {
    packageManager.getPackageInfo(packageId, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/** Opens [uri] with whatever app handles it (browser, YouTube, store...). */
fun Context.openUri(uri: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as the
    // application.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Shares [uri] on Facebook through its web sharer, which the Facebook app also answers. */
fun Context.shareFB(uri: String) {
    // The link is encoded so that its own ? and & stay inside the u parameter.
    openUri("https://www.facebook.com/sharer/sharer.php?u=${Uri.encode(uri)}")
}
