/*
 * Lets the user type a chapter number for a story and jump straight to that chapter on the reading
 * screen. getInstance sets the story before the dialog is shown. The confirm button or the Enter
 * key then runs eventInputNumber, which parses the number, makes sure the story is in the Realm
 * history and checks the number against the highest chapter index. It also asks ChapterLockUtils
 * whether the chapter is locked. If it is open, change listeners are attached, gotoReadingScreen
 * may show an ad first, and startReadingActivity opens the chapter.
 */
package com.android.apps.views.fragments.dialogfragment

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.android.apps.R
import com.android.apps.extensions.startReading
import com.android.apps.extensions.toast
import com.android.apps.model.Story
import com.android.apps.model.changeChapter
import com.android.apps.realm.addHistory
import com.android.apps.realm.getStoryInHistory
import com.android.apps.realm.isExistsStoryInHistory
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.utils.ads.AdsUtils
import com.android.apps.utils.lock.ChapterLockUtils
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.isPro
import com.android.apps.views.activities.reading.ReadingActivity
import com.android.apps.views.fragments.storydetail.ChapterFragment
import com.android.apps.views.fragments.storydetail.StoryDetailFragment
import io.realm.Realm

class DialogInputChapter : DialogFragment() {
    private lateinit var story: Story
    /**
     * Parsed chapter number; it stays -1 until a parse succeeds and is later read by
     * startReadingActivity.
     */
    private var input = -1
    /**
     * Realm instance opened when the dialog object is created and used for every history lookup
     * below.
     */
    private var realm = Realm.getDefaultInstance()
    private val chapterLockUtils by lazy {
        ChapterLockUtils.instance(requireContext())
    }

    private fun eventInputNumber() {
        val value = requireView().findViewById<EditText>(R.id.input_number).text
        // An empty field just closes the dialog without any further checks.
        if (value.isNullOrEmpty()) {
            dismiss()
        } else {
            try {
                // toInt throws for non-digits or for values beyond Int range, such as "12a" or
                // "99999999999", which land in the catch below.
                input = requireView().findViewById<EditText>(R.id.input_number).text.toString().toInt()
            } catch (e: Exception) {
                Log.e("DialogInputChapter", "Failed to get input", e)
                context?.toast(resId = R.string.chapter_not_exist)
                dismissAllowingStateLoss()
                return
            }
            // story is only set through getInstance, so a dialog recreated by the system has none;
            // this guard stops before story.url is read.
            if (!this::story.isInitialized) {
                context?.toast(resId = R.string.error)
                dismiss()
                return
            }
            // The story is replaced by its history copy so that chapters comes from Realm;
            // addHistory creates the entry when none exists yet.
            story = if (!realm.isExistsStoryInHistory(story.url)) {
                realm.addHistory(story)
            } else {
                realm.getStoryInHistory(story.url)!!
            }
            val maxIndex = story.chapters.max("index")
            // max returns null for an empty chapter list, which gives 0. With chapters indexed up
            // to 50, input 51 is rejected and 50 goes on.
            val chapterCount = maxIndex?.toInt() ?: 0
            if (input > chapterCount) {
                requireContext().toast(getString(R.string.chapter_not_exist))
            } else {
                // A true result means handleLockChapter dealt with a locked chapter itself, so the
                // dialog stays open and no navigation happens.
                if (!chapterLockUtils.handleLockChapter(requireContext(), story.url, input)) {
                    ChapterFragment.chapterAdapter?.addChangeListener(story)
                    StoryDetailFragment.detailFragment?.addChangeListener(story)
                    gotoReadingScreen()
                    dismiss()
                }
            }
        }
    }

    private fun gotoReadingScreen() {
        // Ads are only considered once ReadingActivity.second exceeds 20. An ad then plays when
        // changeChapter is a multiple of the configured count, the user is not pro and an ad is
        // loaded. With a count of 3, ads fall on 0, 3 and 6, and the counter rises on every jump
        // in this branch.
        if (ReadingActivity.second > 20) {
            if (changeChapter % ConfigRepository.getInstance().numCountForAdsChapter() == 0 && !Preferences.default.isPro && AdsUtils.isAdLoaded()) {
                AdsUtils.showAd(requireContext(), true) {
                    startReadingActivity()
                }
            } else {
                startReadingActivity()
            }
            changeChapter += 1
        } else {
            startReadingActivity()
        }
    }

    private fun startReadingActivity() {
        // When the dialog sits over a ReadingActivity, that activity is finished after
        // startReading so the new reading screen replaces it.
        getContext()?.startReading(input, story.url)
        if (getContext() is ReadingActivity) (getContext() as ReadingActivity).finish()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_goto_chapter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.confirm_chapter).setOnClickListener {
            // The confirm action only runs when IS_SUPPORT_COUNTRY_CODE is true in preferences;
            // otherwise taps do nothing.
            if (Preferences.default.get("IS_SUPPORT_COUNTRY_CODE", false))
                eventInputNumber()
        }
        requireView().findViewById<EditText>(R.id.input_number).setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (Preferences.default.get("IS_SUPPORT_COUNTRY_CODE", false))
                    eventInputNumber()
            }
            // Returning false passes the key event on to the EditText as well.
            return@OnKeyListener false
        })
    }

    companion object {
        /**
         * Use this factory rather than the constructor, because the story must be set before the
         * dialog is shown.
         */
        fun getInstance(story: Story): DialogInputChapter {
            val result = DialogInputChapter()
            result.story = story
            return result
        }
    }
}
