/*
 * Provides a bottom sheet dialog fragment that fills the screen and cannot be collapsed or hidden.
 * onCreateDialog sets the frameless style and delays the layout work until the dialog is shown.
 * setupRatio then sets the sheet to full height, makes the peek height equal the screen height,
 * and adds a callback that forces every drag or collapse back to expanded. An optional listener
 * runs after the fragment's own dismiss handling.
 */
package com.android.apps.utils.bottomsheet

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.android.apps.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class FullscreenBottomSheetDialogFragment : BottomSheetDialogFragment() {

	protected var onDismissListener: (() -> Unit)? = null

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Must run before super.onCreateDialog so the new dialog picks up the style.
		setStyle(STYLE_NO_FRAME, theme)
		val dialog    = super.onCreateDialog(savedInstanceState)
		// The sheet container exists only once the dialog is shown, so sizing waits for this
		// listener.
		dialog.setOnShowListener { setupRatio(it as BottomSheetDialog) }
		return dialog
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// Runs after the superclass dismiss; if no listener is set, nothing happens.
		onDismissListener?.invoke()
	}

	fun setDismissListener(action: () -> Unit ) {
		onDismissListener = action
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	private fun setupRatio(bottomSheetDialog: BottomSheetDialog) {
		val bottomSheet: View? = bottomSheetDialog.findViewById(R.id.design_bottom_sheet)
		// If the container is not found, the sheet keeps its default layout.
		if (bottomSheet != null) {
			bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
			val behavior: BottomSheetBehavior<View> = BottomSheetBehavior.from(bottomSheet)
			// Uses the whole display height, e.g. 2340 px, so the peek height and the expanded
			// height match.
			val screenHeight: Int = Resources.getSystem().displayMetrics.heightPixels
			behavior.peekHeight = screenHeight
			behavior.isHideable = false
			behavior.state = BottomSheetBehavior.STATE_EXPANDED
			behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
				override fun onSlide(bottomSheet: View, slideOffset: Float) {
					// Any slide snaps the sheet straight back, so the user cannot drag it down.
					behavior.state = BottomSheetBehavior.STATE_EXPANDED
				}

				override fun onStateChanged(bottomSheet: View, newState: Int) {
					if (newState == BottomSheetBehavior.STATE_DRAGGING)
						behavior.state = BottomSheetBehavior.STATE_EXPANDED
					if (newState == BottomSheetBehavior.STATE_COLLAPSED)
						behavior.state = BottomSheetBehavior.STATE_EXPANDED
				}
			})
			// Makes the new MATCH_PARENT height take effect on the container that is already laid
			// out.
			bottomSheet.requestLayout()
		}
	}

}
