/*
 * Callbacks for interstitial network ad events: load, show, close, click and failure.
 */
package ads.mediation.interstitial;

import ads.mediation.sdk.adunit.instance.NetworkAd;
import ads.mediation.sdk.logger.AdError;

public interface InterstitialAdListener {
    void onAdLoaded(NetworkAd ad);
    /**
     * Like onAdLoaded, plus a delay value.
     */
    void onAdLoadedAfter(NetworkAd ad, long delay);
    void onAdShown(AdError adData, NetworkAd ad);
    void onAdShownAfter(AdError adData, NetworkAd ad, long delay) ;
    void onAdClosed(NetworkAd ad);
    void onAdClicked(NetworkAd ad);
    void onAdFailed(NetworkAd ad);
}
