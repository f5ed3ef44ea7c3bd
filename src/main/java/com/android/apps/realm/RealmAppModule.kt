/*
 * Registers Chapter, RealmListStory, Story and RecommendedStory as the schema for the main Realm
 * file.
 */
package com.android.apps.realm

import com.android.apps.model.Chapter
import com.android.apps.model.RealmListStory
import com.android.apps.model.RecommendedStory
import com.android.apps.model.Story

import io.realm.annotations.RealmModule

@RealmModule(classes = [Chapter::class, RealmListStory::class, Story::class, RecommendedStory::class])
class RealmAppModule
