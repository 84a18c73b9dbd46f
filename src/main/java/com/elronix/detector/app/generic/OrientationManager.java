/*
 * Rotates a set of views in quarter turns to follow device orientation, animating each change over
 * 200 ms. Raw sensor angles are mapped to 0, -90, -180 or 90 degrees. Turns through 180 are
 * adjusted so that each animation takes the short way round.
 */
package com.elronix.detector.app.generic;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.View;

import java.util.ArrayList;

public class OrientationManager extends OrientationEventListener {
	private final ArrayList<View> views;
	private int previousOrientation= 0;

	public OrientationManager(Activity activity, ArrayList<View> views) {
		super(activity, SensorManager.SENSOR_DELAY_NORMAL);
		this.views = views;
	}

	private void rotate(Object target, float from, float to) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
		animator.setDuration(200);
		animator.start();
	}

	@Override
	public void onOrientationChanged(int orientation) {
		int newOrientation= 90;
		
		// ORIENTATION_UNKNOWN comes, for example, when the device lies flat. The last angle is
		// kept.
		if( orientation==ORIENTATION_UNKNOWN)
			newOrientation= previousOrientation;
		else{
			// For example, orientation 90 gives -225, which stays -225, truncates to -2, and ends
			// at -180.
			newOrientation= -orientation-135;
			// Normalize with respect to 360
			newOrientation= newOrientation%360;
			// truncate the orientation to a multiple of 90
			newOrientation= newOrientation/90;
			newOrientation*= 90;
		}
	
		
		
		// Only -270 reaches this branch, for example from orientation 200 (-335, then -3), and it
		// is the same position as 90.
		if (newOrientation < -180)
			newOrientation = 90;

		// When coming from 90, a target of -180 becomes 180, so the views turn 90 degrees instead
		// of 270.
		if (Math.abs(newOrientation) == 180 && previousOrientation != 0)
			newOrientation = (int) (180 * Math.signum(previousOrientation));

		// Starting from -180 instead of 180 lets a move to -90 animate a 90 degree turn, since
		// both values are the same position.
		if (Math.abs(previousOrientation) == 180 && newOrientation != 0)
			previousOrientation = (int) (180 * Math.signum(newOrientation));

		if (newOrientation != previousOrientation) {
			for (View view: views)
				rotate(view, previousOrientation, newOrientation);

			previousOrientation = newOrientation;
		}
	}
}
