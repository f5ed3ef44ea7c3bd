/*
 * Shows a bottom-anchored, full-width dialog where the reader picks a screen brightness with a
 * SeekBar and a color overlay from a list, saving both as ints in the PREF_NAME SharedPreferences.
 * The brightness is also applied at once to the host activity's window, while the overlay choice
 * is only stored. onViewCreated must open prefs before initViewComponent runs, and
 * initViewComponent must build the adapter before eventListener assigns its click handler, since
 * both fields are lateinit.
 */
package com.apps.library.manga_reading_view.view.dialogfragment

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.apps.library.manga_reading_view.R
import com.apps.library.manga_reading_view.model.BRIGHTNESS
import com.apps.library.manga_reading_view.model.COLOR_OVERLAY
import com.apps.library.manga_reading_view.model.PREF_NAME
import com.apps.library.manga_reading_view.components.adapter.ColorsOverlayAdapter

class LightBulbDialog : DialogFragment() {

    private lateinit var colorsOverlayAdapter: ColorsOverlayAdapter
    private lateinit var prefs : SharedPreferences

    companion object {
        /**
         * Adapter positions index this list, and the color resource id at that position, not the
         * position itself, is what gets saved under COLOR_OVERLAY.
         */
        val listColorOverlay = listOf(
            R.color.colorOverlay1,
            R.color.colorOverlay2,
            R.color.colorOverlay3,
            R.color.colorOverlay4,
            R.color.colorOverlay5,
            R.color.colorOverlay6,
            R.color.colorOverlay7,
            R.color.colorOverlay8,
            R.color.colorOverlay9,
            R.color.colorOverlay10
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //remove dialog background
        dialog?.window?.let {
            // A transparent background removes the default dialog frame; bottom gravity plus 50 px
            // side padding and 150 px bottom padding on the decor view keep the dialog inset from
            // the screen edges.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            it.decorView.let { v ->
                v.setPadding(50, 0, 50, 150)
                v.invalidate()
            }
        }
        return inflater.inflate(R.layout.dialog_light_bulb_submodule,container,false)
    }

    //set width dialog = screen size
    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            // Runs on each start, once the dialog window exists, making it fill the screen width
            // while its height wraps the content.
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // With no context, prefs stays uninitialized and no view values or listeners are set up.
        context?.let { ctx ->
            prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            initViewComponent()
            eventListener()
        }
    }

    private fun eventListener(){

        colorsOverlayAdapter.itemClick = (object : ColorsOverlayAdapter.ItemColorClick{
            override fun onClick(position: Int) {
                prefs.edit().putInt(COLOR_OVERLAY,listColorOverlay[position]).apply()
            }
        })

        // fromUser is ignored, so every progress change, whether from the user or from code, is
        // saved and applied; that is why initViewComponent loads the saved value before this
        // listener is attached.
        view?.findViewById<SeekBar>(R.id.brightness)?.setOnSeekBarChangeListener(object  : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                prefs.edit().putInt(BRIGHTNESS,progress).apply()
                setBrightness(requireActivity(),progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })

    }

    private fun initViewComponent(){
        //init brightness
        try {
            // 128 is used when the system setting is absent, and any exception while reading falls
            // back to the same value in the catch.
            val systemBrightness = Settings.System.getInt(
                requireActivity().contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                128
            )
            // A previously saved level takes priority over the current system brightness.
            val savedData = prefs.getInt(BRIGHTNESS, systemBrightness)

            view?.findViewById<SeekBar>(R.id.brightness)?.progress = savedData
        }catch (e : Exception){
            view?.findViewById<SeekBar>(R.id.brightness)?.progress = 128
        }

        //init colors overlay
        colorsOverlayAdapter = ColorsOverlayAdapter(listColorOverlay)
        view?.findViewById<RecyclerView>(R.id.recycler_view_color_overlay)?.apply {
            adapter = colorsOverlayAdapter
        }
    }

    private fun setBrightness(activity : Activity, brightness: Int) {
        val window: Window = activity.window
        val layoutParams: WindowManager.LayoutParams = window.attributes
        // Maps the 0–255 progress onto the window's 0–1 brightness scale, so 128 gives about 0.50
        // and 255 gives 1.0; only this activity's window changes, not the system setting.
        val newBrightness : Float =  brightness.toFloat() / 255
        layoutParams.screenBrightness = newBrightness
        window.attributes = layoutParams
    }



}
