/*
 * Wraps an AdMob banner as a ValueAd. load builds an AdView, sets the banner size and unit id, and
 * requests an ad. Only the success callback stores the view and notifies the listener, so nothing
 * is stored when a load fails.
 */
package ads.admob.banner

import android.content.Context
import ads.core.ValueAd
import ads.core.listeners.LoadListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * AdMob banner. Its value, the banner view, is set only once the banner has loaded.
 */
class AdmobBannerAd(adId: String) : ValueAd<AdView>(adId) {

    override fun release() {
        // value is still null if no load has succeeded, and then nothing is destroyed.
        value?.destroy()
        super.release()
    }

    override fun load(context: Context, listener: LoadListener) {
        val banner = AdView(context)
        banner.setAdSize(AdSize.BANNER)
        banner.setAdUnitId(adId)
        banner.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                setAd(banner)
                listener.onAdLoaded()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // The error code reaches the listener only as part of the message text.
                listener.onError(Exception("Provider=Admob. Code=$errorCode"))
            }
        })
        banner.loadAd(AdRequest.Builder().build())
    }
}
