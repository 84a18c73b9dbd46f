/*
 * Text view showing, through the progress plural resource, how many detections have been performed
 * out of a total. initialize(int) sets the total, resets the count and shows zero. Each detection
 * then increments the count and posts the new text, which is built on the calling thread.
 */
package com.elronix.detector.app.generic.output;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elronix.detector.app.generic.FrameProcessor;
import com.elronix.detector.app.generic.R;

public class Progress extends TextView implements FrameProcessor.DetectionListener {

    private int performedDetections;
    private int numberOfDetections;

    @SuppressWarnings("unused")
    public Progress(Context context) {
        super(context);
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    @SuppressWarnings("unused")
    public Progress(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    @SuppressWarnings("unused")
    public Progress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    public void initialize(int numberOfDetections) {
        this.numberOfDetections = numberOfDetections;
        this.performedDetections = 0;
        // Quantity 0 selects the plural form for zero; the two format arguments are the done count
        // and the total.
        String progressInformation = getResources().getQuantityString(R.plurals.progress, 0, 0, numberOfDetections);
        setText(progressInformation);
    }

    @Override
    public void detectionOccured(FrameProcessor frameProcessor) {
        // The pre-increment makes the first detection show 1, and nothing caps the count at the
        // total.
        final String progressInformation = getResources().getQuantityString(R.plurals.progress, ++performedDetections, performedDetections, numberOfDetections);
        post(new Runnable() {
            @Override
            public void run() {
                setText(progressInformation);
            }
        });
    }

    private void initialize(Context context) {
    }
}
