/*
 * Shows or hides a given TextView from each detection result. The view is hidden when detection or
 * validation succeeded, shown when neither did and the public detect flag is set, and otherwise
 * left as it is. Each visibility change runs through the activity's runOnUiThread.
 */
package com.elronix.detector.app.generic.output;

import android.app.Activity;
import android.widget.TextView;

import com.elronix.detector.app.generic.FrameProcessor;
import com.elronix.detector.library.Detector;

public class InfoSpotSpecular implements FrameProcessor.DetectionListener {

    private Activity mActivity;
    private TextView mTv;
    public boolean detect = false;

    public InfoSpotSpecular(Activity activity) {
        mActivity = activity;
    }

    public InfoSpotSpecular(Activity activity, TextView view) {
        mActivity = activity;
        mTv = view;
    }

    @Override
    public void detectionOccured(FrameProcessor frameProcessor) {
        // The one-argument constructor leaves no view, so every result is then ignored.
        if (mTv == null) {
            return;
        }
        Detector.DetectionResult result = frameProcessor.getResult();
        if (result.hasSucceeded()) {
            // when DETECT/VALIDATE is successful the info spot is not shown
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTv.setVisibility(TextView.INVISIBLE);
                }
            });
        } else if (result.hasValidationSucceeded()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTv.setVisibility(TextView.INVISIBLE);
                }
            });
        } else if (detect) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTv.setVisibility(TextView.VISIBLE);
                }
            });
        }
    }
}
