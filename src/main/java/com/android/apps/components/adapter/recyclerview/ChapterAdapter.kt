/*
 * Lists a Story's chapters in a RecyclerView, either as full rows with name and date or as compact
 * numbered cells, chosen by VIEW_TYPE. The adapter stays in sync with Realm by listening to both
 * the managed Story object and its chapters list. Each bind marks a chapter as downloaded if a
 * folder named from the md5 of the story URL and the chapter index exists in the app's files
 * directory. It also highlights the story's currentChapter and can show a lock icon on later
 * chapters. A click makes sure the story is in Realm history, re-registers listeners and reports
 * the story with the chapter index to clickItem. Listeners are removed on detach.
 */
package com.android.apps.components.adapter.recyclerview

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.apps.R
import com.android.apps.extensions.md5
import com.android.apps.model.Chapter
import com.android.apps.model.Story
import com.android.apps.realm.addHistory
import com.android.apps.realm.isExistsStoryInHistory
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.views.fragments.storydetail.StoryDetailFragment

import io.realm.RealmList
import io.realm.RealmObjectChangeListener
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm

import java.io.File

/**
 * VIEW_TYPE 0 selects the item_chapter layout, and any other value selects item_position_chapter.
 * lockFrom counts from 1 and -1 turns locking off. For example, lockFrom 5 locks positions 4 and
 * up unless a chapter is downloaded.
 */
class ChapterAdapter(story: Story, private val realm: Realm, var VIEW_TYPE: Int = 0, private var lock: Boolean = false, private var lockFrom: Int = -1) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    OrderedRealmCollectionChangeListener<RealmList<Chapter>>, RealmObjectChangeListener<Story> {
    var clickItem: OnClick? = null
    private var story: Story = story

    /**
     * These are row kinds returned by getItemViewType, which is separate from the public VIEW_TYPE
     * layout choice.
     */
    companion object{
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    /**
     * Registration only takes effect when the story passed in is managed by Realm.
     */
    init {
        addChangeListener()
    }

    val isLocked: Boolean
        get() = lock

    override fun getItemCount(): Int {
        return if(story.chapters.isNullOrEmpty()) 0 else{
            story.chapters.size
        }
    }

    /**
     * A chapter named exactly "Loading" is drawn as a progress row rather than a chapter.
     */
    override fun getItemViewType(position: Int): Int {
        return if(story.chapters[position]?.chapterName == "Loading") VIEW_TYPE_LOADING else VIEW_TYPE_ITEM

    }

    @SuppressLint("SetTextI18n")
    @Suppress("BlockingMethodInNonBlockingContext")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // LoadingHolder rows need no binding, so they skip all of this.
        if (holder is ViewHolder) {
            holder.itemView.apply {
                val chapter = story.chapters[position] ?: return

                var isDownloaded = false
                // Only the folder's existence is checked, not its contents.
                val directory = File(context.filesDir, "${md5(story.url)}/chapter_${chapter.index}")
                if (directory.exists()) {
                    isDownloaded = true
                }

                if (VIEW_TYPE == 0) {
                    if (isDownloaded) findViewById<ImageView>(R.id.icon_downloaded).visibility =
                        View.VISIBLE
                    else findViewById<ImageView>(R.id.icon_downloaded).visibility = View.INVISIBLE
                    // The drawable is reset on every bind, because the lock branch below may have
                    // swapped it on a recycled row.
                    findViewById<ImageView>(R.id.icon_downloaded).setImageResource(R.drawable.ic_downloaded)

                    if (chapter.index == story.currentChapter){
                        findViewById<TextView>(R.id.chapter_name)
                            .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                        findViewById<TextView>(R.id.date_update)
                            .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    }else{
                        // THEME 0 gives black text and any other value gives white. This must be
                        // set each time so that a recycled row loses an earlier accent color.
                        if (Preferences.default["THEME", 0] == 0) {
                            findViewById<TextView>(R.id.chapter_name)
                                .setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
                            findViewById<TextView>(R.id.date_update)
                                .setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
                        } else {
                            findViewById<TextView>(R.id.chapter_name)
                                .setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                            findViewById<TextView>(R.id.date_update)
                                .setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                        }
                    }
                    findViewById<TextView>(R.id.chapter_name).text = chapter.chapterName
                    findViewById<TextView>(R.id.date_update).text = chapter.dateUpdate

                    // A chapter is locked only when locking is on, lockFrom is set, the chapter is
                    // not downloaded and its 1-based position reaches lockFrom.
                    if(lock && lockFrom > -1 && !isDownloaded && position + 1 >= lockFrom){
                        findViewById<ImageView>(R.id.icon_downloaded).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.icon_downloaded)
                            .setImageResource(R.drawable.baseline_lock_red_600_24dp)
                    }

                } else {
                    if (isDownloaded) findViewById<RelativeLayout>(R.id.view_downloaded).visibility =
                        View.VISIBLE
                    else findViewById<RelativeLayout>(R.id.view_downloaded).visibility =
                        View.INVISIBLE
                    findViewById<ImageView>(R.id.image_downloaded).setImageResource(R.drawable.ic_downloaded)

                    if (chapter.index == story.currentChapter){
                        findViewById<TextView>(R.id.position_chapter)
                            .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    }else{
                        if (Preferences.default["THEME", 0] == 0) {
                            findViewById<TextView>(R.id.position_chapter)
                                .setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
                        } else {
                            findViewById<TextView>(R.id.position_chapter)
                                .setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                        }
                    }

                    findViewById<TextView>(R.id.position_chapter).text = "#${chapter.index}"
                    if(lock && lockFrom > -1 && !isDownloaded && position + 1 >= lockFrom){
                        findViewById<RelativeLayout>(R.id.view_downloaded).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.image_downloaded)
                            .setImageResource(R.drawable.baseline_lock_red_600_24dp)
                    }
                }

                // The click does nothing unless the IS_SUPPORT_COUNTRY_CODE preference is true.
                setOnClickListener {
                    if(Preferences.default["IS_SUPPORT_COUNTRY_CODE", false]){
                        if (!realm.isExistsStoryInHistory(story.url)) {
                            // addHistory returns the history object, which replaces story so that
                            // later listeners and callbacks use it.
                            story = realm.addHistory(story)
                        }
                        // Registers on the current story, which may now be the object returned
                        // from history.
                        addChangeListener()
                        StoryDetailFragment.detailFragment?.addChangeListener(story)
                        clickItem?.onClick(story, chapter.index)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Loading and unknown view types both inflate item_loading.
        return when (viewType) {
            VIEW_TYPE_ITEM -> {
                if (VIEW_TYPE == 0) {
                    ViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_chapter, parent, false)
                    )
                } else {
                    ViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_position_chapter, parent, false)
                    )
                }
            }
            VIEW_TYPE_LOADING -> {
                LoadingHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_loading, parent, false)
                )
            }
            else -> {
                LoadingHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_loading, parent, false)
                )
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Listeners could only have been added to a managed story, so the removal is limited to
        // that case.
        if(story.isManaged){
            story.removeChangeListener(this)
            story.chapters.removeChangeListener(this)
        }
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    inner class LoadingHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    interface OnClick{
        fun onClick(data: Story, position: Int)
    }

    /**
     * Deletion ranges are notified from last to first, so removing an earlier range does not shift
     * the indices of later ones. For example, with ranges at 2 and 7, the range at 7 goes first.
     * Insertions and changes follow in ascending order.
     */
    override fun onChange(element: RealmList<Chapter>, changeSet: OrderedCollectionChangeSet) {
        val deletions = changeSet.deletionRanges
        var i = deletions.size - 1
        while (i >= 0) {
            val range = deletions[i]
            notifyItemRangeRemoved(range.startIndex, range.length)
            i--

        }
        for (range in changeSet.insertionRanges) {
            notifyItemRangeInserted(range.startIndex, range.length)
        }
        for (range in changeSet.changeRanges) {
            notifyItemRangeChanged(range.startIndex, range.length)
        }
    }

    /**
     * Replaces story before registering, so both onChange callbacks and later binds refer to
     * newStory.
     */
    fun addChangeListener(newStory: Story) {
        story = newStory
        if (newStory.isManaged) {
            story.addChangeListener(this)
            story.chapters.addChangeListener(this)
        }
    }

    fun addChangeListener() {
        if (story.isManaged) {
            story.addChangeListener(this)
            story.chapters.addChangeListener(this)
        }
    }

    /**
     * Clears the lock and rebinds every row, so lock icons give way to the normal icon state.
     */
    fun unlock() {
        lock = false
        notifyDataSetChanged()
    }

    override fun onChange(story: Story, changes: ObjectChangeSet?) {
        // Only a change to currentChapter triggers a full refresh, since that field decides which
        // row is highlighted; list changes arrive through the other onChange.
        if (changes != null && changes.isFieldChanged("currentChapter")){
            notifyDataSetChanged()
        }
    }
}
