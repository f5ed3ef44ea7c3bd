/*
 * Treats an update prompt as settled when the action is disabled or the app version is unknown,
 * and otherwise compares the model's version fields with ForceActions.versionName. Its action
 * calls the completion callback first and then opens the store page for ForceActions.packageId.
 */
package com.android.library.force.action.update

import android.content.Context
import com.android.library.force.action.BaseAction
import com.android.library.force.action.ForceActions
import com.android.library.force.action.R
import com.android.library.force.action.goStore
import com.android.library.force.action.models.ForceActionModel

open class UpdateAction(context: Context, action: ForceActionModel) : BaseAction(context, action) {


    override fun isPassed(): Boolean {
        if (action.enable == false || ForceActions.versionName.isEmpty()) return true
        // With no target version, the prompt passes only once lastVersion equals the current
        // version. With a target version, it passes whenever the current version differs: version
        // "2.0" with current "2.0" is not passed.
        return if (action.version.isNullOrEmpty()) {
            return action.lastVersion != null && action.lastVersion == ForceActions.versionName
        } else {
            action.version != ForceActions.versionName
        }
    }

    override fun save() {
        // Do nothing
    }

    override fun doAction(done: () -> Unit) {
        done.invoke()
        context.goStore(ForceActions.packageId)
    }

    override fun getSubTitle(): String {
        return context.getString(R.string.text_update_subtitle, action.lastVersion)
    }

    override fun getButtonText(): String {
        return context.getString(R.string.text_update_button)
    }

    override fun getTitle(): String {
        return context.getString(R.string.text_update_title)
    }
}
