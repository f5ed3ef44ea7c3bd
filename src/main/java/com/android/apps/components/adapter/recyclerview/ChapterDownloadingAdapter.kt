/*
 * Lists chapter downloads straight from a live Realm query and keeps the rows in step with it. The
 * adapter registers itself as the query's change listener when it is built. From then on, each
 * Realm write that changes the results is turned into ranged RecyclerView notifications in
 * onChange. Each row shows the story thumbnail through Glide, a chapter label and the entry's
 * progress value. Its cancel button hands the bound RealmDownload to
 * DownloadChapterWorker.cancelDownload.
 */
package com.android.apps.components.adapter.recyclerview

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.extensions.DownloadChapterWorker
import com.android.apps.model.RealmDownload
import com.bumptech.glide.Glide
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

class ChapterDownloadingAdapter(
    private val realmResults: RealmResults<RealmDownload>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), OrderedRealmCollectionChangeListener<RealmResults<RealmDownload>> {

    /**
     * Registration happens at construction, so changes are reported even before the adapter is set
     * on a list.
     */
    init {
        addChangeListener()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private fun addChangeListener() {
        realmResults.addChangeListener(this)
    }

    override fun getItemCount(): Int {
        return realmResults.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder.itemView) {

            // The indexed get is nullable; on null the row is not rebound.
            realmResults[position]?.run {
                // Glide.with(View) ties the image load to this item view.
                Glide.with(this@with).load(thumbnailStory).into(thumbnail_story_downloading)
                chapter_index_downloading.text = "Chapter $chapterIndex ($nameStory)"
                progress_downloading.progress = progress
                cancel_download.setOnClickListener {
                    // Passes the same Realm object that is bound to the row, not a copy built
                    // here.
                    DownloadChapterWorker.cancelDownload(holder.itemView.context, this)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter_downloading, parent, false)
        return ViewHolder(view)
    }

    override fun onChange(t: RealmResults<RealmDownload>, changeSet: OrderedCollectionChangeSet) {
        // For deletions, the adapter has to be notified in reverse order.
        val deletions = changeSet.deletionRanges
        // Removing the later ranges first keeps the earlier start indexes valid. For example, with
        // deletions at 1 and at 4–5, removing 4–5 first leaves index 1 where it was.
        for (i in deletions.indices.reversed()) {
            val range = deletions[i]
            notifyItemRangeRemoved(range.startIndex, range.length)
        }
        // Insertions, and the changes after them, use indexes in the updated results, so they are
        // sent after all removals.
        for (range in changeSet.insertionRanges)
            notifyItemRangeInserted(range.startIndex, range.length)
        for (range in changeSet.changeRanges)
            notifyItemRangeChanged(range.startIndex, range.length)
    }
}

// The views of item_chapter_downloading, looked up by id.
private val View.thumbnail_story_downloading: android.widget.ImageView get() = findViewById(R.id.thumbnail_story_downloading)
private val View.chapter_index_downloading: android.widget.TextView get() = findViewById(R.id.chapter_index_downloading)
private val View.progress_downloading: android.widget.ProgressBar get() = findViewById(R.id.progress_downloading)
private val View.cancel_download: View get() = findViewById(R.id.cancel_download)
