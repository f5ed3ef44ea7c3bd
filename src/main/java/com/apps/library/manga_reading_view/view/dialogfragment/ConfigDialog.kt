/*
 * Lets the user pick a reading mode, a page direction and whether volume keys are used, and saves
 * these choices to the PREF_NAME shared preferences. onViewCreated opens that store and the
 * "default" store, then calls initViewComponent. initViewComponent colours the text from the
 * stored theme and loads the stored values into both the widgets and the fields mode, direction
 * and volumeKey. eventListener runs after it and keeps those fields in step with each tap. Nothing
 * is written until the apply button is pressed; it stores all three fields, may raise
 * MangaViewReading.doubleChangeConfig, and closes the dialog.
 */
package com.apps.library.manga_reading_view.view.dialogfragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.apps.library.manga_reading_view.R
import com.apps.library.manga_reading_view.model.CONFIG_DIRECTION
import com.apps.library.manga_reading_view.model.CONFIG_MODE
import com.apps.library.manga_reading_view.model.PREF_NAME
import com.apps.library.manga_reading_view.model.VOLUME_KEY
import com.apps.library.manga_reading_view.view.MangaViewReading

class ConfigDialog: DialogFragment() {

    /**
     * Reading settings store. It is assigned in onViewCreated only when a context is present, and
     * the same holds for prefsDefault.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Read only for the THEME value that picks the text colour.
     */
    private lateinit var prefsDefault: SharedPreferences
    /**
     * 0 is scroll and 1 is page. The -1 start value is replaced in initViewComponent before any
     * listener exists that could save it.
     */
    private var mode = -1
    /**
     * 0 is vertical, 1 is to the right and 2 is to the left.
     */
    private var direction = -1
    private var volumeKey = false

    private fun eventListener() {
        // Scroll mode hides the direction block, and page mode shows it again.
        requireView().findViewById<RadioGroup>(R.id.radio_group_mode)
            .setOnCheckedChangeListener { _, checkedId ->
                if (checkedId == R.id.mode_scroll) {
                    mode = 0
                    requireView().findViewById<LinearLayout>(R.id.block_direction).visibility = View.GONE
                } else if (checkedId == R.id.mode_page){
                    mode = 1
                    requireView().findViewById<LinearLayout>(R.id.block_direction).visibility = View.VISIBLE
                }
            }

        // Each direction button sets all three checked states itself, so exactly one of them stays
        // checked and direction matches it.
        requireView().findViewById<RadioButton>(R.id.direction_vertical)?.setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.direction_vertical)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.direction_to_right).isChecked = false
            requireView().findViewById<RadioButton>(R.id.direction_to_left).isChecked = false

            direction = 0
        }

        requireView().findViewById<RadioButton>(R.id.direction_to_right).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.direction_vertical)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.direction_to_right).isChecked = true
            requireView().findViewById<RadioButton>(R.id.direction_to_left).isChecked = false

            direction = 1
        }

        requireView().findViewById<RadioButton>(R.id.direction_to_left).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.direction_vertical)?.isChecked = false
            requireView().findViewById<RadioButton>(R.id.direction_to_right).isChecked = false
            requireView().findViewById<RadioButton>(R.id.direction_to_left).isChecked = true

            direction = 2
        }

        requireView().findViewById<CheckBox>(R.id.volume_key)
            .setOnCheckedChangeListener{ _, isChecked ->
            volumeKey = isChecked
        }

        requireView().findViewById<TextView>(R.id.apply_config).setOnClickListener {
            // The flag is set only when both the mode and the direction differ from the stored
            // values, read with the same defaults as initViewComponent. For example, stored 0/1
            // with a chosen 1/2 sets it, while a chosen 1/1 leaves it as it was, because this code
            // never resets it.
            if (prefs.getInt(CONFIG_MODE, 0) != mode
                && prefs.getInt(CONFIG_DIRECTION, 1) != direction) {
                MangaViewReading.doubleChangeConfig = true
            }
            // Each value is written through its own editor and applied asynchronously, and all
            // three are saved even when unchanged.
            prefs.edit().putInt(CONFIG_MODE, mode).apply()
            prefs.edit().putInt(CONFIG_DIRECTION, direction).apply()
            prefs.edit().putBoolean(VOLUME_KEY, volumeKey).apply()
            dismiss()
        }
    }

    private fun initViewComponent() {
        // Init color for theme
        if (prefsDefault.getInt("THEME", 0) == 0) {
            requireView().findViewById<RadioButton>(R.id.mode_scroll).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorBlack))
            requireView().findViewById<RadioButton>(R.id.mode_page).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorBlack))
            requireView().findViewById<RadioButton>(R.id.direction_to_left).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorBlack))
            requireView().findViewById<RadioButton>(R.id.direction_to_right).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorBlack))
            requireView().findViewById<RadioButton>(R.id.direction_vertical)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorBlack))
            requireView().findViewById<CheckBox>(R.id.volume_key).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorBlack))
        } else {
            requireView().findViewById<RadioButton>(R.id.mode_scroll).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite))
            requireView().findViewById<RadioButton>(R.id.mode_page).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite))
            requireView().findViewById<RadioButton>(R.id.direction_to_left).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite))
            requireView().findViewById<RadioButton>(R.id.direction_to_right).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite))
            requireView().findViewById<RadioButton>(R.id.direction_vertical)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite))
            requireView().findViewById<CheckBox>(R.id.volume_key).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite))
        }

        // Set value for component
        if (prefs.getInt(CONFIG_MODE, 0) == 0) {
            requireView().findViewById<RadioButton>(R.id.mode_scroll).isChecked = true
            mode = 0
            requireView().findViewById<LinearLayout>(R.id.block_direction).visibility = View.GONE
        } else {
            requireView().findViewById<RadioButton>(R.id.mode_page).isChecked = true
            mode = 1
        }

        // Direction defaults to 1 when nothing is stored. Any stored value other than 0 or 1
        // selects the left button, so 5 loads as direction 2.
        when(prefs.getInt(CONFIG_DIRECTION, 1)) {
            0 -> {
                requireView().findViewById<RadioButton>(R.id.direction_vertical)?.isChecked = true
                direction = 0
            }

            1 -> {
                requireView().findViewById<RadioButton>(R.id.direction_to_right).isChecked = true
                direction = 1
            }

            else -> {
                requireView().findViewById<RadioButton>(R.id.direction_to_left).isChecked = true
                direction = 2
            }
        }

        // Volume keys count as enabled when nothing is stored.
        if (prefs.getBoolean(VOLUME_KEY, true)) {
            requireView().findViewById<CheckBox>(R.id.volume_key).isChecked = true
            volumeKey = true
        } else {
            requireView().findViewById<CheckBox>(R.id.volume_key).isChecked = false
            volumeKey = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_config_submodule, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no context, neither store is opened and no listener is attached, so the dialog's
        // controls do nothing.
        context?.let {
            prefs = it.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE)
            prefsDefault = it.getSharedPreferences("default",
                Context.MODE_PRIVATE)

            initViewComponent()
            eventListener()
        }
    }

}
