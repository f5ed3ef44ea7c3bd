package com.android.apps.views.activities.main

import com.android.apps.model.DataBackup
import com.android.apps.realm.addAllStoryInFavorite
import com.android.apps.realm.addAllStoryInHistory
import io.realm.Realm

/** Merges an account's backup into the database: its history and favourites join the local ones, as AddStoriesTransaction does. */
fun syncBackupTransaction(backup: DataBackup): Realm.Transaction = Realm.Transaction { realm ->
    backup.listStoryHistory?.let { realm.addAllStoryInHistory(it, true) }
    backup.listStoryFavorite?.let { realm.addAllStoryInFavorite(it, true) }
}
