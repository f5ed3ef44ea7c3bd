/*
 * Routes lifecycle calls for an ad unit by the format fixed at construction. Each method checks
 * the format. For INTERSTITIAL it fetches the shared InterstitialManager singleton at call time
 * and invokes the matching method, passing any AdError argument through unchanged. Any other
 * format only produces a warning that names it. The format is the only state, and no call order is
 * enforced here.
 */
package ads.mediation.interstitial;

import ads.mediation.sdk.InterstitialManager;
import ads.mediation.sdk.MediationSdk;
import ads.mediation.sdk.logger.AdError;
import ads.mediation.sdk.logger.SdkLog;

// Forwards calls to the interstitial manager; other ad units are only logged.
class InterstitialAdDelegate {

    /**
     * Set once and never changed, so every call on one delegate takes the same branch; a null
     * format matches no branch and only logs.
     */
    private MediationSdk.AdUnit format;

    public InterstitialAdDelegate(MediationSdk.AdUnit format){
        this.format = format;
    }

    void loadAd(AdError adData) {
        if (format == MediationSdk.AdUnit.INTERSTITIAL){
            // The manager is looked up on every call rather than kept as a field.
            InterstitialManager.getInstance().loadAd(adData);
        } else {
            SdkLog.INTERNAL.warning("ad unit not supported - " + format);
        }
    }

    void showAd(AdError adData) {
        if (format == MediationSdk.AdUnit.INTERSTITIAL){
            InterstitialManager.getInstance().showAd(adData);
        } else {
            SdkLog.INTERNAL.warning("ad unit not supported - " + format);
        }
    }

    /**
     * Prefetch and the later calls take no data; only the format decides whether they reach the
     * manager.
     */
    void prefetchAd() {
        if (format == MediationSdk.AdUnit.INTERSTITIAL){
            InterstitialManager.getInstance().prefetchAd();
        } else {
            SdkLog.INTERNAL.warning("ad unit not supported - " + format);
        }
    }

    void dismissAd() {
        if (format == MediationSdk.AdUnit.INTERSTITIAL){
            InterstitialManager.getInstance().dismissAd();
        } else {
            SdkLog.INTERNAL.warning("ad unit not supported - " + format);
        }
    }

    void releaseAd() {
        if (format == MediationSdk.AdUnit.INTERSTITIAL){
            InterstitialManager.getInstance().releaseAd();
        } else {
            SdkLog.INTERNAL.warning("ad unit not supported - " + format);
        }
    }

    void pauseAd() {
        if (format == MediationSdk.AdUnit.INTERSTITIAL){
            InterstitialManager.getInstance().pauseAd();
        } else {
            SdkLog.INTERNAL.warning("ad unit not supported - " + format);
        }
    }

    void resumeAd() {
        if (format == MediationSdk.AdUnit.INTERSTITIAL){
            InterstitialManager.getInstance().resumeAd();
        } else {
            SdkLog.INTERNAL.warning("ad unit not supported - " + format);
        }
    }

}
