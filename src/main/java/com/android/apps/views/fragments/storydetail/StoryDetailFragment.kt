/*
 * Shows one story's detail screen: it asks StoryViewModel for the story's detail and chapter list,
 * writes what arrives into the Realm history and favorite records, and fills the header, the
 * toolbar menu and a two-page pager of DetailFragment and ChapterFragment. The story comes from
 * getInstance or, after recreation, from the arguments. initialVariable sets it and hands it to
 * the view model, initialViewComponent wires clicks and observers, and load starts the detail
 * request and the animated loading bar. Download progress reaches the screen two ways: a Realm
 * change listener on the download records and a SharedPreferences listener on the
 * "PREPARE_DOWNLOAD" key. onDestroy removes both listeners, disposes the timer and closes the
 * fragment's Realm instance.
 */
package com.android.apps.views.fragments.storydetail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.android.apps.R
import com.android.apps.components.drawer.DrawerViewInterface
import com.android.apps.components.proversion.ProVersionDialog
import com.android.apps.components.viewpager.adapter.FragmentContentPagerAdapter
import com.android.apps.extensions.DownloadChapterWorker
import com.android.library.force.action.goStore
import com.apps.library.manga_parser.extentions.md5
import com.android.apps.extensions.startReading
import com.android.apps.extensions.toast
import com.android.apps.model.RealmDownload
import com.android.apps.model.Story
import com.android.apps.realm.RealmDB
import com.android.apps.realm.addFavorite
import com.android.apps.realm.addHistory
import com.android.apps.realm.deleteStoryInFavorite
import com.android.apps.realm.getStoryInFavorite
import com.android.apps.realm.getStoryInHistory
import com.android.apps.realm.isExistsStoryInFavorite
import com.android.apps.realm.isExistsStoryInHistory
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.iap.IAPRepository
import com.android.apps.repository.location.LocationRepository
import com.android.apps.repository.story.StoryRepository
import com.android.apps.utils.fragment.push
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.put
import com.android.apps.utils.prefs.setLockChapter
import com.android.apps.views.StoryViewModel
import com.android.apps.views.activities.main.MainActivity
import com.android.apps.views.fragments.BaseFragment
import com.android.apps.views.fragments.dialogfragment.DialogInputChapter
import com.android.apps.views.fragments.dialogfragment.DialogPaypalPayment
import com.android.apps.views.fragments.downloadchapter.DownloadChapterFragment
import com.android.apps.views.fragments.downloadchapter.DownloadingChapterFragment
import com.apps.android.library.iab.client.IAPClient
import com.apps.library.auto.notification.library.AutoNotificationManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import io.realm.RealmList
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class StoryDetailFragment : BaseFragment() {
    private var disposable: Disposable? = null
    private lateinit var pagerAdapter: FragmentContentPagerAdapter
    /**
     * Opened when the fragment object is constructed and closed in onDestroy. Every history and
     * favorite read or write in this fragment goes through this one instance, so none of them may
     * run after onDestroy.
     */
    private val realm = Realm.getDefaultInstance()
    /**
     * Shared by the download listener, the chapter view-type toggle, the pro-version flag and the
     * lock-chapter decision.
     */
    private val prefs by lazy {
        Preferences.default
    }
    private val storyViewModel: StoryViewModel by viewModels {
        StoryViewModel.Factory(
            StoryRepository.getInstance()
        )
    }
    private val configRepository by lazy {
        ConfigRepository.getInstance()
    }
    /**
     * requireContext throws if nothing is attached, so the first access must happen while the
     * fragment is attached.
     */
    private val iapClient by lazy {
        IAPClient.getInstance(requireContext())
    }
    /**
     * The lazy delegate keeps whatever the first access returns, so a null from a detached first
     * access stays null for the rest of this instance's life.
     */
    private val iapRepository by lazy{
        context?.let { IAPRepository.getInstance(it) }
    }

    /**
     * Built in initialVariable from the separate download Realm, and listened to from eventClick.
     * initialVariable must therefore run before initialViewComponent, or the lateinit read throws.
     */
    private lateinit var realmResultDownload: RealmResults<RealmDownload>

    /**
     * Starts as a plain object from getInstance or the arguments, and may later be swapped for the
     * managed copy from history or favorites. That is why several paths check isManaged before
     * writing to it.
     */
    private var story: Story? = null

    // Shows the download indicator with the chapter and progress of the changed download entries
    @SuppressLint("SetTextI18n")
    private val changeRealmDownload: OrderedRealmCollectionChangeListener<RealmResults<RealmDownload>> =
        OrderedRealmCollectionChangeListener<RealmResults<RealmDownload>> { results, changeSet ->
            if (changeSet != null) {
                // changeRanges holds only rows whose contents changed, so the panel switches from
                // the prepare icon to a chapter number plus progress once a real download starts
                // updating its record.
                if (changeSet.changeRanges?.isNotEmpty() == true) {
                    requireView().findViewById<ConstraintLayout>(R.id.fab_prorgess_downloading).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.prepare_download).visibility =
                        View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.index_chapter).visibility =
                        View.VISIBLE
                    // For example, a range starting at 2 shows "#" followed by the chapterIndex of
                    // the third download record, and sets the bar to that record's progress, or 0
                    // when it is null.
                    for (range in changeSet.changeRanges) {
                        // range.startIndex is used as an index into realmResultDownload. When several
                        // entries change, the loop leaves the text and bar showing the last one.
                        requireView().findViewById<TextView>(R.id.index_chapter).text =
                            "#" + realmResultDownload[range.startIndex]?.chapterIndex.toString()
                        requireView().findViewById<ProgressBar>(R.id.progress_bar_downloading).progress =
                            realmResultDownload[range.startIndex]?.progress ?: 0
                    }
                }
                // Once the download records are all gone, the panel is hidden and the chapter list
                // is redrawn, so its rows can pick up the finished state.
                if (results.isNullOrEmpty()) {
                    requireView().findViewById<ConstraintLayout>(R.id.fab_prorgess_downloading)
                        ?.visibility = View.INVISIBLE
                    ChapterFragment.chapterAdapter?.notifyDataSetChanged()
                }
            }
        }

    /**
     * Reacts only to the "PREPARE_DOWNLOAD" key, compared ignoring case. A nonzero value shows the
     * panel with the prepare icon instead of the chapter number and puts the value into the bar. A
     * value of 0 leaves the views as they are.
     */
    private val prepareDownload =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key.equals("PREPARE_DOWNLOAD", true)) {
                if (sharedPreferences.get("PREPARE_DOWNLOAD", 0) != 0) {
                    requireView().findViewById<ConstraintLayout>(R.id.fab_prorgess_downloading)
                        ?.visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.prepare_download)?.visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.index_chapter)?.visibility =
                        View.INVISIBLE
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_downloading)
                        ?.let {
                            it.progress =
                                sharedPreferences.get("PREPARE_DOWNLOAD", 0)
                        }
                }
            }
        }


    /**
     * Wires every click and page listener on the inflated view and attaches the download listener.
     * It needs both the view and realmResultDownload to exist, which initialViewComponent
     * guarantees by calling it after initialVariable has run.
     */
    private fun eventClick() {
        realmResultDownload.addChangeListener(changeRealmDownload)
        // Tapping the progress panel opens DownloadingChapterFragment in R.id.main and adds it to
        // the back stack.
        requireView().findViewById<ConstraintLayout>(R.id.fab_prorgess_downloading)
            .setOnClickListener {
                (context as AppCompatActivity).supportFragmentManager.push(
                    DownloadingChapterFragment(),
                    container = R.id.main,
                    allowAddToBackStack = true
                )
            }
        requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).setNavigationOnClickListener {
            parentFragmentManager.apply {
                // popBackStack after the state is saved throws IllegalStateException, so the back
                // arrow does nothing in that window.
                if (!isStateSaved){
                    popBackStack()
                    // popBackStack only enqueues the pop, so the count read here still includes
                    // the entry being removed. A count of 1 therefore means the screen is
                    // returning to the root, and the drawer locked in initialViewComponent is
                    // unlocked.
                    if (backStackEntryCount == 1){
                        (activity as DrawerViewInterface).unlockDrawer()
                    }
                }
            }
        }
        requireView().findViewById<Button>(R.id.read_story).setOnClickListener {
            // Replaces story with its managed history record, creating the record through
            // addHistory the first time. Later edits from the reader can then land in that record.
            story = story?.let { itData ->
                if (!realm.isExistsStoryInHistory(itData.url)) {
                    realm.addHistory(itData)
                } else realm.getStoryInHistory(itData.url)!!
            }

            story?.let { itStory ->
                if (!realm.isExistsStoryInHistory(itStory.url)) {
                    realm.addHistory(itStory)
                }
                // Registers the chapter adapter and the detail page on the history record before
                // the reader opens, so both can follow changes to it while reading.
                ChapterFragment.chapterAdapter?.addChangeListener(itStory)
                detailFragment?.addChangeListener(itStory)
                startReadingActivity()
            }
        }
        // Returns true for every item, so each menu click counts as handled, including ids that
        // match no branch.
        requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.favorite -> {
                    // Toggles the favorite entry: a story not yet saved is added, and a saved one
                    // is deleted. The icon and the toast follow the direction taken.
                    story?.let { itData ->
                        if (!realm.isExistsStoryInFavorite(itData.url)) {
                            realm.addFavorite(itData)
                            it.icon =
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorited)
                            requireContext().toast(getString(R.string.added_to_favorite))
                            AutoNotificationManager.updateData(
                                itData.url,
                                getString(R.string.title_favorite_notification),
                                itData.name,
                                itData.thumbnail,
                                "manga://story?url=" + URLEncoder.encode(itData.url, Charsets.UTF_8.name()),
                                2
                            )
                            // Asks for fresh update data on this one url. The results come back
                            // through the listStory observer in subscribeUI, which copies
                            // chapterCount and newChapterAt into the favorite record.
                            storyViewModel.getStoriesFavoriteNewUpdate(listOf(itData.url))
                        } else {
                            realm.deleteStoryInFavorite(itData.url)
                            it.icon =
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite)
                            requireContext().toast(getString(R.string.remove_from_favorite))
                        }
                    }
                }
                R.id.download_chapter -> {
                    handleEventClickMenuDownload()
                }
                R.id.goto_chapter_sdetail -> {
                    // Shows DialogInputChapter on the activity's fragment manager. Nothing happens
                    // while story is null.
                    story?.let { itStory ->
                        DialogInputChapter.getInstance(itStory).show(
                            (requireContext() as AppCompatActivity).supportFragmentManager,
                            DialogInputChapter::class.java.name
                        )
                    }
                }
            }
            true
        }

        requireView().findViewById<ViewPager>(R.id.view_pager)?.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The view-type button appears only on position 1, the second page given to the
                // adapter in initViewPager.
                requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).visibility =
                    if (position == 1) View.VISIBLE else View.INVISIBLE
            }

        })
        requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).setOnClickListener {
            // Flips STYLES_LIST_CHAPTER between 0 and 1. The icon mapping matches
            // initialViewComponent: 0 shows ic_show_list_by_position and 1 shows
            // ic_show_list_by_chapter.
            if (prefs.get("STYLES_LIST_CHAPTER", 0) == 0){
                prefs.put("STYLES_LIST_CHAPTER", 1)
                requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_show_list_by_chapter)
                )
            }else{
                prefs.put("STYLES_LIST_CHAPTER", 0)
                requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_show_list_by_position)
                )
            }
        }
        requireView().findViewById<Button>(R.id.comment).setOnClickListener{
            val forumPackage = configRepository.forumPackage
            val storyUrl = story?.url ?: ""
            // Both values must be non-empty. A null story maps to "" and so does nothing.
            // showInfoStory already hides this button when forumPackage is empty.
            if (forumPackage.isNotEmpty() && storyUrl.isNotEmpty()){
                gotoForum(forumPackage, storyUrl)
            }
        }
    }

    private fun gotoForum(appPackage: String, storyUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("community://manga?url=${URLEncoder.encode(storyUrl, Charsets.UTF_8.name())}"))
            intent.setPackage(appPackage)
            // Starts the forum activity in its own task rather than on top of this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context?.goStore(appPackage)
        }
    }

    /**
     * Download access is open when PRO_VERSION is 1 or in-app purchase is turned off in the
     * config. The default of -1 counts as not purchased. Every other case shows the pro-version
     * dialog first.
     */
    private fun handleEventClickMenuDownload() {
        val isPaymentSuccess =
            prefs.get("PRO_VERSION", -1) == 1
        if (isPaymentSuccess || !configRepository.enableIAP) {
            parentFragmentManager.apply {
                story?.let { push(DownloadChapterFragment.getInstance(it), container = R.id.main, allowAddToBackStack = true) }
            }
        } else {
            context?.let { itContext ->
                ProVersionDialog.showDialogDownloadFeature(itContext){
                    // The payment branch is chosen from the location LocationRepository reports,
                    // each time the dialog's callback runs.
                    when (
                        configRepository.getPaymentMethod(LocationRepository.getInstance(itContext).location)
                    )
                    {
                        ConfigRepository.PaymentMethod.PAYPAL -> {
                            val email = iapClient.getEmail()
                            // With an email already known, the purchase is checked right away.
                            // Otherwise pickAccount receives this fragment, and the purchase check
                            // then depends on checkPurchase being called once an account is
                            // picked.
                            if (!email.isNullOrEmpty()) {
                                checkPurchase(email)
                            } else {
                                iapClient.pickAccount(this)
                            }
                        }
                        else -> {
                            // The connection result is delivered on the main thread because both
                            // outcomes touch dialogs and preferences. A true result restores the
                            // pro flag. A false one starts a purchase of the configured pro item,
                            // whose callback shows an error toast. A connection failure is only
                            // logged.
                            iapRepository?.connectionGooglePlay(true)?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
                                io.reactivex.rxjava3.functions.Consumer<Boolean> { isAcknowledge ->
                                    if (isAcknowledge) {
                                        prefs.put(
                                            "PRO_VERSION",
                                            1
                                        )
                                        ProVersionDialog.showDialogRestorePurchaseSuccess(
                                            requireActivity()
                                        )
                                    } else {
                                        iapRepository?.makePurchase(listOf(ConfigRepository.getInstance().iAPProVersion), requireActivity()){
                                            context?.toast(getString(R.string.error))
                                        }
                                    }
                                }, io.reactivex.rxjava3.functions.Consumer<Throwable> {
                                    Log.d("ConnectIAPFailed", "Failed to connect google IAP")
                                })
                        }
                    }
                }
            }
        }
    }

    /**
     * Not private, unlike the other helpers here. A successful check sets PRO_VERSION to 1 and
     * shows the restore dialog, but only while MainActivity.clickBackupData is false. A failed
     * check, or that flag being set, opens DialogPaypalPayment on the activity's fragment manager.
     */
    fun checkPurchase(email: String) {
        iapClient.checkPurchase(
            email,
            configRepository.iAPProVersionSKU
        ) { isSuccess ->
            if (isSuccess && !MainActivity.clickBackupData) {
                prefs.put(
                    "PRO_VERSION", 1
                )
                ProVersionDialog.showDialogRestorePurchaseSuccess(
                    requireActivity()
                )
            } else {
                context?.let {
                    val dialogPaypalPayment = DialogPaypalPayment()
                    val supportFragmentManager =
                        (it as AppCompatActivity).supportFragmentManager
                    dialogPaypalPayment.show(
                        supportFragmentManager, DialogPaypalPayment::class.java.name
                    )
                }
            }
        }
    }

    private fun handleLockChapter(story: Story) {
        val lockChapter = configRepository.lockChapter
        // An existing preference entry for this url means the choice has already been stored, so
        // the random draw runs at most once for each stored entry.
        if (!prefs.contains(story.url)) {
            if (lockChapter.enable) {
                val randomNumber = Math.random()
                // Math.random is in [0, 1). With lockRate 0.3, a draw of 0.25 locks from
                // lockFromChapter, while a draw of 0.7 stores -1. When the feature is disabled
                // nothing is stored, so the draw happens on a later visit instead.
                if (randomNumber <= lockChapter.lockRate) {
                    prefs.setLockChapter(story.url, lockChapter.lockFromChapter)
                } else {
                    prefs.setLockChapter(story.url, -1)
                }
            }
        }
    }

    private fun initViewPager(data: Story) {
        // Each call builds a new DetailFragment and replaces the shared companion reference with
        // it. Both the success path and the error path in subscribeUI call this, so the pager is
        // rebuilt each time either one runs.
        detailFragment = DetailFragment.getInstance(
            getString(R.string.tab_detail),
            data.url,
            data.summary,
            requireView().findViewById(R.id.fab_view_type)
        )
        pagerAdapter = FragmentContentPagerAdapter(
            childFragmentManager,
            detailFragment!!,
            ChapterFragment.getInstance(getString(R.string.tab_chapter), data)
        )
        // With only two pages, a limit of 1 keeps both pages alive while the user swipes.
        requireView().findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 1
        requireView().findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        requireView().findViewById<ViewPager>(R.id.view_pager).currentItem = 0
        // The tab titles come from the adapter, so this must run after the adapter is set.
        requireView().findViewById<TabLayout>(R.id.tab_layout)
            .setupWithViewPager(requireView().findViewById(R.id.view_pager))
    }

    // Advances the loading bar every 25 ms while the detail is being fetched
    private fun loadingData() {
        // Restarts from zero, and disposing the previous timer keeps repeated loads from stacking
        // tickers on the same bar.
        requireView().findViewById<ProgressBar>(R.id.loading_story_detail)?.progress = 0
        disposable?.dispose()
        disposable = Observable.interval(0L, 25L, TimeUnit.MILLISECONDS).subscribe(io.reactivex.rxjava3.functions.Consumer<Long> {
            if (requireView().findViewById<ProgressBar>(R.id.loading_story_detail) != null) {
                requireView().findViewById<ProgressBar>(R.id.loading_story_detail)?.let {
                    // Each tick adds 25, so the bar stops at 9600 after 384 ticks, roughly 9.6
                    // seconds. showInfoStory or the error path hides it.
                    if (it.progress < 9600) it.progress += 25
                }
            }
        })
    }

    /**
     * Opens this app's details page in the system settings with request code 101. The context must
     * be an Activity, because of the cast.
     */
    private fun openSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        (context as Activity).startActivityForResult(intent, 101)
    }

    private fun setAlternativeName(story: Story?) {
        // Hidden entirely when the alternative name is null or empty, so it takes no space in the
        // header.
        requireView().findViewById<TextView>(R.id.story_alternative_title).visibility =
            if (story?.alternativeName.isNullOrEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.story_alternative_title).text =
            story?.alternativeName
    }

    internal fun setDataForDownload(data: Story) {
        // The folder name comes from md5 of the story url under filesDir. Info is rewritten only
        // when that folder already holds at least one subdirectory.
        val dirStory = File(requireContext().filesDir, data.url.md5())
        if (dirStory.exists()) {
            dirStory.listFiles { file -> file.isDirectory }?.let { chapterDirs ->
                if (chapterDirs.isNotEmpty()) {
                    // A managed story is first copied out of Realm, so the worker receives a plain
                    // object that does not depend on this fragment's Realm instance.
                    DownloadChapterWorker.writeInfoToFolder(
                        requireContext(),
                        if (data.isManaged) realm.copyFromRealm(data) else data
                    )
                }
            }
        }
    }

    private fun setThumbnail(thumbnail: String?) {
        thumbnail?.let {
            if (it.isNotEmpty()) {
                // Null or empty thumbnails are skipped. The GlideUrl adds a referer header to the
                // image request, and a white placeholder shows until the image loads.
                Glide.with(this).load(GlideUrl(it) { mapOf("referer" to "https://mangakakalot.com/") })
                    .placeholder(R.color.colorWhite).into(
                        requireView().findViewById<ImageView>(R.id.story_thumbnail)
                    )
            }
        }
    }

    /**
     * Offers to open the app settings page through openSettings. Either button dismisses the
     * dialog.
     */
    private fun showDialogGotoSetting(context: Context) {
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.text_permissions_message))
            .setPositiveButton(context.getString(R.string.text_goto_setting)) { dialog, _ ->
                openSettings(context)
                dialog.dismiss()
            }
            .setNegativeButton(context.getText(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    internal fun showInfoStory(data: Story?) {
        // Menu item 0 is revealed only when a story exists, while items 1 and 2 are always
        // revealed. All three were hidden in initialViewComponent until data arrived.
        if (story != null) {
            requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.getItem(0).isVisible = true
        }
        requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.getItem(1).isVisible = true
        requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.getItem(2).isVisible = true
        requireView().findViewById<TextView>(R.id.info_author).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.info_category).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.info_status).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.info_rate).visibility = View.VISIBLE
        // The read button shows only when IS_SUPPORT_COUNTRY_CODE is true, and defaults to hidden.
        requireView().findViewById<Button>(R.id.read_story).visibility = if (prefs.get("IS_SUPPORT_COUNTRY_CODE", false)) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.loading_story_detail).visibility = View.GONE
        requireView().findViewById<Button>(R.id.comment).visibility = if (configRepository.forumPackage.isNotEmpty()) View.VISIBLE else View.GONE
        // The title, thumbnail and alternative name come from the story field, while the author,
        // category, status and rate lines come from the data argument. Each of those lines is
        // prefixed with a space.
        story?.let { itData ->
            itData.thumbnail?.let {
                setThumbnail(it)
            }
        }
        setAlternativeName(story)
        requireView().findViewById<TextView>(R.id.story_title).text = story?.name
        requireView().findViewById<TextView>(R.id.story_author).text = " ${data?.author}"
        requireView().findViewById<TextView>(R.id.story_category).text = " ${data?.category}"
        requireView().findViewById<TextView>(R.id.story_status).text = " ${data?.status}"
        requireView().findViewById<TextView>(R.id.story_rate).text = " ${data?.rate}"
        requireView().findViewById<Button>(R.id.read_story).text = requireContext().getString(R.string.read)
    }

    private fun startReadingActivity() {
        // The elvis return makes the whole call a no-op while the fragment has no context.
        startReading(
            context
                ?: return,
            story?.currentChapter,
            story?.url
        )
    }

    private fun subscribeUI() {
        // All four observers use the fragment itself as lifecycle owner.
        storyViewModel.storyDetail.observe(this, Observer {
            it?.let { data ->
                if (data.author.isNotEmpty() || data.status.isNotEmpty() || data.category.isNotEmpty() || data.rate.isNotEmpty()) {
                    setDataForDownload(data)
                    // The 200 ms delay defers the UI update. The view check inside skips it if
                    // the screen was left meanwhile.
                    Handler().postDelayed({
                        // The delayed block may run after the view is gone. Returning early here
                        // keeps requireView below from throwing.
                        view ?: return@postDelayed
                        requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsing_info_story)
                            ?.let { itCollapsingToolbarLayout ->
                                itCollapsingToolbarLayout.title = story?.name
                            }
                        if (context != null) {
                            showInfoStory(data)
                            story?.let {
                                // Menu item 1 is the one whose icon tracks the favorite state, so
                                // it is refreshed from Realm on each successful load.
                                requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.getItem(1).icon = ContextCompat.getDrawable(
                                    requireContext(),
                                    if (realm.isExistsStoryInFavorite(it.url)) R.drawable.ic_favorited else R.drawable.ic_favorite
                                )
                                // The order matters here. updateInfoStory writes the detail into
                                // Realm and notifies the current detail page, initViewPager then
                                // replaces that page, and the summary is pushed again so the new
                                // page receives it too.
                                updateInfoStory(data)
                                initViewPager(it)
                                detailFragment?.updateSummary(data.summary)
                            }
                        }
                    }, 200)
                }
            }
        })
        storyViewModel.listChapter.observe(this, Observer {
            it?.let { itListChapter ->
                if (itListChapter.isNotEmpty()) {
                    // Prefers the managed history record for this url and keeps the current story
                    // when there is none. The chapters are replaced only when the incoming list is
                    // not already a managed RealmList.
                    story = (story?.let { realm.getStoryInHistory(it.url) } ?: story)?.let { itStory ->
                        if (itListChapter !is RealmList<*> || !itListChapter.isManaged) {
                            // Managed objects are changed inside a Realm transaction and get the detail change
                            // listener added. Unmanaged ones are changed in place.
                            if (itStory.isManaged) {
                                itStory.realm.executeTransaction {
                                    itStory.apply {
                                        chapters.apply {
                                            clear()
                                            addAll(itListChapter)
                                        }
                                        // chapterCount is recomputed from the replaced list, so it
                                        // always matches chapters.size afterwards.
                                        chapterCount = chapters.size
                                    }
                                }
                                // The change listener is added only on the managed path, because
                                // only Realm objects report changes.
                                detailFragment?.addChangeListener(itStory)
                            } else {
                                itStory.apply {
                                    chapters.apply {
                                        clear()
                                        addAll(itListChapter)
                                    }
                                    chapterCount = chapters.size
                                }
                            }
                        }
                        itStory
                    }
                    // A favorite record for the same url gets the same chapter list and count in
                    // its own transaction, so the favorites list shows the new count.
                    story?.let {
                        realm.getStoryInFavorite(it.url)?.let { itStoryInFavorite ->
                            itStoryInFavorite.realm.executeTransaction {
                                itStoryInFavorite.apply {
                                    chapters.apply {
                                        clear()
                                        addAll(itListChapter)
                                    }
                                    chapterCount = chapters.size
                                }
                            }
                        }
                    }
                }
            }
        })
        storyViewModel.error.observe(this, Observer {
            if(it == true){
                // The single-space fallback url is used for lookups when story is null. With no
                // stored copy in history or favorites there is nothing to show offline, so a toast
                // appears and the loader is hidden.
                if (!realm.isExistsStoryInHistory(story?.url ?: " ")
                    && !realm.isExistsStoryInFavorite(story?.url ?: " ")
                ){
                    requireContext().toast(getString(R.string.load_fail_data))
                    requireView().findViewById<ProgressBar>(R.id.loading_story_detail).visibility = View.GONE
                    return@Observer
                }
                Handler().postDelayed({
                    view ?: return@postDelayed
                    requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsing_info_story)?.let {
                        it.title = story?.name
                    }
                    if (context != null && story != null){
                        story?.let { itStory ->
                            if (!itStory.url.isNullOrEmpty()){
                                // Falls back to the stored copy, preferring history over
                                // favorites, and keeps the current story if neither exists.
                                story = realm.getStoryInHistory(story!!.url) ?: realm.getStoryInFavorite(story!!.url) ?: story
                                showInfoStory(story)
                                story?.let { itStoryData ->
                                    requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.getItem(1).icon = ContextCompat.getDrawable(
                                        requireContext(),
                                        if (realm.isExistsStoryInFavorite(itStoryData.url)) R.drawable.ic_favorited else R.drawable.ic_favorite)
                                    // The pager is built from the stored copy, so its tabs show
                                    // data from the last saved copy of the story.
                                    initViewPager(itStoryData)
                                }
                            }
                        }
                    }
                }, 200)
            }
        })
        // Each incoming story is written in its own transaction. Urls with no favorite record are
        // skipped, and only chapterCount and newChapterAt are copied.
        storyViewModel.listStory.observe(this, Observer { values ->
            if(values.isNotEmpty()) {
                for (storyData in values) {
                    realm.executeTransaction {
                        realm.getStoryInFavorite(storyData.url)?.let { itStoryInFavorite ->
                            itStoryInFavorite.chapterCount = storyData.chapterCount
                            itStoryInFavorite.newChapterAt = storyData.newChapterAt
                        }
                    }
                }
            }
        })
    }

    internal fun updateInfoStory(data: Story) {
        // Runs in one transaction. A story missing from history gets the detail fields set on the
        // story object itself. Otherwise every Story row with that url is updated, and its
        // thumbnail is replaced only when the new one is non-null.
        realm.executeTransaction {
            story?.let { itStory ->
                if (!it.isExistsStoryInHistory(itStory.url)) {
                    story?.author = data.author
                    story?.category = data.category
                    story?.status = data.status
                    story?.rate = data.rate
                    story?.summary = data.summary
                    story?.thumbnail = data.thumbnail
                    story?.alternativeName = data.alternativeName
                } else if (itStory.url.isNotEmpty()) {
                    it.where(Story::class.java).equalTo("url", itStory.url).findAll().forEach { storyItem ->
                        storyItem.author = data.author
                        storyItem.category = data.category
                        storyItem.status = data.status
                        storyItem.rate = data.rate
                        storyItem.summary = data.summary
                        storyItem.alternativeName = data.alternativeName
                        data.thumbnail?.let {
                            storyItem.thumbnail = data.thumbnail
                        }

                    }
                }
                // The header image and alternative name are refreshed from the new data inside the
                // same transaction block.
                setThumbnail(data.thumbnail)
                setAlternativeName(data)
            }
            detailFragment?.updateSummary(data.summary)
        }
    }

    override fun initialVariable() {
        super.initialVariable()
        // Queries every download record in the download Realm. The result stays live, which is
        // what lets changeRealmDownload fire.
        realmResultDownload = RealmDB.getRealmDownloadInstance().where(RealmDownload::class.java).findAll()
        prefs.registerOnSharedPreferenceChangeListener(prepareDownload)
        // A recreated fragment rebuilds its story from the arguments getInstance set.
        if (story == null) story = arguments?.getString("URL_STORY")?.let { Story(name = requireArguments().getString("NAME_STORY", ""), url = it) }
        story?.let {
            // The lock decision is made before setStoryData hands the story to the view model.
            handleLockChapter(it)
            storyViewModel.setStoryData(it)
        }
    }

    override fun initialViewComponent() {
        // The drawer stays locked while this screen is open, and the toolbar's back handler
        // unlocks it.
        super.initialViewComponent()
        (activity as DrawerViewInterface).lockDrawer()
        requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).inflateMenu(R.menu.menu_detail_screen)
        // Items 0 to 2 stay hidden until showInfoStory reveals them once data arrives.
        requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.getItem(0).isVisible = false
        requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.getItem(1).isVisible = false
        requireView().findViewById<Toolbar>(R.id.toolbar_story_detail).menu.getItem(2).isVisible = false
        if (prefs.get("STYLES_LIST_CHAPTER", 0) == 0){
            requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_show_list_by_position)
            )
        }else{
            requireView().findViewById<FloatingActionButton>(R.id.fab_view_type).setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_show_list_by_chapter)
            )
        }
        // A transparent expanded title means the story name shows only once the header collapses.
        requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsing_info_story).setExpandedTitleColor(
            ContextCompat.getColor(requireContext(), android.R.color.transparent)
        )
        // eventClick relies on realmResultDownload from initialVariable, and subscribeUI runs
        // after it so the observers find their views and the pager listener already wired.
        eventClick()
        subscribeUI()
        Glide.with(this).load(R.drawable.download).into(requireView().findViewById<ImageView>(R.id.prepare_download))
    }

    override fun load() {
        super.load()
        // Without a story nothing is requested and the loading bar does not start.
        story?.let { itStory ->
            storyViewModel.getStoryDetail(itStory.url)
            loadingData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners are removed and the timer disposed before realm is closed, so nothing touches
        // the closed instance.
        realmResultDownload.removeChangeListener(changeRealmDownload)
        disposable?.dispose()
        prefs.unregisterOnSharedPreferenceChangeListener(prepareDownload)
        // Clears the shared page reference, because it lives in the companion object and would
        // otherwise outlive this fragment.
        detailFragment = null
        realm.close()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_story_detail
    }

    companion object {
        /**
         * Shared by every instance of this fragment. Each initViewPager overwrites it, and each
         * onDestroy sets it to null.
         */
        var detailFragment: DetailFragment? = null

        fun getInstance(data: Story): StoryDetailFragment {
            val result = StoryDetailFragment()
            // The story is set on the instance directly; its url and name also go in the arguments,
            // so a recreated fragment rebuilds it from them and loads it again.
            result.story = data
            result.arguments = bundleOf("URL_STORY" to data.url, "NAME_STORY" to data.name)
            return result
        }
    }
}
