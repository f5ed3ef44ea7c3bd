/*
 * Realm object holding two ordered Story lists, one for history and one for favorites.
 */
package com.android.apps.model

import io.realm.RealmList
import io.realm.RealmObject

open class RealmListStory(
        var realmListHistory: RealmList<Story> = RealmList(),
        var realmListFavorite: RealmList<Story> = RealmList()) : RealmObject()
