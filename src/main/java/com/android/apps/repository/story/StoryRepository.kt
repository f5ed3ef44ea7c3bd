/*
 * Builds RxJava streams that load and convert story data. Parser calls are wrapped in
 * fromCallable, run on the io scheduler and mapped into model types. zip pairs a story's detail
 * with its chapter list, and home blocks with categories, so a screen gets both in one emission.
 * Image lists come either from the parser, after an optional extra script request, or from
 * numbered files in a local folder. Two Flowables post to remote endpoints with Fuel, parse the
 * JSON with Gson and emit one value or an error.
 */
package com.android.apps.repository.story

import android.util.Log
import com.android.apps.model.BlockStory
import com.android.apps.model.Chapter
import com.android.apps.model.DataCategory
import com.android.apps.model.ObjStory
import com.android.apps.model.Story
import com.apps.library.manga_parser.HelperParser
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.net.CookieManager
import java.util.Date

class StoryRepository {

    /**
     * Shape of one element of the JSON array the search POST returns; each entry in data carries
     * four text fields.
     */
    data class ObjStoryJson(val data: List<InfoStory>) {

        data class InfoStory(
            val primary: String,
            val secondary: String,
            val image: String,
            val onclick: String
        )

        class Deserializer : ResponseDeserializable<Array<ObjStoryJson>> {
            /**
             * Parses the whole body as an array; the search caller keeps only its first element.
             */
            override fun deserialize(content: String): Array<ObjStoryJson> =
                Gson().fromJson(content, Array<ObjStoryJson>::class.java)
        }
    }

    /**
     * If the body lacks the resutls key the list stays empty, since every parameter has a default
     * and Kotlin then provides a no-argument constructor that Gson can use.
     */
    data class FavoriteNewUpdate(var resutls: List<InfoStoryFavorite> = emptyList()) {

        class Deserializer : ResponseDeserializable<FavoriteNewUpdate> {
            override fun deserialize(content: String): FavoriteNewUpdate {
                return Gson().fromJson(content, FavoriteNewUpdate::class.java)
            }
        }

        /**
         * The JSON key _id is mapped to id; newChapterAt is parsed with Gson's default date
         * handling.
         */
        data class InfoStoryFavorite(
            val chapterCount: Int,
            @SerializedName("_id") val id: String,
            val title: String,
            val url: String,
            val newChapterAt: Date,
            val thumbnail: String
        )
    }

    private fun getBlockStory(url: String) =
        Observable.fromCallable { HelperParser.getBlockStory(url).execute() }
            .subscribeOn(Schedulers.io())
            .map { listStory -> BlockStory.fromListBlockStoryContent(listStory) }

    private fun getObjectCategory(url: String) =
        Observable.fromCallable { HelperParser.getListCategory(url).execute() }
            .subscribeOn(Schedulers.io())
            .map { listCategory -> DataCategory.fromDataCategoryContent(listCategory) }

    /**
     * zip emits only after both sources emit; each source subscribes on io, so detail and chapters
     * load concurrently, and an error in either ends the pair.
     */
    fun getDataDetailScreen(url: String) =
        Observable.zip(
            getStoryDetail(url),
            getListChapter(url),
            BiFunction<Story, List<Chapter>, Pair<Story, List<Chapter>>> { story, chapter ->
                story to chapter
            }
        )

    fun getDataHomeScreen(url: String) =
        Observable.zip(
            getBlockStory(url),
            getObjectCategory(url),
            BiFunction<List<BlockStory>, List<DataCategory>, Pair<List<BlockStory>, List<DataCategory>>> { story, category ->
                story to category
            }
        )

    fun getListChapter(url: String) =
        Observable.fromCallable { HelperParser.getListChapter(url).execute() }
            .subscribeOn(Schedulers.io())
            .map { listChapter -> Chapter.fromListChapterContent(listChapter) }

    /**
     * A null or empty url selects the offline branch, which reads offLineFile instead of the
     * network.
     */
    fun getListImage(
        url: String?,
        offLineFile: File?,
        pattern: String,
        server: String = ""
    ) =
        when (url.isNullOrEmpty()) {
            false -> {
                Observable.fromCallable {
                    // Installs a fresh default cookie handler before this call's requests run.
                    CookieManager.setDefault(CookieManager())
                    url.run {
                        // Extra script text is fetched only when server is not "s1" and the url
                        // contains one of the two host names; otherwise an empty string goes to
                        // the parser.
                        val jsLink =
                            if (server != "s1" && (url.contains("mangakakalot") || url.contains(
                                    "manganelo"
                                ))
                            ) {
                                // The server value is appended to the request path, so each server
                                // choice hits a different address.
                                val jsUrl =
                                    if (url.contains("mangakakalot")) "https://mangakakalot.com/change_content_$server" else "https://manganelo.com/content_server_$server"
                                // The chapter page url is sent as Referer on the script request.
                                val (_, _, resultJs) = Fuel.get(jsUrl)
                                    .header("Referer", url)
                                    .responseString()
                                resultJs.component1()!!
                            } else
                                ""
                        HelperParser.getListImageChapterContent(
                            url,
                            jsLink,
                            pattern
                        )
                            .execute()
                    }
                }
                    .subscribeOn(Schedulers.io())
            }
            true -> {
                Observable.fromCallable {
                    // Sorts by numeric file name, so 2.jpg comes before 10.jpg; a name that is not
                    // a number gives null, which sortedBy places first. If listFiles returns null,
                    // the result is an empty list.
                    offLineFile!!.listFiles()?.sortedBy { file: File -> file.nameWithoutExtension.toIntOrNull() }
                        ?.map { it.absolutePath }
                        ?.toList()
                        ?: emptyList()
                }
                    .subscribeOn(Schedulers.io())

            }
        }

    fun getListStory(url: String) =
        Observable.fromCallable { HelperParser.getListStory(url).execute() }
            .subscribeOn(Schedulers.io())
            .map { objStory -> ObjStory.fromObjStoryContent(objStory) }

    /**
     * The emitter sends the first array element on success, or the Fuel error on failure; LATEST
     * keeps only the newest item when downstream is slow.
     */
    fun getListStoryFromSearchLoveHeaven(url: String) =
        Flowable.create<ObjStoryJson>(
            {
                val (_, _, result) = url.httpPost()
                    .header("referer", "https://loveheaven.net/")
                    .responseObject(ObjStoryJson.Deserializer())
                // On failure the error ends the stream, so the subscriber learns of it.
                when (result) {
                    is Result.Success -> it.onNext(result.value[0])
                    is Result.Failure -> {
                        Log.d("SearchFailed", "Search failed LoveHeaven")
                        it.onError(result.error)
                    }
                }
            }, BackpressureStrategy.LATEST
        )
            .subscribeOn(Schedulers.io())

    fun getStoriesFavoriteNewUpdate(urls: List<String>) =
        Flowable.create<FavoriteNewUpdate>(
            {
                // All urls are sent under the single form key urls, with a 10000 ms timeout.
                val (_, _, result) = "https://manga.backend.example/stories/check".httpPost(
                    listOf("urls" to urls)
                )
                    .timeout(10000)
                    .responseObject(FavoriteNewUpdate.Deserializer())
                // On failure the Fuel error is replaced by a generic Throwable, so the subscriber
                // gets only the message.
                when (result) {
                    is Result.Success -> it.onNext(result.value)
                    is Result.Failure -> {
                        it.onError(Throwable("Failed to fetch stories new update"))
                        Log.d("Fetch failed", "Fetch failed stories favorite new update")
                    }
                }
            }, BackpressureStrategy.LATEST
        )
            .subscribeOn(Schedulers.io())

    fun getStoryDetail(url: String) =
        Observable.fromCallable { HelperParser.getStoryDetail(url).execute() }
            .subscribeOn(Schedulers.io())
            .map { storyContent -> Story.fromStoryContent(storyContent) }

    companion object {
        private var INSTANCE: StoryRepository? = null
        /**
         * The first check skips locking once an instance exists; the second, inside synchronized,
         * stops two racing threads from each creating one.
         */
        fun getInstance(): StoryRepository {
            return INSTANCE ?: synchronized(StoryRepository::class.java) {
                INSTANCE ?: StoryRepository().also { INSTANCE = it }
            }
        }
    }
}
