/*
 * Handles the upgrade-to-pro action. The GOOGLE payment method goes through the Google Play
 * billing connection, and any other method goes through the account-based purchase check. An
 * expired trial opens the expire-trial popup.
 */
package com.android.apps.views.activities.main

import android.util.Log
import com.android.apps.R
import com.android.apps.components.adapter.recyclerview.BlockStoryAdapter
import com.android.apps.components.proversion.ProVersionDialog
import com.android.apps.extensions.toast
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.utils.prefs.put
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class UpgradeProVersionListener(
  private val activity: MainActivity,
) : BlockStoryAdapter.UpgradeProVersion {
  override fun onClick(type: ConfigRepository.PaymentMethod) {
    if (type == ConfigRepository.PaymentMethod.GOOGLE) {
      activity.isProcessTrial = false
      // Results arrive on the main thread, and connection errors are only logged. An acknowledged
      // result marks a restore, stores PRO_VERSION as 1 and shows the success dialog only while
      // the window is active. Otherwise a purchase of the configured pro product starts, with an
      // error toast from its callback.
      activity.iapRepository.connectionGooglePlay(true)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ isAcknowledge ->
          if (isAcknowledge) {
            MainActivity.restore = true
            activity.prefs.put("PRO_VERSION", 1)
            if (activity.window.isActive) {
              ProVersionDialog.showDialogRestorePurchaseSuccess(activity)
            }
          } else {
            activity.iapRepository.makePurchase(
              listOf(ConfigRepository.getInstance().iAPProVersion), activity
            ) {
              activity.toast(activity.getString(R.string.error))
            }
          }
        }) {
          Log.d("ConnectFailedIAP", "Failed to connect google IAP")
        }
    } else {
      MainActivity.clickRestore = false
      MainActivity.clickBackupData = false
      val email = activity.iapClient.getEmail()
      // True when the email is null or empty; an account is then picked before any purchase check.
      if (email?.isEmpty() != false) {
        activity.iapClient.pickAccount(activity)
      } else {
        activity.checkPurchase(email)
      }
    }
  }

  override fun onTrialTimeExpire() {
    activity.showPopupExpireTrial()
  }
}
