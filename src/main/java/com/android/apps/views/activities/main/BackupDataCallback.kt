/*
 * Callback run with a User: it logs the user's data, source and email, then runs the optional
 * completion handler if one was given.
 */
package com.android.apps.views.activities.main

import android.util.Log
import com.apps.android.library.iab.api.model.User
import io.realm.Realm

class BackupDataCallback(
  private val data: String,
  private val realm: Realm,
  private val text: String,
  private val activity: MainActivity,
  private val onComplete: (() -> Unit)?,
) : (User) -> Unit {
  override fun invoke(user: User) {
    Log.d("BackupData", user.data + " " + user.source + " " + user.email)
    onComplete?.invoke()
  }
}
