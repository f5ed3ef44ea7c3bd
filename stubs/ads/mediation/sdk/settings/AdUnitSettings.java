// Stand-in: the outside mediation SDK's AdUnitSettings (not served), with the member the code reads.
package ads.mediation.sdk.settings;

public class AdUnitSettings {
    private final int biddingCount;

    public AdUnitSettings(int biddingCount) {
        this.biddingCount = biddingCount;
    }

    public int getBiddingCount() {
        return biddingCount;
    }
}
