// Stand-in for ML Kit's Barcode: the decoded text and the code's four corners.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;
    private final Point[] cornerPoints;

    public Barcode(String rawValue, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.cornerPoints = cornerPoints;
    }

    public String getRawValue() {
        return rawValue;
    }

    /** Top-left, top-right, bottom-right, bottom-left, as ML Kit orders them. */
    public Point[] getCornerPoints() {
        return cornerPoints;
    }
}
