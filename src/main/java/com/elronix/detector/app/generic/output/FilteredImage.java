/*
 * Detection view that, through DetectionImage, paints the filtered image pixel array from input
 * image preprocessing into its bitmap after each detection. The constructors only pass through to
 * the base.
 */
package com.elronix.detector.app.generic.output;

import android.content.Context;
import android.util.AttributeSet;

import com.elronix.detector.app.generic.FrameProcessor;

public class FilteredImage extends DetectionImage {

    public FilteredImage(Context context) {
        super(context);
    }

    public FilteredImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilteredImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] getPixels(FrameProcessor frameProcessor) {
        return frameProcessor.getDetectionPixelArrays().getInputImagePreprocessingPixelArrays().getFilteredImage();
    }
}
