/*
 * Shows one chapter of a story from the reading history as a vertical list of page images.
 * onCreate reads the story URL and chapter from the intent and looks the story up in Realm. If the
 * story is found, it records it as recently read at that chapter and asks StoryViewModel for the
 * chapter's image links; the list observer then passes those links to ImageAdapter. A main-looper
 * Handler adds one to the companion second counter each second from onCreate until onDestroy,
 * which also closes the Realm.
 */
package com.android.apps.views.activities.reading

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.extensions.toast
import com.android.apps.model.Story
import com.android.apps.realm.getLinkChapter
import com.android.apps.realm.getStoryInHistory
import com.android.apps.realm.updateCurrentChapter
import com.android.apps.realm.updateRecentlyRead
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.story.StoryRepository
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.views.StoryViewModel
import com.android.apps.views.fragments.bottomsheet.BottomSheetChapter
import com.android.apps.views.fragments.dialogfragment.DialogInputChapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import io.realm.Realm

/**
 * The older reader: the pages of chapter CURRENT_CHAPTER of the story URL_STORY (from history) in
 * a vertical list, with the chapter sheet and the go-to-chapter dialog in its toolbar.
 */
class ReadingActivity : AppCompatActivity() {
    private val realm: Realm = Realm.getDefaultInstance()
    private val storyViewModel: StoryViewModel by viewModels {
        StoryViewModel.Factory(StoryRepository.getInstance())
    }
    private var story: Story? = null
    private val pages = ImageAdapter()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms, so the counter keeps running until onDestroy removes the
     * callback.
     */
    private val countTime = object : Runnable {
        override fun run() {
            second++
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(if (Preferences.default.get("THEME", 0) == 0) R.style.AppTheme else R.style.DarkTheme)
        setContentView(R.layout.activity_reading)
        val urlStory = intent.getStringExtra("URL_STORY") ?: ""
        // The default of 1 covers an intent without CURRENT_CHAPTER, such as when startReading
        // drops a chapter of -1 or null.
        val currentChapter = intent.getIntExtra("CURRENT_CHAPTER", 1)
        story = realm.getStoryInHistory(urlStory)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_reading)
        toolbar.inflateMenu(R.menu.menu_reading)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.reading_chapters -> BottomSheetChapter.getInstance(urlStory)
                    .show(supportFragmentManager, BottomSheetChapter::class.java.name)
                // Needs the story from history; without one, this item does nothing.
                R.id.reading_goto_chapter -> story?.let { itStory ->
                    DialogInputChapter.getInstance(itStory).show(supportFragmentManager, DialogInputChapter::class.java.name)
                }
            }
            // Every menu click is reported as handled, including unknown item ids.
            true
        }
        findViewById<RecyclerView>(R.id.list_image_reading).apply {
            layoutManager = LinearLayoutManager(this@ReadingActivity)
            adapter = pages
        }
        storyViewModel.listImage.observe(this) { pages.submit(it) }
        storyViewModel.error.observe(this) { if (it == true) toast(getString(R.string.load_fail_data)) }
        val itStory = story
        // Without a history entry, nothing is recorded or loaded and only a toast shows; the
        // second counter still starts.
        if (itStory == null) {
            toast(getString(R.string.load_fail_data))
        } else {
            realm.updateRecentlyRead(urlStory)
            // Stored as the story's current chapter, so the history reopens at this one.
            realm.updateCurrentChapter(urlStory, currentChapter)
            // Uses the chapter whose index equals currentChapter, so 3 matches index 3; if no
            // chapter matches, the story name is the title.
            toolbar.title = itStory.chapters.firstOrNull { it.index == currentChapter }?.chapterName ?: itStory.name
            // A chapter with no stored link becomes an empty string before the image request.
            val linkChapter = realm.getLinkChapter(urlStory, currentChapter).orEmpty()
            // Only the scheme and host of the story URL are kept, followed by a slash, so any path
            // or query is dropped from the Referer.
            pages.referer = Uri.parse(urlStory).let { "${it.scheme}://${it.host}/" }
            storyViewModel.getListImage(linkChapter, pattern = ConfigRepository.getInstance().getImagePattern(linkChapter), server = "")
        }
        // Reset on each reader start, so the counter measures time on this chapter only.
        second = 0
        handler.post(countTime)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticking before the Realm is closed.
        handler.removeCallbacks(countTime)
        realm.close()
    }

    /** One full-width image per page, loaded with the site as referer. */
    class ImageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Set before any images are bound; every bind reads its current value.
         */
        var referer = ""
        var images: List<String> = emptyList()
            private set

        fun submit(list: List<String>) {
            images = list
            // Replaces the whole list and rebinds every row, with no diffing.
            notifyDataSetChanged()
        }

        override fun getItemCount() = images.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Full width with adjustViewBounds, so each page's height follows the image's
                // aspect ratio.
                adjustViewBounds = true
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Builds the header map for each request from the current referer, so every page is
            // fetched with the site as Referer.
            Glide.with(holder.itemView).load(GlideUrl(images[position]) { mapOf("Referer" to referer) })
                .into(holder.itemView as ImageView)
        }
    }

    companion object {
        /** Seconds spent on the current chapter; the chapter sheet and dialog show ads only after 20. */
        var second = 0
    }
}
