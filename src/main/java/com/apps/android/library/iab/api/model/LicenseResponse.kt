/*
 * Reply listing an email's license strings, with a success flag.
 */
package com.apps.android.library.iab.api.model

data class LicenseResponse(
    val success: Boolean,
    val licenses: List<String>
)
