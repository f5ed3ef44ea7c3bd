/*
 * Builds a View for a ViewAd, replacing NativeAdGroup's default layout when set.
 */
package ads.core.events;

import android.view.View;

import androidx.annotation.NonNull;

import ads.core.ViewAd;

public interface ViewFactory {
    View createView(@NonNull ViewAd<?> ad);
}
