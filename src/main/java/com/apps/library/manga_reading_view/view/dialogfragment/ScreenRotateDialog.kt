/*
 * Lets the reader pick a screen rotation mode from three radio buttons and stores it as an int
 * under SCREEN_ROTATE in the PREF_NAME preferences: 0 is default, 1 is portrait and 2 is
 * landscape. Label colors follow a THEME int read from a separate preferences file named
 * "default". initViewComponent checks the saved option before eventListener attaches the listener,
 * so restoring the choice neither rewrites it nor closes the dialog. Any later selection saves the
 * new value and dismisses the dialog.
 */
package com.apps.library.manga_reading_view.view.dialogfragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.apps.library.manga_reading_view.R
import com.apps.library.manga_reading_view.model.PREF_NAME
import com.apps.library.manga_reading_view.model.SCREEN_ROTATE

class ScreenRotateDialog : DialogFragment() {

    private lateinit var prefs : SharedPreferences
    private lateinit var prefsDefault : SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_screen_rotate_submodule,container,false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        context?.let { ctx ->
            prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            prefsDefault = ctx.getSharedPreferences("default", Context.MODE_PRIVATE)
            initViewComponent()
            eventListener()
        }
    }

    private fun eventListener(){

        view?.findViewById<RadioGroup>(R.id.radio_group_screen_rotate)?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // A checkedId of -1, which RadioGroup reports when the check is cleared, matches
                // no branch, so nothing is saved but the dialog still closes.
                when (checkedId ) {
                    R.id.landscape -> {
                        prefs.edit().putInt(SCREEN_ROTATE, 2).apply()
                    }
                    R.id.portrait -> {
                        prefs.edit().putInt(SCREEN_ROTATE, 1).apply()
                    }
                    R.id.default_screen_rotate -> {
                        prefs.edit().putInt(SCREEN_ROTATE, 0).apply()
                    }
                }
                dismiss()
            }
        })

    }

    private fun initViewComponent(){
        //check theme app
        when(prefsDefault.getInt("THEME",0)){
            // THEME 0 gives black labels; every other value, including unknown ones, gives white.
            0 -> {
                view?.findViewById<RadioButton>(R.id.default_screen_rotate)?.setTextColor(ContextCompat.getColor(requireContext(),R.color.colorBlack))
                view?.findViewById<RadioButton>(R.id.portrait)?.setTextColor(ContextCompat.getColor(requireContext(),R.color.colorBlack))
                view?.findViewById<RadioButton>(R.id.landscape)?.setTextColor(ContextCompat.getColor(requireContext(),R.color.colorBlack))
            }
            else -> {
                view?.findViewById<RadioButton>(R.id.default_screen_rotate)?.setTextColor(ContextCompat.getColor(requireContext(),R.color.colorWhite))
                view?.findViewById<RadioButton>(R.id.portrait)?.setTextColor(ContextCompat.getColor(requireContext(),R.color.colorWhite))
                view?.findViewById<RadioButton>(R.id.landscape)?.setTextColor(ContextCompat.getColor(requireContext(),R.color.colorWhite))
            }
        }

        // With nothing stored this reads 0 and checks the default option, while 2 or any other
        // unexpected value, such as 5, falls through to landscape.
        when(prefs.getInt(SCREEN_ROTATE,0)){
            1 -> {
                view?.findViewById<RadioButton>(R.id.portrait)?.isChecked = true
            }
            0 -> {
                view?.findViewById<RadioButton>(R.id.default_screen_rotate)?.isChecked = true
            }
            else -> {
                view?.findViewById<RadioButton>(R.id.landscape)?.isChecked = true
            }
        }
    }
}
