// Stand-in: ironSource's integration.IntegrationHelper (not served) under the shortened name the ads code calls.
package e.e.d.q1;

import android.app.Activity;

public final class a {
    private a() {
    }

    /** validateIntegration: nothing to check without the SDK. */
    public static void b(Activity activity) {
    }
}
