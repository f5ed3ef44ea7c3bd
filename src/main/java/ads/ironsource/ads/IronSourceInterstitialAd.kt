/*
 * Wraps an IronSource interstitial as a LoadableAd whose value becomes the ad id once loading
 * succeeds. One IronSourceAdapter instance serves both phases. load gives it a listener that
 * records the id and forwards the result, and loadWithCloseListener gives it the close listener
 * before passing the id on.
 */
package ads.ironsource.ads

import android.content.Context
import ads.core.LoadableAd
import ads.core.listeners.CloseListener
import ads.core.listeners.LoadListener
import ads.adapters.IronSourceAdapter
import e.e.d.h0

internal class IronSourceInterstitialAd(id: String) : LoadableAd<String>(id) {

    private val listener = IronSourceAdapter()

    /**
     * Returns false until a load has succeeded, because value stays null until onAdLoaded sets it
     * to id.
     */
    override fun isLoaded(): Boolean =
        h0.a() && id == value

    override fun load(
            context: Context,
            loadListener: LoadListener) {

        listener.setLoadListener(object : LoadListener {
            override fun onError(error: Exception) {
                loadListener.onError(error)
            }

            override fun onAdLoaded() {
                value = id
                loadListener.onAdLoaded()
            }
        })
        h0.a(listener)
        // Already available: report it instead of loading again
        if (h0.a()) {
            listener.a()
        } else {
            h0.b()
        }
    }

    override fun loadWithCloseListener(context: Context, closeListener: CloseListener) {
        // Does nothing if no load has succeeded yet, so the close listener is never called in that
        // case.
        value?.let { adId ->
            listener.setCloseListener(closeListener)
            h0.a(listener)
            h0.a(adId)
        }
    }
}
