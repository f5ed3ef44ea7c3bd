/*
 * Entry point that decides which force action to present. Callers set the global packageId and
 * versionName and then call check. check turns each model that ForceActionsUtils returns into its
 * BaseAction subclass and handles only the first action that has not passed. An open-uri action
 * runs straight away; any other kind opens ForceActionDialog. The open count is increased only
 * when the open-uri action finishes or when every action has passed.
 */
package com.android.library.force.action

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.android.library.force.action.install.InstallAction
import com.android.library.force.action.models.ForceActionModel
import com.android.library.force.action.openuri.OpenUriAction
import com.android.library.force.action.rate.RateAction
import com.android.library.force.action.recommendinstall.RecommendInstall
import com.android.library.force.action.recommendrate.RecommendRate
import com.android.library.force.action.recommendupdate.RecommendUpdate
import com.android.library.force.action.subsribe.SubscribeAction
import com.android.library.force.action.update.UpdateAction
import com.android.library.force.action.utils.ForceActionsUtils
import com.android.library.force.action.view.ForceActionDialog

class ForceActions {
    companion object {
        internal const val KEY_SHARE_PREFERENCE = "com.android.library.force.action"
        internal const val KEY_OPEN_COUNT = "KEY_OPEN_COUNT"
        internal const val KEY_RATE_APPS = "KEY_RATE_US"
        internal const val KEY_SUBSCRIBED_CHANNELS = "KEY_SUBSCRIBED_CHANNELS"
        internal const val KEY_OPEN_URI = "KEY_OPEN_URI"
        internal const val KEY_INSTALL_APPS = "KEY_INSTALL_APPS"

        const val KEY_FORCE_ACTION_MODEL = "KEY_FORCE_ACTION_MODEL"

        /**
         * Global mutable state shared by the module. It stays empty until initialize or a setter
         * runs.
         */
        internal var packageId = ""
        internal var versionName = ""

        fun initialize(packageId: String, versionName: String) {
            this.packageId = packageId
            this.versionName = versionName
        }

        fun setPackageId(packageId: String) {
            Companion.packageId = packageId
        }

        fun setVersionName(versionName: String) {
            Companion.versionName = versionName
        }

        /**
         * Handles at most one action per call. Every Throwable is routed to listener.onError, and
         * it is dropped when listener is null.
         */
        fun check(context: Context, actions: List<ForceActionModel>, fragmentManager: FragmentManager, listener: ForceActionsListener? = null) {
            try {
                val utils = ForceActionsUtils(context)
                utils.getActions(actions).forEach { action ->
                    val baseAction = when (action.getActionType()) {
                        ForceActionModel.ForceActionType.RATE -> RateAction(context, action)
                        ForceActionModel.ForceActionType.INSTALL -> InstallAction(context, action)
                        ForceActionModel.ForceActionType.SUBSCRIBE_YOUTUBE -> SubscribeAction(context, action)
                        ForceActionModel.ForceActionType.OPEN_URI -> OpenUriAction(context, action)
                        ForceActionModel.ForceActionType.RECOMMEND_RATE -> RecommendRate(context, action)
                        ForceActionModel.ForceActionType.RECOMMEND_INSTALL -> RecommendInstall(context, action)
                        ForceActionModel.ForceActionType.RECOMMEND_UPDATE -> RecommendUpdate(context, action)
                        ForceActionModel.ForceActionType.UPDATE -> UpdateAction(context, action)
                    }

                    if (!baseAction.isPassed()) {

                        if (baseAction is OpenUriAction) {
                            // If the listener returns true, the action is vetoed. Because forEach
                            // is inline, this return exits check itself, so no action runs and the
                            // open count stays unchanged.
                            if (listener?.onBeforeAction(action) == true) return
                            baseAction.doAction {
                                // Increased only when the action reports completion, and not when
                                // it is started.
                                utils.increaseOpenCount()
                                listener?.onDone(action)
                            }
                        } else {
                            // The dialog path leaves the open count untouched here. onDone and
                            // onCancel are left to the dialog, which receives the listener.
                            ForceActionDialog.show(fragmentManager, action, listener)
                        }
                        // Non-local return: later actions are not examined in this call.
                        return
                    }
                }
                // Reached only when the list is empty or every action has passed.
                utils.increaseOpenCount()
            } catch (e: Throwable) {
                listener?.onError(e)
            }
        }
    }

    /**
     * onBeforeAction returns true to veto an open-uri action. check itself never calls onCancel.
     */
    interface ForceActionsListener {
        fun onBeforeAction(action: ForceActionModel): Boolean
        fun onCancel(action: ForceActionModel)
        fun onDone(action: ForceActionModel)
        fun onError(throwable: Throwable)
    }

}
