/*
 * Wraps the Play Billing client so the app can connect, look up products, start a purchase and
 * record a bought item as a "PRO_VERSION" value of 1 in preferences. makePurchase chains
 * connectionGooglePlay and querySkuDetails on an io thread, then starts the billing flow on the
 * main thread. The client reports each flow's outcome to onPurchasesUpdated, which acknowledges
 * new purchases or sets the value directly. A successful acknowledgement also sets the value and
 * sends an order message through Slack. The single instance, the product type used for queries and
 * the isConneted flag are the state these steps share.
 */
package com.android.apps.repository.iap

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.apps.R
import com.android.apps.extensions.Slack
import com.android.apps.model.skuDetails
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.location.LocationRepository
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.put
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The repository is its own purchase listener, so every flow launched on the client built in init
 * reports back to onPurchasesUpdated.
 */
class IAPRepository(private val context: Context): PurchasesUpdatedListener {
    private var billingClient: BillingClient
    /**
     * Product type for querySkuDetails and clearIapHistory; it starts as in-app items and changes
     * only through setType, so setType must run before querying subscriptions.
     */
    private var type= BillingClient.SkuType.INAPP
    init {
        // Pending purchases can still be delivered, but onPurchasesUpdated acts only on the
        // PURCHASED state, so a pending one does not set the value yet.
        this.billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
    }
    companion object {
        private var instance: IAPRepository ?= null
        // Set once the billing service connection has been established
        internal var isConneted = false
        fun getInstance(context: Context): IAPRepository {
            // Double-checked lazy creation: the first context passed is kept for the instance's
            // whole life, and later calls ignore their context argument.
            return instance ?: synchronized(IAPRepository::class.java) {
                instance ?: IAPRepository(context).also { instance = it }
            }
        }
    }

    /**
     * Acknowledgement is asynchronous. On OK the value is set and an order message is sent; any
     * other code is only logged and leaves the value unset.
     */
    private fun acknowledgeNonConsumablePurchasesAsync(purchase: Purchase) {
        val params =
            AcknowledgePurchaseParams.newBuilder().apply {
                setPurchaseToken(purchase.purchaseToken)
            }.build()
        billingClient.acknowledgePurchase(
            params
        ) { billingResult ->
            when(billingResult.responseCode) {
                BillingResponseCode.OK -> {
                    Preferences.default.put("PRO_VERSION", 1)
                    val appName = context.getString(R.string.app_name)
                    // The order text is the purchase's skus joined with ", ", so skus "a" and "b"
                    // give "a, b".
                    val orderId = purchase.skus.joinToString()
                    val state = LocationRepository.getInstance(context).location
                    Slack.sendMessage(
                        skuDetails,
                        null,
                        null,
                        orderId,
                        appName,
                        ConfigRepository.PaymentMethod.GOOGLE,
                        state,
                        ""
                    )
                }
                else -> Log.d("acknowledgePurchase", "${billingResult.responseCode}")
            }
        }
    }

    // True if any subscription or in-app purchase is already acknowledged
    internal fun checkHasPurchaseAcknowledged(): Boolean {
        // queryPurchases answers synchronously from the client's cached purchases. Subscriptions
        // are checked before in-app items.
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        if(result.responseCode == BillingResponseCode.OK) {
            // A null purchasesList skips the loop. Because forEach is inline, the return true
            // exits the whole method at the first acknowledged purchase.
            result.purchasesList?.forEach { purchase ->
                purchase?.let {
                    if(it.isAcknowledged) {
                        return true
                    }
                }
            }
        }

        val resultIap = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if(resultIap.responseCode == BillingResponseCode.OK) {
            resultIap.purchasesList?.forEach { purchase ->
                purchase?.let {
                    if(it.isAcknowledged) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Consuming a purchase token frees the item to be bought again; the consume result is ignored.
     */
    private fun handleConsumablePurchasesAsync(purchase: Purchase) {
        val params = ConsumeParams.newBuilder()
                .apply {
                    setPurchaseToken(purchase.purchaseToken)
                }
            .build()
        billingClient.consumeAsync(
            params
        ) { billingResult, _ ->
            when (billingResult.responseCode) {
                else -> {}
            }
        }
    }

    /**
     * The flow needs a foreground Activity. Its result is not returned here but arrives later in
     * onPurchasesUpdated.
     */
    private fun launchPurchaseFlow(skuDetails: SkuDetails, activity: Activity) {
        val flowParams = BillingFlowParams.newBuilder().apply {
            setSkuDetails(skuDetails)
        }.build()
        billingClient.launchBillingFlow(activity, flowParams)
    }


    /**
     * Only an OK result is handled per purchase: an unacknowledged PURCHASED item is acknowledged
     * first, while an already acknowledged one sets the value at once.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when(billingResult.responseCode){
            BillingResponseCode.OK -> {
                if(purchases != null) {
                    for (purchase in purchases) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            if (!purchase.isAcknowledged) {
                                acknowledgeNonConsumablePurchasesAsync(purchase)
                            } else {
                                Preferences.default.put("PRO_VERSION", 1)
                            }
                        }
                    }
                }
            }
            // For an item already owned, the value is set only if the synchronous query finds some
            // acknowledged subscription or in-app purchase.
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                if(checkHasPurchaseAcknowledged()) {
                    Preferences.default.put("PRO_VERSION", 1)
                }
            }

            BillingResponseCode.USER_CANCELED -> Log.d("onPurchaseUpdate", "User canceled")
            else -> Log.d("onPurchaseUpdated", "${billingResult.responseCode}")
        }
    }

    /**
     * After connecting, every purchase of the current type is consumed on the main thread so the
     * items are no longer owned. Consume results are ignored, and a connection error is only
     * logged.
     */
    fun clearIapHistory(): Unit {
        connectionGooglePlay()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val purchasesResult = billingClient.queryPurchases(type)
                purchasesResult.purchasesList?.forEach { purchase: Purchase ->
                    val params = ConsumeParams.newBuilder().apply {
                        setPurchaseToken(purchase.purchaseToken)
                    }.build()
                    billingClient.consumeAsync(params) { billingResult, _ ->
                        when (billingResult.responseCode) {
                            else -> {}
                        }
                    }
                }
            }, {
                Log.d("ClearIAPFailed", "Clear iap failed")
            })
    }

    /**
     * Emits true once the client is connected; when isCheckLicense is set, it emits instead
     * whether any acknowledged purchase exists. The work is subscribed on an io thread. Success
     * does not complete the stream, while a failed setup emits false and then completes.
     */
    fun connectionGooglePlay(isCheckLicense: Boolean = false) : Flowable<Boolean> {
        val disconnected: Flowable<Boolean>
        disconnected = Flowable.create<Boolean>({ emitter ->
            when {
                // When already connected and ready, the existing client is reused without another
                // startConnection call.
                isConneted -> {
                    if(billingClient.isReady) {
                        if(isCheckLicense) {
                            if(checkHasPurchaseAcknowledged()) {
                                emitter.onNext(true)
                            } else emitter.onNext(false)
                        } else {
                            isConneted = true
                            emitter.onNext(true)
                        }
                    }
                }
                else -> {
                    billingClient.startConnection(object: BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            // Codes other than OK, ERROR and BILLING_UNAVAILABLE emit nothing
                            // here.
                            when (billingResult.responseCode) {
                                BillingResponseCode.OK -> {
                                    if (isCheckLicense) {
                                        if (checkHasPurchaseAcknowledged()){
                                            emitter.onNext(true)
                                        } else emitter.onNext(false)
                                    } else {
                                        isConneted = true
                                        emitter.onNext(true)
                                    }
                                }
                                BillingResponseCode.ERROR, BillingResponseCode.BILLING_UNAVAILABLE -> {
                                    Log.d("IAPClient", "Disconnected to billing services")
                                    emitter.onNext(false)
                                    emitter.onComplete()
                                }
                            }
                        }

                        // This can also fire after an earlier successful setup; subscribers then
                        // receive false and completion.
                        override fun onBillingServiceDisconnected() {
                            Log.d("IAPClient", "Disconnected to billing services")
                            emitter.onNext(false)
                            emitter.onComplete()
                        }
                    })
                }
            }
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
        return disconnected
    }

    fun makePurchase(iap: List<String>, activity: Activity, onFailed: (() -> Unit)? = null): Unit {
        // Each value from the connection stream starts a product query for the given ids. Errors
        // from either stage reach onFailed, if one was supplied.
        connectionGooglePlay().flatMap {
            querySkuDetails(iap)
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ info ->
                skuDetails = info[0]
                launchPurchaseFlow(info[0], activity)
            }, {
                onFailed?.let { it() }
            })
    }

    /**
     * Looks up details for the ids using the current type. An OK result with a non-empty list is
     * emitted; an empty or null list, or ERROR, becomes an error. Other codes, or a client that is
     * not ready, emit nothing.
     */
    fun querySkuDetails(iap: List<String>): Flowable<List<SkuDetails>> {
        val disconnected: Flowable<List<SkuDetails>>
        disconnected = Flowable.create<List<SkuDetails>>({ emitter ->
           when {
               billingClient.isReady -> {
                   // The ids are copied into a new ArrayList that is handed to the params builder.
                   val products = ArrayList<String>().apply {
                       addAll(iap)
                   }
                   val params = SkuDetailsParams.newBuilder().apply {
                       setSkusList(products)
                       setType(type)
                   }.build()
                   billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                       when(billingResult.responseCode) {
                           BillingResponseCode.OK -> {
                               if(!skuDetailsList.isNullOrEmpty()){
                                   emitter.onNext(skuDetailsList)
                               }  else emitter.onError(Throwable("Connection fail!"))
                           }
                           BillingResponseCode.ERROR -> {
                               emitter.onError(Throwable("Connection fail!"))
                           }
                       }
                   }
               }
           }
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
        return disconnected
    }

    /**
     * The new type affects later querySkuDetails and clearIapHistory calls, not queries already
     * started.
     */
    fun setType(type: String) {
        this.type = type
    }
}
