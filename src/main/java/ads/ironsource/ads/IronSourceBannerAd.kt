/*
 * Wraps an IronSource banner as a ValueAd whose value is set only after the banner's listener
 * reports success. load builds the banner, attaches a listener that either stores it and reports
 * success or reports an Exception, then starts the request with adId. release passes any stored
 * banner to h0.a before the base release runs.
 */
package ads.ironsource.ads

import android.app.Activity
import android.content.Context
import ads.core.ValueAd
import ads.core.listeners.LoadListener
import ads.adapters.EmptyAdListener
import e.e.d.b0
import e.e.d.h0
import e.e.d.i0
import e.e.d.r1.c

class IronSourceBannerAd(adId: String) : ValueAd<i0>(adId) {

    override fun release() {
        value?.let { h0.a(it) }
        super.release()
    }

    override fun load(context: Context, listener: LoadListener) {
        // The context must be an Activity; any other Context throws ClassCastException here.
        val banner = h0.a(context as Activity, b0.d)
        banner.setBannerListener(object : EmptyAdListener() {
            override fun l() {
                setAd(banner)
                listener.onAdLoaded()
            }

            override fun b(error: c) {
                listener.onError(Exception("Provider=IronSource. Code=${error.a()}. Message=${error.b()}"))
            }
        })
        h0.a(banner, adId)
    }
}
