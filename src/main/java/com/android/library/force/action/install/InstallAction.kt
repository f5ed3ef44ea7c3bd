/*
 * Tracks an install action: doAction listens for package-added broadcasts and sends the user to
 * the store for the package in action.id, then records the install once that package's broadcast
 * arrives. Completed ids live as a string set under KEY_INSTALL_APPS in prefs, which isPassed and
 * save both read, copy and write back. isPassed also counts a package listed by getInstalledApps,
 * adding it to the stored set so later checks succeed from prefs alone.
 */
package com.android.library.force.action.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.android.library.force.action.BaseAction
import com.android.library.force.action.ForceActions.Companion.KEY_INSTALL_APPS
import com.android.library.force.action.R
import com.android.library.force.action.getInstalledApps
import com.android.library.force.action.goStore
import com.android.library.force.action.models.ForceActionModel
import com.android.library.force.action.put

open class InstallAction(context: Context, action: ForceActionModel) : BaseAction(context, action) {

  /**
   * Set from registration until the matching broadcast; cleared after unregistering so a later
   * broadcast skips the let below.
   */
  private var broadcastReceiver: BroadcastReceiver? = null

  override fun doAction(done: () -> Unit) {
    // a receiver left from an earlier call is dropped before a new one is registered
    broadcastReceiver?.let { context.unregisterReceiver(it) }
    broadcastReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        Log.w("install", intent?.dataString ?: "")
        // only react once, to the package this action asked to install
        if (intent?.dataString == "package:${action.id}") {
          // Save and done run inside this let, so they run only while the receiver field is still
          // set; if unregistering throws, the field stays set but save and done still run.
          broadcastReceiver?.let {
            try {
              this@InstallAction.context.unregisterReceiver(it)
              broadcastReceiver = null
            } catch (e: Exception) {
              e.printStackTrace()
            }
            save()
            done()
          }
        }
      }
    }
    // register broadcast
    val intentFilter = IntentFilter()
    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
    // Package broadcasts carry a "package:" data URI, so without this scheme the filter matches
    // none of them and the dataString compare never runs.
    intentFilter.addDataScheme("package")
    context.registerReceiver(broadcastReceiver, intentFilter)
    // go store
    context.goStore(action.id!!)
  }

  override fun isPassed(): Boolean {
    val installedApps = context.getInstalledApps()
    // The returned set is copied before adding, since a set handed out by SharedPreferences must
    // not be modified in place.
    val appInstalled = prefs.getStringSet(KEY_INSTALL_APPS, mutableSetOf())!!.toMutableSet()
    if (appInstalled.contains(action.id)) {
      return true
    }
    if (installedApps.contains(action.id)) {
      appInstalled.add(action.id)
      prefs.put(KEY_INSTALL_APPS, appInstalled)
      return true
    }
    return false
  }

  override fun save() {
    val appInstalled = prefs.getStringSet(KEY_INSTALL_APPS, mutableSetOf())!!.toMutableSet()
    if (!appInstalled.contains(action.id)) {
      appInstalled.add(action.id)
      prefs.put(KEY_INSTALL_APPS, appInstalled)
    }
  }

  override fun getTitle(): String? {
    return null
  }

  override fun getSubTitle(): String {
    return context.getString(R.string.text_install_sub_title, action.title)
  }

  override fun getButtonText(): String {
    return context.getString(R.string.text_install_button)
  }
}
