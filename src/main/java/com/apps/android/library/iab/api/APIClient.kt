/*
 * Wraps four HTTP endpoints under one base URL, each sending an email (plus a source, data or
 * product id) and decoding the JSON reply with Gson into a model object. Every method builds its
 * URL by appending a fixed path to baseURL, issues a GET with query parameters or a POST with a
 * JSON body through Fuel, and passes the Request, Response and decoded Result to the caller's
 * handler. The client keeps no state besides the base URL, so its calls may be made in any order.
 */
package com.apps.android.library.iab.api

import com.apps.android.library.iab.api.model.LicenseResponse
import com.apps.android.library.iab.api.model.Purchase
import com.apps.android.library.iab.api.model.User
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

/**
 * Only build can create instances, and the base URL stays fixed for the client's lifetime.
 */
class APIClient private constructor(private val baseURL: String) {
    companion object {
        fun build(baseUrl: String): APIClient {
            return APIClient(
                baseURL = baseUrl
            )
        }
    }

    /**
     * Fetches the licenses for an email; it differs from the other checkPurchase overload by
     * taking no productId and decoding a LicenseResponse.
     */
    fun checkPurchase(
        email: String,
        handle: (
            Request,
            Response,
            Result<LicenseResponse, FuelError>
        ) -> Unit
    ) {
        val url = "$baseURL/user-licenses"

        // The pair list becomes the query string; Fuel's response with a handler runs
        // asynchronously, so this method returns before handle is called.
        url.httpGet(
            listOf(
                "email" to email
            )
        ).response(
            object : ResponseDeserializable<LicenseResponse> {
                private val gson = Gson()

                // A fresh Gson decodes each reply, and the TypeToken supplies the target type.
                override fun deserialize(reader: Reader): LicenseResponse {
                    return gson.fromJson(
                        /* json = */ reader,
                        /* typeOfT = */ object : TypeToken<LicenseResponse>() {}.type
                    )
                }
            },
            handle
        )
    }

    /**
     * Looks up a user by email and source, both sent as query parameters.
     */
    fun getUserData(
        email: String,
        source: String,
        handle: (
            Request,
            Response,
            Result<User, FuelError>
        ) -> Unit
    ) {
        val url = "$baseURL/user"

        url.httpGet(
            listOf(
                "email" to email,
                "source" to source
            )
        ).response(
            object : ResponseDeserializable<User> {
                private val gson = Gson()

                override fun deserialize(reader: Reader): User {
                    return gson.fromJson(
                        /* json = */ reader,
                        /* typeOfT = */ object : TypeToken<User>() {}.type
                    )
                }
            },
            handle
        )
    }

    /**
     * Posts the email, source and data as a single User JSON object and decodes the server's reply
     * as a User.
     */
    fun updateUserData(
        email: String,
        source: String,
        data: String,
        handle: (
            Request,
            Response,
            Result<User, FuelError>
        ) -> Unit
    ) {
        val url = "$baseURL/user"

        // jsonBody marks the request as JSON, and the serialized string is also passed to Fuel's
        // trace log.
        url
            .httpPost()
            .jsonBody(
                Gson().toJson(
                    /* src = */ User(
                        email = email,
                        source = source,
                        data = data
                    ),
                    /* typeOfSrc = */ object : TypeToken<User>() {}.type
                ).also { Fuel.trace { "serialized $it" } }
            )
            .response(
                object : ResponseDeserializable<User> {
                    private val gson = Gson()

                    override fun deserialize(reader: Reader): User {
                        return gson.fromJson(
                            /* json = */ reader,
                            /* typeOfT = */ object : TypeToken<User>() {}.type
                        )
                    }
                },
                handle
            )
    }

    /**
     * Asks whether this email has bought one product; the Purchase reply carries a success flag
     * and a note.
     */
    fun checkPurchase(
        email: String,
        productId: String,
        handle: (
            Request,
            Response,
            Result<Purchase, FuelError>
        ) -> Unit
    ) {
        val url = "$baseURL/check-purchase"

        url.httpGet(
            listOf(
                "email" to email,
                "productId" to productId
            )
        ).response(
            object : ResponseDeserializable<Purchase> {
                private val gson = Gson()

                override fun deserialize(reader: Reader): Purchase {
                    return gson.fromJson(
                        /* json = */ reader,
                        /* typeOfT = */ object : TypeToken<Purchase>() {}.type
                    )
                }
            },
            handle
        )
    }
}
