/*
 * A ViewPager that ignores all user touches, so pages change only when code selects them, and
 * whose page-change animation runs for a fixed 200 ms. Both constructors replace the pager's
 * private scroller through reflection right after the superclass is built. If the field lookup
 * fails, the exception is printed and the default scroller stays.
 */
package com.android.apps.components.viewpager.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager : ViewPager {
    constructor(context: Context) : super(context) {
        setMyScroller()
    }

    // Swaps the pager's private scroller for one with a fixed animation duration
    private fun setMyScroller() {
        try {
            val viewpager = ViewPager::class.java

            val scroller = viewpager.getDeclaredField("mScroller")

            scroller.setAccessible(true)

            // The scroller is set on this instance only, so each pager needs its own MyScroller.
            scroller.set(this, MyScroller(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setMyScroller()
    }

    /**
     * Returning false from both touch handlers means swipes neither scroll the pager nor are taken
     * away from its children.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    inner class MyScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // The duration ViewPager passes is discarded, so every programmatic page change takes
            // 200 ms with a decelerating curve.
            super.startScroll(startX, startY, dx, dy, 200)
        }
    }
}
