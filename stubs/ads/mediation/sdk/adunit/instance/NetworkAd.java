// Stand-in: the outside mediation SDK's NetworkAd (not served); only named in a listener's signatures.
package ads.mediation.sdk.adunit.instance;

public class NetworkAd {
}
