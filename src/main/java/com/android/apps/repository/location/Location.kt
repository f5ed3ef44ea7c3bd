/*
 * Holds a location as just its country code.
 */
package com.android.apps.repository.location

data class Location(
    val countryCode: String
)
