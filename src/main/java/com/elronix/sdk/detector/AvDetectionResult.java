/*
 * Holds one detection outcome: an snr score and an image set by either constructor, an optional
 * source, and public fields that callers fill in afterwards.
 */
package com.elronix.sdk.detector;

import android.graphics.Bitmap;

public class AvDetectionResult {
    public float snr;
    public Bitmap image;
    public String source;
    public String outcome;
    /**
     * Neither constructor sets this, so it stays authentication unless a caller reassigns it.
     */
    public AvDetectionMode mode = AvDetectionMode.authentication;
    public float ratioQR = 0.0f;

    public AvDetectionResult(float snr, Bitmap image) {
        this.image = image;
        this.snr = snr;
    }

    public AvDetectionResult(float snr, Bitmap image, String source) {
        this.image = image;
        this.snr = snr;
        this.source = source;
    }

}
