/*
 * Detection view that, through DetectionImage, paints the autocorrelation pixel array from the
 * compensation step of input image preprocessing into its bitmap after each detection. The
 * constructors only pass through to the base.
 */
package com.elronix.detector.app.generic.output;

import android.content.Context;
import android.util.AttributeSet;

import com.elronix.detector.app.generic.FrameProcessor;

public class Autocorrelation extends DetectionImage {

    public Autocorrelation(Context context) {
        super(context);
    }

    public Autocorrelation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Autocorrelation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] getPixels(FrameProcessor frameProcessor) {
        return frameProcessor.getDetectionPixelArrays().getInputImagePreprocessingPixelArrays().getCompensationPixelArrays().getAutocorrelation();
    }
}
