/*
 * Holds the state for browsing, searching and reading stories. Repository calls return Rx streams,
 * and their results are posted into private MutableLiveData fields that are exposed read-only as
 * LiveData; failures raise a shared error flag. A Realm opened at construction backs the reading
 * history and the recommended results. After setupHistoryObserver registers the change listener,
 * each new history entry picks one category from the story's category text and looks it up in the
 * category tree that getDataHomeScreen loaded. It then fetches that category's stories and stores
 * the ones accepted by isValidForRecommend as recommendations. onCleared detaches the listener and
 * closes the Realm, so the Realm-backed members cannot be used after it.
 */
package com.android.apps.views

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.apps.components.factory.NewInstanceFactory
import com.android.apps.extensions.md5
import com.android.apps.extensions.takeWhile
import com.android.apps.model.BlockStory
import com.android.apps.model.Category
import com.android.apps.model.Chapter
import com.android.apps.model.DataCategory
import com.android.apps.model.ObjStory
import com.android.apps.model.RecommendedStory
import com.android.apps.model.Story
import com.android.apps.realm.addToRecommended
import com.android.apps.realm.getRealmListStory
import com.android.apps.realm.getRecommendedStories
import com.android.apps.realm.isValidForRecommend
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.story.StoryRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import java.io.File
import java.util.ArrayList
import java.util.Collections

/**
 * Its only dependency is the repository, supplied by the nested Factory.
 */
class StoryViewModel(
    private val storyRepository: StoryRepository,
) : ViewModel() {
    /**
     * Stays open for the ViewModel's whole life and is closed only in onCleared. The history list
     * and recommended results below are live views bound to it, so it has to be declared before
     * them for the initializers to run in order.
     */
    private val realm: Realm = Realm.getDefaultInstance()
    /**
     * Every LiveData here starts with an empty or default value, so observers never receive null
     * before the first load finishes.
     */
    private val _objBlockStory = MutableLiveData<List<BlockStory>>().apply {
        value = listOf()
    }
    val objBlockStory: LiveData<List<BlockStory>>
        get() = _objBlockStory

    private val _objCategory = MutableLiveData<List<DataCategory>>().apply {
        value = listOf()
    }
    val objCategory: LiveData<List<DataCategory>>
        get() = _objCategory

    /**
     * Every loader's failure path sets this to true, and no code here sets it back to false.
     */
    private val _error = MutableLiveData<Boolean>().apply { value = false }
    val error: LiveData<Boolean>
        get() = _error

    private val _objStory = MutableLiveData<ObjStory>().apply { value = ObjStory() }
    val objStory: LiveData<ObjStory>
        get() = _objStory

    private val _listChapter = MutableLiveData<List<Chapter>>().apply {
        value = listOf()
    }
    val listChapter: LiveData<List<Chapter>>
        get() = _listChapter

    private val _storyDetail = MutableLiveData<Story>().apply { value = Story() }
    val storyDetail: LiveData<Story>
        get() = _storyDetail

    private val _listImage = MutableLiveData<List<String>>().apply { value = listOf() }
    val listImage: LiveData<List<String>>
        get() = _listImage

    /**
     * Filled only by getStoriesFavoriteNewUpdate.
     */
    private val _listStory = MutableLiveData<java.util.ArrayList<Story>>().apply {
        value = java.util.ArrayList()
    }
    val listStory: LiveData<java.util.ArrayList<Story>>
        get() = _listStory

    /**
     * Set only by the error path of getStoriesFavoriteNewUpdate.
     */
    private val _failAPIFavorite = MutableLiveData<Boolean>().apply { value = false }
    /**
     * A live Realm list, so the change listener fires as history entries are inserted elsewhere.
     */
    private val _histories: RealmList<Story> = realm.getRealmListStory().realmListHistory
    private val recommended: RealmResults<RecommendedStory> = realm.getRecommendedStories()
    val failAPIFavorite: LiveData<Boolean>
        get() = _failAPIFavorite

    // For each newly inserted history entry, loads stories of one of its categories into the recommendations
    private val historyChange = OrderedRealmCollectionChangeListener<RealmList<Story>> { list, changeSet ->
        val listTopCategories = changeSet.insertions.toList()
            .mapNotNull { index ->
                val story = list[index] ?: return@mapNotNull null
                // A comma takes precedence over a dash, and text with neither yields no request
                // for that entry. For example, "Action - Drama" splits into "Action " and "
                // Drama"; one part is chosen at random and trimmed.
                when {
                    story.category.contains(",") -> story.category.split(",")
                    story.category.contains("-") -> story.category.split("-")
                    else -> null
                }?.random()
                    ?.takeIf { it.isNotEmpty() }
                    ?.trim()
                    ?.let { categoryName -> getCategoryFromName(categoryName) }
                    ?.url
                    ?.let { url ->
                        storyRepository
                            .getListStory(url)
                            .observeOn(AndroidSchedulers.mainThread())
                            .map { objStory ->
                                objStory.listStory.shuffled().takeWhile(2) { candidate ->
                                    Realm.getDefaultInstance().use { realmLocal ->
                                        realmLocal.isValidForRecommend(candidate.url)
                                    }
                                }
                            }
                    }
            }
        // zip waits until every category request has emitted and then flattens the combined lists.
        // If any one request fails, the whole batch goes to the error handler and nothing is
        // added.
        if (listTopCategories.isNotEmpty()) {
            Observable.zip(listTopCategories) { results ->
                results.map { it as ArrayList<Story> }.flatten()
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ stories ->
                    Realm.getDefaultInstance().use { realmLocal ->
                        realmLocal.addToRecommended(stories)
                    }
                }, { throwable ->
                    Log.d("DataLoadFailed", "Load failed data", throwable)
                })
        }
        md5("")
    }

    /**
     * Searches the subcategories of every loaded group and returns the first whose title contains
     * the name, ignoring case; "comedy" would match "Romantic Comedy". Before any categories are
     * loaded it returns null, and no recommendation is made.
     */
    private fun getCategoryFromName(name: String): Category? {
        return _objCategory.value.orEmpty()
            .asSequence()
            .flatMap {
                it.listCategory
                    .asSequence()
            }
            .find { it.title.contains(name, ignoreCase = true) }
    }

    /**
     * Turns raw search JSON into Story objects and keeps the response order.
     */
    private fun initListStoryFromSearch(data: StoryRepository.ObjStoryJson): java.util.ArrayList<Story> {
        val listStory = java.util.ArrayList<Story>()

        for (it in data.data) {
            val title = it.primary
            val img = it.image
            // The story path is the second segment of the onclick text, appended to a fixed site
            // address; for "a/b-story" the segment is "b-story". Without a slash, the url stays
            // empty.
            val listOnClick = it.onclick.split("/")
            var url = ""
            if (listOnClick.size > 1) {
                url = "https://loveheaven.net/" + listOnClick[1]
            }

            val author = it.secondary
            val story = Story(
                name = title,
                thumbnail = img,
                url = url,
                author = author,
            )
            listStory.add(story)
        }
        return listStory
    }

    /**
     * Changes the first group whose title contains "genres" in place and returns the same list it
     * was given.
     */
    private fun sortCategoriesByAdult(categories: List<DataCategory>): List<DataCategory> {
        val configInstance = ConfigRepository.getInstance()
        categories.firstOrNull { it.title.contains("genres", true) }?.let { genresCategory ->
            val list = genresCategory.listCategory.toMutableList()
            if (configInstance.supportAdult()) {
                // For [All, Action, Adult], adultIndex is 2 and allIndex is 0, so indexes 2 and 1
                // are swapped, giving [All, Adult, Action].
                val adultIndex = list.indexOfFirst { it.title.contains("adult", true) }
                val allIndex = list.indexOfFirst { it.title.contains("all", true) }
                if (adultIndex >= 0 && allIndex >= 0 && allIndex + 1 < list.size) {
                    // Moves the adult entry to just after the first "all" entry, and the entry
                    // there to the adult slot. Nothing moves when "all" is the last entry.
                    Collections.swap(list, adultIndex, allIndex + 1)
                }
            } else {
                // Removes every subcategory whose title contains "adult", ignoring case.
                list.removeAll { it.title.contains("adult", true) }
            }
            // Refills the existing list object rather than replacing it, so anything holding
            // genresCategory sees the new order.
            genresCategory.listCategory.apply {
                clear()
                addAll(list)
            }
        }
        return categories
    }

    /**
     * The pair's first part holds story blocks and its second holds category groups. The load
     * counts as successful if the first group has subcategories or the first block has stories.
     * postValue allows the callback to run on any thread.
     */
    fun getDataHomeScreen(url: String) {
        storyRepository.getDataHomeScreen(url)
            .subscribe({ data ->
                if ((data.second.size > 0 && data.second[0].listCategory.size > 0) ||
                    (data.first.size > 0 && data.first[0].listStory.size > 0)) {
                    _objBlockStory.postValue(data.first)
                    val sortedCategories = sortCategoriesByAdult(data.second)
                    _objCategory.postValue(sortedCategories)
                } else {
                    _error.postValue(true)
                }
            }, { throwable ->
                Log.d("DataLoadFailed", "Load failed data", throwable)
                _error.postValue(true)
            })
    }

    /**
     * Search results replace objStory as a new ObjStory that wraps only the mapped list.
     */
    fun getListStoryFromSearchLoveHeaven(url: String) {
        storyRepository.getListStoryFromSearchLoveHeaven(url)
            .subscribe({ data ->
                val list = initListStoryFromSearch(data)
                _objStory.postValue(ObjStory(listStory = list))
            }, { throwable ->
                Log.d("DataLoadFailed", "Load failed data")
                _error.postValue(true)
            })
    }

    /**
     * Tied to this ViewModel's Realm, so it stops being usable after onCleared.
     */
    fun getRecommended(): RealmResults<RecommendedStory> {
        return recommended
    }

    /**
     * A fresh list is built each call. When the results are null or empty nothing is posted, and
     * the previous list stays.
     */
    fun getStoriesFavoriteNewUpdate(urls: List<String>) {
        val listStory = java.util.ArrayList<Story>()
        storyRepository.getStoriesFavoriteNewUpdate(urls)
            .subscribe({ data ->
                if (!data.resutls.isNullOrEmpty()) {
                    listStory.addAll(data.resutls.map {
                        Story(
                            name = it.title,
                            thumbnail = it.thumbnail,
                            url = it.url,
                            chapterCount = it.chapterCount,
                            newChapterAt = it.newChapterAt
                        )
                    })

                    _listStory.postValue(listStory)
                }
            }, { throwable ->
                Log.d("DataLoadFailed", "Load failed data")
                _failAPIFavorite.postValue(true)
            })
    }

    /**
     * Unlike the other loaders, this returns a Single to the caller. firstOrError takes the first
     * emission, or fails if the stream completes without one, and then keeps the story and drops
     * its chapters.
     */
    fun getStory(url: String): Single<Story> {
        return storyRepository
            .getDataDetailScreen(url)
            .subscribeOn(Schedulers.io())
            .firstOrError()
            .map { it.first }
    }

    /**
     * The listener is removed before the Realm closes because the list it watches belongs to that
     * Realm.
     */
    override fun onCleared() {
        super.onCleared()
        _histories.removeChangeListener(historyChange)
        realm.close()
    }

    /**
     * Uses setValue, so it must be called on the main thread, unlike the loaders that post.
     */
    fun setStoryData(story: Story) {
        _storyDetail.value = story
        _listChapter.value = story.chapters
    }

    /**
     * No recommendations are produced for history inserts that happen before this call.
     */
    fun setupHistoryObserver() {
        _histories.addChangeListener(historyChange)
    }

    fun getListChapter(url: String) {
        storyRepository.getListChapter(url)
            .subscribe({ listChapter ->
                _listChapter.postValue(listChapter)
            }, { throwable ->
                Log.d("DataLoadFailed", "Load failed data", throwable)
                _error.postValue(true)
            })
    }

    fun getListImage(url: String? = null, file: File? = null, pattern: String, server: String) {
        storyRepository.getListImage(url, file, pattern, server)
            .subscribe({ listImage ->
                if (listImage != null && listImage.isNotEmpty()) {
                    _listImage.postValue(listImage)
                } else {
                    _error.postValue(true)
                }
            }, { throwable ->
                Log.d("DataLoadFailed", "Load failed data", throwable)
                _error.postValue(true)
            })
    }

    fun getListStory(url: String) {
        storyRepository.getListStory(url)
            .subscribe({ objStory ->
                _objStory.postValue(objStory)
            }, { throwable ->
                Log.d("DataLoadFailed", "Load failed data", throwable)
                _error.postValue(true)
            })
    }

    /**
     * The detail counts as missing when author, status, category and rate are all empty. Otherwise
     * the story and its chapter list, the pair's second part, are posted together.
     */
    fun getStoryDetail(url: String) {
        storyRepository.getDataDetailScreen(url)
            .subscribe({ data ->
                if (data.first.author.isEmpty() &&
                    data.first.status.isEmpty() &&
                    data.first.category.isEmpty() &&
                    data.first.rate.isEmpty()) {
                    _error.postValue(true)
                } else {
                    _storyDetail.postValue(data.first)
                    _listChapter.postValue(data.second)
                }
            }, { throwable ->
                Log.d("DataLoadFailed", "Load failed data", throwable)
                _error.postValue(true)
            })
    }

    /**
     * Builds the ViewModel with the given repository through createInstance.
     */
    class Factory(
        private val storyRepository: StoryRepository,
    ) : NewInstanceFactory<StoryViewModel>() {
        override fun createInstance(): StoryViewModel {
            return StoryViewModel(storyRepository)
        }
    }
}
