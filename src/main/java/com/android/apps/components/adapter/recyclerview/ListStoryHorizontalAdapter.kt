/*
 * Shows stories as horizontal cards with a thumbnail, a name and a new-chapter dot, and
 * updateListStory replaces the whole list. Binding loads the thumbnail through Glide with a fixed
 * referer header. It also compares each story's chapterCount with the count that the Realm
 * getChapterCountFavorite extension returns for its URL. A tap hides the dot and pushes
 * StoryDetailFragment into R.id.main of the hosting activity.
 */
package com.android.apps.components.adapter.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.android.apps.R
import com.android.apps.model.Story
import com.android.apps.realm.getChapterCountFavorite
import com.android.apps.utils.fragment.push
import com.android.apps.views.fragments.storydetail.StoryDetailFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import io.realm.Realm

class ListStoryHorizontalAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private val listStory = arrayListOf<Story>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_story_horizontal, parent, false))
    }

    /**
     * The context must be an AppCompatActivity, or the cast throws ClassCastException.
     */
    private fun gotoStoryDetail(context: Context, story: Story) {
        (context as AppCompatActivity).supportFragmentManager.push(
            StoryDetailFragment.getInstance(story), 0, 0, R.id.main, true
        )
    }

    override fun getItemCount(): Int {
        return if (listStory.isNotEmpty()) listStory.size else 0
    }

    fun updateListStory(data: List<Story>) {
        listStory.clear()
        listStory.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder.itemView) {
            val story = listStory[position]

            Glide.with(this)
                .load(
                    GlideUrl(story.thumbnail, Headers {
                        // The header lambda returns the same constant referer for every thumbnail
                        // request.
                        mapOf("referer" to "https://mangakakalot.com/")
                    })
                )
                .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(24)))
                .placeholder(R.color.colorWhite)
                .into(findViewById<ImageView>(R.id.thumbnail_story))

            findViewById<TextView>(R.id.name_story).text = story.name

            // Shows the dot when the story has more chapters than the stored count, for example 20
            // against 18. This is the reverse of the comparison in ListStoryAdapter.
            if (story.chapterCount > Realm.getDefaultInstance().getChapterCountFavorite(story.url)) {
                findViewById<ImageView>(R.id.dot).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.dot).visibility = View.GONE
            }

            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Hides the dot right away instead of waiting for a rebind.
                    findViewById<ImageView>(R.id.dot).visibility = View.GONE
                    gotoStoryDetail(this@with.context, story)
                }
            })
        }
    }
}
