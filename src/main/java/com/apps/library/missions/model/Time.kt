/*
 * Holds a Unix time value that Gson reads from the JSON field "unixtime".
 */
package com.apps.library.missions.model

import com.google.gson.annotations.SerializedName

data class Time(

        @SerializedName("unixtime")
        val time: Long,
)
