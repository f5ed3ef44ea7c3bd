/*
 * Adds showing to the loader: showAd takes the first loaded ad and turns its close or failure
 * callbacks into DISMISS or SHOW_ERROR, which pass through the loader's lifecycle check.
 */
package ads.core.loader

import android.content.Context
import android.util.Log
import ads.core.LoadableAd
import ads.core.events.AdEvent
import ads.core.listeners.CloseListener

class InterstitialLoader : AdLoader<LoadableAd<*>> {

    constructor(vararg ads: LoadableAd<*>) : super(*ads)

    constructor() : super()

    fun showAd(context: Context) {
        // Without a loaded ad this call does nothing and sends no event.
        findReadyAd()?.loadWithCloseListener(context, object : CloseListener {
            override fun onError(error: Exception) {
                Log.e(getLogTag(), "Failed to load interstitial ad", error)
                dispatchState(AdEvent.SHOW_ERROR)
            }

            override fun onAdClosed() {
                dispatchState(AdEvent.DISMISS)
            }
        })
    }
}
