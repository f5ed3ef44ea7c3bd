/*
 * Keeps an app-open counter in private SharedPreferences and uses it to filter actions by their at
 * field. It also builds non-cancelable Material dialogs whose single button runs a callback.
 */
package com.android.library.force.action.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import com.android.library.force.action.ForceActions.Companion.KEY_SHARE_PREFERENCE
import com.android.library.force.action.ForceActions.Companion.KEY_OPEN_COUNT
import com.android.library.force.action.put
import com.android.library.force.action.models.ForceActionModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ForceActionsUtils(val context: Context) {
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(KEY_SHARE_PREFERENCE, Context.MODE_PRIVATE)
    }

    fun getActions(actions: List<ForceActionModel>): List<ForceActionModel> {
        // Counts the current open as the stored value plus one, so the first open reads as 1.
        val openCount = prefs.getInt(KEY_OPEN_COUNT, 0) + 1
        val result = mutableListOf<ForceActionModel>()
        for (action in actions) {
            // Keeps actions with no at, an at equal to that count, or "all" from the third open
            // on. A stored 2 gives a count of 3, which matches "3" and "all" but not "2".
            if (action.at == null || action.at.equals(openCount.toString()) || (action.at.equals("all") && openCount > 2)) {
                result.add(action)
            }
        }

        return result
    }

    fun increaseOpenCount() {
        prefs.put(KEY_OPEN_COUNT, prefs.getInt(KEY_OPEN_COUNT, 0) + 1)
    }

    fun createDialog(title: String, buttonText: String, action: () -> Unit): AlertDialog {
        return MaterialAlertDialogBuilder(context).setMessage(title).setCancelable(false)
            .setPositiveButton(buttonText) { _, _ ->
                action.invoke()
            }.create()
    }

}
