/*
 * A callback contract for taps and long presses that carry an adapter position.
 */
package com.android.apps.components.adapter.recyclerview

import android.view.View

interface ViewOnClickListener {
    fun onClick(view: View, position: Int)
    fun onLongClick(view: View, position: Int)
}
