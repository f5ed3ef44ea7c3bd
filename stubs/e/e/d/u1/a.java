// Stand-in: ironSource's sdk.BannerListener (not served) under the shortened name the ads code calls.
package e.e.d.u1;

import e.e.d.r1.c;

public interface a {
    /** onBannerAdLoaded */
    void l();

    /** onBannerAdLoadFailed */
    void b(c error);

    /** onBannerAdClicked */
    void d();

    /** onBannerAdScreenPresented */
    void k();

    /** onBannerAdScreenDismissed */
    void j();

    /** onBannerAdLeftApplication */
    void c();
}
