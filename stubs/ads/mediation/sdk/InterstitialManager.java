// Stand-in: the outside mediation SDK's InterstitialManager (not served). Nothing ever fills: every
// call does nothing.
package ads.mediation.sdk;

import ads.mediation.sdk.logger.AdError;

public final class InterstitialManager {
    private static final InterstitialManager INSTANCE = new InterstitialManager();

    private InterstitialManager() {
    }

    public static InterstitialManager getInstance() {
        return INSTANCE;
    }

    public void loadAd(AdError adData) {
    }

    public void showAd(AdError adData) {
    }

    public void prefetchAd() {
    }

    public void dismissAd() {
    }

    public void releaseAd() {
    }

    public void pauseAd() {
    }

    public void resumeAd() {
    }
}
