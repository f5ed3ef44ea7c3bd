// Stand-in: ironSource's IronSourceBannerLayout (not served) under the shortened name the ads code calls.
package e.e.d;

import android.app.Activity;
import android.widget.FrameLayout;

import e.e.d.u1.a;

public class i0 extends FrameLayout {
    a listener;

    i0(Activity activity, b0 size) {
        super(activity);
    }

    public void setBannerListener(a listener) {
        this.listener = listener;
    }
}
