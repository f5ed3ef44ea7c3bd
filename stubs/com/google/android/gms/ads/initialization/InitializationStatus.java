// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) InitializationStatus: no mediation adapters here.
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

public class InitializationStatus {
    public Map<String, AdapterStatus> getAdapterStatusMap() {
        return Collections.emptyMap();
    }
}
