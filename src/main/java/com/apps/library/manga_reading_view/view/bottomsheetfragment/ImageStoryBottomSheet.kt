/*
 * Shows a list of image strings in a full-screen bottom sheet that cannot be dragged down or
 * collapsed, and reports which item was tapped. The host passes in the list, an optional request
 * header and the current position. The view is inflated in onCreateView, and onViewCreated then
 * builds the adapter from those arguments before eventListener attaches the tap handler, so the
 * adapter must exist before the listener is set. A tap forwards the position to the host's
 * ImageClick and then dismisses the sheet.
 */
package com.apps.library.manga_reading_view.view.bottomsheetfragment

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.apps.library.manga_reading_view.R
import com.apps.library.manga_reading_view.components.adapter.ImageMenuAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ImageStoryBottomSheet(private val listImage: ArrayList<String>,
                            private var requestHeader: String? = "",
                            private val currentPosition: Int,
                            private val imageClick: ImageClick): BottomSheetDialogFragment() {

    /**
     * Created in onViewCreated, and eventListener reads it, so calling eventListener any earlier
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var imageMenuAdapter: ImageMenuAdapter

    private fun eventListener() {
        // The host callback runs before dismiss, so it receives the position while the sheet is
        // still attached.
        imageMenuAdapter.itemClick = (object : ImageMenuAdapter.OnClick {
            override fun onClick(position: Int) {
                imageClick.onClick(position)
                dismiss()
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Applies a frameless style with the fragment's current theme before super builds the
        // dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, theme)

        val dialog = super.onCreateDialog(savedInstanceState)
        // The sheet view can only be found once the dialog is shown, so all sizing is done in the
        // show listener.
        dialog.setOnShowListener { dialogInterface ->
                val modalBottomSheet = dialogInterface as BottomSheetDialog
                // get the view
                val bottomSheet = modalBottomSheet.findViewById<View?>(R.id.design_bottom_sheet)

                if (bottomSheet != null) {
                    // set the height of the bottom sheet
                    bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

                    // get the behavior of the bottom sheet
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    // The peek height equals the full screen height in pixels, so even a collapsed
                    // sheet would cover the screen. With isHideable false, the sheet cannot be
                    // swiped away.
                    behavior.peekHeight = Resources.getSystem().displayMetrics.heightPixels
                    behavior.isHideable = false

                    // set the initial state of the bottom sheet

                    behavior.state = BottomSheetBehavior.STATE_EXPANDED

                    // keep the sheet expanded whenever it is dragged or collapsed
                    behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                        // Any slide snaps straight back to expanded, so a drag never visibly moves
                        // the sheet.
                        override fun onSlide(bottomSheet: View, slideOffset: Float) {
                            behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        }

                        // Dragging and collapsed are both turned back into expanded; other states,
                        // such as settling, are left as reported.
                        override fun onStateChanged(bottomSheet: View, newState: Int) {
                            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                            }

                            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                            }
                        }

                    })

                    // request layout for the bottom sheet to take effect
                    bottomSheet.requestLayout()
                }
            }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.bottom_sheet_images_submodule, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imageMenuAdapter = ImageMenuAdapter(listImage, requestHeader, currentPosition)
        requireView().findViewById<RecyclerView>(R.id.list_image_story)?.apply {
            adapter = imageMenuAdapter
        }

        eventListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface ImageClick {
        fun onClick(position: Int)
    }
}
