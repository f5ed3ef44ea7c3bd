/*
 * Ad-loaded listener that wraps the loaded native ad group in a NativeAd item and hands it to the
 * activity's block story adapter.
 */
package com.android.apps.views.activities.main

import ads.core.events.OnActionListener
import ads.core.loader.NativeAdGroup
import com.android.apps.model.NativeAd

class NativeAdLoadedAction(
  private val nativeAdGroup: NativeAdGroup,
  private val activity: MainActivity,
) : OnActionListener {
  override fun onAction() {
    activity.blockStoryAdapter.addAds(NativeAd(nativeAdGroup))
  }
}
