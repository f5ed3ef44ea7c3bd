/*
 * Shows a full-height bottom sheet that lists a story's chapters and lets the user pick one or
 * switch between a one-column list and a five-column grid. newInstance hands in the StoryContent
 * and the ItemClick callback, and onViewCreated builds the adapter and layout manager from the
 * saved style, then eventListener wires taps, the toolbar and the style button. The style is kept
 * under STYLES_LIST_CHAPTER in the "default" preferences, so the next sheet opens in the same
 * style. Chapter numbers leave the sheet 1-based, while RecyclerView positions stay 0-based.
 */
package com.apps.library.manga_reading_view.view.bottomsheetfragment

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.library.manga_reading_view.R
import com.apps.library.manga_reading_view.model.STYLES_LIST_CHAPTER
import com.apps.library.manga_reading_view.components.adapter.ChaptersAdapter
import com.apps.library.manga_reading_view.extensions.CustomItemDecoration
import com.apps.library.manga_reading_view.model.StoryContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ChaptersBottomSheet : BottomSheetDialogFragment() {

    /**
     * Assigned in onViewCreated before anything reads it, including the lazy divider below.
     */
    private lateinit var prefers: SharedPreferences
    /**
     * Lazy so one instance is kept, which lets removeItemDecoration take off the same object that
     * addItemDecoration put on. The THEME value is read only on first use: 0 picks the light
     * divider drawable, any other value picks the dark one.
     */
    private val dividerDecoration: CustomItemDecoration by lazy {
        CustomItemDecoration(
            requireContext(), DividerItemDecoration.VERTICAL, if (
                prefers.getInt("THEME", 0) == 0
            ) {
                R.drawable.custom_divider_submodule
            } else {
                R.drawable.custom_divider_dark_mode_submodule
            }
        )
    }

    /**
     * Receives the chosen chapter as a 1-based number, not an adapter position.
     */
    interface ItemClick {
        fun onClick(position: Int)
    }

    private lateinit var chaptersAdapter: ChaptersAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var itemClick: ItemClick

    private lateinit var storyContent: StoryContent

    /**
     * Fields are set directly on the instance rather than through fragment arguments.
     */
    companion object {
        /**
         * If the fragment is created another way, storyContent stays unset and onViewCreated
         * dismisses the sheet.
         */
        fun newInstance(
            storyContent: StoryContent,
            itemClick: ItemClick
        ): ChaptersBottomSheet {
            val chaptersBottomSheet = ChaptersBottomSheet()
            chaptersBottomSheet.storyContent = storyContent
            chaptersBottomSheet.itemClick = itemClick
            return chaptersBottomSheet
        }
    }

    private fun eventListener() {
        // Adds 1 to the 0-based adapter position, so tapping the third row (position 2) reports
        // chapter 3. The sheet then closes.
        chaptersAdapter.itemClick = (object : ChaptersAdapter.OnClick {
            override fun onClick(position: Int) {
                itemClick.onClick(position + 1)
                dismiss()
            }
        })
        requireView().findViewById<Toolbar>(R.id.toolbar_chapter_submodule).setNavigationOnClickListener {
            dismiss()
        }
        requireView()
            .findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
                R.id.fab_style_chapters_submodule
            )
            .setOnClickListener {
                // Style 0 is the one-column list and switches to the grid; any other value
                // switches back to the list. The new value is saved first, so it survives if the
                // sheet closes right after.
                if (prefers.getInt(STYLES_LIST_CHAPTER, 0) == 0) {
                    prefers.edit().putInt(STYLES_LIST_CHAPTER, 1).apply()
                    // A fresh view pool and setting the adapter again make the RecyclerView drop
                    // views built for the old view type and bind new ones for VIEW_TYPE.
                    gridLayoutManager.spanCount = 5
                    chaptersAdapter.VIEW_TYPE = 1
                    requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule)
                        .setRecycledViewPool(
                            RecyclerView.RecycledViewPool()
                        )

                    // The grid has no dividers, so the shared divider instance is removed here and
                    // added back when returning to the list.
                    requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule)
                        .removeItemDecoration(getDividerItemDecoration())
                    requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule)
                        .adapter = chaptersAdapter
                    chaptersAdapter.notifyDataSetChanged()
                    // In grid mode the button shows the list icon, and in list mode it shows the
                    // position icon, the same pairing onViewCreated uses.
                    requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
                        R.id.fab_style_chapters_submodule
                    ).setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_style_list_chapter_submodule
                        )
                    )
                } else {
                    prefers.edit().putInt(STYLES_LIST_CHAPTER, 0).apply()
                    gridLayoutManager.spanCount = 1
                    chaptersAdapter.VIEW_TYPE = 0
                    requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule)
                        .setRecycledViewPool(
                            RecyclerView.RecycledViewPool()
                        )
                    requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule)
                        .addItemDecoration(getDividerItemDecoration())
                    requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule)
                        .adapter = chaptersAdapter
                    chaptersAdapter.notifyDataSetChanged()
                    requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
                        R.id.fab_style_chapters_submodule
                    ).setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_style_position_chapter
                        )
                    )
                }
                // Runs after either branch so the current chapter stays in view after the rebind.
                // currentChapter is 1-based, so chapter 5 scrolls to position 4.
                requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule)
                    .scrollToPosition(storyContent.currentChapter - 1)
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Called before super.onCreateDialog so the no-frame style applies to the dialog being
        // built.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, theme)
        val dialog = super.onCreateDialog(savedInstanceState)
        // The sheet's container exists only once the dialog is shown, so sizing is done in the
        // show listener.
        dialog.setOnShowListener {
            val view = (it as BottomSheetDialog)
                .findViewById<View>(R.id.design_bottom_sheet)
            view?.apply {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                val behavior = BottomSheetBehavior.from(this).apply {
                    // Get the current device height
                    peekHeight = Resources.getSystem().displayMetrics.heightPixels
                    isHideable = false
                    state = BottomSheetBehavior.STATE_EXPANDED
                    addBottomSheetCallback(object :
                        BottomSheetBehavior.BottomSheetCallback() {
                        // Every slide snaps back to expanded, so the user cannot drag the sheet
                        // down.
                        override fun onSlide(bottomSheet: View, slideOffset: Float) {
                            state = BottomSheetBehavior.STATE_EXPANDED
                        }

                        override fun onStateChanged(bottomSheet: View, newState: Int) {
                            // These lines prevent collapsing behaviour
                            when (newState) {
                                BottomSheetBehavior.STATE_DRAGGING -> state =
                                    BottomSheetBehavior.STATE_EXPANDED
                                BottomSheetBehavior.STATE_COLLAPSED -> state =
                                    BottomSheetBehavior.STATE_EXPANDED
                            }
                        }
                    })
                }
                // Needed so the MATCH_PARENT height set above takes effect.
                requestLayout()
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_chapter_submodule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a StoryContent there is nothing to list, so the sheet closes at once.
        if (::storyContent.isInitialized) {
            prefers = requireContext().getSharedPreferences("default", Context.MODE_PRIVATE)
            // The saved style decides the starting layout: 0 gives one column with dividers, and
            // anything else gives five columns without dividers. The adapter also gets the THEME
            // value.
            if (prefers.getInt(STYLES_LIST_CHAPTER, 0) == 0) {
                chaptersAdapter =
                    ChaptersAdapter(
                        storyContent,
                        0,
                        prefers.getInt("THEME", 0)
                    )
                gridLayoutManager = GridLayoutManager(requireContext(), 1)
                requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule)
                    .addItemDecoration(getDividerItemDecoration())
                requireView()
                    .findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
                        R.id.fab_style_chapters_submodule
                    )
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_style_position_chapter
                        )
                    )

            } else {
                chaptersAdapter =
                    ChaptersAdapter(
                        storyContent,
                        1,
                        prefers.getInt("THEME", 0)
                    )
                // Grid mode adds no divider, which matches the toggle branch that removes it.
                gridLayoutManager = GridLayoutManager(requireContext(), 5)
                requireView()
                    .findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
                        R.id.fab_style_chapters_submodule
                    )
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_style_list_chapter_submodule
                        )
                    )
            }
            // Turns off item animations, so the full rebinds on each style switch happen without
            // animating.
            requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule).itemAnimator = null
            requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule).layoutManager =
                gridLayoutManager
            requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule).adapter =
                chaptersAdapter
            requireView().findViewById<RecyclerView>(R.id.list_chapter_submodule).scrollToPosition(
                (storyContent.currentChapter - 1)
            )
            // Called last because it uses chaptersAdapter, gridLayoutManager and prefers, which
            // are all assigned above.
            eventListener()
        } else {
            dismiss()
        }

    }

    /**
     * Always returns the same lazy instance, so add and remove calls act on one decoration.
     */
    private fun getDividerItemDecoration(): RecyclerView.ItemDecoration {
        return dividerDecoration
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
