/*
 * Factory that gives the big-image viewer SubsamplingScaleImageView instances styled with stored
 * colors and a width-scaling flag. init copies its arguments into the private fields.
 * createStillImageView applies color, colorOverlay1 and isScaleByWidth to every still view it
 * creates.
 */
package com.apps.library.manga_reading_view.glide

import android.content.Context

import com.github.piasy.biv.view.ImageViewFactory
import com.apps.library.manga_reading_view.subscaleview.SubsamplingScaleImageView

class AppImageViewFactory : ImageViewFactory() {

    /**
     * These zero and false defaults apply when the factory is built directly rather than through
     * init.
     */
    private var color = 0
    private var isScaleByWidth = false
    private var maxHeight = 0
    private var context: Context? = null
    private var colorOverlay1 = 0

    override fun createStillImageView(context: Context?): SubsamplingScaleImageView {
        // A null context throws here because of the non-null assertion.
        val imageView = SubsamplingScaleImageView(context!!)
        imageView.setColor(color, colorOverlay1)
        imageView.setScaleByWitdth(isScaleByWidth)
        return imageView
    }

    companion object {

        fun init(
            color: Int,
            isScaleByWidth: Boolean,
            maxHeight: Int,
            context: Context,
            colorOverlay1: Int
        ): AppImageViewFactory {
            val imageViewFactory = AppImageViewFactory()
            imageViewFactory.color = color
            imageViewFactory.isScaleByWidth = isScaleByWidth
            imageViewFactory.maxHeight = maxHeight
            imageViewFactory.context = context
            imageViewFactory.colorOverlay1 = colorOverlay1
            return imageViewFactory
        }
    }
}
