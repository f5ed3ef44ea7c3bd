/*
 * Realm record wrapping a nullable Story with an id and date, both defaulting to creation time.
 */
package com.android.apps.model

import io.realm.RealmObject
import java.util.Date

open class RecommendedStory(
        var id: String = System.currentTimeMillis().toString(),
        var story: Story? = null,
        var date: Date = Date()) : RealmObject()
