/*
 * Pairs the history and favorite story lists into one backup payload that Gson can serialize.
 */
package com.android.apps.model

import com.google.gson.annotations.Expose

data class DataBackup(
    @Expose
    val listStoryHistory: List<Story>,
    @Expose
    val listStoryFavorite: List<Story>
)
