/*
 * Declares the SharedPreferences key strings and file name for the missions module, most built
 * from PREFIX; internal keys are visible only within the module, and public ones are visible to
 * callers.
 */
package com.apps.library.missions

internal const val PREFIX = "com.apps.library.missions"

internal const val MISSION_COMPLETED = "$PREFIX.MISSION_COMPLETED"
internal const val CLAIMED_MISSIONS = "$PREFIX.CLAIMED_MISSIONS"
internal const val TOTAL_REWARD = "$PREFIX.TOTAL_REWARD"
internal const val FIRST_USAGE_TIMES = "$PREFIX.FIRST_USAGE_TIME"
internal const val LISTEN_TIME = "$PREFIX.LISTEN_TIME"

const val SHARE_FACEBOOK = "$PREFIX.SHARE_FACEBOOK"
const val OPEN_YOUTUBE = "OPEN_YOUTUBE"
const val OPENED_STORE = "$PREFIX.OPENED_STORE"
/**
 * Changing any of these values leaves data already saved under the old string unread.
 */
const val MISSION_PREFS_NAME = "$PREFIX.MISSION_PREFS"
