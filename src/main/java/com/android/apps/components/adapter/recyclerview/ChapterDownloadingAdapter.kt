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
import io.realm.i0
import io.realm.s
import io.realm.t
import kotlinx.android.synthetic.main.item_chapter_downloading.view.*

class ChapterDownloadingAdapter(
    private val realmResults: i0<RealmDownload>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), t<i0<RealmDownload>> {

    // Registers as a change listener at construction, so row updates follow the live results
    // without any call from the caller.
    init {
        addChangeListener()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private fun addChangeListener() {
        realmResults.a(this)
    }

    override fun getItemCount(): Int {
        return realmResults.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder.itemView) {

            // A null entry at this position leaves the recycled row showing whatever it held
            // before.
            realmResults[position]?.run {
                Glide.with(this@with).load(thumbnailStory).into(thumbnail_story_downloading)
                chapter_index_downloading.text = "Chapter $chapterIndex ($nameStory)"
                progress_downloading.progress = progress
                cancel_download.setOnClickListener {
                    // Passes this entry to the worker; the row disappears only when the results
                    // change and onChange reports a deletion.
                    DownloadChapterWorker.cancelDownload(holder.itemView.context, this)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context).inflate(R.layout.item_chapter_downloading, parent, false)
        return ViewHolder(inflater)
    }

    override fun onChange(t: i0<RealmDownload>, changeSet: s) {
        // For deletions, the adapter has to be notified in reverse order.
        val deletions = changeSet.c()
        // Removing from the end first keeps the start indices of earlier ranges valid; for
        // example, removing 5..6 before 1..2 leaves index 5 unchanged.
        for (i in deletions.indices.reversed()) {
            val range = deletions[i]
            notifyItemRangeRemoved(range.a, range.b)
        }
        // Insertions and changes are sent after deletions, in that order, so their indices refer
        // to the list after the removals.
        for (range in changeSet.a())
            notifyItemRangeInserted(range.a, range.b)
        for (range in changeSet.b())
            notifyItemRangeChanged(range.a, range.b)
    }
}
