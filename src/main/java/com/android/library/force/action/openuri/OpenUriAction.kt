/*
 * Opens the target in action.id: ids starting with "https" go to the browser, any other non-null
 * id goes to the store. The action saves itself and calls done before launching anything, so
 * completion does not wait on the user. Completed ids form a string set under KEY_OPEN_URI.
 */
package com.android.library.force.action.openuri

import android.content.Context
import com.android.library.force.action.BaseAction
import com.android.library.force.action.ForceActions.Companion.KEY_OPEN_URI
import com.android.library.force.action.goStore
import com.android.library.force.action.models.ForceActionModel
import com.android.library.force.action.openBrowser
import com.android.library.force.action.put

class OpenUriAction(context: Context, action: ForceActionModel) : BaseAction(context, action) {

  override fun doAction(done: () -> Unit) {
    save()
    done()
    if (action.id?.startsWith("https") == true) {
      context.openBrowser(action.id)
    } else if (action.id != null) {
      context.goStore(action.id)
    }
  }

  override fun isPassed(): Boolean {
    val saved: MutableSet<String>? = prefs.getStringSet(KEY_OPEN_URI, emptySet())
    // A null stored set counts as not passed.
    return saved?.contains(action.id) == true
  }

  override fun save() {
    val uris = prefs.getStringSet(KEY_OPEN_URI, mutableSetOf())!!.toMutableSet()
    if (!uris.contains(action.id)) {
      uris.add(action.id)
      prefs.put(KEY_OPEN_URI, uris)
    }
  }

  override fun getTitle(): String? {
    return null
  }

  override fun getSubTitle(): String? {
    return null
  }

  override fun getButtonText(): String {
    return ""
  }
}
