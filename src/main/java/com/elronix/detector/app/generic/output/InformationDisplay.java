/*
 * Text view that records the fields of every detection result and counts frames. Once more than
 * the refresh period has passed since the last refresh, it formats those fields and the measured
 * frame rate into a string resource and posts the result as its text. The highest SNR seen is kept
 * across frames until the view is clicked.
 */
package com.elronix.detector.app.generic.output;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elronix.detector.app.generic.FrameProcessor;
import com.elronix.detector.app.generic.R;
import com.elronix.detector.app.generic.resources.Settings;
import com.elronix.detector.library.Detector;

public class InformationDisplay extends TextView
        implements FrameProcessor.DetectionListener, View.OnClickListener {


    /**
     * Measured in nanoseconds, since it is compared with System.nanoTime differences. It stays 0
     * when capture loading is requested, so every frame then refreshes.
     */
    private long refreshPeriod = 0;

    private int frameCount = 0;
    /**
     * Starts at construction, so the first frame rate covers the time since the view was created.
     */
    private long lastRefreshTimestamp = System.nanoTime();

    private boolean succeeded = false;
    private boolean validationSucceeded = false;
    private Detector.DetectionResult.ImagePreprocessingResult.Value captureProcessingResult;
    private Detector.DetectionResult.PatternDetectionResult.Value patternDetectionResult;
    private Point center = null;
    private Float snr = null;
    private Point peak = null;
    private String pattern = null;
    private Point patternShift = null;
    private Float maxSnr = 0.0F;

    @SuppressWarnings("unused")
    public InformationDisplay(Context context) {
        super(context);
        // In the layout editor initialize is skipped, so no settings are read and no click
        // listener is set.
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    @SuppressWarnings("unused")
    public InformationDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    @SuppressWarnings("unused")
    public InformationDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    private void initialize(Context context) {
        if (!Settings.isCaptureLoadingRequested(context)) {
            refreshPeriod = Settings.getInformationRefreshPeriod(context);
        }
        this.setOnClickListener(this);
    }

    @Override
    public void detectionOccured(final FrameProcessor frameProcessor) {
        succeeded = frameProcessor.getResult().hasSucceeded();
        validationSucceeded = frameProcessor.getResult().hasValidationSucceeded();
        captureProcessingResult = frameProcessor.getResult().getInputImagePreprocessingResult().getValue();
        patternDetectionResult = frameProcessor.getResult().getPatternDetectionResult().getValue();
        center = new Point(0,0);
        snr = frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getSnr().getValue();
        if (snr > maxSnr) {
            maxSnr = snr;
        }
        peak = frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getSnr().getLocation();
        pattern = frameProcessor.getDetectedPattern();
        patternShift = frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getPatternVariation().getCenterOffset();

        ++frameCount;
        if (informationExpired()) {
            refreshInformation();
        }
    }

    private boolean informationExpired() {
        // The test is strictly greater: with a 500000000 ns period, 0.6 s since the last refresh
        // expires it and exactly 0.5 s does not.
        return (System.nanoTime() - lastRefreshTimestamp) > refreshPeriod;
    }

    private double getFrameRate() {
        long currentRefreshTimestamp = System.nanoTime();
        long timeSinceLastRefresh = currentRefreshTimestamp - lastRefreshTimestamp;
        // Gives frames per second over the span since the last refresh: 15 frames in 500000000 ns
        // give 1e9 × 15 / 5e8 = 30. The numerator is a double, so a zero span yields infinity
        // rather than an exception.
        return ((1e9 * frameCount) / timeSinceLastRefresh);
    }

    private void refreshInformation() {
        // The argument order must match the placeholders of the displayed_information resource.
        final String toDisplay =
                getResources().getString(R.string.displayed_information,
                        succeeded,
                        validationSucceeded,
                        captureProcessingResult,
                        patternDetectionResult,
                        getFrameRate(),
                        center.x,
                        center.y,
                        snr,
                        peak.x,
                        peak.y,
                        pattern,
                        patternShift.x,
                        patternShift.y,
                        maxSnr
                );

        // The text is built before posting, so later frames cannot change what this runnable sets.
        post(new Runnable() {
            @Override
            public void run() {
                setText(toDisplay);
            }
        });
        // Count and timestamp are reset only after getFrameRate has read them.
        frameCount = 0;
        lastRefreshTimestamp = System.nanoTime();
    }

    @Override
    public void onClick(View view) {
        maxSnr = 0.0F;
    }
}
