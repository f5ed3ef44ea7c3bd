/*
 * Declares a Realm library module whose schema holds only RealmData.
 */
package com.apps.library.auto.notification.library.module

import com.apps.library.auto.notification.library.models.RealmData
import io.realm.annotations.RealmModule

@RealmModule(classes = [RealmData::class], library = true)
class NotificationModule
