/*
 * Starts the Google Mobile Ads SDK and logs how each mediation adapter finished starting up.
 * initialize passes a new AdmobInitializer as the completion listener, so onInitializationComplete
 * runs later with one status per adapter. In test mode, a request configuration listing a test
 * device ID is applied right after the start call.
 */
package ads.admob.init

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class AdmobInitializer : OnInitializationCompleteListener {

    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        val statusMap = initializationStatus.adapterStatusMap
        for (adapterClass in statusMap.keys) {
            val status = statusMap[adapterClass]
            // Writes one debug line per adapter key; status!! requires every key in the map to
            // have a status.
            val message = String.format("Initialization complete. Adapter name: %s, Description: %s, Latency: %d",
                    adapterClass, status!!.description, status.latency)
            Log.d("AdmobInitializer", message)
        }
    }

    companion object {

        fun initialize(context: Context, testMode: Boolean) {
            MobileAds.initialize(context, AdmobInitializer())
            if (testMode) {
                val configuration = RequestConfiguration.Builder()
                        .setTestDeviceIds(listOf("YOUR_TEST_DEVICE_ID")).build()
                MobileAds.setRequestConfiguration(configuration)
            }
        }
    }
}
