/*
 * Acts as an AvDetector event listener that plays the given SoundManager's sound on each cg
 * detection. The status, QR and error callbacks do nothing.
 */
package com.elronix.sdkdemo.notification;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.elronix.sdk.detector.AvDetectionResult;
import com.elronix.sdk.detector.AvDetector;
import com.elronix.sdk.detector.AvDetectorStatus;

/**
 * Beeps when a cg is detected
 */

public class Beeper implements AvDetector.OnEventListener {
	private final SoundManager soundManager;

	public Beeper(SoundManager beep) {
		soundManager = beep;
	}

	@Override
	public void statusChanged(AvDetectorStatus avDetectorStatus) {
		// NOT UTILISED
	}

	@Override
	public void cgDetected(AvDetectionResult avDetectionResult) {
		// Plays once per callback, so each repeated detection makes its own sound.
		soundManager.play();
	}

	@Override
	public void qrCodeDetected(String qrCodeString, Bitmap bitmap, Point[] corners) {
		// NOT UTILISED
	}

	@Override
	public void onError(Error error) {
		// NOT UTILISED
	}
}
