/*
 * Drives the home-screen list of mixed rows held in one ArrayList of Item: story blocks, a "View
 * All" button, a recommended block, a favorites-with-new-chapters block, a native ad, internal
 * ads, announcements, a missions panel and a pro-upgrade card. Callers reshape that list through
 * the add, remove, update and notify methods, which locate anchor rows by type or by title and
 * then fire the matching RecyclerView notification. getItemViewType maps each element's runtime
 * type to a view-type id, onCreateViewHolder inflates a layout for that id, and onBindViewHolder
 * casts the element back by holder type. Rows that depend on the "popular" block can only be
 * inserted once a block with a matching title is already in the list. The native ad's content
 * lives in a separate field rather than in the list, so it can be filled in after its row exists.
 */
package com.android.apps.components.adapter.recyclerview

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.iwgang.countdownview.CountdownView
import com.android.apps.R
import com.android.apps.extensions.onConfirmed
import com.android.apps.extensions.openLink
import com.android.apps.model.BlockStory
import com.android.apps.model.Category
import com.android.apps.model.FavoritesNewUpdate
import com.android.apps.model.HorizontalBlockStory
import com.android.apps.model.Item
import com.android.apps.model.MissionItem
import com.android.apps.model.NativeAd
import com.android.apps.model.ProVersionItem
import com.android.apps.model.RecommendedBlockStory
import com.android.apps.model.RecommendedStory
import com.android.apps.model.Story
import com.android.apps.realm.getRecommendedStories
import com.android.apps.repository.config.Config
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.location.LocationRepository
import com.android.apps.utils.confirm
import com.android.apps.utils.fragment.push
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.isPro
import com.android.apps.views.fragments.liststory.ListStoryFragment
import com.android.library.force.action.goStore
import com.apps.library.missions.view.panel.YourEarningPanelView
import com.bumptech.glide.Glide
import io.realm.Realm
import io.realm.RealmResults
import java.util.Locale

class BlockStoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for every row. Positions here are adapter positions, so each mutation must be
     * followed by a notify call for the same index.
     */
    private val listBlockStory = ArrayList<Item>()
    /**
     * Reassigned on every bind of a story block, so it only ever refers to the adapter of the most
     * recently bound block.
     */
    private lateinit var listStoryAdapter: ListStoryAdapter
    private lateinit var listStoryHorizontalAdapter: ListStoryHorizontalAdapter
    /**
     * Holds the loaded ad. The NativeAd element in the list only marks the row's position, and
     * binding reads this field instead.
     */
    private var nativeAds: NativeAd = NativeAd()


    /**
     * Receives the pro card's buy clicks and trial-countdown expiry. When it is null, both are
     * ignored through the safe calls.
     */
    var blockProVersion: UpgradeProVersion? = null
    /**
     * Set by the first recommended build so only that build is shuffled. Later builds keep the
     * Realm result order, which stops the block reshuffling on every data change.
     */
    private var isShuffledRecommendedBlock = false

    //Find a block with title contains "POPULAR MANGA" | "Truyện đề cử" | "lastest mangas released", if can't find return -1
    private fun getIndexOfPopularBlock(): Int {
        // Matches case-insensitively on substrings, unlike the exact title comparison in
        // onBindViewHolder, so "Popular Manga Today" counts here but gets the grid layout when
        // bound.
        return listBlockStory.indexOfFirst {
            it is BlockStory && (
                    it.title.contains(
                        "POPULAR MANGA",
                        true
                    ) || it.title.contains("Truyện đề cử", true) || it.title.contains(
                        "lastest mangas released",
                        true
                    )
                    )
        }
    }

    /**
     * Changes only the Realm data inside a transaction and leaves listBlockStory alone. The
     * on-screen block goes away once notifyRecommendedBlock is called with the now-empty results.
     */
    fun clearRecommendedItems() {
        Realm.getDefaultInstance().use {
            it.executeTransaction { realm ->
                realm.getRecommendedStories().deleteAllFromRealm()
            }
        }
    }

    fun addAds(ad: NativeAd) {
        // The list is left unchanged. Only the shared field is swapped, and the existing marker
        // row is rebound so it can add the ad view.
        nativeAds = ad
        notifyItemChanged(listBlockStory.indexOfFirst { it is NativeAd })
    }

    /**
     * Announcements and internal ads both go to position 0, so whichever is added later appears
     * above the other.
     */
    fun addAnnouncement(data: Config.Announcement.Data) {
        listBlockStory.add(0, data)
        notifyItemInserted(0)
    }

    /**
     * Inserting at the popular block's index pushes that block down one place. If the popular
     * block is at 2, favorites lands at 2 and popular moves to 3. Nothing is added when no popular
     * block exists.
     */
    fun addBlockFavoritesNewUpdate(data: ArrayList<Story>) {
        val indexOfPopularBlock = getIndexOfPopularBlock()
        if (indexOfPopularBlock == -1) {
            return
        }
        listBlockStory.add(indexOfPopularBlock, FavoritesNewUpdate(data))
        notifyItemInserted(indexOfPopularBlock)

    }

    /**
     * index must lie in 0..size, or ArrayList.add throws IndexOutOfBoundsException. The whole list
     * is then rebound rather than a single insert being announced.
     */
    fun addBlockUpgradeProVersion(data: Item, index: Int) {
        listBlockStory.add(index, data)
        notifyDataSetChanged()
    }

    fun addInternalAd(data: Config.InternalAd.DataAds) {
        listBlockStory.add(0, data)
        notifyItemInserted(0)
    }

    /**
     * With the default index the item becomes the first row.
     */
    fun addItem(data: Item, index: Int = 0) {
        listBlockStory.add(index, data)
        notifyItemInserted(index)
    }

    /**
     * Looks only for the "POPULAR MANGA" and "Truyện đề cử" titles, not the third title that
     * getIndexOfPopularBlock accepts. With the popular block at 3, firstIndex is 4, so the ad row
     * sits just below it. With no match, -1 + 1 gives 0 and the ad goes to the top.
     */
    fun addNativeAd() {
        val firstIndex = listBlockStory.indexOfFirst {
            it is BlockStory && (it.title.contains(
                "POPULAR MANGA",
                true
            ) || it.title.contains("Truyện đề cử", true))
        } + 1

        listBlockStory.add(firstIndex, NativeAd())
        notifyItemInserted(firstIndex)
    }


    /**
     * Inserts the recommended block directly above the popular block but sends no notification;
     * notifyRecommendedBlock follows its call with notifyDataSetChanged. If favorites is already
     * at 2 and popular at 3, the new block goes to 3, giving favorites, recommended, popular.
     */
    fun addRecommendedBlock(data: RealmResults<RecommendedStory>, title: String) {

        val indexOfPopularBlock = getIndexOfPopularBlock()

        //Not found "POPULAR MANGA" -> return
        if (indexOfPopularBlock < 0) {
            Log.d(
                "BlockStoryAdapter",
                "Failed addRecommendedBlock. Could not find popular block"
            )
            return
        }

        // Realm entries whose story is null are dropped, so the block can hold fewer stories than
        // data has rows.
        val listRecommended = ArrayList<Story>()
        data.forEach {
            it.story?.let { story ->
                listRecommended.add(story)
            }

        }

        // Only one recommended block is allowed. An existing one is left for
        // notifyRecommendedBlock to refresh in place.
        val indexOfRecommendedBlock = listBlockStory.indexOfFirst {
            it is RecommendedBlockStory
        }

        //Block exist -> return
        if (indexOfRecommendedBlock >= 0) {
            Log.d("BlockStoryAdapter", "Failed addRecommendedBlock. RecommendedBlock existed")
            return
        }

        val listRec = if (!isShuffledRecommendedBlock) {
            isShuffledRecommendedBlock = true
            listRecommended.shuffled()
        } else {
            listRecommended
        }
        listBlockStory.add(
            indexOfPopularBlock,
            RecommendedBlockStory(title, "", listRec)
        )

        Log.d("BlockStoryAdapter", "addRecommendedBlock")

    }

    /**
     * Both branches give listBlockStory.size, so an empty list reports 0.
     */
    override fun getItemCount(): Int =
        if (listBlockStory.isNotEmpty()) listBlockStory.size else 0

    /**
     * Checks run in the order of the when branches, so a subtype is classed by the first branch
     * that matches. BlockStory subtypes such as RecommendedBlockStory fall into the else branch
     * and share the story-block view type.
     */
    override fun getItemViewType(position: Int): Int {

        // Every type not matched above is cast to BlockStory, so any other Item subtype in the
        // list throws ClassCastException here.
        return when (listBlockStory[position]) {
            is Config.Announcement.Data -> ANNOUNCEMENT
            is Config.InternalAd.DataAds -> INTERNAL_AD
            is MissionItem -> ITEM_MISSIONS
            is NativeAd -> NATIVE_AD
            is ProVersionItem -> BLOCK_PRO_VERSION
            is FavoritesNewUpdate -> BLOCK_FAVORITES_NEW_UPDATE
            else -> {
                val item = listBlockStory[position] as BlockStory
                // Only an exact, case-sensitive "View All" title picks the button layout. Every
                // other BlockStory uses the block layout.
                if (item.title == "View All") {
                    VIEW_ALL
                } else {
                    ITEM_BLOCK_STORY
                }
            }
        }
    }

    /**
     * Entry point for recommended data changes. Empty results remove the block and return early
     * with a single removal notification. Otherwise the block is created, or its story list is
     * replaced in place.
     */
    fun notifyRecommendedBlock(data: RealmResults<RecommendedStory>, title: String) {
        Log.d("BlockStoryAdapter", "notifyRecommendedBlock")
        if (data.isEmpty()) {
            val indexOfRecommendedBlock = listBlockStory.indexOfFirst {
                it is RecommendedBlockStory
            }
            if (indexOfRecommendedBlock > -1) {
                listBlockStory.removeAt(indexOfRecommendedBlock)
                notifyItemRemoved(indexOfRecommendedBlock)
            }
            return
        }
        // A safe cast of the first RecommendedBlockStory. null means no block exists yet, and the
        // call is routed through addRecommendedBlock.
        val recommendedBlock =
            listBlockStory.firstOrNull { it is RecommendedBlockStory } as? RecommendedBlockStory

        if (recommendedBlock == null) {
            addRecommendedBlock(data, title)
        } else {

            val listRecommended = ArrayList<Story>()
            data.forEach {
                it.story?.let { story ->
                    listRecommended.add(story)
                }

            }

            // Follows the same rule as addRecommendedBlock: a shuffle only happens if no earlier
            // build has already set the flag.
            recommendedBlock.listStory = if (!isShuffledRecommendedBlock) {
                isShuffledRecommendedBlock = true
                listRecommended.shuffled()
            } else {
                listRecommended
            }
        }
        // Covers both the insert done by addRecommendedBlock and the in-place list replacement,
        // since neither reports a finer-grained change.
        notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each branch casts listBlockStory[position] to the type that getItemViewType mapped to
        // this holder's view type, so those two methods must stay in step.
        when (holder) {
            is BlockProVersionHolder -> {
                val item = holder.itemView
                val proVersion = listBlockStory[position] as ProVersionItem

                // A trialTime of 0 gives a zero remaining time, which passes the two-day check and
                // starts the countdown at zero. If expiry is one day away, 86,400,000 ms is below
                // 172,800,000 ms, so the countdown is shown.
                proVersion.trialTime?.let { trialTimeExpire ->
                    val timeLeftMillisecond =
                        if (trialTimeExpire != 0L) trialTimeExpire - System.currentTimeMillis() else 0L

                    //Show countdown if less than 2 days are left
                    if (timeLeftMillisecond < 2 * 24 * 60 * 60 * 1000) {
                        // After inflate() the ViewStub is removed from the hierarchy, so the
                        // ViewStub type check stops a rebind from inflating a second time.
                        with(item.findViewById<View>(R.id.countdown_view_stub)) {
                            if (this is ViewStub) {
                                inflate()
                            }
                        }
                        // When the countdown reaches zero it notifies blockProVersion that the
                        // trial has expired.
                        item.findViewById<CountdownView>(R.id.countdown).setOnCountdownEndListener { blockProVersion?.onTrialTimeExpire() }
                        item.findViewById<CountdownView>(R.id.countdown).start(timeLeftMillisecond)
                    }

                }

                Glide.with(item).load(R.drawable.ic_hot)
                    .into(item.findViewById(R.id.ic_hot))

                // With SKU details the localized title gets the store price appended after a
                // space. Without them the title is shown without a price.
                if (proVersion.skuDetails != null) {
                    item.findViewById<TextView>(R.id.title_upgrade_pro_version).text =
                        item.context.getString(R.string.text_upgrade_to_pro_version_with_price) + " ${proVersion.skuDetails?.price}"
                } else {
                    item.findViewById<TextView>(R.id.title_upgrade_pro_version).text =
                        item.context.getString(R.string.text_upgrade_to_pro_version)
                }



                item.findViewById<TextView>(R.id.enable_feature_adult_category).isVisible =
                    ConfigRepository.getInstance().supportAdult()
                item.findViewById<TextView>(R.id.enable_feature_download_chapters).isVisible = true
                item.findViewById<TextView>(R.id.enable_feature_zoom_images).text =
                    item.context.getString(R.string.text_enable_feature_double_tap_zoom_image)
                // The adult-category and unlock-chapters lines follow config flags on each bind,
                // while download-chapters is always shown.
                item.findViewById<TextView>(R.id.enable_feature_unlock_chapters).isVisible =
                    ConfigRepository.getInstance().lockChapter.enable
                // A tap anywhere on the card is forwarded to buy_now, so both go through the same
                // handler. That handler passes on the payment method that the config picks for the
                // device location.
                item.setOnClickListener {
                    item.findViewById<TextView>(R.id.buy_now).performClick()
                }
                item.findViewById<TextView>(R.id.buy_now).setOnClickListener {
                    blockProVersion?.onClick(
                        ConfigRepository.getInstance().getPaymentMethod(
                            LocationRepository.getInstance(item.context).location
                        )
                    )
                }
            }
            is NativeAdHolder -> {
                // The placeholder is loaded on every bind and only hidden once an ad is ready.
                // Until addAds provides one, the row shows just the placeholder.
                val item = holder.itemView

                Glide.with(item)
                    .load(R.drawable.big_placeholder)
                    .into(item.findViewById(R.id.loading_native))

                if (nativeAds.nativeAd != null && nativeAds.nativeAd?.hasAvailableAd() == true) {
                    item.findViewById<ImageView>(R.id.loading_native).isGone = true
                    // Adds an ad view only while the frame has fewer than two children, so
                    // rebinding does not keep stacking views once the count reaches two.
                    if (item.findViewById<FrameLayout>(R.id.native_layout_home_screen).childCount < 2) {
                        item.findViewById<FrameLayout>(R.id.native_layout_home_screen).addView(
                            nativeAds.nativeAd!!.createView(
                                item.context
                            )
                        )
                    }
                }
            }
            is ViewHolder -> {
                val item = holder.itemView
                // Also covers RecommendedBlockStory and HorizontalBlockStory, which are told apart
                // below by type checks.
                val blockStory = listBlockStory[position] as BlockStory
                val isRecommendedBlock = blockStory is RecommendedBlockStory
                // A block with no stories is hidden and returns before any listener is set. A
                // recycled view is made visible again on the next non-empty bind.
                if (blockStory.listStory.isEmpty()) {
                    item.isVisible = false
                    return
                }
                item.isVisible = true
                item.findViewById<TextView>(R.id.title_block_story).text =
                    blockStory.title.uppercase(Locale.getDefault())
                // A fresh child adapter is created on each bind, so a recycled row never keeps the
                // previous block's stories.
                listStoryAdapter = ListStoryAdapter()

                //Custom layout block popular manga
                if (blockStory.title == "POPULAR MANGA" || blockStory.title == "Truyện đề cử" || blockStory is HorizontalBlockStory) {
                    // The popular titles, by exact match, and HorizontalBlockStory get a single
                    // scrolling row without the "more" link. Every other block gets a three-column
                    // grid with details shown and nested scrolling turned off.
                    item.findViewById<TextView>(R.id.more_story).isVisible = false
                    item.findViewById<RecyclerView>(R.id.list_block_story).layoutManager =
                        LinearLayoutManager(
                            item.context,
                            RecyclerView.HORIZONTAL,
                            false
                        )
                    item.findViewById<RecyclerView>(R.id.list_block_story).isNestedScrollingEnabled =
                        true
                } else {
                    item.findViewById<TextView>(R.id.more_story).isVisible = true
                    item.findViewById<RecyclerView>(R.id.list_block_story).layoutManager =
                        GridLayoutManager(
                            item.context,
                            3
                        )
                    item.findViewById<RecyclerView>(R.id.list_block_story).isNestedScrollingEnabled =
                        false
                    // showDetailInfo is only set on the grid path; the horizontal path keeps the
                    // child adapter's own default.
                    listStoryAdapter.showDetailInfo = true
                }

                // The layout manager is set before the adapter, and the stories are supplied
                // afterwards through updateListStory.
                item.findViewById<RecyclerView>(R.id.list_block_story).adapter = listStoryAdapter
                listStoryAdapter.updateListStory(blockStory.listStory)

                // When the block is not recommended, more_story gets back the layout's text and no
                // drawable, since a recycled view may hold the clear-all label.
                if (isRecommendedBlock) {
                    item.findViewById<TextView>(R.id.more_story).isVisible = true
                    item.findViewById<TextView>(R.id.more_story).setText(R.string.text_clear_all)

                    item.findViewById<TextView>(R.id.more_story).setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.ic_delete_sweep, 0
                    )
                    item.findViewById<TextView>(R.id.more_story).compoundDrawablePadding = 16
                } else {
                    item.findViewById<TextView>(R.id.more_story).setText(R.string.text_view_all)
                    item.findViewById<TextView>(R.id.more_story).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                // isRecommendedBlock and blockStory are captured at bind time, so the listener
                // acts on the block that was bound to this row.
                item.findViewById<TextView>(R.id.more_story).setOnClickListener { view ->
                    if (isRecommendedBlock) {
                        confirm(view.context,
                            view.context.getString(R.string.text_clear_all),
                            item.context.getString(R.string.text_clear_all_suggestion_for_you)
                        ).onConfirmed {
                            // Runs only after the user confirms the dialog. It clears the Realm
                            // data, and the list itself is not changed here.
                            clearRecommendedItems()
                        }.show()
                    } else {
                        (item.context as AppCompatActivity).supportFragmentManager.push(
                            ListStoryFragment.getInstance(
                                Category(
                                    blockStory.title, blockStory.seeMore
                                ),
                                emptyList()
                            ),
                            container = R.id.main,
                            allowAddToBackStack = true
                        )
                    }

                }
            }
            is ViewAllHolder -> {
                val item = holder.itemView
                val blockViewAll = listBlockStory[position] as BlockStory

                // Opens the story list under the localized "View All" label, using the row's
                // seeMore value, and pushes it onto the back stack in the main container.
                item.findViewById<Button>(R.id.view_all).setOnClickListener {
                    (item.context as AppCompatActivity).supportFragmentManager.push(
                        ListStoryFragment.getInstance(
                            Category(
                                item.context.getString(R.string.text_view_all),
                                blockViewAll.seeMore
                            ),
                            emptyList()
                        ),
                        container = R.id.main,
                        allowAddToBackStack = true
                    )
                }
            }
            is MissionHolder -> {
                // The panel refreshes its own earning display on every bind and needs no data from
                // the list.
                val item = holder.itemView as YourEarningPanelView
                item.updateEarningState()
            }
            is FavoritesNewUpdateHolder -> {
                val item = holder.itemView
                val favoriteBlock = listBlockStory[position] as FavoritesNewUpdate

                // With a null or empty list the row is left unchanged, and no child adapter is
                // set.
                if (!favoriteBlock.listStory.isNullOrEmpty()) {

                    listStoryHorizontalAdapter = ListStoryHorizontalAdapter()
                    item.findViewById<RecyclerView>(R.id.favorites_new_update).adapter =
                        listStoryHorizontalAdapter

                    // Newest chapters first: a story with a later newChapterAt sorts ahead of one
                    // with an earlier time.
                    listStoryHorizontalAdapter.updateListStory(favoriteBlock.listStory.sortedByDescending { story ->
                        story.newChapterAt
                    })
                }
            }
            is AnnouncementHolder -> {
                val announcement = listBlockStory[position] as Config.Announcement.Data
                holder.itemView.findViewById<TextView>(R.id.title_qc).text = announcement.title
                holder.itemView.findViewById<TextView>(R.id.icon_qc).setText(R.string.text_annoucement)
                // The store button is hidden when the announcement has no uri.
                holder.itemView.findViewById<TextView>(R.id.goto_store).isGone = announcement.uri.isEmpty()
                holder.itemView.findViewById<TextView>(R.id.goto_store).setOnClickListener { it.context.openLink(announcement.uri) }
            }
            is InternalAdHolder -> {
                val item = holder.itemView
                val ads = listBlockStory[position] as Config.InternalAd.DataAds
                item.findViewById<TextView>(R.id.title_qc).setText(ads.title)
                // Pro users, and ads without a uri, get the announcement label in place of the
                // layout's default icon text.
                if (Preferences.default.isPro) {
                    item.findViewById<TextView>(R.id.icon_qc).setText(R.string.text_annoucement)
                }
                if (ads.uri.isNullOrEmpty()) {
                    item.findViewById<TextView>(R.id.goto_store).isGone = true
                    item.findViewById<TextView>(R.id.icon_qc).setText(R.string.text_annoucement)
                }
                item.findViewById<TextView>(R.id.goto_store).setOnClickListener {
                    // Uris beginning with "http" open as links. Anything else is handed to
                    // goStore.
                    if (ads.uri.startsWith("http")) {
                        item.context.openLink(ads.uri)
                    } else {
                        item.context.goStore(ads.uri)
                    }

                }
            }
        }
    }

    /**
     * View-type ids come from getItemViewType. ANNOUNCEMENT and INTERNAL_AD inflate the same
     * layout but use separate holder classes so that binding can tell them apart.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            INTERNAL_AD -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.internal_ad, parent, false)
                return InternalAdHolder(view)
            }
            ANNOUNCEMENT -> {
                return AnnouncementHolder(LayoutInflater.from(parent.context).inflate(R.layout.internal_ad, parent, false))
            }
            ITEM_MISSIONS -> {
                // Built in code rather than inflated, so it is given full-width, wrap-height
                // layout params by hand.
                val view = YourEarningPanelView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                return MissionHolder(
                    view
                )
            }
            NATIVE_AD -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.native_home_screen, parent, false)

                return NativeAdHolder(view)

            }
            BLOCK_PRO_VERSION -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_block_upgrade_pro_version, parent, false)

                return BlockProVersionHolder(view)
            }
            VIEW_ALL -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_view_all, parent, false)

                return ViewAllHolder(view)
            }
            BLOCK_FAVORITES_NEW_UPDATE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_block_favorite_new_udpate, parent, false)

                return FavoritesNewUpdateHolder(view)
            }
            else -> {
                // Handles ITEM_BLOCK_STORY and any other unlisted id.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_block_story, parent, false)
                return ViewHolder(view)
            }
        }
    }

    /**
     * Removes only the first favorites block, and does nothing if there is none.
     */
    fun removeBlockFavoritesNewUpdate() {
        val favoritesNewUpdate =
            listBlockStory.indexOfFirst { it is FavoritesNewUpdate }
        if (favoritesNewUpdate > -1) {
            listBlockStory.removeAt(favoritesNewUpdate)
            notifyItemRemoved(favoritesNewUpdate)
        }
    }

    /**
     * Locates the first ProVersionItem and then its index. Both are needed so the removal
     * notification reports the right position.
     */
    fun removeBlockUpgradeProVersion() {
        val proVersionBlock = listBlockStory.firstOrNull { it is ProVersionItem }

        if (proVersionBlock != null) {
            val index = listBlockStory.indexOf(proVersionBlock)
            listBlockStory.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun removeNativeAd() {
        val indexOfNativeAd = listBlockStory.indexOfFirst { it is NativeAd }
        if (indexOfNativeAd > -1) {
            listBlockStory.removeAt(indexOfNativeAd)
            notifyItemRemoved(indexOfNativeAd)
        }
    }

    /**
     * Replaces every row, including ads, announcements and inserted blocks, with only the given
     * story blocks. The shuffle flag is kept, so a later recommended block is not shuffled again.
     */
    fun updateListBlockStory(data: List<BlockStory>) {
        this.listBlockStory.clear()
        this.listBlockStory.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Holder for plain and recommended story blocks. Binding reads the block from the list by
     * position rather than from the holder.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    inner class InternalAdHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    inner class AnnouncementHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    inner class MissionHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    inner class NativeAdHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    inner class BlockProVersionHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    inner class ViewAllHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class FavoritesNewUpdateHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class LoadingBlockFavoritesNewUpdateHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    /**
     * Implemented by the owner of the pro card: onClick gets the payment method for the current
     * location, and onTrialTimeExpire fires when the countdown finishes.
     */
    interface UpgradeProVersion {
        fun onClick(type: ConfigRepository.PaymentMethod)

        fun onTrialTimeExpire()
    }

    /**
     * View-type ids returned by getItemViewType. Each must be unique, since onCreateViewHolder
     * dispatches on them.
     */
    companion object {
        private const val INTERNAL_AD = 0
        private const val ITEM_BLOCK_STORY = 1
        private const val ITEM_MISSIONS = 2
        private const val NATIVE_AD = 3
        private const val BLOCK_PRO_VERSION = 4
        private const val VIEW_ALL = 5
        private const val BLOCK_FAVORITES_NEW_UPDATE = 6
        private const val ANNOUNCEMENT = 7
    }
}
