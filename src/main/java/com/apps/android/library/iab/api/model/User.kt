/*
 * User record both sent in update requests and decoded from replies.
 */
package com.apps.android.library.iab.api.model

data class User(
    val email: String,
    val source: String,
    val data: String
)
