/*
 * Abstract base for every force action: it supplies display text, reports through isPassed whether
 * the action is already satisfied, records that with save, and runs through doAction.
 */
package com.android.library.force.action

import android.content.Context
import android.content.SharedPreferences

import com.android.library.force.action.models.ForceActionModel

abstract class BaseAction(val context: Context, val action: ForceActionModel) {
    /**
     * Created lazily on first use, so every action reads and writes one private preferences file
     * named by ForceActions.KEY_SHARE_PREFERENCE.
     */
    protected val prefs: SharedPreferences by lazy { context.getSharedPreferences(ForceActions.KEY_SHARE_PREFERENCE, Context.MODE_PRIVATE) }

    open var isRecommend = false

    abstract fun getTitle(): String?

    abstract fun getSubTitle(): String?

    abstract fun getButtonText(): String

    abstract fun save()

    abstract fun isPassed(): Boolean

    abstract fun doAction(onPassed: () -> Unit)
}
