/*
 * Builds the upgrade-related alert dialogs. The buy prompt starts an in-app purchase, or falls
 * back to a payment dialog fragment. Two non-cancelable success notices have one button that
 * restarts the app and finishes the activity. A cancelable prompt runs a caller-supplied action.
 */
package com.android.apps.components.proversion

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import com.android.apps.R
import com.android.apps.extensions.restartApp
import com.android.apps.extensions.toast
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.iap.IAPRepository
import com.android.apps.views.fragments.dialogfragment.DialogPaypalPayment
import com.apps.android.library.iab.client.IAPClient

object ProVersionDialog {

    /**
     * activity comes after the defaulted parameters, so callers that pass only it must name it, as
     * in showDialogUpgradeProVersion(activity = a).
     */
    fun showDialogUpgradeProVersion(
            iapRepository: IAPRepository? = null,
            iapClient: IAPClient? = null,
            activity: Activity) {
        AlertDialog.Builder(activity)
                .setMessage(R.string.text_you_have_not_pro_version)
                .setPositiveButton(R.string.text_buy_now, DialogInterface.OnClickListener { _, _ ->
                    if (iapRepository != null) {
                        // Requests a purchase of the one product id held by ConfigRepository. The
                        // lambda toasts the error string whenever the repository invokes it.
                        iapRepository.makePurchase(listOf(ConfigRepository.getInstance().iAPProVersion),
                                activity, {
                            activity.toast(activity.getString(R.string.error))
                        })
                    } else {
                        // With no repository, the activity must be an AppCompatActivity or the
                        // cast throws ClassCastException. The fragment is tagged with its class
                        // name.
                        DialogPaypalPayment().show((activity as AppCompatActivity).supportFragmentManager, DialogPaypalPayment::class.java.name)
                    }

                }).create().show()
    }

    fun showDialogUpgradeProVersionSuccess(context: Activity) {
        AlertDialog.Builder(context)
            .setMessage(R.string.text_upgrade_pro_version_success)
            .setNegativeButton(R.string.text_restart) { dialog, _ ->
                dialog.dismiss()
                context.restartApp()
                context.finish()
            }.setCancelable(false)
            .create().show()
    }

    /**
     * Same as the upgrade-success dialog except for its message.
     */
    fun showDialogRestorePurchaseSuccess(context: Activity) {
        AlertDialog.Builder(context)
                .setMessage(R.string.text_restore_pro_version_success)
                .setNegativeButton(R.string.text_restart) { dialog, _ ->
                    dialog.dismiss()
                    context.restartApp()
                    context.finish()
                }.setCancelable(false)
                .create().show()
    }

    /**
     * The buy button only invokes action, which does nothing when it is null. Cancelling closes
     * the dialog without calling it.
     */
    fun showDialogDownloadFeature(context: Context, action: ((() -> Unit)?) = null) {
        AlertDialog.Builder(context)
            .setMessage(R.string.text_download_feature)
            .setNegativeButton(R.string.text_buy_now) { _, _ ->
                action?.invoke()
            }
            .setCancelable(true)
            .create().show()
    }
}
