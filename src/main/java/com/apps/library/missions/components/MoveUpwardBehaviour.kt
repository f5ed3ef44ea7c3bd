package com.apps.library.missions.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.snackbar.Snackbar

import kotlin.math.abs

/**
 * Moves the child up and pushes its top margin down while a snackbar is showing.
 */
internal class MoveUpwardBehaviour(context: Context?, attrs: AttributeSet?) :
    CoordinatorLayout.Behavior<View>(context, attrs) {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return dependency is Snackbar.SnackbarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Lift the child above the visible part of the snackbar
        var translation = (dependency.translationY - dependency.height)
        // Never positive, so the child only moves upward; a snackbar 120 px tall at translationY 0
        // gives -120.
        translation = 0f.coerceAtMost(translation)
        val lifted = abs(child.translationY).toInt()
        child.translationY = translation
        val params = child.layoutParams as ViewGroup.MarginLayoutParams
        // Top margin grows by the same amount the child is lifted, e.g. 120 px, over its own.
        params.setMargins(
            params.leftMargin,
            params.topMargin - lifted + abs(translation).toInt(),
            params.rightMargin,
            params.bottomMargin)
        child.layoutParams = params
        return true
    }
}
