/*
 * Decides whether a chapter of a locked story may be opened, and when it may not, walks the user
 * through upgrading to the pro version. handleLockChapter checks the remote config switch, the
 * stored pro flag, the story's lock state and whether the chapter exists on disk, and only then
 * shows the confirm dialog from handleUpgradePro. Confirming calls callUpgradePro, which uses
 * PayPal or Google Play billing depending on the payment method configured for the user's
 * location. Both paths store PRO_VERSION = 1 on success, and one shared instance comes from
 * instance().
 */
package com.android.apps.utils.lock

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.android.apps.R
import com.android.apps.components.proversion.ProVersionDialog
import com.apps.library.manga_parser.extentions.md5
import com.android.apps.extensions.onConfirmed
import com.android.apps.extensions.toast
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.iap.IAPRepository
import com.android.apps.repository.location.LocationRepository
import com.android.apps.utils.confirm
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.getLockChapter
import com.android.apps.utils.prefs.isLocked
import com.android.apps.utils.prefs.isPro
import com.android.apps.utils.prefs.put
import com.android.apps.views.activities.main.MainActivity
import com.android.apps.views.fragments.dialogfragment.DialogPaypalPayment
import com.android.apps.views.fragments.storydetail.ChapterFragment
import com.apps.android.library.iab.client.IAPClient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.io.File

class ChapterLockUtils(context: Context) {

    private val prefs: SharedPreferences by lazy {
        Preferences.default
    }

    private val configRepository: ConfigRepository by lazy {
        ConfigRepository.getInstance()
    }

    private val iapClient: IAPClient by lazy {
        IAPClient.getInstance(context)
    }
    private val iapRepository: IAPRepository by lazy {
        IAPRepository.getInstance(context)
    }


    /**
     * Returns true only when the chapter is blocked and the upgrade prompt has been shown; false
     * lets the caller open it. Example: with a stored lock value of 5, index 3 returns false,
     * while index 5 or 7 returns true unless that chapter is downloaded.
     */
    fun handleLockChapter(context: Context, url: String, index: Int): Boolean {
        if (configRepository.lockChapter.enable && !prefs.isPro && prefs.isLocked(url)) {
            // A downloaded chapter stays readable even in a locked story.
            if (!isDownloaded(context, url, index)) {
                if (index < prefs.getLockChapter(url)) {
                    return false
                } else {
                    handleUpgradePro(context)
                    return true
                }
            }
        }
        return false
    }

    fun handleUpgradePro(context: Context) {
        confirm(context, context.getString(R.string.text_pro_is_required), context.getString(R.string.text_upgrade_pro_to_unlock_this_chapter)).onConfirmed {
            callUpgradePro(context)
        }.show()
    }

    // PayPal purchases are checked by account e-mail, all others go through Google Play billing.
    private fun callUpgradePro(context: Context) {
        when (configRepository.getPaymentMethod(LocationRepository.getInstance(context).location)) {
            ConfigRepository.PaymentMethod.PAYPAL -> {
                // A missing or empty stored e-mail both lead to the account picker; only a
                // non-empty one is checked for a purchase.
                iapClient.getEmail()?.let { email ->
                    if (email.isEmpty()) {
                        // Both account-picker branches need an Activity context.
                        iapClient.pickAccount(context as Activity)
                    } else {
                        checkPurchase(context, email)
                    }
                } ?: iapClient.pickAccount(context as Activity)
            }
            else -> {
                // Results are delivered on the main thread because the handlers show dialogs and
                // toasts. A true value is treated as an existing purchase and restored; false
                // starts a purchase of the pro SKU.
                iapRepository.connectionGooglePlay(true).observeOn(AndroidSchedulers.mainThread())?.subscribe({
                    if (it) {
                        prefs.put("PRO_VERSION", 1)
                        ProVersionDialog.showDialogRestorePurchaseSuccess(context as Activity)
                        // Unlocks chapters in the chapter list currently held by ChapterFragment,
                        // if there is one.
                        ChapterFragment.chapterAdapter?.unlock()
                    } else {
                        iapRepository.makePurchase(listOf(ConfigRepository.getInstance().iAPProVersion), context as Activity) {
                            context.toast(context.getString(R.string.error))
                        }
                    }
                }, {
                    // A connection failure is only logged, so the user gets no feedback.
                    Log.d("ConnectIAPFailed", "Failed to connect google IAP")
                })
            }
        }
    }

    private fun checkPurchase(context: Context, email: String){
        // When MainActivity.clickBackupData is set, even a confirmed purchase opens the PayPal
        // payment dialog instead of restoring pro.
        iapClient.checkPurchase(email, configRepository.iAPProVersionSKU){ purchased->
            if (purchased && !MainActivity.clickBackupData) {
                prefs.put("PRO_VERSION", 1)
                (context as? Activity)?.apply { ProVersionDialog.showDialogRestorePurchaseSuccess(this) }
                    ?: Unit
            } else {
                val paypalDialog = DialogPaypalPayment()
                // This path requires the context to be an AppCompatActivity.
                paypalDialog.show((context as AppCompatActivity).supportFragmentManager, DialogPaypalPayment::class.java.name)
            }
        }
    }

    private fun isDownloaded(context: Context, url: String, index: Int): Boolean {
        // Chapters are looked up at filesDir/<md5 of story url>/chapter_<index>; only the file's
        // existence is checked.
        return File(context.filesDir, "${url.md5()}/chapter_${index}").exists()
    }



    companion object {
        private var INSTANCE: ChapterLockUtils? = null

        /**
         * Double-checked creation: the context from the first call is kept for the whole lifetime
         * of the instance, and the contexts passed on later calls are ignored.
         */
        fun instance(context: Context): ChapterLockUtils {
            if (INSTANCE == null) {
                synchronized(ChapterLockUtils::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = ChapterLockUtils(context)
                    }
                }
            }
            return INSTANCE!!
        }
    }
}
