/*
 * Turns a list of Story objects into RecyclerView rows of three kinds: story rows, a loading row,
 * and blank rows for invalid stories. The list is replaced with updateListStory or extended with
 * addListStory, and addViewLoading/removeViewLoading add and drop a trailing placeholder while
 * more data loads. Long presses toggle row selection, which is kept as positions in selectedIndex
 * and read back through getSelectedItem. A tap opens the story detail screen, sometimes after an
 * ad, or passes the story to itemClick, depending on type. The new-chapter dot compares each story
 * with the list given to addFavoritesNewUpdate.
 */
package com.android.apps.components.adapter.recyclerview

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.android.apps.R
import com.android.apps.model.Story
import com.android.apps.utils.ads.AdsUtils
import com.android.apps.utils.fragment.push
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.isPro
import com.android.apps.views.fragments.storydetail.StoryDetailFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/**
 * A type of 0 makes taps open the detail screen, and any other value sends them to itemClick.
 * showDetailInfo shows or hides the view and chapter texts. onLongClickSelect turns the dot into a
 * selection tick.
 */
@Suppress("MemberVisibilityCanBePrivate")
class ListStoryAdapter(
    private var type: Int = 0,
    var showDetailInfo: Boolean = true,
    var onLongClickSelect: Boolean = false,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var itemClick: OnClick? = null

    /**
     * Holds both real stories and the loading placeholder, so adapter positions index it directly.
     */
    private val listStory = arrayListOf<Story>()
    /**
     * Until addFavoritesNewUpdate is called, this refers to listStory itself, so lookups match
     * against the displayed stories.
     */
    private var favoritesNewUpdate: List<Story> = listStory
    /**
     * Holds adapter positions, not stories. It is cleared by updateListStory but not by
     * addListStory.
     */
    val selectedIndex = mutableListOf<Int>()

    /**
     * Matches URLs ignoring case and takes the first hit. It returns 0 when nothing matches, so
     * the dot stays hidden for any non-negative chapterCount.
     */
    private fun getChapterCountFromFavoritesNewUpdate(url: String): Int {
        return favoritesNewUpdate.firstOrNull { it.url.equals(url, ignoreCase = true) }?.chapterCount ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The validity check runs first, so an invalid story named "loading" still gets Int.MIN_VALUE
     * and becomes a blank row.
     */
    override fun getItemViewType(position: Int): Int {
        val story = listStory[position]
        return when {
            !story.isValid -> Int.MIN_VALUE
            story.name == "loading" -> VIEW_TYPE_LOADING
            else -> VIEW_TYPE_ITEM
        }
    }

    /**
     * Clears the selection as well, because the old positions would otherwise point at different
     * stories.
     */
    fun updateListStory(data: List<Story>) {
        listStory.clear()
        listStory.addAll(data)
        selectedIndex.clear()
        notifyDataSetChanged()
    }

    fun updateType(data: Int) {
        type = data
    }

    private fun gotoStoryDetail(context: Context, story: Story) {
        (context as AppCompatActivity).supportFragmentManager.push(
            StoryDetailFragment.getInstance(story), 0, 0, R.id.main, true
        )
    }

    /**
     * Adds or removes the position based on the view's current selected state. notifyItemChanged
     * then rebinds the row, and the rebind sets isSelected from selectedIndex. remove takes the
     * Int value here, not an index.
     */
    private fun selectItem(itemView: View, index: Int) {
        if (!itemView.isSelected) {
            selectedIndex.add(index)
        } else {
            selectedIndex.remove(index)
        }
        notifyItemChanged(index)
    }

    /**
     * Positions past the end are skipped through getOrNull, and stories come back in the order
     * they were selected.
     */
    fun getSelectedItem(): MutableList<Story> {
        val listSelect = arrayListOf<Story>()
        selectedIndex.forEach {
            listStory.getOrNull(it)?.run(listSelect::add)
        }
        return listSelect
    }

    /**
     * Int.MIN_VALUE rows get an empty View, and onBindViewHolder binds nothing to them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ITEM -> ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_story, parent, false)
            )
            VIEW_TYPE_LOADING -> LoadingHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
            )
            else -> object : RecyclerView.ViewHolder(View(parent.context)) {}
        }
    }

    override fun getItemCount(): Int {
        return if (listStory.isNotEmpty()) listStory.size else 0
    }

    /**
     * With 10 stories, the placeholder goes to index 10 and notifyItemInserted(10) is sent.
     */
    fun addViewLoading() {
        // A story named "loading" stands for the loading row
        listStory.add(Story("loading"))
        notifyItemInserted(itemCount - 1)
    }

    /**
     * Acts only when the last entry is the placeholder. After removeAt, itemCount is one lower, so
     * notifyItemRemoved(itemCount) reports the old last index: 11 rows means index 10 is removed
     * and reported.
     */
    fun removeViewLoading() {
        if (listStory.size > 0 && listStory[itemCount - 1].name == "loading") {
            listStory.removeAt(itemCount - 1)
            notifyItemRemoved(itemCount)
        }
    }


    /**
     * The insert starts at the old size. With 5 rows and 3 new stories, positions 5 to 7 are
     * reported.
     */
    fun addListStory(list: List<Story>) {
        val positionStart = if (itemCount > 0) itemCount else 0
        listStory.addAll(list)
        notifyItemRangeInserted(positionStart, list.size)
    }

    /**
     * Only swaps the reference and sends no notify, so dots change when rows are next bound.
     */
    fun addFavoritesNewUpdate(data: List<Story>) {
        favoritesNewUpdate = data
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ViewHolder -> {
                holder.itemView.apply {
                    // Recycled views keep their old state, so selection is restored from
                    // selectedIndex on every bind.
                    this.isSelected = selectedIndex.contains(position)
                    val story = listStory[position]

                    val uri = Uri.parse(story.url)
                    val root = uri.scheme + "://" + uri.host


                    Glide.with(this.context)
                        .load(
                            GlideUrl(
                                story.thumbnail,
                                LazyHeaders.Builder()
                                    .addHeader("referer", root)
                                    .build()
                            )
                        ).placeholder(R.drawable.error_thumbnail)
                        .apply(
                            RequestOptions().transforms(
                                CenterCrop(),
                                RoundedCorners(24)
                            )
                        )
                        .into(findViewById<ImageView>(R.id.thumbnail_story))

                    findViewById<TextView>(R.id.name_story).text = story.name

                    // The view text is hidden again below when story.view is empty, even if
                    // showDetailInfo is true.
                    findViewById<TextView>(R.id.view_story).visibility =
                        if (showDetailInfo) View.VISIBLE else View.GONE
                    findViewById<TextView>(R.id.chapter_story).visibility =
                        if (showDetailInfo) View.VISIBLE else View.GONE
                    findViewById<TextView>(R.id.chapter_story).text = story.lastedChapter

                    if (story.view.isNotEmpty()) {
                        findViewById<TextView>(R.id.view_story).text = story.view
                    } else {
                        findViewById<TextView>(R.id.view_story).visibility = View.GONE
                    }
                    // In selection mode the dot shows a tick on selected rows. Otherwise it marks
                    // stories whose favorites entry has more chapters.
                    if (onLongClickSelect) {
                        if (this.isSelected) {
                            findViewById<ImageView>(R.id.dot).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.dot).setImageResource(R.drawable.tick)
                        } else {
                            findViewById<ImageView>(R.id.dot).visibility = View.GONE
                            findViewById<ImageView>(R.id.dot).setImageResource(R.drawable.dot)
                        }
                    } else {
                        // For example, chapterCount 12 against a favorites count of 15 shows the
                        // dot.
                        if (story.chapterCount < getChapterCountFromFavoritesNewUpdate(story.url)) {
                            findViewById<ImageView>(R.id.dot).visibility = View.VISIBLE
                        } else {
                            findViewById<ImageView>(R.id.dot).visibility = View.GONE
                        }
                    }
                    // Checks run in order. First, in selection mode with at least one selection, a
                    // tap toggles the row. Next, type 0 opens the detail screen, and non-pro users
                    // may see an ad first, with the screen opening in the ad callback. Any other
                    // type goes to itemClick.
                    setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            if (onLongClickSelect && selectedIndex.isNotEmpty()) {
                                selectItem(this@apply, position)
                            } else if (type == 0) {
                                if (!Preferences.default.isPro && AdsUtils.isValidToShowAd()) {
                                    view?.context?.let { AdsUtils.showAd(it) {
                                        gotoStoryDetail(this@apply.context, story)
                                    } }
                                } else {
                                    gotoStoryDetail(this@apply.context, story)
                                }
                            } else {
                                this@ListStoryAdapter.itemClick?.clickItem(story)
                            }
                        }
                    })
                    // Always toggles selection and consumes the event, whatever onLongClickSelect
                    // is.
                    setOnLongClickListener(object : View.OnLongClickListener {
                        override fun onLongClick(view: View?): Boolean {
                            selectItem(this@apply, position)
                            return true
                        }
                    })
                }
            }
        }
    }

    companion object {

        /**
         * Int.MIN_VALUE from getItemViewType acts as a third view type, for invalid stories.
         */
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_LOADING = 1
    }

    /**
     * Receives taps when type is not 0.
     */
    interface OnClick {
        fun clickItem(data: Story)
    }
}
