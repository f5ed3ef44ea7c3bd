package com.android.apps.views.activities.main

import android.content.DialogInterface

/**
 * Dialog button listener that only dismisses the dialog it was clicked in.
 */
object RequireLoginDismissListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
