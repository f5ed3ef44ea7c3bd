/*
 * Getter and setter pair that reads and replaces the activity's block story adapter directly, with
 * nothing else added.
 */
package com.android.apps.views.activities.main

import com.android.apps.components.adapter.recyclerview.BlockStoryAdapter

class BlockStoryAdapterProperty(private val activity: MainActivity) {
  fun get(): BlockStoryAdapter = activity.blockStoryAdapter
  fun set(value: BlockStoryAdapter) {
    activity.blockStoryAdapter = value
  }
}
