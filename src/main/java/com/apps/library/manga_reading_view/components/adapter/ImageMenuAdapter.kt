/*
 * Shows a story's pages as numbered thumbnails loaded with Glide, highlights the page at
 * currentPosition and reports taps by position through itemClick. updateListImage replaces the
 * list contents in place and redraws every row.
 */
package com.apps.library.manga_reading_view.components.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.apps.library.manga_reading_view.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

class ImageMenuAdapter(private val listImage: ArrayList<String>,
                       private var requestHeader: String? = "",
                       private val currentPosition: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface OnClick {
        fun onClick(position: Int)
    }

    var itemClick: OnClick? = null
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = listImage.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        var linkImage: Any = listImage[position]

        // Only https links get a GlideUrl with a referer header set to requestHeader; other
        // strings, and any link when the header is null or empty, go to Glide unchanged.
        if (listImage[position].startsWith("https") && !requestHeader.isNullOrEmpty()) {
            val header = LazyHeaders.Builder()
                .addHeader("referer", requestHeader!!)
                .build()

            linkImage = GlideUrl(listImage[position], header)
        }
        // Because the memory cache is skipped, each bind reloads the image from the disk cache or
        // the network.
        Glide
            .with(view.context)
            .load(linkImage)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(true)
            .into(view.findViewById<ImageView>(R.id.image_story))

        // currentPosition is fixed at construction, so the highlighted page changes only when a
        // new adapter is made.
        if (currentPosition == position)
        {
            view.findViewById<TextView>(R.id.position_image)
                .setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorAccent))
        }
        else
        {
            view.findViewById<TextView>(R.id.position_image)
                .setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorGrey))
        }
        // Labels are one-based: position 0 shows 1.
        view.findViewById<TextView>(R.id.position_image).text = (position + 1).toString()

        view.setOnClickListener {
            itemClick?.onClick(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_image_story_in_dialog,
            parent, false)
        return ViewHolder(view)
    }

    /**
     * Clears and refills the ArrayList passed to the constructor, so a caller still holding that
     * list sees the new contents; every row is then rebound.
     */
    fun updateListImage(list: List<String>) {
        listImage.clear()
        listImage.addAll(list)
        notifyDataSetChanged()
    }
}
