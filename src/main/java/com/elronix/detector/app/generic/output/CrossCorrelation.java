/*
 * Detection view that, through DetectionImage, paints the cross-correlation pixel array of the
 * pattern detection stage into its bitmap after each detection. The constructors only pass through
 * to the base.
 */
package com.elronix.detector.app.generic.output;

import android.content.Context;
import android.util.AttributeSet;

import com.elronix.detector.app.generic.FrameProcessor;

public class CrossCorrelation extends DetectionImage {

    public CrossCorrelation(Context context) {
        super(context);
    }

    public CrossCorrelation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossCorrelation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] getPixels(FrameProcessor frameProcessor) {
        return frameProcessor.getDetectionPixelArrays().getPatternDetectionPixelArrays().getCrossCorrelation();
    }
}
