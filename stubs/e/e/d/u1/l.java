// Stand-in: ironSource's sdk.InterstitialListener (not served) under the shortened name the ads code calls.
package e.e.d.u1;

import e.e.d.r1.c;

public interface l {
    /** onInterstitialAdReady */
    void a();

    /** onInterstitialAdLoadFailed */
    void a(c error);

    /** onInterstitialAdShowFailed */
    void d(c error);

    /** onInterstitialAdClosed */
    void e();

    /** onInterstitialAdOpened */
    void f();

    /** onInterstitialAdShowSucceeded */
    void i();

    /** onInterstitialAdClicked */
    void l();
}
