/*
 * Shows one chapter of a story saved in the Realm history inside a MangaViewReading fragment, with
 * its images loaded through StoryViewModel from a local folder or a remote chapter link. onCreate
 * does the setup in order: theme, orientation, layout, history updates, reader fragment, image
 * request, notification data, backup, and then the listeners and a once-a-second timer. The timer
 * value `second` decides whether interstitial ads may appear on chapter jumps and on back presses.
 * A chapter change does not reload this screen; it starts a new instance with new extras and
 * finishes the current one. The reader exists only when the story is found, so every later use
 * checks `isInitialized` first.
 */
package com.android.apps.views.activities.reading

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_VOLUME_DOWN
import android.view.KeyEvent.KEYCODE_VOLUME_UP
import android.view.View
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.android.apps.R
import com.android.apps.extensions.ChangeLanguage
import com.android.apps.extensions.formatDateTime
import com.android.apps.extensions.md5
import com.android.apps.extensions.toast
import com.android.apps.model.DataBackup
import com.android.apps.model.MANGA_READER
import com.android.apps.model.RealmListStory
import com.android.apps.model.Story
import com.android.apps.model.changeChapter
import com.android.apps.realm.getLinkChapter
import com.android.apps.realm.getStoryInHistory
import com.android.apps.realm.updateCurrentChapter
import com.android.apps.realm.updateRecentlyRead
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.story.StoryRepository
import com.android.apps.utils.ads.AdsUtils
import com.android.apps.utils.fragment.push
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.getServer
import com.android.apps.utils.prefs.isPro
import com.android.apps.utils.prefs.put
import com.android.apps.views.StoryViewModel
import com.apps.android.library.iab.client.IAPClient
import com.apps.library.auto.notification.library.AutoNotificationManager
import com.apps.library.manga_reading_view.model.ChapterContent
import com.apps.library.manga_reading_view.model.StoryContent
import com.apps.library.manga_reading_view.view.MangaViewReading
import com.google.gson.GsonBuilder
import com.nativeads.library.ads.providers.admob.AdmobNativeAd
import ads.core.loader.NativeAdGroup
import ads.lifecycle.LifecycleHelper
import io.realm.Realm
import java.io.File
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar

class MangaViewerActivity : AppCompatActivity() {
    /**
     * Opened when the activity is built and closed in onDestroy. onCreate uses it for every
     * history query and update.
     */
    private val realm: Realm = Realm.getDefaultInstance()
    private var currentChapter = 1
    /**
     * Starts at 1 and is raised by the timer from onTimeChange. Chapter-jump ads need at least 20,
     * and back-press ads need more than 20.
     */
    private var second = 1
    /**
     * Remote link for the current chapter, read from history. It stays empty when history has no
     * link for it.
     */
    private var linkChapter = ""
    private var urlStory: String = ""
    private val storyViewModel: StoryViewModel by viewModels {
        StoryViewModel.Factory(StoryRepository.getInstance())
    }

    /**
     * Stays null when the URL extra is empty or the story is not in history. The `!!` uses in
     * eventClick depend on the listener being installed only when the reader was built, which
     * happens only when this is non-null.
     */
    private var storyInHistory: Story? = null
    private lateinit var mangaViewReading: MangaViewReading
    private lateinit var prefs: SharedPreferences
    /**
     * Assigned only in onTimeChange, which onCreate always calls. onDestroy depends on that to
     * remove it.
     */
    private lateinit var runnableCountTime: Runnable
    private lateinit var handler: Handler


    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ChangeLanguage.getLocaleContext(newBase))
        // On API 21 to 25, the base context's configuration is passed back as an override, so
        // applyOverrideConfiguration below can set the locale on it.
        if (Build.VERSION.SDK_INT in 21..25) {
            val configuration = newBase.resources.configuration
            applyOverrideConfiguration(configuration)
        }
    }


    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (Build.VERSION.SDK_INT in 21..25 && overrideConfiguration != null) {
            ChangeLanguage.setLocaleAPIBove23(overrideConfiguration)
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    private fun backupData() {
        val iap = IAPClient.getInstance(this)
        val email = iap.getEmail()
        if (!email.isNullOrEmpty()) {
            // A separate Realm instance is opened here; `use` closes it when the block ends.
            Realm.getDefaultInstance().use { realmInstance ->
                val realmListStory = realmInstance.where(RealmListStory::class.java).findFirst()
                if (realmListStory != null) {
                    val listHistory = realmInstance.copyFromRealm(realmListStory.realmListHistory)
                    val listFavorite =
                        realmInstance.copyFromRealm(realmListStory.realmListFavorite)
                    val builder = GsonBuilder()
                    val gson = builder.excludeFieldsWithoutExposeAnnotation().create()
                    val dataBackup = DataBackup(listHistory, listFavorite)
                    val data = gson.toJson(dataBackup)
                    // The time is written before the upload starts, so it records when the backup
                    // was requested, not when it finished.
                    Preferences.default.put(
                        "LATEST_BACKUP",
                        formatDateTime("MMM dd, yyyy h:mm a", Calendar.getInstance().time.time)
                    )
                    iap.updateUserData(email, MANGA_READER, data, { info ->
                        Log.d(
                            "BackupData",
                            "${info.data} ${info.source} ${info.email}"
                        )
                    })
                }
            }
        }
    }

    private fun eventClick() {
        if (::mangaViewReading.isInitialized) {
            mangaViewReading.chapterClick = object : MangaViewReading.ChapterClick {
                override fun onClick(index: Int) {
                    // A jump is accepted only when the index is nonzero and not above the last
                    // chapter entry's index. Any other index does nothing.
                    if (index != 0 && storyInHistory!!.chapters.isNotEmpty() && index <= storyInHistory!!.chapters.last()!!.index) {
                        // During the first 20 seconds on the page, jumps go straight through, with
                        // no ad and no change to the shared counter.
                        if (second >= 20) {
                            // The ad shows only when the shared counter is a multiple of the
                            // configured count, the user is not pro and an ad is loaded. For
                            // example, with a count of 3, counter values 0, 3 and 6 trigger it.
                            if (changeChapter % configRepository.numCountForAdsChapter() == 0 && !Preferences.default.isPro && AdsUtils.isAdLoaded()) {
                                val adLayout = View.inflate(
                                    this@MangaViewerActivity,
                                    R.layout.layout_display_ad,
                                    null
                                )
                                // The ad layout is placed over the reader first. The ad is shown
                                // after a 1 s delay, and the next chapter starts only from the
                                // ad's callback.
                                val container = findViewById<FrameLayout>(R.id.container)
                                container.addView(adLayout)
                                Handler().postDelayed({
                                    AdsUtils.showAd(this@MangaViewerActivity, true) {
                                        startReadingActivity(index)
                                    }
                                }, 1000L)
                            } else {
                                startReadingActivity(index)
                            }
                            // Incremented after the check, whether or not an ad was shown, so the
                            // next jump is tested against the new value.
                            changeChapter++
                        } else {
                            startReadingActivity(index)
                        }
                    }
                }
            }
        }
    }

    private fun getRequestHeader(): String {
        return (if (storyInHistory != null && storyInHistory!!.url != null) {
            val url = Uri.parse(storyInHistory!!.url)
            String.format("%s://%s", url.scheme, url.host)
        } else {
            ""
        })
    }

    /**
     * Ties the ad group to this activity's lifecycle. A loaded ad becomes a view handed to the
     * reader with the "admob_native" tag, and a load failure hands it null instead.
     */
    internal fun loadNativeAd() {
        val nativeUnitAds = AdmobNativeAd(this.getString(R.string.admob_native_advanced))
        val nativeAdGroup = NativeAdGroup(nativeUnitAds)
        nativeAdGroup.bindLifecycle(this)
        nativeAdGroup.setLoadedAction {
            val adView = nativeAdGroup.createView(this)
            mangaViewReading.addViewAd(adView, "admob_native")
        }

        nativeAdGroup.setLoadErrorAction {
            mangaViewReading.addViewAd(null)
        }
        nativeAdGroup.loadAds(this)
    }

    // Counts the seconds spent on this screen
    private fun onTimeChange() {

        // Each run adds one and reposts itself 1000 ms later. The first run comes at once, so
        // `second` reaches 2 right away and 20 after about 18 more seconds.
        runnableCountTime = object : Runnable {
            override fun run() {
                second++
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(runnableCountTime)
    }

    /**
     * Opens this app's details page in system settings. The result comes back to onActivityResult
     * under code 101. The cast requires the context to be an Activity.
     */
    private fun openSettings(context: Context) {
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri: Uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        (context as Activity).startActivityForResult(intent, 101)
    }

    /**
     * Asks the user to grant the permissions in settings. The positive button opens the details
     * page through openSettings.
     */
    private fun showDialogGotoSetting(context: Context) {
        AlertDialog.Builder(context).setMessage(context.getString(R.string.text_permissions_message))
            .setPositiveButton(context.getString(R.string.text_goto_setting)) { dialog, _ ->
                openSettings(context)
                dialog.dismiss()
            }
            .setNegativeButton(context.getText(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Finishing this instance keeps chapter changes from stacking activities. The new instance
     * starts with `second` back at 1 and re-records the chapter in history.
     */
    internal fun startReadingActivity(index: Int) {
        startActivity(
            Intent(this, MangaViewerActivity::class.java)
                .putExtra("URL_STORY", urlStory)
                .putExtra("CURRENT_CHAPTER", index)
        )
        finish()
    }

    private fun subscribeUI() {
        // Empty lists are ignored. Images go to the reader after a 1 s delay, and the reader check
        // runs inside the delayed block.
        storyViewModel.listImage.observe(this, {
            if (it.isNotEmpty()) {
                Handler().postDelayed({
                    if (::mangaViewReading.isInitialized) {
                        mangaViewReading.addListImage(it)
                        // A PRO_VERSION value of -1 loads a native ad after the images. Any other
                        // value sends null to the reader.
                        if (Preferences.default.get("PRO_VERSION", -1) == -1) {
                            loadNativeAd()
                        } else {
                            mangaViewReading.addViewAd(null)
                        }
                    }
                }, 1000L)
            }
        })
        storyViewModel.error.observe(this, {
            if (it == true) {
                toast(getString(R.string.load_fail_data))
            }
        })
    }

    private val configRepository: ConfigRepository by lazy {
        ConfigRepository.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the layout inflates with it. THEME 0 gives
        // light, and any other value gives dark.
        if (Preferences.default.get("THEME", 0) == 0) {
            setTheme(R.style.LightTheme)
        } else {
            setTheme(R.style.DarkTheme)
        }
        prefs = getSharedPreferences("prefs_view_reading", Context.MODE_PRIVATE)
        // SCREEN_ROTATE 0 follows the user's setting, 1 locks portrait, and any other value locks
        // landscape.
        when (prefs.getInt("SCREEN_ROTATE", 0)) {
            0 -> requestedOrientation = SCREEN_ORIENTATION_USER
            1 -> requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            else -> requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
        }
        setContentView(R.layout.activity_manga_viewer)
        // Created before onTimeChange posts to it at the end of onCreate.
        handler = Handler()
        currentChapter = intent.getIntExtra("CURRENT_CHAPTER", 1)
        urlStory = intent.getStringExtra("URL_STORY") ?: ""
        if (urlStory.isNotEmpty()) {
            storyInHistory = realm.getStoryInHistory(urlStory)
            if (storyInHistory != null) {
                // The story is marked as recently read and the chapter is stored before its link
                // is looked up.
                realm.updateRecentlyRead(urlStory)
                realm.updateCurrentChapter(urlStory, currentChapter)
                linkChapter = realm.getLinkChapter(urlStory, currentChapter).orEmpty()
                val storyName = storyInHistory!!.name
                val listChapter = storyInHistory!!.chapters.map {
                    ChapterContent(it.index, it.chapterName, it.dateUpdate)
                } as ArrayList<ChapterContent>

                // The reader receives the story name, chapter list, chapter number and URL, plus
                // the request origin, the PRO_VERSION value and the configured maximum height.
                mangaViewReading = MangaViewReading.getInstance(
                    StoryContent(storyName, listChapter, currentChapter, urlStory),
                    getRequestHeader(), Preferences.default.get("PRO_VERSION", -1),
                    ConfigRepository.getInstance().maxHeight
                )
                // Not added to the back stack, so back leaves the activity instead of removing the
                // reader.
                supportFragmentManager.push(
                    mangaViewReading,
                    container = R.id.container,
                    allowAddToBackStack = false
                )
                // A chapter saved on the device sits in filesDir under md5(url)/chapter_N. If that
                // folder exists, images are read from it with an empty pattern. Otherwise they are
                // fetched from linkChapter with the configured pattern.
                val folderImage = File(
                    filesDir,
                    md5(urlStory) + "/chapter_" + currentChapter
                )
                val servers =
                    resources.getStringArray(R.array.arrays_server_value)
                // The per-story setting from getServer is used as an index into the server values
                // array.
                val server = servers[prefs.getServer(urlStory)]
                if (folderImage.exists()) {
                    storyViewModel.getListImage(
                        file = folderImage,
                        pattern = "",
                        server = server
                    )
                } else {
                    storyViewModel.getListImage(
                        linkChapter,
                        pattern = configRepository.getImagePattern(linkChapter),
                        server = server
                    )
                }

            }
            // The story is queried again, so notification data is set only for a story found in
            // history. Its deep link carries the story URL encoded as UTF-8.
            realm.getStoryInHistory(urlStory)?.also {
                AutoNotificationManager.updateData(
                    id = it.url,
                    title = getString(R.string.title_read_notification),
                    subtitle = it.name,
                    image = it.thumbnail,
                    uri = "manga://story?url=${
                        URLEncoder.encode(
                            it.url,
                            Charsets.UTF_8.name()
                        )
                    }",
                    times = 1
                )
            }
            // Runs for any non-empty URL, even when the story was not in history.
            backupData()


        } else {
            toast(getString(R.string.load_fail_data))
        }
        // These three calls run in both branches. eventClick does nothing without a reader, but
        // the timer always starts.
        eventClick()
        subscribeUI()
        onTimeChange()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101) {
            ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * While VOLUME_UP_DOWN is on (default true) and a reader exists, a volume-up press turns to
     * the next page and volume-down to the previous one. Returning true consumes the press, so the
     * volume does not change.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val action = event!!.action
        return when (event.keyCode) {
            KEYCODE_VOLUME_UP -> {
                if (action == KeyEvent.ACTION_DOWN) {
                    // Without a reader (empty URL, story not in history) the key goes to super.
                    if (prefs.getBoolean("VOLUME_UP_DOWN", true) && ::mangaViewReading.isInitialized) {
                        mangaViewReading.nextPage()
                        true
                    } else {
                        super.dispatchKeyEvent(event)
                    }
                } else {
                    // Key-up events always go to super, even when the matching press was consumed.
                    super.dispatchKeyEvent(event)
                }
            }
            KEYCODE_VOLUME_DOWN -> {
                if (action == KeyEvent.ACTION_DOWN) {
                    if (prefs.getBoolean("VOLUME_UP_DOWN", true) && ::mangaViewReading.isInitialized) {
                        mangaViewReading.prevPage()
                        true
                    } else {
                        super.dispatchKeyEvent(event)
                    }
                } else {
                    super.dispatchKeyEvent(event)
                }
            }
            else -> {
                super.dispatchKeyEvent(event)
            }
        }
    }


    /**
     * Detaches the chapter listener, stops the timer and closes the Realm opened at construction.
     * It then requests a garbage collection and logs the free memory.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::mangaViewReading.isInitialized) {
            mangaViewReading.chapterClick = null
        }
        handler.removeCallbacks(runnableCountTime)
        realm.close()
        Runtime.getRuntime().gc()
        Log.d("Free memory", "${Runtime.getRuntime().freeMemory()}")

    }

    override fun onResume() {
        super.onResume()
        LifecycleHelper.INSTANCE.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        LifecycleHelper.INSTANCE.onPause(this)
    }

    /**
     * The back-press ad needs more than 20 seconds on the page, the config flag, a PRO_VERSION of
     * -1 and a valid ad state. When it shows, the activity closes only from the ad's callback.
     */
    override fun onBackPressed() {
        if (second > 20 && ConfigRepository.getInstance().adsBackFromReading && Preferences.default.get(
                "PRO_VERSION",
                -1
            ) == -1 && AdsUtils.isValidToShowAd()
        ) {
            AdsUtils.showAd(this) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every DialogFragment still attached is dismissed whenever the activity stops.
     */
    override fun onStop() {
        super.onStop()
        supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .forEach { it.dismiss() }
    }

}
