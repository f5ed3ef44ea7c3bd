package com.android.apps.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.library.force.action.openBrowser
import com.apps.library.manga_parser.extentions.md5
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

fun Context.openLink(url: String) = openBrowser(url)

/** Makes the positive button of a confirm dialog run the action. */
fun AlertDialog.onConfirmed(action: () -> Unit): AlertDialog = apply {
    // The dialog is dismissed only after the action returns, so an action that throws leaves it
    // open.
    setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.yes)) { dialog, _ ->
        action()
        dialog.dismiss()
    }
}

fun md5(text: String): String = text.md5()

/** The selected source: 0 mangakakalot (en), 1 manga1001 (ja), 2 nettruyen (vi), from the app's language. */
val sources: Int
    get() = when (ChangeLanguage.getLang()) {
        "ja" -> 1
        "vi" -> 2
        else -> 0
    }

/**
 * Reads the whole asset as text and closes the stream even when reading fails; a missing asset
 * throws.
 */
fun readAssets(context: Context, fileName: String): String =
    context.assets.open(fileName).bufferedReader().use { it.readText() }

/** The date that stands for "never": the start of the epoch. */
fun createFirstDate(): Date = Date(0)

fun formatDateTime(pattern: String, millis: Long): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

/** Keeps the downloaded pages out of the device's galleries. */
fun Context.addNoMediaFile() {
    // createNewFile returns false and leaves an existing file as it is, so repeated calls change
    // nothing.
    File(filesDir, ".nomedia").createNewFile()
}

fun getLocaleByLanguage(language: String): Locale = Locale(language)

fun Activity.restartApp() {
    val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
    // Starts the launcher activity in a cleared task; with no launch intent nothing happens.
    startActivity(Intent.makeRestartActivityTask(launch.component))
}

/** Takes up to limit items that match the predicate, in order. */
fun <T> List<T>.takeWhile(limit: Int, predicate: (T) -> Boolean): ArrayList<T> {
    val result = ArrayList<T>()
    for (item in this) {
        // Checked before each item, so a limit of 0 gives an empty list. A limit of 2 over [1, 2,
        // 3, 4, 6] with an even test gives [2, 4].
        if (result.size == limit) break
        if (predicate(item)) result.add(item)
    }
    return result
}
