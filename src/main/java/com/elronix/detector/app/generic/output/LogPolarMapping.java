/*
 * Detection view with the three standard view constructors, each passing straight to
 * DetectionImage. The pixel array that DetectionImage paints after each detection comes from its
 * getPixels override.
 */
package com.elronix.detector.app.generic.output;

import android.content.Context;
import android.util.AttributeSet;

import com.elronix.detector.app.generic.FrameProcessor;

public class LogPolarMapping extends DetectionImage {

    public LogPolarMapping(Context context) {
        super(context);
    }

    public LogPolarMapping(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogPolarMapping(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] getPixels(FrameProcessor frameProcessor) {
        return new int[0];
    }
}
