/*
 * Realm-stored record of one chapter download, its progress and the parent story's details.
 */
package com.android.apps.model

import io.realm.RealmObject
import java.util.Date
import java.util.UUID

/**
 * Default uuid appends the creation time in milliseconds to a random UUID.
 */
open class RealmDownload(
        var uuid: String = "${UUID.randomUUID()}-${System.currentTimeMillis()}",
        var chapterIndex: Int = 0,
        var urlChapter: String = "",
        var progress: Int = 0,
        var idStory: String = "",
        var thumbnailStory: String = "",
        var nameStory: String = "",
        var dateDownload: Date = Date(System.currentTimeMillis())) : RealmObject()
