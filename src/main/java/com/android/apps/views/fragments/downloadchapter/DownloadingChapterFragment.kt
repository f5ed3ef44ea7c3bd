/*
 * Shows every queued chapter download from the download Realm in a list, oldest dateDownload
 * first, and lets the user leave the screen or cancel every queued download. initialVariable
 * builds the query and adapter, then calls eventListener to wire the toolbar back button and the
 * cancel-all button, so the fragment's view must already exist when it runs.
 */
package com.android.apps.views.fragments.downloadchapter

import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.adapter.recyclerview.ChapterDownloadingAdapter
import com.android.apps.extensions.DownloadChapterWorker
import com.android.apps.model.RealmDownload
import com.android.apps.realm.RealmDB
import com.android.apps.views.fragments.BaseFragment
import com.google.android.material.appbar.MaterialToolbar
import io.realm.Realm
import io.realm.Sort

class DownloadingChapterFragment : BaseFragment() {
    /**
     * Realm instance taken when the fragment is constructed; both the list query and the
     * cancel-all query read through it.
     */
    private val realm: Realm = RealmDB.getRealmDownloadInstance()

    private lateinit var chapterDownloadingAdapter: ChapterDownloadingAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_downloading_chapter
    }

    override fun initialVariable() {
        super.initialVariable()

        val chapters = realm
            .where(RealmDownload::class.java)
            .sort("dateDownload", Sort.ASCENDING)
            .findAll()

        // The RealmResults from findAll go to the adapter as they are, not copied out of Realm.
        chapterDownloadingAdapter = ChapterDownloadingAdapter(chapters)
        requireView().findViewById<RecyclerView>(R.id.chapters_downloading).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.chapters_downloading).adapter =
            chapterDownloadingAdapter

        eventListener()
    }

    private fun eventListener() {
        requireView().findViewById<MaterialToolbar>(R.id.toolbar_downloading_chapter)
            .setNavigationOnClickListener {
                // Assumes the fragment's context is an AppCompatActivity; any other context makes
                // this cast throw ClassCastException.
                val activity = context as AppCompatActivity
                activity.supportFragmentManager.popBackStack()
            }

        // Every queued record is passed, so each story's chapters are cancelled, whatever their
        // chapter numbers.
        requireView().findViewById<Button>(R.id.cancel_all_download).setOnClickListener { view ->
            val items = realm.where(RealmDownload::class.java)
                .findAll()
                .let { realm.copyFromRealm(it) }

            DownloadChapterWorker.cancelAllDownload(view.context, items)
        }
    }
}
