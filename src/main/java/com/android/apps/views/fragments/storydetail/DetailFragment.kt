/*
 * Shows a story's summary, the name of the chapter the reader last reached, and a native ad unless
 * the PRO_VERSION preference is set. getInstance fills the fields and also copies them into the
 * arguments, and initialVariable reads them back when the fields are empty. initialViewComponent
 * then shows the summary, loads the story from history through the fragment's own Realm instance,
 * shows its current chapter and registers a change listener, so later writes to currentChapter
 * refresh the label. Tapping the label opens the reading screen at currChapter. onDestroy removes
 * the listener and closes the Realm instance.
 */
package com.android.apps.views.fragments.storydetail

import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.android.apps.R
import com.android.apps.extensions.startReading
import com.android.apps.model.Story
import com.android.apps.realm.getNameCurrentChapter
import com.android.apps.realm.getStoryInHistory
import com.android.apps.utils.ads.AdsUtils
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.isPro
import com.android.apps.views.fragments.BaseFragment
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.nativeads.library.ads.providers.admob.AdmobNativeAd
import ads.core.events.OnActionListener
import ads.core.loader.NativeAdGroup
import io.realm.ObjectChangeSet
import io.realm.Realm
import io.realm.RealmObjectChangeListener

class DetailFragment : BaseFragment() {
    private var title = ""
    var urlStory = ""
    private var content = ""
    private var fabViewType: FloatingActionButton? = null
    private var storyInDB: Story? = null
    /**
     * Opened when the fragment is constructed and closed only in onDestroy, so any access after
     * onDestroy has to check isClosed first, as updateCurrentChapter does.
     */
    private val realm: Realm = Realm.getDefaultInstance()

    /**
     * Starts at 1, but updateCurrentChapter overwrites it with storyInDB's value, which makes it
     * null when no story was found in history.
     */
    var currChapter: Int? = 1
    /**
     * Notifications without a change set, and changes that leave currentChapter untouched, are
     * ignored.
     */
    private val realmObjectChangeListener = object : RealmObjectChangeListener<Story> {
        override fun onChange(story: Story, changeSet: ObjectChangeSet?) {
            if (null != changeSet) {
                if (changeSet.isFieldChanged("currentChapter")) {
                    updateCurrentChapter()
                }
            }
        }

    }

    /**
     * Does nothing when the story is not in history, so the label then never refreshes on its own.
     */
    private fun addChangeListener() {
        storyInDB?.addChangeListener(realmObjectChangeListener)
    }

    private fun eventClick() {
        requireView().findViewById<TextView>(R.id.current_chapter).setOnClickListener {
            // When currChapter is null the tap does nothing; otherwise reading starts either right
            // away or from the callback once AdsUtils has shown its ad.
            currChapter?.let { pos ->
                if (AdsUtils.isValidToShowAd() && !Preferences.default.isPro) {
                    AdsUtils.showAd(requireContext()) {
                        gotoReadingScreen(urlStory, pos)
                    }
                } else gotoReadingScreen(urlStory, pos)
            }
        }
    }

    internal fun gotoReadingScreen(url: String, pos: Int?) {
        // With no attached context the call is silently dropped.
        context?.let {
            it.startReading(pos, url)
        }
    }

    /**
     * Does nothing once the realm is closed, since a late change notification could otherwise
     * query a closed instance, nor while the view is destroyed (initialViewComponent refreshes
     * it when the view comes back).
     */
    private fun updateCurrentChapter() {
        if (!realm.isClosed && view != null) {
            currChapter = storyInDB?.currentChapter
            val name = currChapter?.let {
                realm.getNameCurrentChapter(urlStory, it)
            }
            // When no name is found for the chapter, both labels keep whatever text and visibility
            // the layout gave them.
            if ((null != name) && (null != requireView().findViewById<TextView>(R.id.current_chapter) && null != requireView()
                    .findViewById<TextView>(R.id.chapter_is_reading))) {
                requireView().findViewById<TextView>(R.id.current_chapter).text = name
                requireView().findViewById<TextView>(R.id.chapter_is_reading).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.current_chapter).visibility = View.VISIBLE
            }
        }
    }

    companion object {
        /**
         * Fields are set directly; title, url and summary also go in the arguments, so a fragment
         * the system recreates gets them back (the button, a view, does not: it stays null).
         */
        fun getInstance(
            title: String,
            url: String,
            content: String,
            fabViewType: FloatingActionButton
        ): DetailFragment {
            val fragment = DetailFragment()
            fragment.title = title
            fragment.urlStory = url
            fragment.content = content
            fragment.fabViewType = fabViewType
            fragment.arguments = bundleOf("TITLE" to title, "URL_STORY" to url, "CONTENT" to content)
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_detail
    }

    override fun getFragmentTitle(): String {
        return title
    }

    override fun initialVariable() {
        super.initialVariable()
        // Arguments are read only when urlStory is still empty, as in a recreated fragment, so
        // values set by getInstance are never overwritten.
        if (urlStory.isEmpty()) arguments?.let { title = it.getString("TITLE", ""); urlStory = it.getString("URL_STORY", ""); content = it.getString("CONTENT", "") }
        // After recreation fabViewType is null, so nothing is hidden then.
        fabViewType?.visibility = View.INVISIBLE
    }

    override fun initialViewComponent() {
        super.initialViewComponent()
        val contentView = requireView().findViewById<TextView>(R.id.content_summary)
        // An empty or null summary shows "N/A", the same rule updateSummary follows.
        if (TextUtils.isEmpty(content)) {
            contentView.text = "N/A"
        } else {
            contentView.text = content
        }
        // Must run before updateCurrentChapter and addChangeListener, since both read storyInDB.
        storyInDB = realm.getStoryInHistory(urlStory)
        updateCurrentChapter()
        eventClick()
        addChangeListener()
        //Ads
        if (Preferences.default["PRO_VERSION", -1] == -1) {
            Glide.with(this).load(R.drawable.big_placeholder).into(requireView().findViewById<ImageView>(R.id.loading_native))
            val adsGroup = NativeAdGroup(AdmobNativeAd(getString(R.string.admob_native_advanced)))
            // Tied to the view lifecycle rather than the fragment, so the ad group follows the
            // view being destroyed and recreated.
            adsGroup.bindLifecycle(viewLifecycleOwner)
            adsGroup.setLoadedAction(object : OnActionListener {
                override fun onAction() {
                    val frLayout: FrameLayout =
                        this@DetailFragment.requireView().findViewById(R.id.native_layout_detail_screen)
                    // Add the ad view only while the container has no ad view yet
                    if (frLayout.childCount <= 1) {
                        val loadingNative = requireView().findViewById<ImageView>(R.id.loading_native)
                        loadingNative.visibility = View.GONE
                        this@DetailFragment.requireView()
                            .findViewById<FrameLayout>(R.id.native_layout_detail_screen)
                            .addView(
                                adsGroup.createView(requireContext())
                            )
                    }
                }
            })
            // On failure the whole container is hidden, placeholder image included.
            adsGroup.setLoadErrorAction(object : OnActionListener {
                override fun onAction() {
                    val frAds: FrameLayout =
                        this@DetailFragment.requireView().findViewById(R.id.native_layout_detail_screen)
                    frAds.visibility = View.GONE
                }
            })
            adsGroup.loadAds(requireContext())
        } else {
            this@DetailFragment.requireView().findViewById<FrameLayout>(R.id.native_layout_detail_screen).visibility =
                View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != storyInDB) {
            // The listener is removed only from a managed object, and before the realm is closed.
            if (storyInDB!!.isManaged) {
                storyInDB?.removeChangeListener(realmObjectChangeListener)
            }
        }
        realm.close()
    }

    /**
     * The new text is stored either way, so a later initialViewComponent shows it even when no
     * view exists yet.
     */
    fun updateSummary(content: String) {
        this.content = content
        val textView = view?.findViewById<TextView>(R.id.content_summary)
        if (null != textView) {
            textView.text = if (TextUtils.isEmpty(content)) "N/A" else content
        }
    }

    /**
     * Replaces storyInDB; an unmanaged object is kept but gets no listener.
     */
    fun addChangeListener(obj: Story) {
        storyInDB = obj
        if (obj.isManaged) {
            obj.addChangeListener(realmObjectChangeListener)
        }
    }
}
