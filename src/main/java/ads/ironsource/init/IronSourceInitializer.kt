/*
 * Starts the IronSource SDK for the chosen ad unit types, using an app key read through
 * MetadataReader. Each AdUnitType is mapped to its h0.a constant before the call, and test mode
 * adds one more call with the same activity.
 */
package ads.ironsource.init

import android.app.Activity
import android.content.Context
import ads.metadata.MetadataReader
import e.e.d.h0
import e.e.d.q1.a

class IronSourceInitializer {

    companion object {

        fun initialize(context: Context, testMode: Boolean, vararg adUnit: AdUnitType) {
            // The context must be an Activity; any other Context throws ClassCastException here.
            val activity = context as Activity
            val appKey = MetadataReader.INSTANCE.getAppKey(context)
            h0.a(activity, appKey, *adUnit.map { it.adUnit }.toTypedArray())
            if (testMode) {
                a.b(activity)
            }
        }
    }

    enum class AdUnitType(val adUnit: h0.a) {
        INTERSTITIAL(h0.a.INTERSTITIAL),
        REWARDED(h0.a.REWARDED_VIDEO),
        BANNER(h0.a.BANNER)
    }
}
