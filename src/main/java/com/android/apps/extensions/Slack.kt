package com.android.apps.extensions

import com.android.apps.repository.config.ConfigRepository
import com.android.billingclient.api.SkuDetails
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson

/** Tells the team's Slack channel (the config's webhook) of each purchase; does nothing when the config has no webhook. */
object Slack {

    /** A PayPal purchase: its price, product name and SKU. */
    fun sendMessage(price: Float, productName: String, sku: String, appName: String,
                    paymentMethod: ConfigRepository.PaymentMethod, location: String, email: String) =
        sendMessage(null, price, productName, sku, appName, paymentMethod, location, email)

    /** A purchase; a Google Play one gives its SkuDetails (price and title) and its order id. */
    fun sendMessage(skuDetails: SkuDetails?, price: Float?, productName: String?, orderId: String, appName: String,
                    paymentMethod: ConfigRepository.PaymentMethod, location: String, email: String) {
        val webHook = ConfigRepository.getInstance().slackWebHook
        // An empty webhook in the config turns reporting off.
        if (webHook.isEmpty()) return
        // SkuDetails, when given, win over the passed product name and price; the PayPal overload
        // passes its SKU where the order id goes.
        val text = "[$appName] ${skuDetails?.title ?: productName} (${skuDetails?.price ?: price}) by $paymentMethod; " +
                "order: $orderId; country: $location; email: $email"
        // Fire and forget: the response, including any failure, is ignored.
        webHook.httpPost().jsonBody(Gson().toJson(mapOf("text" to text))).response { _, _, _ -> }
    }
}
