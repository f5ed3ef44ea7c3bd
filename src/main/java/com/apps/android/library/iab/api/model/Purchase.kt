/*
 * Reply telling whether a purchase exists, with an explanatory note.
 */
package com.apps.android.library.iab.api.model

data class Purchase(
    val success: Boolean,
    val note: String
)
