/*
 * Draws a divider drawable over a RecyclerView, below each attached child except the last,
 * spanning from the left edge to the right padding edge. The drawable is loaded once from the
 * given resource id when the decoration is built.
 */
package com.apps.library.manga_reading_view.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class CustomItemDecoration(
    context: Context,
    private var type: Int,
    drawableId: Int) : RecyclerView.ItemDecoration() {

    private val mDivider: Drawable? = ContextCompat.getDrawable(context, drawableId)

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {

        // Type 0 indents the divider 24 pixels past the left padding, so a padding of 16 gives a
        // left edge of 40.
        val left = if (type == 0) parent.paddingLeft+24 else parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i) as ViewGroup

            val params = child.layoutParams as RecyclerView.LayoutParams

            val top = child.bottom + params.bottomMargin
            // A null drawable gives zero height and draws nothing.
            val bottom = top + (mDivider?.intrinsicHeight ?: 0)

            if (i != childCount - 1) {
                mDivider?.setBounds(left, top, right, bottom)
                mDivider?.draw(c)
            }
        }
    }

}
