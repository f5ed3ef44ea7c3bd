/*
 * Shows one category of stories as a three-column grid. The mode comes from the category in the
 * fragment arguments: reading history and favorites are read from Realm and kept live by change
 * listeners, while search and ordinary category URLs load pages through StoryViewModel and append
 * more pages as the user scrolls. The view setup runs subscribeUI, then initData, then event.
 * event must come after initData, because initData is the only place that creates the favorites
 * SearchView. Clicking a story either fetches or rebuilds its chapter list and opens the reader,
 * or pushes StoryDetailFragment, sometimes after an ad. onDestroy detaches the Realm listeners and
 * closes the Realm instance the fragment opened.
 */
package com.android.apps.views.fragments.liststory

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.apps.R
import com.android.apps.components.adapter.recyclerview.ListStoryAdapter
import com.android.apps.components.drawer.DrawerViewInterface
import com.android.apps.extensions.formatDateTime
import com.android.apps.extensions.md5
import com.android.apps.extensions.onConfirmed
import com.android.apps.extensions.startReading
import com.android.apps.extensions.toast
import com.android.apps.model.Category
import com.android.apps.model.Chapter
import com.android.apps.model.RealmListStory
import com.android.apps.model.Story
import com.android.apps.realm.deleteHistory
import com.android.apps.realm.deleteHistoryItems
import com.android.apps.realm.getRealmListStory
import com.android.apps.realm.getStoryInHistory
import com.android.apps.repository.story.StoryRepository
import com.android.apps.utils.ads.AdsUtils
import com.android.apps.utils.confirm
import com.android.apps.utils.fragment.push
import com.android.apps.utils.networkAvailable
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.isPro
import com.android.apps.views.StoryViewModel
import com.android.apps.views.fragments.BaseFragment
import com.android.apps.views.fragments.dialogfragment.DialogSortStories
import com.android.apps.views.fragments.storydetail.StoryDetailFragment
import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson

import ads.admob.banner.AdmobBannerAd
import ads.core.events.OnActionListener
import ads.core.loader.AdGroup
import ads.ironsource.ads.IronSourceBannerAd

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmList
import io.realm.Sort

import java.io.File
import java.util.Locale

/**
 * The fields below hold the paging state (isLoading, nextPage, the scroll counters) and the mode
 * flags, which initData and the observers read and write.
 */
class ListStoryFragment : BaseFragment() {

    /**
     * The view model is scoped to this fragment and built with the shared repository instance;
     * subscribeUI observes its objStory, listChapter and error streams.
     */
    private val storyViewModel: StoryViewModel by viewModels {
        StoryViewModel.Factory(StoryRepository.getInstance())
    }

    companion object {
        /**
         * Category and update list go in the arguments, so a fragment the system recreates gets
         * them back.
         */
        fun getInstance(category: Category, favoritesNewUpdate: List<Story>): ListStoryFragment {
            // A Category is not put in the bundle directly: only its title and URL are stored, and
            // the favorites list goes in as a Gson JSON string.
            return ListStoryFragment().apply {
                arguments = bundleOf("TITLE" to category.title, "URL" to category.url, "FAVORITES_NEW_UPDATE" to Gson().toJson(favoritesNewUpdate))
            }
        }
    }

    /**
     * Parsed on first access from the JSON array written by getInstance; a missing argument gives
     * an empty list.
     */
    private val favoritesNewUpdate: List<Story> by lazy { arguments?.getString("FAVORITES_NEW_UPDATE")?.let { Gson().fromJson(it, Array<Story>::class.java).toList() } ?: emptyList() }

    /**
     * The Realm is opened when the fragment is constructed and closed in onDestroy; every Realm
     * list, transaction and listener here goes through it.
     */
    private val realm = Realm.getDefaultInstance()
    /**
     * Assigned only in the history and favorites branches of initData, so any code that reads it
     * must run only in those two modes.
     */
    private lateinit var realmListStory: RealmListStory
    private lateinit var listStoryAdapter: ListStoryAdapter
    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * Rebuilt from the TITLE and URL arguments, with missing keys read as empty strings; it is
     * null only when the fragment has no arguments.
     */
    private val objCategory: Category? by lazy { arguments?.let { Category(it.getString("TITLE", ""), it.getString("URL", "")) } }

    private var searchView: SearchView? = null

    /**
     * isLoading stops the scroll listener from asking for another page while one is pending;
     * subscribeUI and the error observer clear it.
     */
    var isLoading = false
    /**
     * isBinding becomes true after the first non-null objStory emission, so an empty first
     * emission does not show the no-result text.
     */
    var isBinding = false
    /**
     * isSearch is set only for search URLs and lets subscribeUI show the top banner once results
     * arrive.
     */
    var isSearch = false

    /**
     * The number of items from the end of the list at which the next page is requested.
     */
    private var visibleThreshold = 5
    private var lastVisibleItem = 0
    private var totalItemCount = 0

    /**
     * The URL of the next page from the last result; empty means there is nothing more to load.
     */
    private var nextPage = ""

    /**
     * The history story whose chapters are being fetched; clickItem sets it and the listChapter
     * observer reads it.
     */
    private var story: Story? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_list_story
    }

    /**
     * Builds the adapter and grid here; this needs the fragment view to exist already, because
     * initListStoryAdapter calls requireView.
     */
    override fun initialVariable() {
        super.initialVariable()
        initListStoryAdapter()

    }

    /**
     * Assumes the host activity implements DrawerViewInterface; the drawer stays locked while this
     * screen is shown and the back handler unlocks it.
     */
    override fun initialViewComponent() {
        super.initialViewComponent()
        (activity as DrawerViewInterface).lockDrawer()

        requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story).title = objCategory?.title

        subscribeUI()

        initData()

        event()

        Glide.with(this)
            .load(R.drawable.content_placeholder)
            .into(requireView().findViewById<ImageView>(R.id.loading_banner))
    }

    /**
     * Picks the mode by comparing the category title with the localized history and favorites
     * strings, then falls back to URL patterns. The Realm modes fill the list at once and hide the
     * spinner; the network modes wait for objStory.
     */
    private fun initData() {
        super.load()
        if (objCategory != null) {

            when {
                // History mode turns on long-click selection, which the delete_history menu item
                // reads through selectedIndex.
                objCategory!!.title == getString(R.string.recently_read) -> {

                    requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story)
                        .inflateMenu(R.menu.menu_history)

                    listStoryAdapter.showDetailInfo = false
                    listStoryAdapter.onLongClickSelect = true

                    //create data list History and listen data change
                    realmListStory = realm.getRealmListStory()
                    // The listener re-sorts the adapter whenever history changes, for example
                    // after a deletion from the toolbar menu.
                    realmListStory.realmListHistory.addChangeListener(listHistoryChangeListener)

                    listStoryAdapter.updateType(1)
                    listStoryAdapter.updateListStory(realmListStory.realmListHistory.sort("recentlyRead", Sort.DESCENDING))
                    requireView().findViewById<ProgressBar>(R.id.loading_list_story).visibility = View.GONE

                    requireView().findViewById<LinearLayout>(R.id.layout_banner_top).visibility = View.GONE
                }
                objCategory!!.title == getString(R.string.favorite) -> {
                    requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story)
                        .inflateMenu(R.menu.menu_favorites)

                    // The search item is looked up in the menu that was just inflated; the
                    // SearchView is created only if that item exists, so searchView can stay null.
                    val searchMenuItem: MenuItem? =
                        requireView().findViewById<Toolbar>(R.id.toolbar_list_story).menu.findItem(R.id.search_favorites)

                    if (searchMenuItem != null) {
                        // The themed wrapper gives the search view its SearchViewStyle look.
                        val customContext =
                            ContextThemeWrapper(context, R.style.SearchViewStyle)
                        searchView = SearchView(customContext)
                        searchMenuItem.actionView = searchView
                    }

                    searchView?.queryHint = getString(R.string.search)

                    listStoryAdapter.showDetailInfo = false

                    realmListStory = realm.getRealmListStory()
                    realmListStory.realmListFavorite.addChangeListener(listFavoriteChangeListener)

                    listStoryAdapter.updateType(1)

                    // The favorites that have new updates are handed to the adapter before the
                    // list itself is set.
                    listStoryAdapter.addFavoritesNewUpdate(favoritesNewUpdate)

                    // The first ordering uses the saved sort key, or NEW_CHAPTER when none is
                    // stored.
                    listStoryAdapter.updateListStory(
                        sortingListStory(
                            Preferences.default.get("SORT_FAVORITE_STORIES", "NEW_CHAPTER"),
                            realmListStory.realmListFavorite
                        )
                    )

                    requireView().findViewById<ProgressBar>(R.id.loading_list_story).visibility = View.GONE

                    requireView().findViewById<LinearLayout>(R.id.layout_banner_top).visibility =
                        View.GONE

                    // The sort bar is shown only when there is at least one favorite, and its
                    // label is filled from the saved key.
                    if (!realmListStory.realmListFavorite.isNullOrEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.view_sort_by).visibility =
                            View.VISIBLE
                        setTextSortBy()
                    }
                }
                // Search URLs load their results without the top banner
                objCategory!!.url.contains("https://mangakakalot.com/search/story/") ||
                    objCategory!!.url.contains("tim-truyen?keyword=") ||
                    objCategory!!.url.contains("app/manga/controllers/search.single.php?q=") -> {
                    // One search URL form is loaded through its own view model call; the other
                    // search URLs and plain categories share getListStory.
                    if (objCategory!!.url.contains("app/manga/controllers/search.single.php?q=")) {
                        storyViewModel.getListStoryFromSearchLoveHeaven(objCategory!!.url)
                    } else {
                        storyViewModel.getListStory(objCategory!!.url)
                    }

                    requireView().findViewById<LinearLayout>(R.id.layout_banner_top)?.visibility =
                        View.GONE

                    isSearch = true
                }
                else -> {
                    storyViewModel.getListStory(objCategory!!.url)

                    // Users without pro get a banner group backed by two ad networks. When an ad
                    // loads it replaces the container's contents; on dismiss the whole top banner
                    // row is hidden.
                    if (!Preferences.default.isPro) {
                        val adGroup = AdGroup(
                            AdmobBannerAd(
                                getString(R.string.admob_banner)

                            ),
                            IronSourceBannerAd(
                                getString(R.string.ironsource_banner)
                            )
                        )
                        adGroup.setLoadedAction(object : OnActionListener {
                            override fun onAction() {
                                requireView().findViewById<FrameLayout>(R.id.banner_list_story_screen)
                                    .apply {
                                        // The container is cleared first, so a repeated load
                                        // callback does not add a second ad view.
                                        removeAllViews()
                                        addView(adGroup.view)
                                    }
                            }
                        })
                        adGroup.setDismissAction(object : OnActionListener {
                            override fun onAction() {
                                requireView().findViewById<LinearLayout>(R.id.layout_banner_top)
                                    ?.visibility = View.GONE
                            }
                        })
                        adGroup.loadAds(requireContext())
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.layout_banner_top)
                            ?.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun subscribeUI() {
        // A non-empty page is appended after the loading row is removed, and nextPage and
        // isLoading are updated so scrolling can request the next page.
        storyViewModel.objStory.observe(this) {
            if (it != null) {
                if (it.listStory.isNotEmpty()) {
                    listStoryAdapter.removeViewLoading()
                    listStoryAdapter.addListStory(it.listStory)
                    nextPage = it.nextPage
                    isLoading = false
                    requireView().findViewById<TextView>(R.id.no_result).visibility =
                        View.GONE
                    requireView().findViewById<ProgressBar>(R.id.loading_list_story).visibility =
                        View.GONE
                    // In search mode the banner appears only after results arrive, and only while
                    // the stored PRO_VERSION value is -1, which is also the default when nothing
                    // is stored. Each non-empty page builds and loads a new ad group.
                    if (isSearch &&
                        Preferences.default.get("PRO_VERSION", -1) == -1
                    ) {
                        requireView().findViewById<LinearLayout>(R.id.layout_banner_top)?.visibility =
                            View.VISIBLE
                        val adGroup = AdGroup(
                            AdmobBannerAd(
                                getString(R.string.admob_banner)

                            ),
                            IronSourceBannerAd(
                                getString(R.string.ironsource_banner)
                            )
                        )
                        adGroup.setLoadedAction(object : OnActionListener {
                            override fun onAction() {
                                requireView().findViewById<FrameLayout>(R.id.banner_list_story_screen)
                                    .apply {
                                        removeAllViews()
                                        addView(adGroup.view)
                                    }
                            }
                        })
                        adGroup.setDismissAction(object : OnActionListener {
                            override fun onAction() {
                                requireView().findViewById<LinearLayout>(R.id.layout_banner_top)
                                    ?.visibility = View.GONE
                            }
                        })
                        adGroup.loadAds(requireContext())
                    }
                } else if (it.listStory.size == 0) {
                    if (isBinding) {
                        requireView().findViewById<TextView>(R.id.no_result).visibility =
                            View.VISIBLE
                        requireView().findViewById<ProgressBar>(R.id.loading_list_story).visibility =
                            View.GONE
                    }
                }
                isBinding = true
            }
        }
        // Fetched chapters are added to the Realm-managed story inside a transaction, since
        // managed objects can only change inside one; then the reader and detail screen open. If
        // story is null, nothing is added and nothing opens.
        storyViewModel.listChapter.observe(this) {
            if (it != null) {
                if (it.isNotEmpty()) {
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            story?.chapters?.addAll(it)
                        }
                    })
                    story?.let { current -> switchScreen(current) }
                }
            }
        }
        // Only a true value counts as an error; null or false emissions are ignored.
        storyViewModel.error.observe(this) {
            if (it != null && it) {
                requireContext().toast(getString(R.string.load_fail_data))
                // A failed page takes its loading row away and lets the next scroll ask again.
                listStoryAdapter.removeViewLoading()
                isLoading = false
            }
        }
    }

    /**
     * Returns a reordered copy and leaves the source list as it is. Example with stored order [B,
     * C, A]: RECENTLY_ADDED gives [A, C, B], A_Z gives [A, B, C], Z_A gives [C, B, A]. NEW_CHAPTER
     * sorts by newChapterAt, largest first, and an unknown key returns the list unchanged.
     */
    private fun sortingListStory(sorted: String, listStory: List<Story>): List<Story> {
        return when (sorted) {
            "RECENTLY_ADDED" -> {
                listStory.reversed()
            }
            "A_Z" -> {
                listStory.sortedBy { it.name }
            }
            "Z_A" -> {
                listStory.sortedBy { it.name }.reversed()
            }
            "NEW_CHAPTER" -> {
                listStory.sortedByDescending { it.newChapterAt }
            }
            else -> {
                listStory
            }
        }
    }

    /**
     * Opens the reader at the story's currentChapter; does nothing once the fragment has no
     * context.
     */
    private fun startReadingActivity(data: Story){
        context?.let {
            startReading(it, data.currentChapter, data.url)
        }
    }

    /**
     * The grid has three columns, and the adapter is attached after the layout manager.
     */
    private fun initListStoryAdapter() {
        listStoryAdapter = ListStoryAdapter(1, true)
        gridLayoutManager = GridLayoutManager(context, 3)
        requireView().findViewById<RecyclerView>(R.id.list_story).layoutManager =
            gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_story).adapter = listStoryAdapter

        // Example: a story item takes one of the three spans, while the loading row takes
        // spanCount (3) and so fills a whole row beneath the items.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (listStoryAdapter.getItemViewType(position)) {
                    ListStoryAdapter.VIEW_TYPE_ITEM -> {
                        1
                    }
                    ListStoryAdapter.VIEW_TYPE_LOADING -> {
                        gridLayoutManager.spanCount
                    }
                    else -> -1
                }
            }
        }
    }

    private fun event() {
        requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story)
            .setNavigationOnClickListener(object :
                View.OnClickListener {
                // Assumes the context is an AppCompatActivity. Nothing is popped once state is
                // saved, because a pop after that point is not allowed.
                override fun onClick(v: View?) {
                    val fm = (context as AppCompatActivity).supportFragmentManager
                    if (!fm.isStateSaved) {
                        fm.popBackStack()
                        // popBackStack only queues the pop, so the count read here is still the
                        // count from before the pop: a value of 1 means the last entry is leaving,
                        // and the drawer is unlocked.
                        if (fm.backStackEntryCount == 1) {
                            (activity as DrawerViewInterface).unlockDrawer()
                        }
                    }

                    this@ListStoryFragment.searchView?.clearFocus()
                }
            })

        requireView().findViewById<RecyclerView>(R.id.list_story).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Recomputed on every scroll event, using fully visible items only, so a partly
                // shown last row does not count.
                totalItemCount = gridLayoutManager.itemCount
                lastVisibleItem = gridLayoutManager.findLastCompletelyVisibleItemPosition()
                if (!isLoading) {
                    // Paging starts once the last fully visible item is within visibleThreshold of
                    // the end, e.g. 30 items with item 25 fully visible gives 30 <= 25 + 5, so
                    // loadMore runs and isLoading blocks repeat calls until a page arrives or fails
                    // or no next page exists.
                    if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        loadMore()
                        isLoading = true
                    }
                }
            }
        })

        requireView().findViewById<MaterialToolbar>(R.id.toolbar_list_story)
            .setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.delete_history -> {
                        // With nothing selected, the whole history is cleared after a yes/no
                        // dialog; otherwise only the selected stories are deleted after
                        // confirmation. In both cases the history change listener refreshes the
                        // grid.
                        if (listStoryAdapter.selectedIndex.isEmpty()) {
                            AlertDialog.Builder(requireContext())
                                .setMessage(getString(R.string.title_delete))
                                .setNegativeButton(getString(R.string.no),
                                    DialogInterface.OnClickListener { dialog, which ->

                                    })
                                .setPositiveButton(getString(R.string.yes),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        realm.deleteHistory()
                                        context?.toast(resId = R.string.text_delete_successfully)
                                    }).create().show()
                        }
                        else {
                            confirm(
                                requireContext(),
                                getString(R.string.text_delete_these_item),
                                getString(R.string.text_would_you_like_to_delete_these_item)
                            ).onConfirmed {
                                realm.deleteHistoryItems(listStoryAdapter.getSelectedItem())
                                context?.toast(resId = R.string.text_delete_successfully)
                            }.show()
                        }
                    }

                    R.id.sort_favorites -> {
                        // The dialog returns the chosen key, which is applied to the favorites
                        // list at once; the label is read again from the stored preference by
                        // setTextSortBy.
                        DialogSortStories(object : DialogSortStories.OnApplySorting {
                            override fun onApplySorting(sorted: String) {
                                setTextSortBy()
                                listStoryAdapter.updateListStory(
                                    sortingListStory(
                                        sorted,
                                        realmListStory.realmListFavorite
                                    )
                                )
                            }
                        }).show(
                            childFragmentManager,
                            DialogSortStories::class.java.name
                        )
                    }
                }
                // Every menu click is reported as handled.
                return@OnMenuItemClickListener true
            })

        // Set only when initData created a SearchView in favorites mode; in the other modes this
        // call does nothing.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting only drops focus; returning false lets the SearchView carry out its
                // default submit handling.
                this@ListStoryFragment.searchView?.clearFocus()
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // A non-empty query filters favorites by name, ignoring case, before the saved
                // sort is applied; "abc" matches "ABC Tales", for example. The sort bar is hidden
                // while filtering and comes back when the query is cleared.
                if (newText != null && newText.isNotEmpty()) {
                    listStoryAdapter.updateListStory(
                        sortingListStory(
                            Preferences.default.get("SORT_FAVORITE_STORIES", "NEW_CHAPTER"),
                            realmListStory.realmListFavorite.filter {
                                it.name.contains(newText, true)
                            }
                        )
                    )
                    requireView().findViewById<LinearLayout>(R.id.view_sort_by).visibility = View.GONE
                } else {
                    listStoryAdapter.updateListStory(
                        sortingListStory(
                            Preferences.default.get("SORT_FAVORITE_STORIES", "NEW_CHAPTER"),
                            realmListStory.realmListFavorite
                        )
                    )
                    requireView().findViewById<LinearLayout>(R.id.view_sort_by).visibility = View.VISIBLE
                }
                return false
            }
        })

        // History items open the reader; items in every other mode open the detail screen. After
        // the click, the search view is reset to empty and iconified.
        listStoryAdapter.itemClick = object : ListStoryAdapter.OnClick {
            override fun clickItem(data: Story) {
                if (objCategory != null) {
                    if (objCategory!!.title.contains(getString(R.string.recently_read))) {
                        // A history story with no chapters is reloaded from Realm. When the
                        // network is up, chapters are fetched and the listChapter observer opens
                        // the screens; otherwise they are rebuilt from files on disk.
                        if (data.chapters.isNullOrEmpty()) {
                            story = realm.getStoryInHistory(data.url)
                            if (networkAvailable()) {
                                storyViewModel.getListChapter(data.url)
                            } else {
                                // Offline: rebuild the chapter list from the cached chapter files
                                val cacheChapter = File(requireContext().filesDir, md5(story!!.url))
                                // The cache folder is named by the md5 of the story URL under
                                // filesDir. Example: a file "chapter_12" gives number 12 and title
                                // "Chapter 12", dated from its lastModified time as MMM-dd-yy. The
                                // text after "chapter_" must be a plain integer for toInt.
                                if (cacheChapter.exists()) {
                                    (cacheChapter.listFiles() ?: emptyArray()).forEach { chapterFile ->
                                        if(chapterFile.name.contains("chapter_")) {
                                            // Each chapter is added in its own Realm transaction.
                                            realm.executeTransaction(object : Realm.Transaction {
                                                override fun execute(realm: Realm) {
                                                    story!!.chapters.add(Chapter(
                                                        chapterFile.name.split("chapter_")[1].toInt(),
                                                        chapterFile.name.replace('_', ' ').replace('c', 'C'),
                                                        dateUpdate = formatDateTime(
                                                            "MMM-dd-yy",
                                                            chapterFile.lastModified()
                                                        )))
                                                }
                                            })
                                        }
                                    }
                                    // The detail screen opens offline whether or not a cache
                                    // folder exists, and the reader is not started on this path.
                                    gotoStoryDetail(story!!)
                                } else {
                                    gotoStoryDetail(story!!)
                                }
                            }
                        } else {
                            // A history story that already has chapters goes straight to the
                            // reader, with the detail screen pushed after it.
                            switchScreen(data)
                        }
                    } else {
                        // For users without pro, AdsUtils decides whether an ad may show; when it
                        // does, the detail screen opens from the callback passed to showAd,
                        // otherwise it opens at once.
                        if (!Preferences.default.isPro) {
                            if (AdsUtils.isValidToShowAd())
                                AdsUtils.showAd(
                                    requireContext()
                                ) {
                                    gotoStoryDetail(data)
                                }
                            else {
                                gotoStoryDetail(data)
                            }
                        } else {
                            gotoStoryDetail(data)
                        }
                    }
                    searchView?.apply {
                        setQuery("", false)
                        isIconified = true
                        clearFocus()
                    }
                }
            }
        }
    }

    /**
     * The reader starts at once, and the detail fragment is pushed 500 ms later on the main
     * looper.
     */
    private fun switchScreen(data: Story) {
        Handler().postDelayed({
                gotoStoryDetail(data)
        }, 500)

        startReadingActivity(data)
    }

    /**
     * Adds the detail fragment to the activity's fragment manager in the main container and puts
     * it on the back stack; skipped once the fragment is detached.
     */
    private fun gotoStoryDetail(data: Story) {
        if (context != null) {
            (context as AppCompatActivity).supportFragmentManager.push(
                StoryDetailFragment.getInstance(data),
                container = R.id.main,
                allowAddToBackStack = true
            )
        }
    }

    /**
     * The loading row is added first. With no next page it is removed at once and isLoading is
     * cleared; otherwise the next page is requested and objStory or error removes the row later.
     */
    private fun loadMore() {
        listStoryAdapter.addViewLoading()
        if (nextPage.isNotEmpty()) {
            storyViewModel.getListStory(nextPage)
        } else {
            listStoryAdapter.removeViewLoading()
            isLoading = false
        }
    }

    /**
     * Re-sorts history by recentlyRead whenever it changes. The owner object and its list are
     * checked for validity first, because either may have been deleted or closed.
     */
    private val listHistoryChangeListener =
        OrderedRealmCollectionChangeListener<RealmList<Story>> { _, changes ->
            if (changes.state != null) {
                if (realmListStory.isValid) {
                    if (realmListStory.realmListHistory.isValid) {
                        listStoryAdapter.updateListStory(
                            realmListStory.realmListHistory.sort(
                                "recentlyRead",
                                Sort.DESCENDING
                            )
                        )
                    }
                }
            }
        }

    /**
     * Re-applies the saved sort key to the full favorites list on every change.
     */
    private val listFavoriteChangeListener =
        OrderedRealmCollectionChangeListener<RealmList<Story>> { _, changes ->
            if (changes.state != null) {
                listStoryAdapter.updateListStory(
                    sortingListStory(
                        Preferences.default.get("SORT_FAVORITE_STORIES", "NEW_CHAPTER"),
                        realmListStory.realmListFavorite
                    )
                )
            }
        }

    /**
     * Opens this app's system details screen through a package URI and request code 101; the
     * context must be an Activity.
     */
    private fun openSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri: Uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        (context as Activity).startActivityForResult(intent, 101)
    }

    /**
     * Example: with the NEW_CHAPTER key, the label is the lowercased sort-by text, a space, then
     * the new-chapter string; an unrecognised key shows "...".
     */
    fun setTextSortBy() {
        requireView().findViewById<TextView>(R.id.sort_by).text =
            "${getString(R.string.text_sort_by).lowercase(Locale.getDefault())} ${
                when (Preferences.default.get("SORT_FAVORITE_STORIES", "NEW_CHAPTER")) {
                    "NEW_CHAPTER" -> {
                        getString(R.string.text_sort_by_new_chapter)
                    }
                    "A_Z" -> {
                        getString(R.string.text_sort_by_a_z)
                    }
                    "Z_A" -> {
                        getString(R.string.text_sort_by_z_a)
                    }
                    "RECENTLY_ADDED" -> {
                        getString(R.string.text_sort_by_recently_added)
                    }
                    else -> {
                        "..."
                    }
                }
            }"
    }

    /**
     * Explains that a permission is needed and offers a shortcut to the app's settings screen;
     * both buttons close the dialog.
     */
    private fun showDialogGotoSetting(context: Context) {
        AlertDialog
            .Builder(context)
            .setMessage(context.getString(R.string.text_permissions_message))
            .setPositiveButton(
                context.getString(R.string.text_goto_setting),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        openSettings(context)
                        dialog?.dismiss()
                    }
                }
            )
            .setNegativeButton(
                context.getText(R.string.cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                    }
                }
            )
            .show()
    }

    /**
     * The listener to remove is picked with contains, while initData uses an exact title match.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (objCategory != null) {
            when {
                objCategory!!.title.contains(getString(R.string.recently_read)) -> {
                    realmListStory.realmListHistory.removeChangeListener(listHistoryChangeListener)
                }
                objCategory!!.title.contains(getString(R.string.favorite)) -> {
                    realmListStory.realmListFavorite.removeChangeListener(listFavoriteChangeListener)
                }
            }
        }
        // Closed after the listeners are detached, because removeChangeListener needs an open
        // Realm.
        realm.close()
    }
}
