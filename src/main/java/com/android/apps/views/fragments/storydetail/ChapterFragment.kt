/*
 * Shows a story's chapter list, either as a one-column list with dividers or as a five-column
 * grid, chosen by the STYLES_LIST_CHAPTER preference. initialVariable restores title and story
 * from the arguments when needed, swaps the story for its Realm history record when one exists,
 * works out chapter locking, and builds the ChapterAdapter kept in the companion object. A
 * preference listener switches the layout in place. A click goes through the lock check before
 * reading starts. onDestroy unregisters the listener, clears the shared adapter and closes this
 * fragment's Realm.
 */
package com.android.apps.views.fragments.storydetail

import android.content.SharedPreferences
import android.view.View
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.adapter.recyclerview.ChapterAdapter
import com.android.apps.extensions.startReading
import com.android.apps.model.Story
import com.android.apps.realm.getStoryInHistory
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.utils.divider.CustomItemDecoration
import com.android.apps.utils.lock.ChapterLockUtils
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.getLockChapter
import com.android.apps.utils.prefs.isLocked
import com.android.apps.utils.prefs.isPro
import com.android.apps.views.fragments.BaseFragment
import com.google.gson.Gson
import io.realm.Realm

class ChapterFragment : BaseFragment() {

    private var title: String = ""
    private var story: Story? = null
    /**
     * Opened when the fragment is constructed and closed in onDestroy; the history record and the
     * adapter both come from or receive this instance.
     */
    private val realm = Realm.getDefaultInstance()
    private val prefs: SharedPreferences by lazy { Preferences.default }

    /**
     * Lazy because requireContext needs an attached fragment; the drawable is picked from THEME
     * once, on first use, and stays fixed afterwards.
     */
    private val dividerItemDecoration: CustomItemDecoration by lazy {
        CustomItemDecoration(
            requireContext(),
            1,
            if (Preferences.default.get("THEME", 0) == 0) R.drawable.custom_divider
            else R.drawable.custom_divider_dark_mode
        )
    }

    private fun eventClick() {
        chapterAdapter?.clickItem = object : ChapterAdapter.OnClick {
            override fun onClick(data: Story, position: Int) {
                // A true result ends the click here; only false opens the reader at the tapped
                // position with the story's URL.
                if (!ChapterLockUtils.instance(requireContext()).handleLockChapter(
                        requireContext(),
                        data.url,
                        position
                    )
                ) {
                    context?.startReading(position, story?.url)
                }
            }
        }
    }

    override fun getFragmentTitle(): String {
        return title
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_chapter
    }

    override fun initialViewComponent() {
        super.initialViewComponent()
        eventClick()
    }

    override fun initialVariable() {
        super.initialVariable()
        // A recreated fragment takes its title and story back from the arguments getInstance set.
        if (story == null) arguments?.let { title = it.getString("TITLE", ""); story = Gson().fromJson(it.getString("STORY"), Story::class.java) }
        // When the history holds this URL, its Realm-managed record replaces the story; otherwise
        // the passed story is kept. Being managed is what later triggers the scroll to the current
        // chapter.
        story = story?.let {
            realm.getStoryInHistory(it.url)
        } ?: story

        Preferences.default.registerOnSharedPreferenceChangeListener(styleListChapterChange)

        story?.let {
            val lockChapterConfig = ConfigRepository.getInstance().lockChapter
            val isEnableLockChapter = lockChapterConfig.enable // remote switch that enables chapter locking
            // Locked only if the config enables it, the user isn't pro and this URL is marked
            // locked; otherwise lockFrom is -1.
            val isLockChapter = isEnableLockChapter && !prefs.isPro && prefs.isLocked(it.url)
            val lockChapter = if (isLockChapter) prefs.getLockChapter(it.url) else -1
            // Value 0 means list: one span plus the divider; any other value gives a five-span
            // grid with view type 1 and no divider.
            if (Preferences.default.get("STYLES_LIST_CHAPTER", 0) == 0) {
                // create the adapter for the list layout
                chapterAdapter = ChapterAdapter(it, realm, lock = isLockChapter, lockFrom = lockChapter)
                gridLayoutManager = GridLayoutManager(requireContext(), 1)
                requireView().findViewById<RecyclerView>(R.id.list_chapter)
                    .addItemDecoration(dividerItemDecoration)

            } else {
                // create the adapter for the grid layout
                chapterAdapter = ChapterAdapter(it, realm, 1, isLockChapter, lockChapter)
                gridLayoutManager = GridLayoutManager(requireContext(), 5)

            }
            requireView().findViewById<RecyclerView>(R.id.list_chapter).apply {
                layoutManager = gridLayoutManager
                adapter = chapterAdapter
                if (it.isManaged) {
                    // scroll to current chapter in history
                    val currentChapterPos =
                        it.chapters.indexOfFirst { chapter -> chapter.index == it.currentChapter }
                    scrollToPosition(currentChapterPos)
                }

            }
            // The downloaded-chapter marker is hidden when the story has no chapters or its URL
            // contains a particular site address, compared ignoring case.
            if (it.chapters.isNullOrEmpty() || it.url.contains("https://loveheaven.net/", true)) {
                requireView().findViewById<LinearLayout>(R.id.tick_is_downloaded_chapter).apply {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Kept so the preference listener can change the span count without building a new layout
     * manager.
     */
    private var gridLayoutManager: GridLayoutManager? = null
    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in initialVariable, so the listener stops firing after this
        // fragment is destroyed.
        Preferences.default.unregisterOnSharedPreferenceChangeListener(styleListChapterChange)
        chapterAdapter = null
        realm.close()
    }

    /**
     * Held in a field so the very same instance is registered and later unregistered.
     */
    private val styleListChapterChange = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            if (key.equals("STYLES_LIST_CHAPTER", true)) {
                // This fragment's own adapter, the one its list holds (the shared one may be another
                // screen's or cleared); none while the view is destroyed, when only the span is kept.
                val chapterAdapter = view?.findViewById<RecyclerView>(R.id.list_chapter)?.adapter as? ChapterAdapter
                // key is non-null here, because equals on a null key returned false above.
                val layoutList = sharedPreferences.get(key!!, 0)
                if (layoutList == 0) {
                    gridLayoutManager?.spanCount = 1
                    chapterAdapter?.VIEW_TYPE = 0
                    view?.findViewById<RecyclerView>(R.id.list_chapter)?.apply {

                        // A fresh pool drops view holders made for the other view type, and
                        // setting the adapter again rebinds every row with the new VIEW_TYPE.
                        setRecycledViewPool(RecyclerView.RecycledViewPool())
                        addItemDecoration(dividerItemDecoration)
                        adapter = chapterAdapter
                        chapterAdapter?.notifyDataSetChanged()
                    }
                } else {
                    gridLayoutManager?.spanCount = 5
                    chapterAdapter?.VIEW_TYPE = 1
                    view?.findViewById<RecyclerView>(R.id.list_chapter)?.apply {
                        setRecycledViewPool(RecyclerView.RecycledViewPool())
                        // The grid shows no divider; the list branch adds it back.
                        removeItemDecoration(dividerItemDecoration)
                        adapter = chapterAdapter
                        chapterAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every ChapterFragment: each one that initialises overwrites it, and onDestroy
         * sets it to null.
         */
        var chapterAdapter: ChapterAdapter? = null

        /**
         * Title and story are set as fields and also kept in the arguments (the story as an
         * unmanaged copy in JSON), so a fragment the system recreates gets them back.
         */
        fun getInstance(title: String, data: Story): ChapterFragment {
            return ChapterFragment().apply {
                this.title = title
                story = data
                arguments = bundleOf("TITLE" to title, "STORY" to Gson().toJson(if (data.isManaged) data.realm.copyFromRealm(data) else data))
            }
        }
    }
}
