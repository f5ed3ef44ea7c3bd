// Stand-in: the outside mediation SDK's MediationSdk (ads.mediation.sdk, not served), with the one
// member ads/mediation/interstitial uses.
package ads.mediation.sdk;

public final class MediationSdk {
    public enum AdUnit { INTERSTITIAL }

    private MediationSdk() {
    }
}
