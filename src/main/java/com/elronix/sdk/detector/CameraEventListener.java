package com.elronix.sdk.detector;

/**
 * Public interface for camera events
 */
public interface CameraEventListener {

    /**
     * Called when autofocus begins; autofocusStopped reports its end.
     */
    void autofocusStarted();

    void autofocusStopped();

}
