/*
 * List entry holding a mutable type string and an optional view, defaulting to empty and null.
 */
package com.apps.library.manga_reading_view.model

import android.view.View

class ViewAd(var type: String = "", var view: View? = null) : Item()
