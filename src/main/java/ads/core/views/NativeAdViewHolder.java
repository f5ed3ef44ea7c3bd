/*
 * Looks up the headline, body, call-to-action and media views of an inflated native ad layout
 * once, in the constructor, and hands them out through getters. NativeAdGroup inflates
 * layout_native_ad into a container, passes that container here, then binds the ad to each view.
 */
package ads.core.views;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ads.core.R;

public class NativeAdViewHolder {
    @NonNull
    private final TextView headlineView;

    @NonNull
    private final TextView bodyView;

    @NonNull
    private final Button callToActionView;

    @NonNull
    private final FrameLayout mediaContainer;

    /**
     * Each findViewById result is stored as returned, so the NonNull marks hold only if the given
     * view contains all four ids with the matching widget types.
     */
    public NativeAdViewHolder(@NonNull View view) {
        headlineView = view.findViewById(R.id.textHeadline);
        bodyView = view.findViewById(R.id.textBody);
        callToActionView = view.findViewById(R.id.buttonCallToAction);
        mediaContainer = view.findViewById(R.id.frameMediaContainer);
    }

    @NonNull
    public TextView getBody() {
        return bodyView;
    }

    @NonNull
    public Button getCallToAction() {
        return callToActionView;
    }

    @NonNull
    public TextView getHeadline() {
        return headlineView;
    }

    @NonNull
    public FrameLayout getMediaContainer() {
        return mediaContainer;
    }
}
