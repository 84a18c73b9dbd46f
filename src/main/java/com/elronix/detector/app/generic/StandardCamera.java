/*
 * Runs a camera through the camera2 API so that one repeating preview request feeds both a preview
 * surface and an image-reader surface, with focus, exposure, metering and torch settings read from
 * the base class. openCamera asks the CameraManager to open the device, stateCallback.onOpened
 * stores it and builds the capture session, and that session's onConfigured stores the session and
 * starts the repeating request with an AutofocusCallback. The request builder is kept so that
 * updateCaptureSettings and updateFlashMode can change it and resubmit it; both do nothing until a
 * session exists. A one-permit semaphore stops closeCamera from running while an open is still
 * pending.
 */
package com.elronix.detector.app.generic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.elronix.detector.library.Dimensions;
import com.elronix.sdk.detector.CameraEventListener;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class StandardCamera extends Camera implements SurfaceHolder.Callback {

    private CameraManager cameraManager;
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    private CaptureRequest captureRequest;
    private CaptureRequest.Builder captureRequestBuilder;
    private AutofocusCallback autofocusCallback;

    /**
     * The active array rectangle comes from a static helper because no instance method may run
     * before super() returns.
     */
    public StandardCamera(Context context, Dimensions imageSize, SurfaceHolder previewSurfaceHolder)
            throws CameraAccessException {
        super(context, imageSize, previewSurfaceHolder, getActiveArraySize(context));
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private static Rect getActiveArraySize(Context context) throws CameraAccessException {
        CameraManager cameraManager = (CameraManager) Objects.requireNonNull(context.getSystemService(Context.CAMERA_SERVICE));
        CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(CAMERA_ID);
        return cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    /**
     * Every callback gives back the permit taken in openCamera, so closeCamera can proceed once an
     * open has settled either way. CameraAccessException is wrapped because these methods cannot
     * throw checked exceptions.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            cameraOpenCloseLock.release();
            cameraDevice = camera;
            try {
                createCameraPreviewSession();
            } catch (CameraAccessException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            cameraOpenCloseLock.release();
            // Only the device is closed here; cameraDevice and captureSession keep their values
            // until closeCamera clears them.
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            cameraOpenCloseLock.release();
            camera.close();
        }
    };

    /**
     * Holds one permit, which both openCamera and closeCamera take, so a close waits until a
     * pending open has reached a state callback.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    @Override
    @SuppressLint("MissingPermission")
    protected void openCamera() throws InterruptedException, CameraAccessException {
        // Gives up after 2500 ms if an earlier open or close still holds the permit.
        if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
            throw new RuntimeException("Time out waiting to lock camera opening.");
        }
        try {
            this.cameraManager.openCamera(CAMERA_ID, stateCallback, getCaptureHandler());
        } catch (CameraAccessException e) {
            // No state callback follows a refused open, so the permit is given back here.
            cameraOpenCloseLock.release();
            throw e;
        }
    }

    @Override
    protected void closeCamera() throws InterruptedException {
        // Waits with no time limit for a pending open to return the permit; if the wait is
        // interrupted, nothing is closed.
        cameraOpenCloseLock.acquire();
        // The session is closed before its device. Clearing captureSession makes the update
        // methods skip until a new session is configured.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        cameraOpenCloseLock.release();
    }

    private void setFocusAndMeteringAreas(final CaptureRequest.Builder requestBuilder) {
        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, getFocusAreas());
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, getMeteringAreas());
        requestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, getMeteringAreas());
    }

    /**
     * Only FIXED sets a lens distance, which applies because setFocusMode turns autofocus off for
     * that mode. MACRO sets an autofocus cancel trigger, and AUTO adds nothing. Nothing removes a
     * key set for an earlier mode from a reused builder.
     */
    private void setFocusDistance(final CaptureRequest.Builder requestBuilder) {
        switch (getFocusMode()) {
            case FIXED:
                requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, getFocusDistance());
                break;
            case MACRO:
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                break;
            case AUTO:
        }
    }

    /**
     * FIXED turns autofocus off, MACRO uses macro autofocus and AUTO uses continuous-picture
     * autofocus, whose passive states drive AutofocusCallback.
     */
    private void setFocusMode(final CaptureRequest.Builder requestBuilder) {
        switch (getFocusMode()) {
            case FIXED:
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                break;
            case MACRO:
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_MACRO);
                break;
            case AUTO:
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                break;
        }
    }

    private void setExposureCompensation(final CaptureRequest.Builder requestBuilder) {
        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, getExposureCompensation());
    }

    /**
     * Needs cameraDevice, so it runs only after onOpened. The focus mode is set before the
     * distance and trigger that depend on it.
     */
    private CaptureRequest.Builder createRequestBuilder(final Surface previewSurface, final Surface imageProcessingSurface) throws CameraAccessException {
        final CaptureRequest.Builder requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        setFocusMode(requestBuilder);
        setFocusDistance(requestBuilder);
        setExposureCompensation(requestBuilder);

        // With AE_MODE_ON, FLASH_MODE is honoured, so the torch can be switched.
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        setFlashMode(requestBuilder);
        setFocusAndMeteringAreas(requestBuilder);
        requestBuilder.addTarget(previewSurface);
        requestBuilder.addTarget(imageProcessingSurface);

        return requestBuilder;
    }

    /**
     * The session is created over exactly the surfaces the request targets, because a request may
     * only target configured outputs.
     */
    private void createCameraPreviewSession() throws CameraAccessException {
        final Surface previewSurface = getPreviewSurface();
        final Surface imageReaderSurface = getImageReaderSurface();
        captureRequestBuilder = createRequestBuilder(previewSurface, imageReaderSurface);
        captureRequest = captureRequestBuilder.build();

        // With a null handler the session callbacks use the current thread's looper, which is the
        // capture handler thread running onOpened.
        cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReaderSurface),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // Until this runs, updateCaptureSettings and updateFlashMode do nothing.
                        captureSession = session;
                        autofocusCallback = new AutofocusCallback();
                        try {
                            // Results, and so the autofocus listener calls, are delivered on the
                            // main handler.
                            captureSession.setRepeatingRequest(captureRequest, autofocusCallback, getMainHandler());
                        } catch (CameraAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                    }
                }, null);
    }

    /**
     * Reapplies areas, focus and exposure from the current base values, while flash, AE mode and
     * AWB mode stay as the builder holds them. The caller must check that a session exists.
     */
    private void updateCaptureRequest() throws CameraAccessException {
        setFocusAndMeteringAreas(captureRequestBuilder);
        setFocusMode(captureRequestBuilder);
        setFocusDistance(captureRequestBuilder);
        setExposureCompensation(captureRequestBuilder);

        captureRequest = captureRequestBuilder.build();
        captureSession.setRepeatingRequest(captureRequest, autofocusCallback, getMainHandler());
    }

    @Override
    protected void updateCaptureSettings() throws CameraAccessException {

        // Settings changed before this point still apply, since createRequestBuilder reads the
        // current values when the session is built.
        if (captureSession != null) {
            updateCaptureRequest();
        }
    }

    private void setFlashMode(CaptureRequest.Builder requestBuilder) {
        final int flashMode = isFlashOnRequested() ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
        requestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
    }

    @Override
    protected void updateFlashMode() throws CameraAccessException {
        if (captureSession != null) {
            setFlashMode(captureRequestBuilder);
            captureRequest = captureRequestBuilder.build();
            captureSession.setRepeatingRequest(captureRequest, autofocusCallback, getMainHandler());
        }
    }

    /**
     * Reports autofocus as edges: autofocusStarted fires once on entering passive scan or passive
     * unfocused, and autofocusStopped once on reaching passive focused. Other states leave the
     * flag alone. Example: SCAN, SCAN, UNFOCUSED, FOCUSED gives one start, then one stop.
     */
    private class AutofocusCallback extends CameraCaptureSession.CaptureCallback {

        private boolean focusing = false;

        private void process(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            // Results without an autofocus state, as partial ones may be, are skipped.
            if (afState == null) {
                return;
            }
            switch (afState) {
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    if (!focusing) {
                        focusing = true;
                        for (CameraEventListener autofocusMoveListener : getAutofocusMoveListeners()) {
                            autofocusMoveListener.autofocusStarted();
                        }
                    }
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    if (focusing) {
                        focusing = false;
                        for (CameraEventListener autofocusMoveListener : getAutofocusMoveListeners()) {
                            autofocusMoveListener.autofocusStopped();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results can report a start early, and the flag stops the full result from
            // repeating it.
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }
    }
}
