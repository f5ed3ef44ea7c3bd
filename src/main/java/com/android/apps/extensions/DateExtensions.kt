package com.android.apps.extensions

import java.util.Date

/**
 * The earliest date (the epoch), given where no real date is known: a story never seen updated, a
 * date that cannot be parsed. Sorting newest first puts such entries last.
 */
fun createFirstDate(): Date = Date(0)
