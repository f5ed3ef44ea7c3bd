/*
 * Supplier that returns the activity's ViewModelStore each time it is invoked, for use as a
 * store-producing lambda.
 */
package com.android.apps.views.activities.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) :
  () -> ViewModelStore {
  override fun invoke(): ViewModelStore {
    return activity.viewModelStore
  }
}
