/*
 * Shows a chapter's page images in a RecyclerView and lets the reader switch between continuous
 * vertical scrolling and snapped paging (vertical, horizontal or reversed horizontal), based on
 * integers stored in SharedPreferences. The host builds it with getInstance, feeds image URLs
 * through addListImage and optional ad views through addViewAd, and receives every chapter change
 * as a number through ChapterClick; this fragment never loads a chapter itself. onViewCreated must
 * run first: it sets prefs, the adapter and the layout manager, which eventClick and the scroll
 * handlers then rely on. A preference listener rebuilds the layout when mode, direction or overlay
 * colour change, and it reapplies rotation. Moving to a new chapter from the list edge is gated by
 * flagNextChapter and flagPrevChapter, so an edge has to be reached twice before the host is
 * asked.
 */
package com.apps.library.manga_reading_view.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.apps.library.manga_reading_view.R
import com.apps.library.manga_reading_view.model.BRIGHTNESS
import com.apps.library.manga_reading_view.model.COLOR_OVERLAY
import com.apps.library.manga_reading_view.model.CONFIG_DIRECTION
import com.apps.library.manga_reading_view.model.CONFIG_MODE
import com.apps.library.manga_reading_view.model.PREF_NAME
import com.apps.library.manga_reading_view.model.SCREEN_ROTATE
import com.github.piasy.biv.BigImageViewer
import com.apps.library.manga_reading_view.components.adapter.ImageStoryAdapter
import com.apps.library.manga_reading_view.glide.AppGlideLoader
import com.apps.library.manga_reading_view.model.Image
import com.apps.library.manga_reading_view.model.StoryContent
import com.apps.library.manga_reading_view.view.bottomsheetfragment.ChaptersBottomSheet
import com.apps.library.manga_reading_view.view.bottomsheetfragment.ImageStoryBottomSheet
import com.apps.library.manga_reading_view.view.dialogfragment.ConfigDialog
import com.apps.library.manga_reading_view.view.dialogfragment.GotoChapterDialog
import com.apps.library.manga_reading_view.view.dialogfragment.LightBulbDialog
import com.apps.library.manga_reading_view.view.dialogfragment.ScreenRotateDialog
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.util.ArrayList
import java.util.Collections

class MangaViewReading : Fragment() {

    /**
     * Bottom menu sheet; only its EXPANDED and HIDDEN states are used by showMenu, hideMenu and
     * the toggle.
     */
    private lateinit var bottomSheetMenu: BottomSheetBehavior<ConstraintLayout>
    /**
     * Set by the host; while null, every chapter request from arrows, edges, menus and taps is
     * dropped.
     */
    var chapterClick: ChapterClick? = null

    private var firstDragging = false
    /**
     * Armed by the first idle stop at the end edge; a second stop at that edge while it is still
     * true asks for the next chapter. Any backward scroll disarms it.
     */
    internal var flagNextChapter = false
    private lateinit var imageStoryAdapter: ImageStoryAdapter
    /**
     * When either of these is true, the edge handlers only re-arm their flag and request no
     * chapter, because the tap or key path has already asked for one.
     */
    private var isMoveChapterByClickSideScreen = false
    private var isMoveChapterByVolumeKey = false

    internal lateinit var linearLayoutManager: LinearLayoutManager

    private var maxHeight = 0

    internal lateinit var prefs: SharedPreferences

    private lateinit var runnable: Runnable
    internal var storyContent: StoryContent? = null
    /**
     * Passed to the Glide loader and to the image bottom sheet; null is turned into an empty
     * string before it reaches the loader.
     */
    internal var requestHeader: String? = ""

    /**
     * Every URL added so far, in order; the image picker sheet indexes into it, while the adapter
     * positions may also count an ad slot.
     */
    internal var listImage = ArrayList<String>()

    private var pagerSnapHelper = PagerSnapHelper()
    private val handler = Handler()
    internal var flagPrevChapter = true
    private val displayMetrics = DisplayMetrics()
    /**
     * Passed on to ImageStoryAdapter unchanged; -1 is only the value before getInstance sets it.
     */
    private var isProVersion = -1

    private val prefsChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
            // Key comparison ignores case, and a null key matches none of these keys, so other
            // preference writes cause no rebuild.
            if (key.equals(CONFIG_MODE, true) || key.equals(CONFIG_DIRECTION, true)
                || key.equals(COLOR_OVERLAY, true)
            ) {
                // doubleChangeConfig lets exactly one matching change be absorbed: the flag is
                // cleared instead of rebuilding, and the next change rebuilds again.
                if (!doubleChangeConfig) {
                    initViewContentStory()
                } else {
                    doubleChangeConfig = false
                }
            }
            if (key.equals(SCREEN_ROTATE, true)) {
                setScreenRotate()
            }
        }
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance of this fragment, not per
         * screen.
         */
        var doubleChangeConfig = false

        fun getInstance(
            storyContent: StoryContent,
            requestHeader: String? = "",
            isProVersion: Int,
            maxHeight: Int
        ): MangaViewReading {
            // The values are written straight into fields rather than into the fragment's
            // arguments Bundle.
            val mangaViewReading = MangaViewReading()
            mangaViewReading.storyContent = storyContent
            mangaViewReading.requestHeader = requestHeader
            mangaViewReading.isProVersion = isProVersion
            mangaViewReading.maxHeight = maxHeight
            return mangaViewReading
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.view_manga_reading_submodule, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun eventClick() {
        // Any drag of the menu sheet is pushed straight back to EXPANDED, so the user can close it
        // only through hideMenu paths, not by swiping it away.
        bottomSheetMenu.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetMenu.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        // Back on the toolbar goes through the activity's normal back handling rather than popping
        // this fragment directly.
        requireView().findViewById<Toolbar>(R.id.toolbar_reading_view).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        requireView().findViewById<ImageView>(R.id.config).setOnClickListener {
            // Each settings dialog writes its choice to prefs; the change listener above then
            // applies it, so nothing here waits for a result.
            ConfigDialog().show(
                requireActivity().supportFragmentManager,
                ConfigDialog::class.java.name
            )
            hideMenu()
        }
        requireView().findViewById<ImageView>(R.id.screen_rotate).setOnClickListener {
            ScreenRotateDialog().show(
                requireActivity().supportFragmentManager,
                ScreenRotateDialog::class.java.name
            )
            hideMenu()
        }
        requireView().findViewById<ImageView>(R.id.light_bulb).setOnClickListener {
            LightBulbDialog().show(
                requireActivity().supportFragmentManager,
                LightBulbDialog::class.java.name
            )
            hideMenu()
        }
        // The arrows send currentChapter plus or minus one; whether that chapter exists is left to
        // the host.
        requireView().findViewById<ImageView>(R.id.next_chapter).setOnClickListener {
            storyContent?.run {
                chapterClick?.onClick(storyContent!!.currentChapter + 1)
            }
        }
        requireView().findViewById<ImageView>(R.id.prev_chapter).setOnClickListener {
            storyContent?.run {
                chapterClick?.onClick(storyContent!!.currentChapter - 1)
            }
        }

        requireView().findViewById<Toolbar>(R.id.toolbar_reading_view)
            .setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    when (item.itemId) {
                        R.id.image_content_story -> {
                            // The picker opens on the current image. In continuous mode, when the
                            // list cannot scroll further down, it opens on the last image, e.g.
                            // the last of 20 images is index 19, because the first visible item
                            // there may still be an earlier page.
                            val imageStoryBottomSheet = ImageStoryBottomSheet(
                                listImage,
                                requestHeader,
                                if ((!requireView().findViewById<RecyclerView>(R.id.recycler_view_image)
                                        .canScrollVertically(1))
                                    && prefs.getInt(CONFIG_MODE, 0) == 0
                                ) {
                                    listImage.lastIndex
                                } else {
                                    // The adapter translates the RecyclerView position into an
                                    // image index, since an ad slot can shift adapter positions.
                                    imageStoryAdapter.getImagePosition(getPositionRecyclerView())
                                },
                                object : ImageStoryBottomSheet.ImageClick {
                                    override fun onClick(position: Int) {
                                        // Jumping to the first or last image arms the matching
                                        // edge flag at once, so the next idle stop at that edge
                                        // changes chapter without the usual first stop. In
                                        // reversed paging (direction 2, mode not 0) the roles of
                                        // first and last swap.
                                        if (position == listImage.lastIndex) {
                                            if (prefs.getInt(
                                                    CONFIG_DIRECTION,
                                                    1
                                                ) == 2 && prefs.getInt(CONFIG_MODE, 0) != 0
                                            ) {
                                                flagPrevChapter = true
                                            } else {
                                                flagNextChapter = true
                                            }
                                        } else if (position == 0) {
                                            if (prefs.getInt(
                                                    CONFIG_DIRECTION,
                                                    1
                                                ) == 2 && prefs.getInt(CONFIG_MODE, 0) != 0
                                            ) {
                                                flagNextChapter = true
                                            } else {
                                                flagPrevChapter = true
                                            }
                                        }
                                        // The chosen image index is mapped back to an adapter
                                        // position before scrolling.
                                        requireView().findViewById<RecyclerView>(R.id.recycler_view_image)
                                            ?.scrollToPosition(imageStoryAdapter.getAdapterPosition(position))
                                    }

                                })
                            imageStoryBottomSheet.show(
                                requireActivity().supportFragmentManager,
                                ImageStoryBottomSheet::class.java.name
                            )
                        }
                        R.id.chapters -> {
                            storyContent?.run {
                                val chapterBottomSheet =
                                    ChaptersBottomSheet.newInstance(storyContent!!,
                                        object : ChaptersBottomSheet.ItemClick {
                                            override fun onClick(position: Int) {
                                                chapterClick?.onClick(position)
                                            }
                                        })

                                chapterBottomSheet.show(
                                    requireActivity().supportFragmentManager,
                                    ChaptersBottomSheet::class.java.name
                                )
                            }
                        }
                        R.id.goto_chapter -> {
                            storyContent?.run {
                                // The dialog's upper bound is the largest chapter index in
                                // listChapterContent, so gaps in numbering do not lower it.
                                val gotoChapterDialog = GotoChapterDialog(Collections.max(
                                    storyContent!!.listChapterContent.map {
                                        it.index
                                    }
                                ), object : GotoChapterDialog.GotoPostion {
                                    override fun onGoto(postion: Int) {
                                        chapterClick?.onClick(postion)
                                    }

                                })
                                gotoChapterDialog.show(
                                    requireActivity().supportFragmentManager,
                                    GotoChapterDialog::class.java.name
                                )
                            }
                        }
                    }
                    return true
                }
            })
        // type 0 is a tap that toggles the menu; any other type is a side-screen tap whose
        // position is the page to move to.
        imageStoryAdapter.itemClick = (object : ImageStoryAdapter.OnClick {
            override fun onClick(position: Int, type: Int) {
                if (type == 0) {
                    toogleBottomSheetMenu()
                } else {

                    // Exceptions here are swallowed, so a tap arriving while the view is gone has
                    // no effect.
                    try {
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_image)
                            .smoothScrollToPosition(position)
                        // A target past the last adapter position means the tap went beyond the
                        // end. Example: 12 items give a last position of 11, and a target of 12
                        // asks for the next chapter.
                        if (position > getLastPositionRecyclerView()) {
                            isMoveChapterByClickSideScreen = true
                            storyContent?.run {
                                chapterClick?.onClick(storyContent!!.currentChapter + 1)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        })
        // Only a completed download (done true) swaps the loading overlay and progress bar for the
        // image list; false changes nothing.
        imageStoryAdapter.onDownload = (object : ImageStoryAdapter.OnLoaded {
            override fun onLoaded(done: Boolean) {
                if (done) {
                    requireView().findViewById<RelativeLayout>(R.id.view_loading_chapter)
                        ?.visibility = View.INVISIBLE
                    requireView().findViewById<ProgressBar>(R.id.loading_content_story)?.visibility =
                        View.INVISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_image)?.visibility =
                        View.VISIBLE
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.recycler_view_image).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {


                // Edge checks run only when scrolling settles (idle), so a fling that passes the
                // edge does not trigger until it stops.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    Log.d("stateRCV", "newstate: $newState")
                    super.onScrollStateChanged(recyclerView, newState)
                    // Continuous mode only checks the bottom edge when scrolling stops (idle);
                    // reaching the top does nothing.
                    if (prefs.getInt(CONFIG_MODE, 0) == 0) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (!recyclerView.canScrollVertically(1)) {
                                handleNextChapter()

                            } else if (!recyclerView.canScrollVertically(-1)) {
                            }
                        }
                    } else {
                        // Direction 0 in paging mode is vertical paging; any other value is
                        // horizontal, where both edges are checked.
                        if (prefs.getInt(CONFIG_DIRECTION, 1) == 0) {

                            // firstDragging suppresses the edge check until the first drag (dragging
                            // state) has started in vertical paging.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE && !firstDragging) {
                                if (!recyclerView.canScrollVertically(1)) {
                                    handleNextChapter()
                                } else if (!recyclerView.canScrollVertically(-1)) {
                                }
                            }
                            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                                firstDragging = false
                            }
                        } else {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (!recyclerView.canScrollHorizontally(1)) {
                                    handleNextChapter()
                                } else if (!recyclerView.canScrollHorizontally(-1)) {
                                    handlePrevChapter()

                                }
                            }
                        }
                    }
                }

                // The sign of dx or dy gives the movement: moving back disarms the next-chapter
                // flag and moving forward disarms the previous one, so the two-stop rule restarts
                // after any reverse movement.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    try {
                        super.onScrolled(recyclerView, dx, dy)
                        // Disarm flagNextChapter on a backward move.
                        if (dy < 0 || dx < 0) {
                            flagNextChapter = false
                        }
                        if (dy > 0 || dx > 0) {
                            flagPrevChapter = false
                        }
                    } catch (e: OutOfMemoryError) {
                        Log.e(
                            MangaViewReading::class.java.simpleName,
                            "OutOfMemoryError: yes",
                            e
                        )
                    }
                }
            })
    }

    /**
     * The last adapter position (the ad slot counts); -1 when no images have been added yet.
     */
    internal fun getLastPositionRecyclerView(): Int {
        return imageStoryAdapter.itemCount - 1
    }

    /**
     * Returns the first visible adapter position, 0 before any layout manager exists, and
     * RecyclerView.NO_POSITION (-1) when nothing is visible.
     */
    internal fun getPositionRecyclerView(): Int {
        return if (::linearLayoutManager.isInitialized) {
            linearLayoutManager.findFirstVisibleItemPosition()
        } else {
            0
        }
    }

    /**
     * Called at an end edge. When the flag is already armed it may ask for the next chapter; in
     * every case it ends with the flag armed, so an unarmed first stop only arms it.
     */
    private fun handleNextChapter() {
        if (flagNextChapter) {
            flagNextChapter = false
            if (!isMoveChapterByVolumeKey && (!isMoveChapterByClickSideScreen)) {
                Log.d("stateRCV", "next")
                // Normal paging (mode 1, direction not 2) and continuous mode (mode 0) both move
                // on. Reversed paging and mode values other than 0 and 1 do not move on from this
                // edge.
                if ((prefs.getInt(CONFIG_DIRECTION, 1) != 2)
                    && (prefs.getInt(CONFIG_MODE, 0) == 1)
                ) {
                    storyContent?.run {
                        chapterClick?.onClick(storyContent!!.currentChapter + 1)
                    }
                } else {
                    if (prefs.getInt(CONFIG_MODE, 0) != 0) {
                        flagNextChapter = true
                    } else {
                        storyContent?.run {
                            chapterClick?.onClick(storyContent!!.currentChapter + 1)
                        }
                    }
                }
            }
        }
        // Re-arm flagNextChapter in every case.
        flagNextChapter = true
    }

    /**
     * Called only from horizontal paging at the start edge. With the flag armed it asks for the
     * next chapter only when direction is 2 and mode is 1; it always ends with the flag re-armed.
     */
    private fun handlePrevChapter() {
        if (flagPrevChapter) {
            flagPrevChapter = false
            if (!isMoveChapterByVolumeKey && (!isMoveChapterByClickSideScreen)) {
                Log.d("stateRCV", "prev")
                // With reversed paging the start edge leads on to the next chapter
                if (prefs.getInt(CONFIG_DIRECTION, 1) == 2) {
                    if (prefs.getInt(CONFIG_MODE, 0) == 1) {
                        storyContent?.run {
                            chapterClick?.onClick(storyContent!!.currentChapter + 1)
                        }
                    }
                }
            }
        }
        // Re-arm flagPrevChapter in every case.
        flagPrevChapter = true
    }

    /**
     * Both members used here are set in onViewCreated, by the prefs assignment and by
     * loadingContentStory.
     */
    override fun onDestroy() {
        super.onDestroy()
        prefs.unregisterOnSharedPreferenceChangeListener(prefsChangeListener)
        // Removing the posted runnable stops pending progress updates from reaching a destroyed
        // view.
        handler.removeCallbacks(runnable)

    }

    /**
     * Hides the sheet and slides the app bar up by 56dp converted with the system density, e.g. 56
     * × 2.75 = 154 pixels over 150ms.
     */
    private fun hideMenu() {
        bottomSheetMenu.state = BottomSheetBehavior.STATE_HIDDEN
        requireView().findViewById<AppBarLayout>(R.id.appbar_reading_view)?.animate()
            ?.translationY(-56 * Resources.getSystem().displayMetrics.density)
            ?.setDuration(150)
    }

    /**
     * Sets the starting edge flags for a new layout. Only reversed paging starts with the
     * next-chapter flag armed; all other setups start with the previous-chapter flag armed. The
     * volume-key marker is cleared here, but the side-tap marker is not.
     */
    private fun initFlagMoveChapter() {
        if (prefs.getInt(CONFIG_DIRECTION, 1) == 2) {
            if (prefs.getInt(CONFIG_MODE, 0) != 0) {
                flagPrevChapter = false
                flagNextChapter = true
            } else {
                flagPrevChapter = true
                flagNextChapter = false
            }
        } else {
            flagPrevChapter = true
            flagNextChapter = false
        }
        firstDragging = false
        isMoveChapterByVolumeKey = false
    }

    /**
     * Rebuilds the layout manager and snap behaviour from prefs, then scrolls back to the item
     * that was first visible before the rebuild.
     */
    private fun initViewContentStory() {
        initFlagMoveChapter()
        // Read before the layout manager is replaced, because the new one has no position yet.
        val lastPositionRecyclerView = getPositionRecyclerView()
        if (prefs.getInt(CONFIG_MODE, 0) == 0) {
            linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            linearLayoutManager.reverseLayout = false

            // PagerSnapHelper refuses to attach to a RecyclerView that already has a fling
            // listener, so the listener is cleared before any attach or detach.
            requireView().findViewById<RecyclerView>(R.id.recycler_view_image)
                .onFlingListener = null
            pagerSnapHelper.attachToRecyclerView(null)
        } else {
            linearLayoutManager = if (prefs.getInt(CONFIG_DIRECTION, 1) == 0) {
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            } else {
                LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            }
            linearLayoutManager.reverseLayout = prefs.getInt(CONFIG_DIRECTION, 1) == 2
            requireView().findViewById<RecyclerView>(R.id.recycler_view_image)
                .onFlingListener = null
            // A new helper is made on each rebuild, and the cleared fling listener above lets it
            // attach again.
            pagerSnapHelper = PagerSnapHelper()
            pagerSnapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recycler_view_image))
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_view_image)
            .layoutManager = linearLayoutManager
        // Without a stored overlay colour the first entry of LightBulbDialog.listColorOverlay is
        // used.
        imageStoryAdapter.updateColor(prefs.getInt(COLOR_OVERLAY, LightBulbDialog.listColorOverlay[0]))
        // Restores the saved position, which is 0 on the first call because no layout manager
        // existed yet.
        requireView().findViewById<RecyclerView>(R.id.recycler_view_image)
            .scrollToPosition(lastPositionRecyclerView)
    }

    /**
     * Fakes loading progress until the adapter reports the images as downloaded.
     */
    private fun loadingContentStory() {
        requireView().findViewById<ProgressBar>(R.id.loading_content_story).progress = 0
        // Kept in a field so onDestroy can remove copies still queued on the handler; the
        // background loop only posts it, so the progress bar changes on the main thread.
        runnable = Runnable {
            view?.findViewById<ProgressBar>(R.id.loading_content_story)?.incrementProgressBy(25)
        }

        // The loop raises progress by 25 every 25ms until 9600 (or the bar's maximum, if lower)
        // and stops once the view is gone.
        Thread(Runnable {
            while (view?.findViewById<ProgressBar>(R.id.loading_content_story)?.run { progress < minOf(max, 100 * 96) } == true) {
                handler.post(runnable)
                Thread.sleep(25)
            }
        }).start()
    }

    /**
     * Setup order matters: the image loader and prefs come first, the adapter needs prefs,
     * initViewContentStory needs the adapter, and eventClick needs all of them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The image loader is configured with the request header for this reader.
        BigImageViewer.initialize(AppGlideLoader.init(requireContext(), requestHeader ?: ""))
        // prefs is assigned only when a context exists; the code below uses it unconditionally.
        context?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)?.run {
            prefs = this
            prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener)
        }
        loadingContentStory()
        requireView().findViewById<Toolbar>(R.id.toolbar_reading_view)
            .inflateMenu(R.menu.menu_reading_view)
        requireView().findViewById<Toolbar>(R.id.toolbar_reading_view)
            .setTitle("#${storyContent?.currentChapter}")
        bottomSheetMenu =
            BottomSheetBehavior.from(requireView().findViewById<ConstraintLayout>(R.id.view_menu_bottom))
        bottomSheetMenu.state = BottomSheetBehavior.STATE_HIDDEN

        // The previous arrow is hidden on chapter 1, and the next arrow when the current chapter
        // equals the index of the last entry in listChapterContent.
        if (storyContent?.currentChapter == 1) {
            val prevImageView = requireView().findViewById<ImageView>(R.id.prev_chapter)
            prevImageView.visibility = View.INVISIBLE
        }
        if (!storyContent?.listChapterContent.isNullOrEmpty()) {
            if (storyContent?.currentChapter == storyContent?.listChapterContent?.last()?.index) {
                val nextImageView = requireView().findViewById<ImageView>(R.id.next_chapter)
                nextImageView.visibility = View.INVISIBLE
            }
        }
        // Uses the saved brightness, else the system setting (0–255, default 128); if reading it
        // throws, 128 is used.
        try {
            requireActivity().contentResolver.run {
                setBrightness(
                    requireActivity(), prefs.getInt(
                        BRIGHTNESS, Settings.System.getInt(
                            this,
                            Settings.System.SCREEN_BRIGHTNESS, 128
                        )
                    )
                )
            }
        } catch (_: Exception) {
            setBrightness(requireActivity(), 128)
        }
        (context as AppCompatActivity).windowManager
            .defaultDisplay.getMetrics(displayMetrics)

        // isProVersion and maxHeight are passed to the adapter as received from getInstance.
        imageStoryAdapter = ImageStoryAdapter(prefs, isProVersion, maxHeight)
        requireView().findViewById<RecyclerView>(R.id.recycler_view_image)
            .adapter = imageStoryAdapter
        // Keeps up to 20 off-screen page views ready so scrolling back does not rebind them.
        requireView().findViewById<RecyclerView>(R.id.recycler_view_image).setItemViewCacheSize(20)
        initViewContentStory()

        // The menu starts shown for 800ms, then slides away unless the view is gone by then.
        Handler().postDelayed({
            if (this@MangaViewReading.view != null) hideMenu()
        }, 800)

        eventClick()
    }

    /**
     * Changes only this window's brightness, not the system setting: the 0–255 value is scaled to
     * 0–1, e.g. 128 / 255 ≈ 0.50.
     */
    private fun setBrightness(activity: Activity, brightness: Int) {
        activity.window.attributes = activity.window.attributes.apply {
            screenBrightness = brightness.toFloat() / 255
        }
    }

    /**
     * Rotation value 0 follows the user's setting, 1 locks portrait, and any other value locks
     * landscape.
     */
    private fun setScreenRotate() {
        when (prefs.getInt(SCREEN_ROTATE, 0)) {
            0 -> {
                requireActivity().requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_USER
            }
            1 -> {
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            else -> {
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

        }

    }


    /**
     * Expands the sheet and slides the app bar back to its resting position.
     */
    private fun showMenu() {
        bottomSheetMenu.state = BottomSheetBehavior.STATE_EXPANDED
        requireView().findViewById<AppBarLayout>(R.id.appbar_reading_view)?.animate()
            ?.translationY(0F)
            ?.setDuration(150)
    }

    /**
     * Only the EXPANDED and HIDDEN states toggle; a tap during any other state (settling,
     * collapsed) is ignored.
     */
    private fun toogleBottomSheetMenu() {

        when (bottomSheetMenu.state) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                hideMenu()
            }
            BottomSheetBehavior.STATE_HIDDEN -> {
                showMenu()
            }
        }
    }

    /**
     * listImage keeps every URL for the picker, while the adapter receives only this batch,
     * wrapped as Image.
     */
    fun addListImage(list: List<String>) {
        // All new URLs are prefetched before they are shown.
        BigImageViewer.prefetch(*list.map { Uri.parse(it) }.toTypedArray())
        listImage.addAll(list)
        imageStoryAdapter.updateListImage(list.map {
            Image(it)
        })
    }

    /**
     * A null view removes the adapter's ad slot; otherwise the view is added with the given type
     * string.
     */
    fun addViewAd(viewAd: View?, type: String = "") {
        viewAd?.run {
            imageStoryAdapter.addViewAd(this, type)
        } ?: kotlin.run {
            imageStoryAdapter.removeViewAd()
        }
    }

    /**
     * Scrolls to the item after the first visible one. If that target is past the last adapter
     * position, e.g. first visible 9 of 10 items gives target 10 > 9, it marks a volume-key move
     * and asks for the next chapter.
     */
    fun nextPage() {
        requireView().findViewById<RecyclerView>(R.id.recycler_view_image)
            .smoothScrollToPosition(getPositionRecyclerView() + 1)
        if (getPositionRecyclerView() + 1 > getLastPositionRecyclerView()) {
            isMoveChapterByVolumeKey = true
            storyContent?.run {
                chapterClick?.onClick(storyContent!!.currentChapter + 1)
            }
        }
    }

    /**
     * Scrolls to the item before the first visible one; any exception from the scroll is
     * swallowed.
     */
    fun prevPage() {
        try {
            requireView().findViewById<RecyclerView>(R.id.recycler_view_image).smoothScrollToPosition(
                getPositionRecyclerView() - 1
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Receives a chapter number to open: currentChapter plus or minus one from the arrows, edges,
     * taps and keys, the value reported by ChaptersBottomSheet, or the number entered in
     * GotoChapterDialog.
     */
    interface ChapterClick {
        fun onClick(position: Int)
    }
}
