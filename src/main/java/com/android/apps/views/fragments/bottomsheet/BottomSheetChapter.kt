/*
 * Shows a full-screen bottom sheet listing the chapters of one story, read from Realm history by
 * the URL stored in the arguments, and opens the reading screen for a tapped chapter.
 * onViewCreated colours the toolbar, loads the story, then calls initListChapter to build the
 * adapter and eventClick to attach handlers. eventClick must run second, because its tap handler
 * is set on the adapter that initListChapter creates. A floating button switches between a
 * one-column list and a five-column grid and saves the choice. The Realm instance is opened when
 * the fragment is constructed and closed in onDismiss.
 */
package com.android.apps.views.fragments.bottomsheet

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.adapter.recyclerview.ChapterAdapter
import com.android.apps.model.Story
import com.android.apps.model.changeChapter
import com.android.apps.realm.getStoryInHistory
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.utils.ads.AdsUtils
import com.android.apps.utils.bottomsheet.FullscreenBottomSheetDialogFragment
import com.android.apps.utils.divider.CustomItemDecoration
import com.android.apps.utils.lock.ChapterLockUtils
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.getLockChapter
import com.android.apps.utils.prefs.isLocked
import com.android.apps.utils.prefs.isPro
import com.android.apps.utils.prefs.put
import com.android.apps.views.activities.reading.ReadingActivity
import io.realm.Realm

class BottomSheetChapter : FullscreenBottomSheetDialogFragment() {
    private val urlStory: String by lazy { arguments?.getString("URL_STORY") ?: "" }
    private var chapterAdapter: ChapterAdapter? = null
    private var storyInDB: Story? = null
    /**
     * A single manager is kept for both layouts; only its span count changes, 1 for the list and 5
     * for the grid.
     */
    private val gridLayoutManager: GridLayoutManager by lazy { GridLayoutManager(requireContext(), 1) }
    /**
     * Opened as soon as the fragment object is constructed, not in a lifecycle callback, and
     * handed to ChapterAdapter; onDismiss closes it, so the adapter must not touch it after
     * dismissal.
     */
    private val realm: Realm = Realm.getDefaultInstance()
    private val prefs by lazy { Preferences.default }
    private val chapterLockUtils by lazy { ChapterLockUtils.instance(requireContext()) }
    /**
     * Lazy, so the same decoration object is added and later removed; removeItemDecoration only
     * takes off the exact instance that was added.
     */
    private val dividerItemDecoration by lazy {
        CustomItemDecoration(
            requireContext(),
            DividerItemDecoration.VERTICAL,
            if (prefs["THEME", 0] == 0) R.drawable.custom_divider else R.drawable.custom_divider_dark_mode
        )
    }

    /**
     * A THEME value of 0 selects the light style, and any other value selects the dark one; the
     * toolbar colour and the divider drawable follow the same test.
     */
    override fun getTheme(): Int {
        return if (Preferences.default["THEME", 0] == 0) R.style.AppTheme else R.style.DarkTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.full_bottom_sheet_chapter, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Balances the getDefaultInstance call made when the fragment was constructed.
        realm.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (prefs["THEME", 0] == 0) {
            true -> requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_chapter_screen).setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorWhite
                )
            )
            false -> requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_chapter_screen).setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    android.R.color.background_dark
                )
            )
        }
        // Needs urlStory from getInstance's arguments; a fragment built another way keeps the empty
        // default, and if no story is found initListChapter returns early and the list stays empty.
        storyInDB = realm.getStoryInHistory(urlStory)
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_chapter_screen).title = getString(R.string.tab_chapter)
        initListChapter()
        eventClick()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Mark the dialog as shown via reflection so the state-loss-tolerant commit below works
        setVariable("mDismissed", false)
        setVariable("mShownByMe", true)

        // commitAllowingStateLoss lets show be called after the host has saved its state without
        // throwing, at the cost that the added dialog may be lost if that state is restored.
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

    private fun eventClick() {
        chapterAdapter?.clickItem = object : ChapterAdapter.OnClick {
            override fun onClick(data: Story, position: Int) {

                // A true result ends the tap here, so no ad is shown and no reading screen is
                // started.
                if (chapterLockUtils.handleLockChapter(requireContext(), data.url, position)) return

                // The ad gate applies only when ReadingActivity.second is above 20; otherwise the
                // chapter opens directly and changeChapter is not counted.
                if (ReadingActivity.second > 20) {
                    // With a config count of 3, changeChapter values 0, 3 and 6 show an ad if one
                    // is loaded and the user is not pro. The chapter then opens from the ad's
                    // callback, and every other value opens it at once.
                    if (changeChapter % ConfigRepository.getInstance().numCountForAdsChapter() == 0 && !Preferences.default.isPro && AdsUtils.isAdLoaded()) {
                        AdsUtils.showAd(requireContext(), true) { startReadingActivity(data, position) }
                    } else {
                        startReadingActivity(data, position)
                    }
                    // Incremented after every gated tap, whether or not an ad was shown, so the
                    // modulo check counts chapter opens.
                    changeChapter += 1
                } else {
                    startReadingActivity(data, position)
                }
            }
        }
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar_chapter_screen).setNavigationOnClickListener { dismissAllowingStateLoss() }
        requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_view_type).setOnClickListener {
            // 0 means the list is showing, so this branch switches to the five-column grid and
            // saves 1.
            if (prefs["STYLES_LIST_CHAPTER", 0] == 0) {
                prefs.put("STYLES_LIST_CHAPTER", 1)
                gridLayoutManager.spanCount = 5
                chapterAdapter?.VIEW_TYPE = 1
                // A fresh pool discards cached holders built for the other view type, so none are
                // reused with the wrong layout.
                requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).setRecycledViewPool(RecyclerView.RecycledViewPool())
                requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).removeItemDecoration(dividerItemDecoration)
                // Setting the adapter again makes the RecyclerView drop its current views and
                // rebind each item with the new VIEW_TYPE.
                requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).adapter = chapterAdapter
                chapterAdapter?.notifyDataSetChanged()
                requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_view_type)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_show_list_by_chapter
                        )
                    )
            } else {
                prefs.put("STYLES_LIST_CHAPTER", 0)
                gridLayoutManager.spanCount = 1
                chapterAdapter?.VIEW_TYPE = 0
                requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).setRecycledViewPool(RecyclerView.RecycledViewPool())
                requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).addItemDecoration(dividerItemDecoration)
                requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).adapter = chapterAdapter
                chapterAdapter?.notifyDataSetChanged()
                requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_view_type)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_show_list_by_position
                        )
                    )
            }
        }
    }

    private fun initListChapter() {
        val story = storyInDB ?: return
        // Locking is considered only when the remote config enables it and the user is not pro.
        val isEnableLockFeature = ConfigRepository.getInstance().lockChapter.enable && !prefs.isPro
        val isLocked = if (isEnableLockFeature) prefs.isLocked(story.url) else false

        // -1 tells the adapter there is no lock boundary; otherwise it is the stored chapter from
        // which locking starts.
        val lockedFromChapter = if (isLocked) prefs.getLockChapter(story.url) else -1

        if (prefs["STYLES_LIST_CHAPTER", 0] == 0) {
            // List mode, view type 0. Only this mode gets the divider, and the default span count
            // of 1 is kept.
            chapterAdapter = ChapterAdapter(story, realm, 0, isLocked, lockedFromChapter)
            requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).addItemDecoration(dividerItemDecoration)
            requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_view_type)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_show_list_by_position
                    )
                )
        } else {
            // Grid mode, view type 1, with no divider and five columns.
            chapterAdapter = ChapterAdapter(story, realm, 1, isLocked, lockedFromChapter)
            requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_view_type)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_show_list_by_chapter
                    )
                )
            gridLayoutManager.spanCount = 5
        }
        // Turning off item animations means rebinds after a mode switch do not animate.
        requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).layoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).adapter = chapterAdapter
        // Finds the adapter position of the chapter whose index equals currentChapter, so the list
        // opens at the chapter being read; indexOfFirst gives -1 when none matches.
        val index = story.chapters.indexOfFirst { it.index == story.currentChapter }
        requireView().findViewById<RecyclerView>(R.id.list_chapter_in_reading).scrollToPosition(index)
    }


    /**
     * Writes a private field declared on DialogFragment by name through Java reflection;
     * getDeclaredField throws NoSuchFieldException if no field has that name.
     */
    private fun setVariable(name: String, value: Any?) {
        DialogFragment::class.java.getDeclaredField(name).apply {
            isAccessible = true
            set(this@BottomSheetChapter, value)
        }
    }

    /**
     * Does nothing if the fragment has no context. When the host is a ReadingActivity, that
     * activity is finished after the new one is started, so the chapter change replaces the
     * current reading screen.
     */
    internal fun startReadingActivity(data: Story, position: Int) {
        context?.also {
            it.startActivity(
                Intent(it, ReadingActivity::class.java)
                    .putExtra("URL_STORY", data.url)
                    .putExtra("CURRENT_CHAPTER", position)
            )
            (it as? ReadingActivity)?.finish()
        }
    }

    companion object {
        /**
         * Stores the story URL in the arguments, so it is restored if the system recreates the
         * fragment.
         */
        fun getInstance(urlStory: String): BottomSheetChapter {
            return BottomSheetChapter().apply {
                arguments = bundleOf("URL_STORY" to urlStory)
            }
        }
    }
}
