/*
 * Lists overlay color swatches and reports which one was tapped, by position, through itemClick.
 */
package com.apps.library.manga_reading_view.components.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.apps.library.manga_reading_view.R

class ColorsOverlayAdapter (private val colorsOverlay: List<Int>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var itemClick: ItemColorClick? = null

    interface ItemColorClick {
        fun onClick(position: Int)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun getItemCount() = colorsOverlay.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // Each entry must be a color resource id, because ContextCompat.getColor throws
        // Resources.NotFoundException for a value that is not a resource.
        val color =  colorsOverlay[position]
        val colorOverlay = view.findViewById<ImageView>(R.id.color_overlay)
        color.let {
            colorOverlay.setBackgroundColor(ContextCompat.getColor(view.context, it))
        }

        // The callback gets only the position, so the caller maps it back to its own color list.
        view.setOnClickListener {
            itemClick?.onClick(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_color_overlay, parent, false)
        return ViewHolder(view)
    }

}
