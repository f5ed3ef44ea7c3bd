/*
 * Wraps an AdMob unified native ad in ViewAd's lifecycle. load stores the loaded ad in the
 * inherited value and reports to the LoadListener, createContainer builds the UnifiedNativeAdView
 * that the later binds register their views with, and onRendered attaches the ad last. Every bind
 * reads value and adView through safe calls, so a bind run before load or before createContainer
 * sets null text or registers nothing rather than throwing. The container must exist before the
 * binds for any view to be registered, and release destroys the loaded ad before the base class
 * runs its own release.
 */
package com.nativeads.library.ads.providers.admob

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import ads.core.ViewAd
import ads.core.listeners.LoadListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * AdMob native (unified) ad. The container is AdMob's own ad view, so the bound views are
 * registered with it, and the ad is attached once every view is bound.
 */
class AdmobNativeAd(id: String) : ViewAd<UnifiedNativeAd>(id) {

    /**
     * Set only by createContainer; the binds and onRendered go through it to register views and
     * the ad.
     */
    private var adView: UnifiedNativeAdView? = null

    override fun release() {
        value?.destroy()
        super.release()
    }

    override fun load(context: Context, listener: LoadListener) {
        AdLoader.Builder(context, id)
            .forUnifiedNativeAd { ad ->
                value = ad
                listener.onAdLoaded()
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    // Only the numeric error code reaches the listener, inside the message text
                    // after the "Provider=Admob." prefix.
                    listener.onError(Exception("Provider=Admob. Code=$errorCode"))
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    override fun createContainer(context: Context): ViewGroup {
        val container = UnifiedNativeAdView(context)
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        adView = container
        return container
    }

    override fun bindHeadline(headline: TextView) {
        headline.text = value?.headline
        adView?.setHeadlineView(headline)
    }

    override fun bindBody(body: TextView) {
        body.text = value?.body
        adView?.setBodyView(body)
    }

    override fun bindCallToAction(callToActionView: Button) {
        callToActionView.text = value?.callToAction
        adView?.setCallToActionView(callToActionView)
    }

    override fun bindView(mediaView: View) {
        val media = MediaView(mediaView.context)
        (mediaView as ViewGroup).addView(media)
        adView?.setMediaView(media)
    }

    override fun bindIcon(iconView: ImageView) {
        iconView.setImageDrawable(value?.icon?.drawable)
        adView?.setIconView(iconView)
    }

    override fun onRendered() {
        value?.let { adView?.setNativeAd(it) }
    }
}
