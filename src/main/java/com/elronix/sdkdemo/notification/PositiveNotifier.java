/*
 * Base for the success dialog on the result_dialog layout. detectionOccured lets only the first
 * detection through: it calls the subclass's handleDetection and plays the optional sound. Further
 * detections are ignored until the dialog's button is clicked.
 */
package com.elronix.sdkdemo.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elronix.sdkdemo.R;

public abstract class PositiveNotifier extends ResultNotifier {
	/**
	 * Cleared only in onClick; dismiss leaves it set, so later detections stay ignored.
	 */
	private boolean handlingPositiveDetection;
	private SoundManager soundManager;

	public void setSoundManager(SoundManager beep) {
		soundManager = beep;
	}

	private void initialize(Context context) {
		if (isInEditMode())
			return;
	}

	public PositiveNotifier(Context context) {
		super(context, R.layout.result_dialog);
		initialize(context);
	}

	public PositiveNotifier(Context context, AttributeSet attributeSet) {
		super(context, attributeSet, R.layout.result_dialog);
		initialize(context);
	}

	private static double round(double value, int precision) {
		int scale = (int) Math.pow(10, precision);
		return (double) Math.round(value * scale) / scale;
	}

	/**
	 * Declared final, so every subclass goes through the same guard before handleDetection.
	 */
	public final void detectionOccured() {
		if (!handlingPositiveDetection) {
			handlingPositiveDetection = true;
			handleDetection();
			// The sound is optional; without setSoundManager, only the dialog reacts.
			if(soundManager != null)
				soundManager.play();
		}
	}

	@Override
	public void onClick(View view) {
		handlingPositiveDetection = false;
		super.onClick(view);
	}

	/**
	 * Empty by default; SimplePositiveNotifier shows the dialog here.
	 */
	protected void handleDetection() {}
}
