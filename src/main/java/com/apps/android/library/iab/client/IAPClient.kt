package com.apps.android.library.iab.client

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.apps.android.library.iab.R
import com.apps.android.library.iab.api.APIClient
import com.apps.android.library.iab.api.model.User
import com.apps.android.library.iab.view.AccountPickerActivity
import com.apps.android.library.iab.view.PaymentBottomSheetDialogFragment
import com.github.kittinunf.result.Result

import java.lang.ref.WeakReference

/**
 * Singleton helper for In-app Purchase
 */
class IAPClient private constructor(context: Context) {
    private val apiClient: APIClient
    private val prefs: SharedPreferences
    private var bundle: Bundle
    private var weakContext: WeakReference<Context>? = null

    private var listener: OnIAPResultListener? = null
    private var purchaseList: MutableList<String>

    init {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        apiClient = APIClient.build(context.getString(R.string.base_uri))
        bundle = bundleOf()
        purchaseList = ArrayList()
        // This fills purchaseList in the background from a previously saved email. isPurchased and
        // isPurchaseNotEmpty can return false until that response arrives.
        getEmail()?.let {
            checkPurchase(it) { }
        }
    }

    private fun getContext(): FragmentActivity? {
        return weakContext?.get() as? FragmentActivity
    }

    private fun startPurchaseFlow(email: String, productId: String, productName: String, price: Float, listener: OnIAPResultListener) {
        this.getContext()?.supportFragmentManager?.let {
            PaymentBottomSheetDialogFragment.show(email, productId, productName, price, it,
                    object : PaymentBottomSheetDialogFragment.OnPaymentResultListener {
                        override fun onFailed() {
                            listener.onResult(false)
                        }

                        override fun onSuccess() {
                            // The contains check keeps repeated successful purchases from adding
                            // duplicate ids.
                            if (!purchaseList.contains(productId))
                                purchaseList.add(productId)
                            listener.onResult(true)
                        }
                    })
        }
    }

    /**
     * Check whether has purchased [email] or not
     */
    fun checkPurchase(email: String, action: (isSuccess: Boolean) -> Unit) {
        apiClient.checkPurchase(email) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val response = result.get()
                    if (response.success)
                        purchaseList.addAll(response.licenses)
                    action.invoke(response.success)
                }
                is Result.Failure -> {
                    Log.e(TAG, "Failed to check purchase", result.getException())
                    action.invoke(false)
                }
            }
        }
    }

    /**
     * Get saved email
     *
     * @return null if email not saved yet.
     */
    fun getEmail(): String? {
        return prefs.getString(PREFS_KEY_EMAIl, null)
    }

    /**
     * Get user data [User] from [email] and [source]
     *
     * @param email user email
     * @param source the source identifier
     * @param onSuccess action when getting data is success
     * @param onFailed nullable action when getting data is failed from server
     */
    fun getUserData(email: String, source: String, onSuccess: (data: User) -> Unit, onFailed: (() -> Unit)? = null) {
        apiClient.getUserData(email, source) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    onSuccess.invoke(result.get())
                }
                is Result.Failure -> {
                    Log.e(TAG, "Failed to get user data", result.getException())
                    onFailed?.invoke()
                }
            }
        }
    }

    /**
     * Check whether the purchase object is not empty.
     */
    fun isPurchaseNotEmpty(): Boolean = purchaseList.isNotEmpty()

    /**
     * Check whether has purchased the [productId] or not
     */
    fun isPurchased(productId: String): Boolean = purchaseList.contains(productId)

    /**
     * Launch in-app purchase flow
     *
     * @param productId the product id
     * @param productName the product name
     * @param price the price
     * @param context current [Context], must be instance of [Activity]
     * @param listener the result listener
     * @param forcePick pick account even if an email is already saved
     */
    fun launchPurchaseFlow(
            productId: String = "",
            productName: String = "",
            price: Float = -1f,
            context: Context,
            listener: OnIAPResultListener,
            forcePick: Boolean = false
    ) {
        // A FragmentActivity is required because the payment sheet needs its
        // supportFragmentManager and the picker needs startActivityForResult.
        if (context !is FragmentActivity)
            throw IllegalArgumentException("Context must be instance of activity")

        // Only a weak reference is kept so this singleton does not hold the activity alive. Once
        // the activity is collected, getContext returns null and the payment sheet is silently not
        // shown.
        weakContext = WeakReference(context)
        // The pending product is parked here so onAccountPickResult can resume the purchase after
        // the account picker returns. putAll overwrites the same three keys, so only the latest
        // launch is remembered.
        bundle.putAll(bundleOf("id" to productId, "name" to productName, "price" to price))

        val email = getEmail()
        // An empty saved email is treated the same as no saved email.
        if (email.isNullOrEmpty() || forcePick) {
            // The listener is stored only on the picker path, because the result arrives later
            // through onAccountPickResult. The saved-email path passes it straight through.
            this.listener = listener
            pickAccount(context)
        } else {
            checkPurchase(email, productId) { hasPurchased ->
                if (hasPurchased)
                    listener.onResult(true)
                else
                    startPurchaseFlow(email, productId, productName, price, listener)
            }
        }
    }

    /**
     * Pick Google account
     */
    fun pickAccount(activity: Activity) {
        // The platform chooser, limited to Google accounts, is used from API 23 up. Older devices
        // fall back to AccountPickerActivity.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
        } else {
            Intent(activity, AccountPickerActivity::class.java)
        }
        // The host must forward the result for ACCOUNT_PICKER_REQUEST_CODE to onAccountPickResult,
        // or the flow stops here.
        activity.startActivityForResult(intent, ACCOUNT_PICKER_REQUEST_CODE)
    }

    /**
     * Pick Google account
     */
    fun pickAccount(activity: FragmentActivity) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
        } else {
            Intent(activity, AccountPickerActivity::class.java)
        }
        activity.startActivityForResult(intent, ACCOUNT_PICKER_REQUEST_CODE)
    }

    /**
     * Pick Google account
     */
    fun pickAccount(fragment: Fragment) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
        } else {
            Intent(fragment.context, AccountPickerActivity::class.java)
        }
        // The result goes to this fragment's onActivityResult, not to its activity's.
        fragment.startActivityForResult(intent, ACCOUNT_PICKER_REQUEST_CODE)
    }

    /**
     * Called from activity result for handling account pick result
     */
    fun onAccountPickResult(data: Intent?) {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        // A cancelled picker yields no account name. Nothing is saved and the stored listener is
        // never called.
        if (email.isNullOrEmpty()) return

        prefs.edit()
                .putString(PREFS_KEY_EMAIl, email)
                .apply()

        val productId = bundle.getString("id")
        val productName = bundle.getString("name")
        // getFloat gives 0 when the key is absent. A launch without a price stores -1.
        val price = bundle.getFloat("price")
        // The id is null only if launchPurchaseFlow has not run since this instance was created.
        // The default productId is "", not null, so it passes this check.
        if (productId == null) return
        checkPurchase(email, productId) { hasPurchased ->
            // Start payment flow
            listener?.let { resultListener ->
                if (hasPurchased)
                    // If no listener was stored, the result of the check is dropped.
                    resultListener.onResult(true)
                else
                    startPurchaseFlow(email, productId, productName!!, price, resultListener)
            }
        }
    }

    /**
     * Update [User] data
     *
     * @param email user's email
     * @param source the source identifier
     * @param data updated data
     * @param onSuccess action when data is updated successfully
     * @param onFailed nullable action when data is failed to update from server
     */
    fun updateUserData(email: String, source: String, data: String, onSuccess: (newData: User) -> Unit, onFailed: (() -> Unit)? = null) {
        apiClient.updateUserData(email, source, data) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    onSuccess.invoke(result.get())
                }
                is Result.Failure -> {
                    Log.e(TAG, "Failed to update user data", result.getException())
                    onFailed?.invoke()
                }
            }
        }
    }

    /**
     * Check whether has purchased the [productId] or not from [email]
     */
    fun checkPurchase(email: String, productId: String, action: (isSuccess: Boolean) -> Unit) {
        apiClient.checkPurchase(email, productId) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val purchase = result.get()
                    if (purchase.success) {
                        // A successful check records the product so later isPurchased calls answer
                        // locally.
                        if (!purchaseList.contains(productId))
                            purchaseList.add(productId)
                    }
                    action.invoke(purchase.success)
                }
                is Result.Failure -> {
                    Log.e(TAG, "Failed to check purchase", result.getException())
                    action.invoke(false)
                }
            }
        }
    }

    companion object {
        const val ACCOUNT_PICKER_REQUEST_CODE: Int = 9999

        private var INSTANCE: IAPClient? = null

        private const val TAG: String = "IAPClient"

        private const val PREFIX: String = "com.apps.android.library.iab.client"
        private const val PREFS_NAME: String = "${PREFIX}.IAP_PREFS"
        private const val PREFS_KEY_EMAIl: String = "${PREFIX}.EMAIL"
        private const val PREFS_KEY_IS_PURCHASED: String = "${PREFIX}.IS_PURCHASED"

        /**
         * These are shared process-wide and stay empty until the setters are called.
         */
        internal var countryCode = ""
        internal var packageId = ""



        /**
         * Get [IAPClient] instance
         *
         * @param context the current [Context]
         */
        fun getInstance(context: Context): IAPClient {
            // The context is used only while constructing the first instance. Contexts passed to
            // later calls are ignored.
            return INSTANCE
                    ?: synchronized(IAPClient::class.java) {
                        INSTANCE
                                ?: IAPClient(context).also { INSTANCE = it }
                    }
        }

        /**
         * Set current country code
         *
         * @param countryCode code of user's country
         */
        fun setCountryCode(countryCode: String) {
            IAPClient.countryCode = countryCode
        }

        /**
         * Set current package id
         *
         * @param packageId id of the current app
         */
        fun setPackageId(packageId: String) {
            IAPClient.packageId = packageId
        }
    }

    /**
     * The in-app purchase listener
     */
    interface OnIAPResultListener {
        /**
         * Called on purchase & check purchase result
         *
         * @param isSuccess is the payment success or not
         */
        fun onResult(isSuccess: Boolean)
    }
}
