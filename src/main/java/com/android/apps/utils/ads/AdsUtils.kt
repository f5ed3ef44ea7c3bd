/*
 * Manages interstitial ads for the app through one shared loader. Call init first to register the
 * AdMob and IronSource units, then loadAd to fetch. isValidToShowAd combines a time gate with
 * whether an ad is ready. showAd displays the ad and reloads on dismiss or on show error, then
 * runs the caller's callback in both cases.
 */
package com.android.apps.utils.ads

import android.content.Context
import com.android.apps.R
import ads.mediation.sdk.core.admob.interstitial.AdmobInterstitialAd
import ads.core.loader.InterstitialLoader
import ads.ironsource.ads.IronSourceInterstitialAd

object AdsUtils {

    /**
     * Starts at zero, so the time gate passes on the first check.
     */
    private var previousTimeShowAd = 0L

    private val interstitialLoader = InterstitialLoader()

    fun init(context: Context) {
        interstitialLoader.addAds(
            AdmobInterstitialAd(context.getString(R.string.admob_interstitial)),
            IronSourceInterstitialAd(context.getString(R.string.ironsource_inters)),
        )
    }

    fun isAdLoaded(): Boolean = interstitialLoader.hasAvailableAd()

    /**
     * Example: if an ad was shown at 100000 ms, the check fails at 150000 and passes from 160001
     * on.
     */
    fun isValidToShowAd(): Boolean {
        // at least one minute between two shown ads
        return System.currentTimeMillis() - previousTimeShowAd > 60000L
                && interstitialLoader.hasAvailableAd()
    }

    fun loadAd(context: Context) {
        interstitialLoader.loadAds(context)
    }

    fun showAd(
        context: Context,
        skipTimeUpdate: Boolean = false,
        onClose: (() -> Unit)
    ) {
        // Dismiss and show error take the same path, so the caller always continues and the next
        // ad is fetched.
        interstitialLoader.setDismissAction {
            interstitialLoader.loadAds(context)
            onClose.invoke()
        }
        interstitialLoader.setShowErrorAction {
            interstitialLoader.loadAds(context)
            onClose.invoke()
        }
        interstitialLoader.showAd(context)
        // Stamps the time as soon as showAd is called, not when the ad is dismissed; with
        // skipTimeUpdate the previous stamp stays.
        if (!skipTimeUpdate) updateTimeShowAd()
    }

    fun updateTimeShowAd() {
        previousTimeShowAd = System.currentTimeMillis()
    }
}
