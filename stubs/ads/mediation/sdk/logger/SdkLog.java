// Stand-in: the outside mediation SDK's SdkLog (not served); INTERNAL logs to logcat.
package ads.mediation.sdk.logger;

import android.util.Log;

public enum SdkLog {
    INTERNAL;

    public void warning(String message) {
        Log.w("MediationSdk", message);
    }
}
