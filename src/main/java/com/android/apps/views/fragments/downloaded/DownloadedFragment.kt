/*
 * Lists the stories saved under the app's internal files directory in a three-column grid and
 * deletes the ones the user picks. load runs loadDownloadedItem on an IO thread, which reads each
 * story folder's info.json into a Story, and hands the list to the adapter on the main thread. The
 * toolbar menu opens a confirmation; on confirm, either the selected stories' folders or all story
 * folders are removed, and then load runs again to refresh the grid.
 */
package com.android.apps.views.fragments.downloaded

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.adapter.recyclerview.ListStoryAdapter
import com.android.apps.components.drawer.DrawerViewInterface
import com.android.apps.components.lifecycle.ownRx
import com.android.apps.extensions.md5
import com.android.apps.extensions.onConfirmed
import com.android.apps.extensions.toast
import com.android.apps.model.Story
import com.android.apps.utils.confirm
import com.android.apps.views.fragments.BaseFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File

class DownloadedFragment : BaseFragment() {
    /**
     * The selection held by this adapter decides which delete path runs after confirmation.
     */
    private val storiesAdapter = ListStoryAdapter(
        onLongClickSelect = true,
        showDetailInfo = false
    )

    override fun getLayoutId(): Int {
        return R.layout.fragment_list_story
    }

    override fun initialVariable() {
        super.initialVariable()
    }

    override fun initialViewComponent() {
        super.initialViewComponent()
        requireView().findViewById<LinearLayout>(R.id.layout_banner_top).visibility = View.GONE
        requireView()
            .findViewById<MaterialToolbar>(R.id.toolbar_list_story)
            .setNavigationOnClickListener {
                // popBackStack after the state is saved throws IllegalStateException, so the tap
                // is ignored then, and the drawer stays locked.
                if (parentFragmentManager.isStateSaved) return@setNavigationOnClickListener
                parentFragmentManager.popBackStack()
                (activity as DrawerViewInterface).unlockDrawer()
            }

        requireView().findViewById<Toolbar>(R.id.toolbar_list_story).title =
            getString(R.string.text_downloaded)
        requireView()
            .findViewById<MaterialToolbar>(R.id.toolbar_list_story)
            .inflateMenu(R.menu.menu_history)
        requireView()
            .findViewById<MaterialToolbar>(R.id.toolbar_list_story)
            .setOnMenuItemClickListener { item ->
                val selectedIndexes = storiesAdapter.selectedIndex
                // Every menu item opens the same delete confirmation; which item was tapped is not
                // checked.
                showConfirmAlert(selectedIndexes)

                return@setOnMenuItemClickListener true
            }

        requireView().findViewById<RecyclerView>(R.id.list_story).layoutManager =
            GridLayoutManager(requireView().findViewById<RecyclerView>(R.id.list_story).context, 3)
        requireView().findViewById<RecyclerView>(R.id.list_story).adapter = storiesAdapter
    }

    override fun load() {
        super.load()
        // The progress bar shown here is hidden in either the error or the completion callback;
        // fromCallable emits one list and then completes.
        requireView().findViewById<ProgressBar>(R.id.loading_list_story).visibility = View.VISIBLE

        ownRx(
            loadDownloadedItem()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        storiesAdapter.updateListStory(it)
                    },
                    {
                        // A malformed info.json makes Gson throw, which lands here, so
                        // updateListStory is skipped and the grid keeps its previous list.
                        Log.e("DownloadedFragment", "Failed to read downloaded items", it)
                        requireView().findViewById<ProgressBar>(R.id.loading_list_story).visibility =
                            View.GONE
                    },
                    {
                        requireView().findViewById<ProgressBar>(R.id.loading_list_story).visibility =
                            View.GONE
                    }
                )
        )
    }

    private fun loadDownloadedItem(): Observable<List<Story>> {
        return Observable.fromCallable {
            val rootDirectory = requireContext().filesDir
            if (!rootDirectory.exists()) return@fromCallable emptyList<Story>()

            rootDirectory.listFiles()?.map { file ->
                when (file.isDirectory && !file.isEmptyDirectory()) {
                    true -> File(file, "info.json").let {
                        return@let when (it.exists()) {
                            true -> Gson().fromJson(it.readText(), Story::class.java)
                            false -> null
                        }
                    }

                    false -> null
                }
            }?.filterNotNull() ?: emptyList()
        }
    }

    private fun deleteDownloadItems() {
        val selectedItems = storiesAdapter.getSelectedItem()
        for (item in selectedItems) {
            val rootDirectory = requireContext().filesDir
            // Each story's folder is named by the md5 of its url, so the folder is found from the
            // Story without scanning the directory.
            val targetDirectory = File(rootDirectory, md5(item.url))
            if (targetDirectory.exists()) targetDirectory.deleteRecursively()
        }
        context?.toast(resId = R.string.text_delete_successfully)
        // load re-reads the files directory, so the deleted stories drop out of the grid.
        load()
    }

    private fun deleteAllDownloadItems() {
        val rootDirectory = requireContext().filesDir
        // A missing files directory means there is nothing to delete, and no toast or reload
        // follows.
        if (!rootDirectory.exists()) return

        // Only the story folders (those holding an info.json) go; the databases and every other
        // internal file stay.
        rootDirectory.listFiles()?.filter { File(it, "info.json").exists() }?.forEach { it.deleteRecursively() }

        context?.toast(resId = R.string.text_delete_successfully)
        load()
    }

    // A directory counts as empty when it holds no sub-directories.
    private fun File.isEmptyDirectory(): Boolean {
        // listFiles returns null when the path is not a readable directory, and that case is also
        // treated as empty.
        val files = listFiles { file -> file.isDirectory } ?: return true
        return files.isEmpty()
    }

    private fun showConfirmAlert(selectedIndexes: List<Int>) {
        context?.let {
            confirm(
                it,
                getString(R.string.text_delete_these_item),
                getString(R.string.text_would_you_like_to_delete_these_item)
            )
                .onConfirmed {
                    // An empty selection means delete everything, not nothing: confirming with
                    // nothing picked removes every story folder.
                    if (selectedIndexes.isEmpty()) deleteAllDownloadItems() else deleteDownloadItems()
                }.show()
        }
    }
}
