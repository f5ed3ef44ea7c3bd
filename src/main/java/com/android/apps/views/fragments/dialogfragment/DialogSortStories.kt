/*
 * Shows a sort-order picker for favorite stories, saves the chosen value in the default shared
 * preferences under SORT_FAVORITE_STORIES, and closes. When its view is created, the saved value
 * is read back to pre-check the matching radio button; only after that is the change listener
 * attached. Each later selection writes one of the companion constants, passes it to the optional
 * callback and dismisses the dialog.
 */
package com.android.apps.views.fragments.dialogfragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.put

import com.android.apps.R

/**
 * The callback is a constructor argument, so it is only set when this instance is built directly
 * with it; a dialog the system recreates (through the no-argument constructor) has none and only
 * saves the choice, which the list applies when it is next shown.
 */
class DialogSortStories(private val applySorting: OnApplySorting? = null) : DialogFragment() {

    /**
     * These four strings are both what is stored under SORT_FAVORITE_STORIES and what is passed to
     * OnApplySorting, so renaming one changes saved data that is already on disk.
     */
    companion object {
        const val NEW_CHAPTER = "NEW_CHAPTER"
        const val RECENTLY_ADDED = "RECENTLY_ADDED"
        const val A_Z = "A_Z"
        const val Z_A = "Z_A"
    }

    // Shared Prefs
    private val pref: SharedPreferences by lazy {
        Preferences.default
    }

    /**
     * Each branch saves first and then notifies, so a callback that reads the preference sees the
     * new value.
     */
    private fun eventListener() {

        requireView().findViewById<RadioGroup>(R.id.view_sort_by)
            .setOnCheckedChangeListener { _, checkedId ->

                when (checkedId) {
                    R.id.sort_by_a_z -> {
                        pref.put("SORT_FAVORITE_STORIES", A_Z)
                        applySorting?.onApplySorting(A_Z)
                    }

                    R.id.sort_by_new_chapter -> {
                        pref.put("SORT_FAVORITE_STORIES", NEW_CHAPTER)
                        applySorting?.onApplySorting(NEW_CHAPTER)
                    }

                    R.id.sort_by_recently_added -> {
                        pref.put("SORT_FAVORITE_STORIES", RECENTLY_ADDED)
                        applySorting?.onApplySorting(RECENTLY_ADDED)
                    }

                    R.id.sort_by_z_a -> {
                        pref.put("SORT_FAVORITE_STORIES", Z_A)
                        applySorting?.onApplySorting(Z_A)
                    }
                }

                // This runs after any checked change, including an id no branch matches, so the
                // dialog closes even when nothing was saved.
                dismiss()
            }

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

    }

    private fun initComponent() {

        // NEW_CHAPTER is used when nothing has been saved yet. A stored string that matches none
        // of the constants leaves every button unchecked.
        val sortBy = pref.get("SORT_FAVORITE_STORIES", NEW_CHAPTER)

        when (sortBy) {

            A_Z -> {
                requireView().findViewById<RadioButton>(R.id.sort_by_a_z).isChecked = true
            }

            NEW_CHAPTER -> {
                requireView().findViewById<RadioButton>(R.id.sort_by_new_chapter).isChecked = true
            }

            RECENTLY_ADDED -> {
                requireView().findViewById<RadioButton>(R.id.sort_by_recently_added).isChecked =
                    true
            }

            Z_A -> {
                requireView().findViewById<RadioButton>(R.id.sort_by_z_a).isChecked = true
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_sort_stories, container, false)
    }

    // style fragment
    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = dialog
        if (dialog != null) {
            val window: Window? = dialog.window
            if (window != null) {
                // This is done in onStart because the dialog's window exists by then; the dialog
                // fills the width and wraps its height.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

                val decorView = window.decorView
                // The 50 px side inset is in raw pixels, so its visual size changes with screen
                // density.
                decorView.setPadding(50,0, 50,0)

                decorView.invalidate()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initComponent must run before eventListener; otherwise setting the saved check would
        // fire the listener, rewrite the preference, call back and dismiss at once.
        context?.run {
            initComponent()
            eventListener()
        }

    }

    /**
     * sorted is always one of the four companion constants.
     */
    interface OnApplySorting {
        fun onApplySorting(sorted: String)
    }

}
