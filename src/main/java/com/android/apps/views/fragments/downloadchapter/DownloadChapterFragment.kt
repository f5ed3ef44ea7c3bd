/*
 * Lets the user pick chapters of one story, start downloading them or delete their files, and
 * shows download progress in a floating indicator. initialVariable recovers the story from the
 * field or the JSON arguments, builds the adapter around the shared selectedChapters list and
 * registers a preference listener. initialViewComponent then calls eventListener, which wires the
 * click handlers and the Realm change listener. eventListener needs realmResultDownload and
 * chapterDownloadAdapter, both set by initialVariable. Progress reaches the indicator from two
 * places: changes to the RealmDownload results and the "PREPARE_DOWNLOAD" preference. onDestroy
 * removes both listeners and closes the two Realm instances opened when the fragment is
 * constructed.
 */
package com.android.apps.views.fragments.downloadchapter

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.adapter.recyclerview.ChapterDownloadAdapter
import com.android.apps.extensions.DownloadChapterWorker
import com.android.apps.extensions.addNoMediaFile
import com.android.apps.extensions.md5
import com.android.apps.extensions.toast
import com.android.apps.model.RealmDownload
import com.android.apps.model.Story
import com.android.apps.realm.RealmDB
import com.android.apps.realm.addHistory
import com.android.apps.realm.addRealmDownload
import com.android.apps.realm.getStoryInHistory
import com.android.apps.realm.isExistsStoryInHistory
import com.android.apps.realm.updateRecentlyRead
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.utils.fragment.push
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.getServer
import com.android.apps.views.fragments.BaseFragment
import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.util.concurrent.TimeUnit

class DownloadChapterFragment : BaseFragment() {
    /**
     * Live results of every RealmDownload record, used both as the listener target and to read the
     * changed rows; lateinit, so touching it before initialVariable throws.
     */
    private lateinit var realmResultDownload: RealmResults<RealmDownload>
    /**
     * Both Realm instances open when the fragment object is built and stay open until onDestroy;
     * realmDownload receives new download records, realm holds the reading history.
     */
    private val realmDownload = RealmDB.getRealmDownloadInstance()
    private val realm = Realm.getDefaultInstance()

    private val prefs: SharedPreferences by lazy {
        Preferences.default
    }
    private val configRepository: ConfigRepository by lazy {
        ConfigRepository.getInstance()
    }

    private lateinit var chapterDownloadAdapter: ChapterDownloadAdapter
    /**
     * The same list instance is handed to the adapter; start and delete act on whatever it holds
     * at click time, and when it is empty they only show a toast.
     */
    private var selectedChapters: ArrayList<RealmDownload> = arrayListOf()
    /**
     * Holds the ticker started by prepareDownload(); while it is not disposed,
     * initialViewComponent shows the indicator.
     */
    private var disposable: Disposable? = null
    private var story: Story? = null
    /**
     * Tracks which label the select_all button shows; it flips on each tap and goes back to false
     * after a delete.
     */
    private var isSelectAll = false

    companion object {

        /**
         * The two commands passed to chapterDownloadAdapter.updateStateSelectItem.
         */
        const val SELECT_ALL: String = "SELECT_ALL"

        const val DESELECT_ALL: String = "DESELECT_ALL"

        fun getInstance(data: Story): DownloadChapterFragment {
            val fragment = DownloadChapterFragment()
            fragment.story = data
            // Kept in the arguments too (an unmanaged copy in JSON), so a recreated fragment gets it back.
            fragment.arguments = bundleOf("STORY" to Gson().toJson(if (data.isManaged) data.realm.copyFromRealm(data) else data))
            return fragment
        }
    }

    @SuppressLint("SetTextI18n")
    private val changeRealmDownload = object :
        OrderedRealmCollectionChangeListener<RealmResults<RealmDownload>> {
        // Each changed range writes the chapterIndex and progress of its first row, so with
        // several ranges the last one wins: ranges starting at 2 and 5 leave the label showing row
        // 5.
        override fun onChange(
            collection: RealmResults<RealmDownload>?,
            changeSet: OrderedCollectionChangeSet
        ) {
            val changeRanges = changeSet.changeRanges
            if (changeRanges != null && changeRanges.isNotEmpty()) {
                view?.findViewById<ConstraintLayout>(R.id.fab_prorgess_downloading)?.visibility =
                    View.VISIBLE
                view?.findViewById<ImageView>(R.id.prepare_download)?.visibility = View.INVISIBLE
                view?.findViewById<TextView>(R.id.index_chapter)?.visibility = View.VISIBLE
                for (range in changeRanges) {
                    view?.findViewById<TextView>(R.id.index_chapter)?.text =
                        "#" + realmResultDownload[range.startIndex]?.chapterIndex
                    view?.findViewById<ProgressBar>(R.id.progress_bar_downloading)?.progress =
                        realmResultDownload[range.startIndex]?.progress ?: 0
                }
            }
            // An empty collection means no download record is left, so the indicator is hidden,
            // the label cleared and every row redrawn.
            if (collection.isNullOrEmpty()) {
                view?.findViewById<ConstraintLayout>(R.id.fab_prorgess_downloading)?.visibility =
                    View.INVISIBLE
                view?.findViewById<TextView>(R.id.index_chapter)?.text = ""
                chapterDownloadAdapter.notifyDataSetChanged()
            }
        }
    }

    private val prepareDownload = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            // The key is matched ignoring case; a stored value of 0 changes nothing, so the
            // indicator keeps its last state.
            if (key.equals("PREPARE_DOWNLOAD", ignoreCase = true)) {
                // A nonzero value swaps the chapter label for the preparing image and is used
                // directly as the bar progress.
                if (sharedPreferences["PREPARE_DOWNLOAD", 0] != 0) {
                    view?.findViewById<ConstraintLayout>(R.id.fab_prorgess_downloading)?.visibility =
                        View.VISIBLE
                    view?.findViewById<ImageView>(R.id.prepare_download)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.index_chapter)?.visibility = View.INVISIBLE
                    view?.findViewById<ProgressBar>(R.id.progress_bar_downloading)?.progress =
                        sharedPreferences["PREPARE_DOWNLOAD", 0]
                }
            }
        }
    }

    private fun eventListener() {
        realmResultDownload.addChangeListener(changeRealmDownload)
        view?.findViewById<ConstraintLayout>(R.id.fab_prorgess_downloading)?.setOnClickListener {
            // Casting the context assumes an AppCompatActivity host; any other host makes the cast
            // throw.
            val fragmentManager = (context as AppCompatActivity).supportFragmentManager
            // The download list opens in the R.id.main container and is added to the back stack,
            // so back returns here.
            fragmentManager.push(DownloadingChapterFragment(), container = R.id.main, allowAddToBackStack = true)
        }
        view?.findViewById<MaterialToolbar>(R.id.toolbar_download_chapter)
            ?.setNavigationOnClickListener {
                (context as AppCompatActivity).supportFragmentManager.popBackStack()
            }
        view?.findViewById<TextView>(R.id.select_all)?.setOnClickListener {
            // Tapping again reverses the last action; the flag and the label change together so
            // they stay in step.
            if (isSelectAll) {
                chapterDownloadAdapter.updateStateSelectItem(DESELECT_ALL)
                view?.findViewById<TextView>(R.id.select_all)?.text =
                    getString(R.string.text_select_all)
                isSelectAll = false
            } else {
                chapterDownloadAdapter.updateStateSelectItem(SELECT_ALL)
                view?.findViewById<TextView>(R.id.select_all)?.text =
                    getString(R.string.text_deselect_all)
                isSelectAll = true
            }
        }
        view?.findViewById<TextView>(R.id.start_download)?.setOnClickListener {
            if (selectedChapters.isNotEmpty()) {
                // Before downloading, story is replaced by its history record, added if absent or
                // fetched if present, and its recently-read entry is updated; story is then
                // managed, which is why it is copied out of Realm below.
                story = story?.let {
                    val history =
                        if (!realm.isExistsStoryInHistory(it.url)) realm.addHistory(
                            it
                        ) else realm.getStoryInHistory(it.url)!!
                    history?.let { storyInHistory -> storyInHistory.realm.updateRecentlyRead(storyInHistory.url) }
                    history
                }
                context?.toast(getString(R.string.text_start_downloading))
                context?.addNoMediaFile()
                // Records are stored in ascending dateDownload order, the same order the worker
                // receives.
                realmDownload.addRealmDownload(
                    selectedChapters.sortedBy { it.dateDownload }
                )
                story?.let {
                    val data = if (it.isManaged) realm.copyFromRealm(it) else it
                    DownloadChapterWorker.writeInfoToFolder(requireContext(), data)
                }
                // The saved server index for this story's url picks an entry of
                // arrays_server_value, and an index past its end throws; story!! throws if no
                // story was ever set.
                val server = resources.getStringArray(R.array.arrays_server_value)[prefs.getServer(
                    story!!.url
                )]
                DownloadChapterWorker.downloadChapter(
                    requireContext(),
                    selectedChapters.sortedBy { it.dateDownload },
                    configRepository.getImagePattern(story!!.url),
                    server
                )
            } else {
                context?.toast(getString(R.string.text_please_select_chapter))
            }
        }
        view?.findViewById<TextView>(R.id.delete_chapter)?.setOnClickListener {
            if (selectedChapters.isNotEmpty()) {
                // Each selected chapter's files live at
                // filesDir/md5(idStory)/chapter_<chapterIndex>; a folder that is present is
                // removed with all its contents.
                for (i in 0 until selectedChapters.size) {
                    val fileImage = File(
                        requireContext().filesDir,
                        "${md5(selectedChapters[i].idStory)}/chapter_${selectedChapters[i].chapterIndex}"
                    )
                    if (fileImage.exists()) {
                        fileImage.deleteRecursively()
                    }
                }
                // Clearing the selection and resetting the label matches the state after a
                // deselect-all tap.
                chapterDownloadAdapter.updateStateSelectItem(DESELECT_ALL)
                context?.toast(getString(R.string.text_delete_successfully))
                view?.findViewById<TextView>(R.id.select_all)?.text =
                    getString(R.string.text_select_all)
                isSelectAll = false
            } else {
                context?.toast(getString(R.string.text_please_select_chapter))
            }
        }
    }

    /**
     * Resets the bar to 0 and disposes any earlier ticker so only one runs; from tick 0 each half
     * second adds 1 until the bar reaches 96, which takes 96 ticks, about 48 seconds.
     */
    private fun prepareDownload() {
        view?.findViewById<ProgressBar>(R.id.progress_bar_downloading)?.progress = 0
        disposable?.dispose()
        // Advances the progress bar slowly while the download is being prepared
        disposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS).subscribe {
            val progressBar = view?.findViewById<ProgressBar>(R.id.progress_bar_downloading)
            if (progressBar != null && progressBar.progress < 96) {
                progressBar.progress = progressBar.progress + 1
            }
        }
    }

    override fun initialVariable() {
        super.initialVariable()
        prefs.registerOnSharedPreferenceChangeListener(prepareDownload)
        // Queries every RealmDownload record through a fresh download Realm instance.
        realmResultDownload = RealmDB.getRealmDownloadInstance().where(RealmDownload::class.java).findAll()
        // The field set by getInstance takes priority; after recreation the story is rebuilt from
        // the JSON argument, and with no argument it stays null and no adapter is made.
        if (story == null) story = arguments?.getString("STORY")?.let { Gson().fromJson(it, Story::class.java) }
        story?.let {
            // Managed chapters are copied out of Realm so the adapter holds plain objects;
            // selectedChapters is shared with the adapter and filled with the selected
            // chapters.
            chapterDownloadAdapter = ChapterDownloadAdapter(
                if (it.isManaged) realm
                    .copyFromRealm(it.chapters) else it.chapters,
                selectedChapters,
                it.url,
                it.thumbnail,
                it.name
            )
            view?.findViewById<RecyclerView>(R.id.list_chapter_download)?.adapter =
                chapterDownloadAdapter
            // A story with no chapters hides the downloaded-tick row.
            if (it.chapters.isNullOrEmpty()) {
                view?.findViewById<LinearLayout>(R.id.tick_is_downloaded_chapter)?.visibility =
                    View.GONE
            }
        }
    }

    override fun initialViewComponent() {
        super.initialViewComponent()
        // Loads the preparing animation drawable; the !! throws if the view or the image is
        // absent.
        Glide
            .with(this@DownloadChapterFragment)
            .load(R.drawable.download)
            .into(view?.findViewById<ImageView>(R.id.prepare_download)!!)
        // If a preparing ticker is still running, the indicator is shown again when the view is
        // rebuilt.
        if (disposable?.isDisposed == false) {
            view?.findViewById<ConstraintLayout>(R.id.fab_prorgess_downloading)?.visibility =
                View.VISIBLE
        }
        eventListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes what initialVariable and the constructor set up: the Realm listener, both Realm
        // instances and the preference listener.
        realmResultDownload.removeChangeListener(changeRealmDownload)
        realmDownload.close()
        realm.close()
        prefs.unregisterOnSharedPreferenceChangeListener(prepareDownload)
    }

    /**
     * Supplies the layout that BaseFragment inflates for this screen.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_download_chapter
    }


}
