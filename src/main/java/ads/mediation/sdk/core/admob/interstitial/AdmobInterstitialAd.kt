package ads.mediation.sdk.core.admob.interstitial

import android.content.Context
import ads.core.LoadableAd
import ads.core.listeners.CloseListener
import ads.core.listeners.LoadListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * AdMob interstitial. Its value is set only once the ad has loaded; showing reports the close to
 * the listener given to loadWithCloseListener.
 */
class AdmobInterstitialAd(id: String) : LoadableAd<InterstitialAd>(id) {

    /**
     * Set only when showing, so a close reported before any show reaches no one.
     */
    private var closeListener: CloseListener? = null

    override fun load(context: Context, listener: LoadListener) {
        val ad = InterstitialAd(context)
        ad.setAdUnitId(id)
        ad.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                // Stored before the listener is told, so a show started from the load callback
                // finds the ad.
                value = ad
                listener.onAdLoaded()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                listener.onError(Exception("Provider=Admob. Code=$errorCode"))
            }

            // Goes to the listener set by the latest show.
            override fun onAdClosed() {
                closeListener?.onAdClosed()
            }
        })
        ad.loadAd(AdRequest.Builder().build())
    }

    /**
     * Shows the ad loaded earlier; it loads nothing itself.
     */
    override fun loadWithCloseListener(context: Context, listener: CloseListener) {
        // Does nothing until a load has succeeded.
        value?.let {
            closeListener = listener
            it.show()
        }
    }
}
