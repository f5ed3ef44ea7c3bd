/*
 * Downloads the page images of chapters into the app's files directory as WorkManager jobs and
 * tracks each job by a Realm download record. The companion's downloadChapter treats an existing
 * chapter folder as already downloaded and deletes its record. Otherwise it enqueues unique work
 * keyed by the record's uuid. doWork rebuilds the folder path md5(story)/chapter_N, gets the image
 * list, downloads each image synchronously while updating progress, then deletes the record. The
 * companion keeps the WorkManager from the last downloadChapter call, so the cancel methods cancel
 * work only after that call has run.
 */
package com.android.apps.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.apps.model.RealmDownload
import com.android.apps.model.Story
import com.android.apps.realm.RealmDB
import com.android.apps.realm.deleteAllRealmDownload
import com.android.apps.realm.deleteRealmDownload
import com.android.apps.realm.updateProgress
import com.apps.library.manga_parser.HelperParser
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.github.kittinunf.fuel.httpDownload
import com.google.gson.GsonBuilder
import java.io.File
import java.util.Calendar

class DownloadChapterWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    /**
     * Holds the image request in flight, replaced for each page, so that onStopped can cancel it.
     */
    private var task: com.github.kittinunf.fuel.core.Request? = null

    companion object {
        /**
         * These are the keys of the worker's input Data; LINK_DOWNLOAD carries the chapter url.
         */
        const val LINK_DOWNLOAD = "QUEUE_DOWNLOAD"
        const val URL_STORY = "URL_STORY"
        const val CHAPTER_INDEX = "CHAPTER_INDEX"
        const val UUID_DOWNLOAD = "UUID_DOWNLOAD"
        const val PATTERN = "PATTERN"
        const val SERVER = "SERVER"
        private var workManager: WorkManager? = null

        private fun startDownload(idStory: String?, uuidDownload: String, link: String?, chapterIndex: Int, pattern: String, server: String) {
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresStorageNotLow(true)
                    .build()
            val downloadRequest = OneTimeWorkRequest.Builder(DownloadChapterWorker::class.java)
                    .setInputData(createInputData(idStory, link, chapterIndex, uuidDownload, pattern, server))
                    .setConstraints(constraints)
                    .build()
            // KEEP ignores a request whose uuid is already queued or running, so queuing the same
            // download twice runs it once. It waits until the device is connected and storage is
            // not low.
            workManager?.enqueueUniqueWork(uuidDownload, ExistingWorkPolicy.KEEP, downloadRequest)
        }

        @SuppressLint("RestrictedApi")
        private fun createInputData(idStory: String?, link: String?, chapterIndex: Int, uuidDownload: String?, pattern: String, server: String): Data {
            // The story id goes under URL_STORY, and doWork also parses it as a URL to build the
            // referer.
            return Data.Builder().put(URL_STORY, idStory)
                    .put(LINK_DOWNLOAD, link)
                    .put(CHAPTER_INDEX, chapterIndex)
                    .put(UUID_DOWNLOAD, uuidDownload)
                    .put(PATTERN, pattern)
                    .put(SERVER, server)
                    .build()
        }

        fun downloadChapter(context: Context, realmDownload: List<RealmDownload>, pattern: String, server: String) {
            workManager = WorkManager.getInstance(context)
            val filesDir = context.filesDir
            realmDownload.indices.forEach {
                // This folder layout must match doWork and the cancel methods, or finished
                // chapters will not be recognised.
                val directory = File(filesDir, "${md5(realmDownload[it].idStory)}/chapter_${realmDownload[it].chapterIndex}")
                if (directory.exists()) {
                    RealmDB.getRealmDownloadInstance().deleteRealmDownload(realmDownload[it].uuid)
                } else {
                    startDownload(realmDownload[it].idStory, realmDownload[it].uuid, realmDownload[it].urlChapter, realmDownload[it].chapterIndex, pattern, server)
                }
            }
        }

        fun writeInfoToFolder(context: Context, data: Story) {
            val folder = File(context.filesDir, md5(data.url))
            val infoFile = File(folder, "info.json")
            // info.json is written once and never overwritten; only fields marked @Expose are
            // serialized.
            if (!infoFile.exists()) {
                infoFile.parentFile?.mkdirs()
                val json = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                        .toJson(data)
                infoFile.writeText(json)
            }
        }

        fun cancelDownload(context: Context, realmDownload: RealmDownload) {
            // Cancels the work first, then removes any pages already saved and the record, so
            // nothing is left half-written for the next download check.
            workManager?.cancelUniqueWork(realmDownload.uuid)
            val file = File(context.filesDir, "${md5(realmDownload.idStory)}/chapter_${realmDownload.chapterIndex}")
            file.deleteRecursively()
            RealmDB.getRealmDownloadInstance().deleteRealmDownload(realmDownload.uuid)
        }

        fun cancelAllDownload(context: Context, data: List<RealmDownload>) {
            data.indices.forEach {
                workManager?.cancelUniqueWork(data[it].uuid)
                val file = File(context.filesDir, "${md5(data[it].idStory)}/chapter_${data[it].chapterIndex}")
                file.deleteRecursively()
            }
            // Deletes every download record, not just the ones in data.
            RealmDB.getRealmDownloadInstance().deleteAllRealmDownload()
        }
    }

    override fun doWork(): Result {
        // A worker stopped before starting reports failure without touching any files.
        if (isStopped) return Result.failure()
        val link = inputData.getString(LINK_DOWNLOAD)
        val idStory = inputData.getString(URL_STORY)
        // A missing index defaults to 0.
        val chapterIndex = inputData.getInt(CHAPTER_INDEX, 0)
        val uuidDownload = inputData.getString(UUID_DOWNLOAD)
        val pattern = inputData.getString(PATTERN).orEmpty()
        val server = inputData.getString(SERVER).orEmpty()
        val applicationDir = applicationContext.filesDir
        val chapterPath = File(applicationDir, "${idStory?.let { md5(it) }}/chapter_${chapterIndex}").absolutePath
        try {
            Log.d("TIME_A", Calendar.getInstance().time.time.toString())
            val referer = getReferer(idStory)
            downloadChapter(link, referer, chapterPath, uuidDownload, pattern, server)
        } catch (e: Exception) {
            Log.d("Download failed", "Download failed")
            // A partial chapter is not kept, or the next download would take it as done.
            File(chapterPath).deleteRecursively()
            return Result.failure()
        }
        return Result.success()
    }

    private fun downloadChapter(link: String?, referer: String, chapterPath: String, uuidDownload: String?, pattern: String, server: String) {
        if (link == null) return
        // Some sources serve the page list from a per-server content endpoint
        val chapterContent = if (server != "s1") {
            if (link.contains("mangakakalot") || link.contains("manganelo") || link.contains("readmanganato")) {
                // mangakakalot links use its change_content_<server> endpoint, while manganelo and
                // readmanganato links use readmanganato's content_server_<server>. A missing
                // response body makes !! throw, which fails the whole chapter in doWork.
                val url = if (link.contains("mangakakalot")) "https://mangakakalot.com/change_content_$server"
                else "https://readmanganato.com/content_server_$server"
                Fuel.get(url)
                        .header("Referer", link)
                        .responseString()
                        .third.component1()!!
            } else null
        } else null
        // chapterContent is empty unless it was fetched above. The parser gets the chapter link,
        // that content and the pattern.
        val list = HelperParser.getListImageChapterContent(link, chapterContent ?: "", pattern).execute()
        for ((i, url) in list.withIndex()) {
            // Checked before each page, so a stop takes effect between pages and removes all pages
            // already saved.
            if (isStopped) {
                File(chapterPath).deleteRecursively()
                return
            }
            // Pages are numbered from 1, so the first file is 001.
            downloadImage(url, referer, i + 1, chapterPath)
            // Passes 100 / list.size in integer division, so with 30 pages each call gets 3. An
            // empty list skips the loop, so there is no division by zero. use closes the Realm
            // instance after each update.
            RealmDB.getRealmDownloadInstance().use { it.updateProgress(100 / list.size, uuidDownload) }
        }
        // Reached only when every page has downloaded. An exception above skips this line and
        // leaves cleanup to doWork's catch.
        RealmDB.getRealmDownloadInstance().use { it.deleteRealmDownload(uuidDownload) }
    }

    private fun getReferer(idStory: String?): String {
        // Keeps only the scheme and host of the story id, dropping the path. A null id gives an
        // empty referer.
        return if (idStory != null) {
            val uri = Uri.parse(idStory)
            return String.format("%s://%s", uri.scheme, uri.host)
        } else {
            ""
        }
    }

    private fun downloadImage(url: String, referer: String, index: Int, chapterPath: String) {
        // The destination lambda runs when the download starts and creates the chapter folder if
        // needed. With padding, page 7 becomes 007, 42 becomes 042 and 123 stays 123.
        task = url.httpDownload().fileDestination { _, _ ->
            val folder = File(chapterPath)
            if (!folder.exists()) {
                folder.mkdirs()
            }
            // Zero-padded page number keeps the files in page order
            val fileName = if (index < 10) {
                "00$index"
            } else if (index < 100) {
                "0$index"
            } else {
                "$index"
            }
            // Suffix is the last four characters of the trimmed url (the extension, e.g. ".png").
            File(folder.absolutePath, "$fileName${url.trim().takeLast(4).trim()}")
        }.header("Referer", referer)
        // Runs the request synchronously on the worker thread, one page at a time; a failed page
        // throws, failing the chapter.
        task?.response()?.third?.get()
    }

    override fun onStopped() {
        super.onStopped()
        // Cancels only the current page request; doWork's loop sees isStopped before the next page
        // and deletes the folder.
        task?.let { it.tryCancel(true) }
        task = null
    }
}
