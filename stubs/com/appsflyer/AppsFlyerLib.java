// Stand-in: AppsFlyer's AppsFlyerLib (af-android-sdk 6.9.0). The served SDK throws NoClassDefFoundError in
// init under Robolectric (the JVM's verifier needs Xiaomi's GetApps referrer library, which no registry serves),
// so this stand-in with the members the code calls is used. There is no attribution server: start does nothing.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean enabled) {
    }

    /**
     * Listener is never called here, unlike AppsFlyer's SDK.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        return this;
    }

    public void start(Context context) {
    }
}
