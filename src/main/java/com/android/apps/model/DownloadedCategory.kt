/*
 * A DataCategory built from a title only, so its url and list stay empty.
 */
package com.android.apps.model

class DownloadedCategory(title: String): DataCategory(title)
