/*
 * Abstract ImageView that repaints its bitmap, after each reported detection, with a pixel array
 * that each subclass chooses. setImageBitmap keeps the bitmap for detectionOccured to write into,
 * so a bitmap must be set before the first detection.
 */
package com.elronix.detector.app.generic.output;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elronix.detector.app.generic.FrameProcessor;

public abstract class DetectionImage extends ImageView implements FrameProcessor.DetectionListener {

    private Bitmap bitmap;

    public DetectionImage(Context context) {
        super(context);
    }

    public DetectionImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectionImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bitmap);
    }

    @Override
    public void detectionOccured(FrameProcessor frameProcessor) {
        final int[] pixels = getPixels(frameProcessor);
        // Reads the array as rows of bitmap width starting at index 0, so it must hold width ×
        // height values, and the bitmap must be mutable.
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // postInvalidate lets the redraw be requested from a non-UI thread.
        postInvalidate();
    }

    protected abstract int[] getPixels(FrameProcessor frameProcessor);
}
