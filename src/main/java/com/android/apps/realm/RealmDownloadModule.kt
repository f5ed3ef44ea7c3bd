/*
 * Limits the download Realm file's schema to RealmDownload.
 */
package com.android.apps.realm

import com.android.apps.model.RealmDownload

import io.realm.annotations.RealmModule

@RealmModule(classes = [RealmDownload::class])
class RealmDownloadModule
