package com.android.apps.utils.bottomsheet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Provides a bottom sheet dialog fragment built with the fragment's own theme, plus an optional
 * dismiss callback.
 */
open class RoundedBottomSheetDialogFragment : BottomSheetDialogFragment() {

	protected var onDismissListener: (() -> Unit)? = null

	/**
	 * Passes the fragment's theme, so a subclass that overrides the theme controls how the sheet
	 * looks.
	 */
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
		BottomSheetDialog(requireContext(), theme)

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		// Runs after the superclass dismiss; a null listener is skipped.
		onDismissListener?.invoke()
	}

	fun setDismissListener(action: () -> Unit) {
		onDismissListener = action
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

}
