/*
 * A countdown that can pause and resume, built on CountDownTimer, which cannot pause itself. Each
 * resume creates a new timer for the time left, and pausing works out that time from the expected
 * end. Subclasses receive onTick and onFinish, and both finishing and stopAndReset restore the
 * full interval for the next start.
 */
package com.elronix.sdkdemo;

import android.os.CountDownTimer;
import android.os.SystemClock;

public abstract class PausableCountDownTimer {
    private final long interval;
    private final long countDownInterval;
    /**
     * Starts true, so the first startOrResume begins a full-length run.
     */
    private boolean paused = true;
    private MyCountDownTimer timer;
    private long timeLeft;
    private long expectedExpiry;

    public PausableCountDownTimer(long interval, long countDownInterval) {
        this.interval = interval;
        this.timeLeft = interval;
        this.countDownInterval = countDownInterval;
    }

    public void startOrResume() {
        if (paused) {
            paused = false;
            timer = new MyCountDownTimer(timeLeft, countDownInterval);
            expectedExpiry = SystemClock.elapsedRealtime() + timeLeft;
            timer.start();
        }
    }

    public void pause() {
        if (!paused) {
            paused = true;
            // Example: an interval of 10000 started at elapsed time 0 and paused at 3000 leaves
            // 7000, which the next startOrResume runs as a new timer.
            timeLeft = expectedExpiry - SystemClock.elapsedRealtime();
            timer.cancel();
        }
    }

    public void stopAndReset() {
        if (!paused) {
            paused = true;
            timer.cancel();
        }
        timeLeft = interval;
    }

    protected abstract void onTick(long millis);

    protected abstract void onFinish();

    private class MyCountDownTimer extends CountDownTimer {

        MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            PausableCountDownTimer.this.onTick(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            // State is reset before the subclass callback, so onFinish can start a new full-length
            // run.
            PausableCountDownTimer.this.paused = true;
            PausableCountDownTimer.this.timeLeft = interval;
            PausableCountDownTimer.this.onFinish();
        }
    }
}
