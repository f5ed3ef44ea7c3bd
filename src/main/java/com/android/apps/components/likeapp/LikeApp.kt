/*
 * Shows a rating prompt that cannot be cancelled. Its single button records a preference flag,
 * opens a store page and closes the dialog.
 */
package com.android.apps.components.likeapp

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.android.apps.R
import com.android.library.force.action.goStore
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.put

object LikeApp {

    private var onHide: ((() -> Unit)?) = null

    fun showLikeDialog(context: Context) {
        AlertDialog.Builder(context)
            .setMessage(R.string.rate_at_startup)
            .setCancelable(false)
            .setPositiveButton(R.string.rate_now, DialogInterface.OnClickListener { dialog, _ ->
                Preferences.default.put("KEY_IS_PRESS_RATING", true)
                context.goStore("smk.manga.reader")
                // The dialog is non-cancelable and has only this button, so it closes only here,
                // after the flag is saved and the store is opened.
                dialog.dismiss()
            }).show()
    }
}
