package com.android.apps.views.activities.main

import android.content.SharedPreferences
import com.android.apps.utils.prefs.Preferences

private object PrefsProvider : () -> SharedPreferences {
  override fun invoke(): SharedPreferences {
    // Every call returns the app's default preferences.
    return Preferences.getDefault()
  }
}
