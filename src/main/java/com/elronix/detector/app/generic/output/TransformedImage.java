/*
 * Detection view that, through DetectionImage, paints the transformed image pixel array from the
 * compensation step of input image preprocessing into its bitmap after each detection. The
 * constructors only pass through.
 */
package com.elronix.detector.app.generic.output;

import android.content.Context;
import android.util.AttributeSet;

import com.elronix.detector.app.generic.FrameProcessor;

public class TransformedImage extends DetectionImage {

    public TransformedImage(Context context) {
        super(context);
    }

    public TransformedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransformedImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] getPixels(FrameProcessor frameProcessor) {
        return frameProcessor.getDetectionPixelArrays().getInputImagePreprocessingPixelArrays().getCompensationPixelArrays().getTransformedImage();
    }
}
