/*
 * Swipe-to-refresh handler that reloads the favorite-update URLs and requests home screen data for
 * the selected source. For non-pro users it also loads a fresh banner ad, with a fallback group of
 * two ad providers.
 */
package com.android.apps.views.activities.main

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ads.admob.banner.AdmobBannerAd
import ads.core.loader.AdGroup
import ads.ironsource.ads.IronSourceBannerAd
import com.android.apps.R
import com.android.apps.extensions.sources
import com.android.apps.utils.prefs.isPro

class MainActivityRefreshListener(
  private val activity: MainActivity,
) : SwipeRefreshLayout.OnRefreshListener {
  override fun onRefresh() {
    activity.initUrlsFavoritesNewUpdate()
    val pos = sources
    // Sources 0, 1 and 2 each map to one home page; any other value requests no home data at all.
    if (pos == 0) {
      activity.storyViewModel.getDataHomeScreen("https://mangakakalot.com/")
    } else if (pos == 1) {
      activity.storyViewModel.getDataHomeScreen("https://manga1001.com/")
    } else if (pos == 2) {
      activity.storyViewModel.getDataHomeScreen("https://www.nettruyen.com/")
    }
    if (!activity.prefs.isPro) {
      val adBanner = activity.getString(R.string.admob_banner)
      val ironSourceBanner = activity.getString(R.string.ironsource_banner)

      val adGroup = AdGroup(AdmobBannerAd(adBanner), IronSourceBannerAd(ironSourceBanner))
      adGroup.setLoadedAction(BannerLoadedAction(adGroup, activity))
      // On load failure the line_banner_main view is hidden; the null-safe access tolerates that
      // view being absent from the layout.
      adGroup.setLoadErrorAction {
        val lineBanner = activity.findViewById<View>(R.id.line_banner_main)
        lineBanner?.visibility = View.GONE
      }
      adGroup.loadAds(activity)
    }
  }
}
