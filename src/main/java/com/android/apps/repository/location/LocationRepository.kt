package com.android.apps.repository.location

import android.content.Context
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.get
import com.android.apps.utils.prefs.put
import com.github.kittinunf.fuel.httpGet
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The user's country code: asked once from the IP-location service, then kept in the default prefs.
 */
class LocationRepository private constructor() {

    val location: String
        get() = Preferences.default.get(KEY_LOCATION, "")

    fun updateLocation(countryCode: String) = Preferences.default.put(KEY_LOCATION, countryCode)

    /** Emits the country code of the device's IP, or the stored one (possibly empty) when that fails or is offline. */
    fun retrieveDeviceIpLocation(networkAvailable: Boolean): Flowable<String> = Flowable.fromCallable {
        if (networkAvailable) {
            // Blocks for up to 10000 ms (10 s); the callable runs on the io scheduler.
            val (_, _, result) = URL.httpGet().timeout(10000).responseString()
            // An HTTP error, unparsable JSON, or a missing or empty country code leaves the stored
            // code unchanged.
            result.component1()
                ?.let { Gson().fromJson(it, Location::class.java)?.countryCode }
                ?.takeIf { it.isNotEmpty() }
                ?.let { updateLocation(it) }
        }
        // Read after the update, so a successful lookup emits the fresh code.
        location
    }.subscribeOn(Schedulers.io())

    companion object {
        private const val URL = "http://ip-api.com/json"
        private const val KEY_LOCATION = "LOCATION_COUNTRY_CODE"
        private val instance by lazy { LocationRepository() }

        fun getInstance(context: Context) = instance
    }
}
