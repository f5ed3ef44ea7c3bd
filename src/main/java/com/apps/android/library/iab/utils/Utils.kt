package com.apps.android.library.iab.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity

/**
 * Keeps [contentView] clear of the soft keyboard. The payment sheet's window does not resize for
 * the keyboard (SOFT_INPUT_ADJUST_NOTHING), so while the keyboard covers the bottom of the
 * [activity]'s window the view gets a bottom padding of the covered height, and loses it when the
 * keyboard hides. It stops listening once the view leaves the window.
 */
class KeyboardUtils(activity: FragmentActivity?, private val contentView: View?) {

    private val decorView: View? = activity?.window?.decorView

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val decor = decorView ?: return@OnGlobalLayoutListener
        val visible = Rect()
        decor.getWindowVisibleDisplayFrame(visible)
        // With a root height of 2000 and a visible bottom of 1200, covered is 800. That is more
        // than 2000 / 5 = 400, so the view gets 800 of padding.
        val covered = decor.rootView.height - visible.bottom
        // Less than a fifth of the screen is taken to be the navigation bar, not a keyboard.
        val padding = if (covered > decor.rootView.height / 5) covered else 0
        // Padding is set only when it differs, so the layout pass that the change causes does not
        // apply it again.
        contentView?.takeIf { it.paddingBottom != padding }
            ?.setPadding(contentView.paddingLeft, contentView.paddingTop, contentView.paddingRight, padding)
    }

    init {
        if (decorView != null && contentView != null) {
            decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}

                override fun onViewDetachedFromWindow(v: View) {
                    // The listener sits on the decor view's observer, so it has to be removed here
                    // or it keeps firing after the view is gone.
                    decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                }
            })
        }
    }
}
