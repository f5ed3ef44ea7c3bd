/*
 * Draws a divider drawable below each attached child of a RecyclerView except the last, spanning
 * the parent's inner width, with the left edge moved 24 pixels inward when type is 0. The drawable
 * is loaded once at construction, and its intrinsic height sets each divider's thickness.
 */
package com.android.apps.utils.divider

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class CustomItemDecoration(context: Context, private var type: Int, drawableID: Int) : RecyclerView.ItemDecoration() {
    private val mDivider: Drawable? = ContextCompat.getDrawable(context, drawableID)
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = if (type == 0) {
            parent.paddingLeft + 24
        } else {
            parent.paddingLeft
        }
        val right = parent.width - parent.paddingRight
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i) as ViewGroup
            val layoutParams = child.layoutParams as RecyclerView.LayoutParams
            val top = child.bottom + layoutParams.bottomMargin
            val bottom = top + (mDivider?.intrinsicHeight ?: 0)
            // Skips the last attached child, so no divider trails the final row.
            if (i != childCount - 1) {
                mDivider?.setBounds(left, top, right, bottom)
                mDivider?.draw(c)
            }
        }
    }
}
