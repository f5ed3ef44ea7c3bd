/*
 * Inside a Realm transaction, writes a backup's reading history and favorites into the database,
 * then clears the activity's syncing flag. History is skipped when null or empty. When the user
 * data contains "countTime", read times are rewritten first so that list order becomes recency
 * order.
 */
package com.android.apps.views.activities.main

import com.android.apps.model.DataBackup
import com.android.apps.realm.addAllStoryInFavorite
import com.android.apps.realm.addAllStoryInHistory
import com.apps.android.library.iab.api.model.User
import io.realm.Realm
import java.util.Date

class AddStoriesTransaction(
  private val dataBackup: DataBackup,
  private val user: User,
  private val activity: MainActivity,
) : Realm.Transaction {
  override fun execute(asyncRealm: Realm) {
    if (!dataBackup.listStoryHistory.isNullOrEmpty()) {
      if (user.data.contains("countTime")) {
        val now = Date(System.currentTimeMillis()).time
        val countOfList =
          dataBackup.listStoryHistory.sortedByDescending { it.countTime }.size
        // Each following history entry gets a read time one millisecond earlier.
        for (i in 0 until countOfList) {
          // With now at 1000 and three entries, read times become 999, 998 and 997, so index 0 is
          // the newest.
          val recentlyRead = now - 1 - i
          dataBackup.listStoryHistory[i].recentlyRead = Date(recentlyRead)
        }
        asyncRealm.addAllStoryInHistory(dataBackup.listStoryHistory, true)
      } else {
        asyncRealm.addAllStoryInHistory(dataBackup.listStoryHistory, true)
      }
    }
    asyncRealm.addAllStoryInFavorite(dataBackup.listStoryFavorite, true)
    activity.isSyncing = false
  }
}
