package com.apps.library.manga_reading_view.subscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * The reader's page view: the library's SubsamplingScaleImageView with the reader's own additions,
 * a colour overlay drawn over the page and, in the paged modes, a scale that fits the page width.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    private int color;
    private int noOverlay;
    private boolean scaleByWidth;

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    /** color is drawn over the page, unless it is noOverlay (the first overlay colour, "none"). */
    public void setColor(int color, int noOverlay) {
        this.color = color;
        this.noOverlay = noOverlay;
        invalidate();
    }

    public void setScaleByWitdth(boolean scaleByWidth) {
        this.scaleByWidth = scaleByWidth;
    }

    /** When scaling by width, the page fills the view's width and shows from its top. */
    public void setScale() {
        // The ready and width checks keep the division below from running before the image and the
        // view have sizes, so the divisor is never zero.
        if (scaleByWidth && isReady() && getSWidth() > 0 && getWidth() > 0) {
            // Example: a 1080 px wide view with no padding and an 800 px wide page give a scale of
            // 1.35.
            float scale = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) getSWidth();
            // Also set as the minimum, so the user cannot zoom out below the fitted width.
            setMinScale(scale);
            setScaleAndCenter(scale, new PointF(getSWidth() / 2f, 0));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (color != noOverlay) {
            canvas.drawColor(color);
        }
    }
}
