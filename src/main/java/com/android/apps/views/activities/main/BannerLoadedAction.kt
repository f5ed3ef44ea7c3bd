/*
 * Ad-loaded listener that shows the loaded banner, clearing the banner container first so each
 * load replaces the previous view instead of stacking.
 */
package com.android.apps.views.activities.main

import android.widget.FrameLayout
import ads.core.events.OnActionListener
import ads.core.loader.AdGroup
import com.android.apps.R

class BannerLoadedAction(
  private val adGroup: AdGroup,
  private val activity: MainActivity,
) : OnActionListener {
  override fun onAction() {
    activity.findViewById<FrameLayout>(R.id.banner_layout).removeAllViews()
    activity.findViewById<FrameLayout>(R.id.banner_layout).addView(adGroup.view)
  }
}
