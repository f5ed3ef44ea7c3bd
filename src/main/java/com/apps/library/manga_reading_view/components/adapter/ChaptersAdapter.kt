/*
 * Shows a story's chapters in a RecyclerView using one of two layouts fixed by VIEW_TYPE: a grid
 * of numbered cards when it is nonzero, or a list of names and update dates when it is zero.
 * onCreateViewHolder picks the layout and onBindViewHolder fills it, and both branch on the same
 * VIEW_TYPE so each row has the ids its branch looks up. Each row shows whether the chapter's
 * folder exists on disk and highlights the story's current chapter. Taps are reported by adapter
 * position through itemClick.
 */
package com.apps.library.manga_reading_view.components.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.apps.library.manga_reading_view.R
import com.apps.library.manga_reading_view.extensions.md5
import com.apps.library.manga_reading_view.model.StoryContent
import java.io.File

/**
 * A theme of 0 gives light colors and any other value gives the dark set; viewType only seeds
 * VIEW_TYPE.
 */
class ChaptersAdapter(private val storyContent: StoryContent,
                      viewType: Int = 0,
                      private val theme: Int = 0
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface OnClick {
        fun onClick(position: Int)
    }

    var itemClick: OnClick? = null

    /**
     * Zero selects item_chapter_submodule and any other value selects
     * item_position_chapter_submodule; the viewType argument that RecyclerView passes to
     * onCreateViewHolder is not consulted.
     */
    var VIEW_TYPE           = viewType

    override fun getItemCount(): Int = storyContent.listChapterContent.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val view = holder.itemView
        val chapterContent = storyContent.listChapterContent[position]

        // Every branch below sets both color and visibility, because recycled rows keep whatever
        // state the previous chapter left on them.
        if (VIEW_TYPE != 0)
        {
            if (theme == 0)
                view.findViewById<CardView>(R.id.card_position_chapter)
                    .setCardBackgroundColor(ContextCompat.getColor(view.context, R.color.colorWhite))
            else
                view.findViewById<CardView>(R.id.card_position_chapter)
                    .setCardBackgroundColor(ContextCompat.getColor(view.context, R.color.color_dark_mode))

            // A chapter counts as downloaded when its folder exists, for example filesDir/<md5 of
            // idStory>/chapter_3 for index 3, where the app's download worker saves it.
            if (File(view.context.filesDir, "${storyContent.idStory.md5()}/chapter_${chapterContent.index}").exists())
                // INVISIBLE rather than GONE keeps the badge's space, so the card contents stay in
                // place.
                view.findViewById<RelativeLayout>(R.id.view_downloaded_submodule).visibility = VISIBLE
            else
                view.findViewById<RelativeLayout>(R.id.view_downloaded_submodule).visibility = INVISIBLE

            // Matches on the chapter's index, not the adapter position: with currentChapter 3, the
            // row whose index is 3 is tinted colorAccent wherever it sits in the list.
            if (chapterContent.index == storyContent.currentChapter)
            {
                view.findViewById<TextView>(R.id.position_chapter_submodule)
                    .setTextColor(ContextCompat.getColor(view.context, R.color.colorAccent))
            }
            else if (theme == 0)
            {
                view.findViewById<TextView>(R.id.position_chapter_submodule)
                    .setTextColor(ContextCompat.getColor(view.context, R.color.colorBlack))
            }
            else
            {
                view.findViewById<TextView>(R.id.position_chapter_submodule).setTextColor(ContextCompat.getColor(view.context, R.color.colorWhite))
            }
            // Shows the index with a leading hash, for example #12 for index 12.
            view.findViewById<TextView>(R.id.position_chapter_submodule).text = """#${chapterContent.index}"""
        }
        else
        {
            // Uses the same folder test as the card layout, shown here as an icon.
            if (File(view.context.filesDir, "${storyContent.idStory.md5()}/chapter_${chapterContent.index}").exists())
                view.findViewById<ImageView>(R.id.icon_downloaded_submodule).visibility = VISIBLE
            else
                view.findViewById<ImageView>(R.id.icon_downloaded_submodule).visibility = INVISIBLE

            // The current chapter tints both the name and the date; otherwise both follow the
            // theme.
            if (chapterContent.index == storyContent.currentChapter) {
                view.findViewById<TextView>(R.id.chapter_name).setTextColor(ContextCompat.getColor(view.context, R.color.colorAccent))
                view.findViewById<TextView>(R.id.date_update).setTextColor(ContextCompat.getColor(view.context, R.color.colorAccent))
            } else
            {
                if (theme == 0)
                {
                    view.findViewById<TextView>(R.id.chapter_name).setTextColor(ContextCompat.getColor(view.context, R.color.colorBlack))
                    view.findViewById<TextView>(R.id.date_update).setTextColor(ContextCompat.getColor(view.context, R.color.colorBlack))
                }
                else
                {
                    view.findViewById<TextView>(R.id.chapter_name).setTextColor(ContextCompat.getColor(view.context, R.color.colorWhite))
                    view.findViewById<TextView>(R.id.date_update).setTextColor(ContextCompat.getColor(view.context, R.color.colorWhite))
                }
            }
            view.findViewById<TextView>(R.id.chapter_name).text = chapterContent.chapterName
            view.findViewById<TextView>(R.id.date_update).text = chapterContent.dateUpdate
        }

        // The listener captures the position of this bind, so the callback receives the index into
        // listChapterContent; nothing fires while itemClick is null.
        view.setOnClickListener {
            itemClick?.onClick(position)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return if (VIEW_TYPE == 0) {
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chapter_submodule, parent, false))
        } else {
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_position_chapter_submodule, parent, false))
        }
    }
}
