/*
 * Turns a submitted search query into a source-specific search Category and opens the story list
 * for it, sometimes after showing an ad. Words are joined with underscores and URL-encoded, then
 * adapted to the selected source's query format.
 */
package com.android.apps.views.activities.main

import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import com.android.apps.R
import com.android.apps.extensions.sources
import com.android.apps.model.Category
import com.android.apps.utils.ads.AdsUtils
import com.android.apps.utils.prefs.isPro
import java.net.URLEncoder

class SearchQueryListener(
  private val activity: MainActivity,
) : SearchView.OnQueryTextListener {
  override fun onQueryTextSubmit(query: String?): Boolean {
    if (query != null) {
      val listName = query.split(' ')
      var nameFormat = ""
      // For "one piece" this yields "one_piece"; a single word is used as is.
      if (listName.size > 1) {
        for ((index, s) in listName.withIndex()) {
          // Every word but the last gets a trailing underscore.
          val name = if (index != listName.size - 1) "${s}_"
          else s
          nameFormat += name
        }
      } else {
        nameFormat = listName[0]
      }
      nameFormat = URLEncoder.encode(nameFormat, "UTF-8")

      // Sources 1 and 2 turn underscores into plus signs, giving "one+piece"; any other source
      // keeps "one_piece" as a path segment, with page 1.
      val category: Category = when (sources) {
        1 -> Category(
          query,
          "https://manga1001.com/?s=" + nameFormat.trim().replace(
            '_', '+'
          )
        )
        2 -> Category(
          query,
          "https://www.nettruyen.com/tim-truyen?keyword=" + nameFormat.replace(
            '_', '+'
          )
        )
        else -> Category(
          query, "https://mangakakalot.com/search/story/" + nameFormat + "?page=1"
        )
      }

      // The ad path needs counterSearch at exactly 2, search ads enabled, a non-pro user and
      // AdsUtils allowing an ad; the fragment is pushed from the ad callback.
      if (activity.counterSearch == 2 && activity.configRepository.adsSearch && !activity.prefs.isPro && AdsUtils.isValidToShowAd()) {
        AdsUtils.showAd(activity) {
          activity.pushListStoryFragment(category)
        }
      } else {
        activity.pushListStoryFragment(category)
      }
      activity.counterSearch++

    }
    // Runs even for a null query; returning false keeps the default SearchView handling.
    activity.findViewById<DrawerLayout>(R.id.left_menu).clearFocus()
    return false
  }

  override fun onQueryTextChange(newText: String?): Boolean {
    return false
  }
}
