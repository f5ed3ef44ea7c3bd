/*
 * Dialog button listener whose only action is dismissing the dialog.
 */
package com.android.apps.views.activities.main

import android.content.DialogInterface

object GotoSettingDismissListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }
}
