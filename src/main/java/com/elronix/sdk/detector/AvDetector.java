/*
 * Declares a detector with separate start and stop calls for cg detection and QR detection,
 * reporting through a single registered listener. Findings, errors and status changes arrive as
 * listener callbacks, while stopCgDetection also hands back a result directly.
 */
package com.elronix.sdk.detector;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface AvDetector {
    public interface OnEventListener {
        public void cgDetected(AvDetectionResult result);

        public void qrCodeDetected(String msg, Bitmap image, Point[] corners);

        public void onError(Error error);

        public void statusChanged(AvDetectorStatus status);
    }

    public void setOnEventListener(OnEventListener listener);

    public void startCgDetection(String backgroundCgSignature);

    public AvDetectionResult stopCgDetection();

    public void startQrDetection();

    public void stopQrDetection();
}
