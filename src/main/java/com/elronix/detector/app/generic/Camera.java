/*
 * Ties opening the camera to the preview surface's lifecycle, owns a background capture thread and
 * a YUV ImageReader, and holds per-product focus, metering, exposure and flash settings for
 * subclasses to read. resume() starts the capture thread, then opens the camera at once if the
 * preview surface is valid, or else sets a flag that surfaceCreated consumes to open it later.
 * pause() clears that flag, closes the camera and joins the thread. setForProduct maps product
 * settings from capture coordinates to sensor coordinates and then calls updateCaptureSettings;
 * setFlash calls updateFlashMode only when the value changes.
 */
package com.elronix.detector.app.generic;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.elronix.detector.app.generic.resources.ProcessedImageType;
import com.elronix.detector.app.generic.resources.Settings;
import com.elronix.detector.library.Dimensions;
import com.elronix.sdk.detector.CameraEventListener;

import java.util.ArrayList;

public abstract class Camera implements SurfaceHolder.Callback {
    static final String CAMERA_ID = "0";

    private final SurfaceHolder previewSurfaceHolder;
    private final Context context;

    /**
     * Set only when resume finds the preview surface invalid. surfaceCreated clears it before
     * opening, so one request opens the camera once, and pause clears it so a surface created
     * while paused opens nothing.
     */
    private boolean isCameraOpeningRequested = false;

    private final Handler mainHandler;
    /**
     * Null until the first resume, and replaced by a new handler on every resume.
     */
    private Handler captureHandler;

    private final Rect sensorRectangle;

    private ImageReader.OnImageAvailableListener onImageAvailableListener;
    /**
     * Created once and reused across pause/resume cycles; capture-sized YUV_420_888 images, at
     * most 10 acquired at a time.
     */
    private final ImageReader imageReader;
    private final Dimensions captureDimensions;

    /**
     * Each array holds a single region that setForProduct replaces in place; until setForProduct
     * runs, the element is null.
     */
    private final MeteringRectangle[] focusAreas = new MeteringRectangle[1];
    private final MeteringRectangle[] meteringAreas = new MeteringRectangle[1];
    private float focusDistance = 0.0f;
    private Settings.FocusMode focusMode = Settings.FocusMode.FIXED;
    private int exposureCompensation = 0;
    private boolean isFlashOnRequested = false;

    private final ArrayList<CameraEventListener> autofocusMoveListeners = new ArrayList<>();

    Handler getCaptureHandler() {
        return captureHandler;
    }

    Surface getImageReaderSurface() {
        return imageReader.getSurface();
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    Camera(Context context, Dimensions captureDimensions, SurfaceHolder previewSurfaceHolder, Rect sensorRectangle) {
        super();

        // Store the context
        this.context = context;

        // Store and register a callback on the preview surface
        this.previewSurfaceHolder = previewSurfaceHolder;
        // This registration is what makes surfaceCreated run on this object, which completes a
        // deferred camera opening.
        previewSurfaceHolder.addCallback(this);

        // Create a handler for the main thread
        mainHandler = new Handler(context.getMainLooper());

        this.sensorRectangle = sensorRectangle;

        // Prepare an ImageReader to save the captures
        this.captureDimensions = captureDimensions;
        imageReader = ImageReader.newInstance(captureDimensions.getWidth(), captureDimensions.getHeight(),
                ImageFormat.YUV_420_888, 10);
    }

    private void requestCameraOpening() throws CameraAccessException, InterruptedException {
        // openCamera needs a valid preview surface; otherwise the opening waits for
        // surfaceCreated.
        if (previewSurfaceHolder.getSurface().isValid()) {
            // The preview surface is already valid
            openCamera();
        } else {
            // Put the opening of the camera on hold until the preview surface becomes available
            isCameraOpeningRequested = true;
        }
    }

    public void resume() throws CameraAccessException, InterruptedException {
        // Resume the background threads
        startBackgroundThreads();

        // Threads start first, so captureHandler already exists when openCamera runs.
        requestCameraOpening();
    }

    public void pause() throws InterruptedException {
        isCameraOpeningRequested = false;
        closeCamera();
        stopBackgroundThreads();
    }

    public void setOnImageAvailableListener(ImageReader.OnImageAvailableListener onImageAvailableListener) {
        this.onImageAvailableListener = onImageAvailableListener;
        // Before the first resume there is no handler, so the listener is only stored;
        // startBackgroundThreads attaches it on the next resume.
        if (captureHandler != null)
            imageReader.setOnImageAvailableListener(onImageAvailableListener, captureHandler);
    }

    private Handler startBackgroundThread(String name) {
        // Create a new thread
        HandlerThread captureHandlerThread = new HandlerThread(name);
        captureHandlerThread.start();

        // Create a handler associated to that thread
        return new Handler(captureHandlerThread.getLooper());
    }

    private void startBackgroundThreads() {
        captureHandler = startBackgroundThread("Capture");

        if (onImageAvailableListener != null)
            imageReader.setOnImageAvailableListener(onImageAvailableListener, captureHandler);
    }

    private void stopBackgroundThread(Handler handler) throws InterruptedException {
        // The thread is recovered from the handler's looper. quitSafely lets already-due messages
        // run, and join waits until the thread ends, so pause returns only after the capture
        // thread has finished.
        HandlerThread handlerThread = ((HandlerThread) handler.getLooper().getThread());
        handlerThread.quitSafely();
        handlerThread.join();
    }

    private void stopBackgroundThreads() throws InterruptedException {
        stopBackgroundThread(captureHandler);
    }

    public Rect getSurfaceFrame() {
        return previewSurfaceHolder.getSurfaceFrame();
    }

    Surface getPreviewSurface() {
        return previewSurfaceHolder.getSurface();
    }

    MeteringRectangle[] getFocusAreas() {
        return focusAreas;
    }

    MeteringRectangle[] getMeteringAreas() {
        return meteringAreas;
    }

    /**
     * Converts a region given in capture-image pixels, a centre point and a size, to a rectangle
     * in sensor coordinates with maximum weight. It uses Settings.getCaptureDimensions rather than
     * the stored captureDimensions.
     */
    private MeteringRectangle computeMeteringArea(Point poi, Dimensions dimensions) {
        Dimensions captureDimensions = Settings.getCaptureDimensions(context);

        // Scale factor between saved captures and sensor
        float scale;
        // The scale follows the dimension the capture fills. Example: sensor 4000x3000 (ratio
        // 1.33), capture 1920x1080 (1.78); the ratio test is false, so scale = 4000/1920 ≈ 2.083,
        // and a 200x100 area becomes 417x208 after adding 0.5 and truncating.
        if ((float) sensorRectangle.width() / (float) sensorRectangle.height() > (float) captureDimensions.getWidth() / (float) captureDimensions.getHeight()) {
            scale = (float) sensorRectangle.height() / (float) captureDimensions.getHeight();
        } else {
            scale = (float) sensorRectangle.width() / (float) captureDimensions.getWidth();
        }

        // Scaled focus/metering area
        Dimensions sensorDimensions = new Dimensions ((int) (dimensions.getWidth()*scale + 0.5f), (int) (dimensions.getHeight()*scale + 0.5f));

        // POI with the origin at the center of the captured image
        Point centeredPoi = new Point(poi.x - captureDimensions.getWidth()/2, poi.y - captureDimensions.getHeight()/2);

        // Centered POI scaled
        Point centeredSensorPoi = new Point((int) ((float) centeredPoi.x*scale + 0.5f), (int) ((float) centeredPoi.y*scale + 0.5f));

        // Uncenter the POI to obtain its position on the sensor
        Point sensorPoi = new Point(centeredSensorPoi.x + sensorRectangle.width()/2, centeredSensorPoi.y + sensorRectangle.height()/2);

        // Compute the coordinates corners of the sensor area
        int x0Roi = sensorPoi.x - sensorDimensions.getWidth()/2;
        // Continuing the example, POI (960,540) centres to (0,0) and maps to sensor (2000,1500),
        // giving the rectangle 1792,1396 to 2209,1604. Nothing clamps the rectangle to the sensor
        // bounds.
        int y0Roi = sensorPoi.y - sensorDimensions.getHeight()/2;
        int xFRoi = x0Roi + sensorDimensions.getWidth();
        int yFRoi = y0Roi + sensorDimensions.getHeight();

        // Final ROI
        Rect sensorRoi = new Rect(x0Roi, y0Roi, xFRoi, yFRoi);

        return new MeteringRectangle(sensorRoi, MeteringRectangle.METERING_WEIGHT_MAX);
    }

    float getFocusDistance() {
        return focusDistance;
    }

    Settings.FocusMode getFocusMode() {
        return focusMode;
    }

    int getExposureCompensation() {
        return exposureCompensation;
    }

    /**
     * The focus and metering areas share one POI but have separate sizes. All fields are stored
     * before updateCaptureSettings, so a subclass reads the complete new set.
     */
    public void setForProduct(String productId) throws CameraAccessException {
        // Compute the POI
        Point poi = Settings.getPoi(context, productId, ProcessedImageType.CAPTURE);

        // Update the focus area
        Dimensions dimensions = Settings.getFocusAreaDimensions(context, productId);
        focusAreas[0] = computeMeteringArea(poi, dimensions);

        // Update the metering area
        dimensions = Settings.getMeteringAreaDimensions(context, productId);
        meteringAreas[0] = computeMeteringArea(poi, dimensions);

        // Update the focus distance, mode and exposure compensation
        focusDistance = Settings.getFocusDistance(context, productId);
        focusMode = Settings.getFocusMode(context, productId);
        exposureCompensation = Settings.getExposureCompensation(context, productId);

        // Update the capture settings
        updateCaptureSettings();
    }

    boolean isFlashOnRequested() {
        return isFlashOnRequested;
    }

    public void setFlash(boolean flash) throws CameraAccessException {
        // Setting the current value again does nothing, so updateFlashMode runs only on a real
        // change.
        if (isFlashOnRequested != flash) {
            isFlashOnRequested = flash;
            updateFlashMode();
        }
    }

    /**
     * setFixedSize makes the preview buffer the capture size, so its frame matches the capture
     * dimensions.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Reset the surface to captureDimensions (triggers surfaceChanged)
        surfaceHolder.setFixedSize(captureDimensions.getWidth(), captureDimensions.getHeight());

        // The flag is consumed before opening, so later surface recreations don't reopen the
        // camera without a new resume.
        if (isCameraOpeningRequested) {
            // Prevent more camera opening requests until the next pause
            isCameraOpeningRequested = false;

            // The preview surface is now valid, can open the camera
            try {
                openCamera();
            } catch (CameraAccessException | InterruptedException e) {
                // SurfaceHolder callbacks can't throw checked exceptions, so opening failures
                // surface unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Only logs the new size; no camera state depends on it.
        Log.d("test", String.format("%d, %d", width, height));
    }

    /**
     * The camera is not closed here; only pause closes it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    public void addAutofocusMoveListener(CameraEventListener autofocusMoveListener) {
        // Duplicates are allowed: a listener added twice is stored twice, and each remove drops
        // one occurrence.
        autofocusMoveListeners.add(autofocusMoveListener);
    }

    public void removeAutofocusMoveListener(CameraEventListener autofocusMoveListener) {
        autofocusMoveListeners.remove(autofocusMoveListener);
    }

    /**
     * Returns the live list, not a copy.
     */
    ArrayList<CameraEventListener> getAutofocusMoveListeners() {
        return autofocusMoveListeners;
    }

    /**
     * Called only once the preview surface is valid, from resume or from surfaceCreated.
     */
    protected abstract void openCamera() throws CameraAccessException, InterruptedException;
    protected abstract void closeCamera() throws InterruptedException;
    protected abstract void updateCaptureSettings() throws CameraAccessException;
    protected abstract void updateFlashMode() throws CameraAccessException;
}
