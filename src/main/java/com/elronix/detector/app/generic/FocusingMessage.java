package com.elronix.detector.app.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elronix.sdk.detector.CameraEventListener;

/**
 * Shows itself while autofocus runs and hides when it stops, so it can be registered as an
 * autofocus move listener.
 */
public class FocusingMessage extends TextView implements CameraEventListener {

    public FocusingMessage(Context context) {
        super(context);
    }

    public FocusingMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void autofocusStarted() {
        setVisibility(VISIBLE);
    }

    @Override
    public void autofocusStopped() {
        // INVISIBLE keeps the view's layout space, so neighbouring views don't shift.
        setVisibility(INVISIBLE);
    }
}
