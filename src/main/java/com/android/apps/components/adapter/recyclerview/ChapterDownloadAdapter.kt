/*
 * Shows a story's chapters as selectable tiles and collects the chosen ones as RealmDownload
 * entries in a list that the caller passes in and that is changed in place. Each bind checks the
 * app's files directory for the chapter's folder, found under the md5 of the story id, to mark the
 * chapter as downloaded. It also paints the tile from the chapter's isSelected flag and the stored
 * THEME preference. Tapping a tile flips isSelected and adds or removes the matching
 * RealmDownload. updateStateSelectItem rebuilds the list for every chapter at once.
 */
package com.android.apps.components.adapter.recyclerview

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.extensions.md5
import com.android.apps.model.Chapter
import com.android.apps.model.RealmDownload
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import java.io.File
import java.util.UUID

class ChapterDownloadAdapter(
    private val listChapter : List<Chapter>,
    private val realmDownload : ArrayList<RealmDownload>,
    private val idStory : String,
    private val thumbnailStory : String,
    private val nameStory : String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return listChapter.size
    }

    /**
     * Clears the flags stored on the Chapter objects, so the chapters start unselected each time
     * the adapter is attached to a RecyclerView; realmDownload is not changed here.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        //reset status item
        listChapter.forEach {
            it.isSelected = false
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chapter = listChapter[position]
        // The path is relative to filesDir. For example, chapter index 3 gives "<md5 of
        // idStory>/chapter_3", and only its existence is checked.
        val filePath = "${md5(idStory)}/chapter_${chapter.index}"
        with(holder.itemView) {

            //set show or hide isDownloaded
            if (File(context.filesDir, filePath).exists()) {
                view_downloaded.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the marker's space, so a tile's layout is the
                // same whether the chapter is downloaded or not.
                view_downloaded.visibility = View.INVISIBLE
            }

            //change background and text color
            if (chapter.isSelected) {
                bg_position_chapter.setBackgroundColor(ContextCompat.getColor(holder.itemView.context,R.color.color_select))
                position_chapter.setTextColor(ContextCompat.getColor(holder.itemView.context,R.color.colorWhite))
            } else {
                // THEME 0 gets a white background and black text; any other value sets only the
                // dark background and leaves the text color as it is.
                val theme: Int = Preferences.default.get("THEME", 0)
                if (theme == 0) {
                    bg_position_chapter.setBackgroundColor(ContextCompat.getColor(holder.itemView.context,R.color.colorWhite))
                    position_chapter.setTextColor(ContextCompat.getColor(holder.itemView.context,R.color.colorBlack))
                } else {
                    bg_position_chapter.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.color_dark_mode))
                }
            }

            //set name position
            position_chapter.text = "#" + chapter.index

            //case click on chapter
            setOnClickListener {
                // The listener is set again on each bind and captures this position's chapter, so
                // a tap toggles that chapter's own flag.
                if (chapter.isSelected) {
                    //change status
                    val theme: Int = Preferences.default.get("THEME", 0)
                    if (theme == 0) {
                        bg_position_chapter.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.colorWhite))
                        position_chapter.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorBlack))
                    } else {
                        bg_position_chapter.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.color_dark_mode))
                    }

                    // Matches on chapterLink ignoring case and removes only the first match; if no
                    // entry matches, the list is left unchanged.
                    realmDownload.find {
                        it.urlChapter.equals(chapter.chapterLink, ignoreCase = true)
                    }?.apply {
                        realmDownload.remove(this)
                    }
                    chapter.isSelected = false
                } else {
                    bg_position_chapter.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.color_select))
                    position_chapter.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorWhite))
                    // The id joins a random UUID with the current time in milliseconds; the other
                    // fields copy the chapter and the story data given to the constructor.
                    val download = RealmDownload(
                        "${UUID.randomUUID()}-${System.currentTimeMillis()}",
                        chapter.index,
                        chapter.chapterLink,
                        idStory = idStory, thumbnailStory = thumbnailStory, nameStory = nameStory
                    )
                    realmDownload.add(download)
                    chapter.isSelected = true
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_position_chapter, parent, false)
        return ViewHolder(view)
    }

    /**
     * A status equal to "SELECT_ALL", in any case, selects every chapter; any other string
     * deselects them all. Both cases clear realmDownload first, so a chapter never gets a second
     * entry from here.
     */
    fun updateStateSelectItem(status : String) {
        var count = 0

        realmDownload.clear()

        if (status.equals("SELECT_ALL", ignoreCase = true)) {
            listChapter.forEach {
                it.isSelected = true
            }

            listChapter.forEach {
                // The count suffix makes entries built in the same millisecond differ; for
                // example, the third chapter's id ends in "-2".
                val download = RealmDownload(
                    "${UUID.randomUUID()}-${System.currentTimeMillis()}-$count",
                    it.index,
                    it.chapterLink,
                    idStory = idStory, thumbnailStory = thumbnailStory, nameStory = nameStory)

                realmDownload.add(download)
                count++
            }

        } else {
            listChapter.forEach {
                it.isSelected = false
            }
        }
        // Every flag may have changed, so all rows are redrawn instead of single items.
        notifyDataSetChanged()
    }
}

// The views of item_position_chapter, looked up by id.
private val View.view_downloaded: View get() = findViewById(R.id.view_downloaded)
/**
 * Each access calls findViewById on the item view again; the result is not cached.
 */
private val View.bg_position_chapter: View get() = findViewById(R.id.bg_position_chapter)
private val View.position_chapter: android.widget.TextView get() = findViewById(R.id.position_chapter)
