/*
 * Lets the user switch between a light and a dark theme stored as THEME in the default shared
 * preferences (0 light, 1 dark). loadData first pre-checks the saved choice and, when PRO_VERSION
 * is still -1 and the remote config's enableIAP is on, disables and relabels the dark option;
 * event then attaches the listeners. A selection saves the value and asks the hosting MainActivity
 * to refresh, without closing the dialog.
 */
package com.android.apps.views.fragments.dialogfragment

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.android.apps.R
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.put
import com.android.apps.views.activities.main.MainActivity

class DialogTheme : DialogFragment() {

    private val prefs: SharedPreferences by lazy {
        Preferences.default
    }

    private fun event() {

        requireView().findViewById<RadioGroup>(R.id.radio_group_theme)
                .setOnCheckedChangeListener { _, checkedId ->

                    when (checkedId) {
                        R.id.dark -> {
                            prefs.put("THEME", 1)
                        }

                        R.id.light -> {
                            prefs.put("THEME", 0)
                        }
                    }

                    (context as MainActivity).refreshUI()

                }

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

    }

    @SuppressLint("SetTextI18n")
    private fun loadData() {
        // -1 is the fallback when PRO_VERSION was never saved; only that exact value, together
        // with enableIAP, locks the dark option.
        val isProVersion = prefs.get("PRO_VERSION", -1) as Int

        if (isProVersion == -1 && ConfigRepository.getInstance().enableIAP) {
            requireView().findViewById<RadioButton>(R.id.dark).isEnabled = false
            requireView().findViewById<RadioButton>(R.id.dark).text =
                    "${requireView().findViewById<RadioButton>(R.id.dark).text} ${getString(R.string.text_only_pro_version)}"
        }

        // Only 0 checks light; any other stored value, not just 1, checks dark.
        val theme = prefs.get("THEME", 0)

        // 0 is light, 1 is dark
        if (theme == 0) {
            requireView().findViewById<RadioButton>(R.id.light).isChecked =true
        }
        else {
            requireView().findViewById<RadioButton>(R.id.dark).isChecked = true
        }

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_theme, container, false)
    }

    /**
     * loadData runs before event, so pre-checking the saved theme does not trigger the listener
     * and its refreshUI call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // load data
        loadData()

        // set event
        event()
    }
}
