@file:JvmName("Reading")
package com.android.apps.extensions

import android.content.Context
import android.content.Intent
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.views.activities.reading.MangaViewerActivity
import com.android.apps.views.activities.reading.ReadingActivity

/**
 * Opens the reader at [chapter] of the story at [url]: the new reading view (MangaViewerActivity)
 * when the config gives the story's source one, else the older ReadingActivity. A chapter not yet
 * known (null, or -1 for a story never read) is left out, so the reader starts at its first chapter.
 */
fun Context.startReading(chapter: Int?, url: String?) {
    // A null url is checked as an empty one.
    val reader =
        if (ConfigRepository.getInstance().isNewReadingView(url ?: "")) MangaViewerActivity::class.java
        else ReadingActivity::class.java
    val intent = Intent(this, reader).putExtra("URL_STORY", url)
    // Only positive chapters are passed; otherwise the extra is absent and ReadingActivity falls
    // back to chapter 1.
    chapter?.takeIf { it > 0 }?.let { intent.putExtra("CURRENT_CHAPTER", it) }
    startActivity(intent)
}

@JvmName("startReadingFrom")
fun startReading(context: Context, chapter: Int?, url: String?) = context.startReading(chapter, url)
