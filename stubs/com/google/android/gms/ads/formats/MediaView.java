// Stand-in: Google Mobile Ads (AdMob, play-services-ads 19.0.1) formats.MediaView.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
