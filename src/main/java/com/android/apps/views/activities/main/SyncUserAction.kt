/*
 * Restores a user's backup: given a User with non-empty data, it parses that JSON into a
 * DataBackup inside a coroutine and passes it, with the user and activity, to
 * AddStoriesTransaction as an asynchronous Realm transaction.
 */
package com.android.apps.views.activities.main

import com.android.apps.model.DataBackup
import com.android.apps.utils.gson.DefaultValueDateTypeAdapter
import com.apps.android.library.iab.api.model.User
import com.google.gson.GsonBuilder

import io.realm.Realm

import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SyncUserAction(private val activity: MainActivity) : (User) -> Unit {

    override fun invoke(user: User) {

        val data = user.data
        // Null or empty data means there is nothing to restore, so no coroutine is launched and no
        // Realm is opened.
        if (data.isNullOrEmpty()) return

        GlobalScope.launch {
            Realm.getDefaultInstance().use { realm ->
                val backup = GsonBuilder().registerTypeAdapter(Date::class.java, DefaultValueDateTypeAdapter())
                    .create().fromJson(user.data, DataBackup::class.java)
                realm.executeTransactionAsync(AddStoriesTransaction(backup, user, activity))
            }
        }
    }
}
