/*
 * Realm-stored notification entry: display text, image URL, target uri and a remaining show count.
 */
package com.apps.library.auto.notification.library.models

import io.realm.RealmObject

open class RealmData : RealmObject() {

    var id: String
    var title: String
    var subtitle: String
    var image: String
    var uri: String
    var times: Int = 0

    init {
        id = ""
        title = ""
        subtitle = ""
        image = ""
        uri = ""
    }

    /**
     * Subtracts a positive number in its own transaction; deletes the entry only when times lands
     * exactly on zero.
     */
    fun decreaseTime(number: Int) {
        realm.executeTransaction {
            if (number > 0) {
                times -= number
            }
            if (times == 0) {
                deleteFromRealm()
            }
        }
    }
}
