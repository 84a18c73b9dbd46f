/*
 * Runs a live camera preview, decodes QR codes from incoming frames with ML Kit and, on request,
 * passes frames to a FrameProcessor for pattern detection, reporting everything to an
 * AvDetector.OnEventListener. onViewCreated builds the parts in dependency order and configures
 * them for the startup product. onStart asks for permissions, and onResume and onPause start and
 * stop the camera and a background "Detection" handler thread. Each frame reaches
 * onImageAvailable, which may start a QR decode, and in CG mode copies the frame into a shared
 * buffer and posts processing to the detection thread under captureLock. Callers switch modes
 * through the start/stop QR and CG methods, and stopCgDetection grades the session from the ratio
 * of in-bounds QR sightings.
 */
package com.elronix.sdk.detector;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.elronix.detector.app.generic.Camera;
import com.elronix.detector.app.generic.FocusingMessage;
import com.elronix.detector.app.generic.FrameProcessor;
import com.elronix.detector.app.generic.OrientationManager;
import com.elronix.detector.app.generic.R;
import com.elronix.detector.app.generic.StandardCamera;
import com.elronix.detector.app.generic.output.DetectionImage;
import com.elronix.detector.app.generic.output.InformationDisplay;
import com.elronix.detector.app.generic.resources.AssetManager;
import com.elronix.detector.app.generic.resources.ProcessedImageType;
import com.elronix.detector.app.generic.resources.Settings;
import com.elronix.detector.library.Detector;
import com.elronix.detector.library.Dimensions;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Registered as the camera's image listener in prepareCamera, so onImageAvailable runs for every
 * frame the camera delivers.
 */
public class AvDetectorFragment extends Fragment implements ImageReader.OnImageAvailableListener, AvDetector {

    private SurfaceView preview;
    private FocusingMessage focusingMessage;
    private AssetManager assetManager;
    private Camera camera;
    private OrientationManager orientationManager;
    private FrameProcessor frameProcessor;
    private Handler detectionHandler;
    /**
     * Capture size comes from the settings, not from the frame, and is also used to describe each
     * QR input image.
     */
    private int captureWidth;
    private int captureHeight;
    /**
     * Direct buffer of width*height bytes, so 1920x1080 gives 2,073,600 bytes. Plane 0 of each
     * frame is copied into it, so that plane must fit. It is shared between the camera callback
     * and the detection thread under captureLock.
     */
    private ByteBuffer capture;
    private static final int PERMISSION_REQUEST_CODE = 0;
    private AlertDialog permissionRationaleDialog;
    /**
     * Stays null until onViewCreated runs. onStart reads it, which relies on the view being
     * created before the fragment starts.
     */
    private SharedPreferences prefs = null;
    /**
     * True while a QR decode is pending. It is cleared when the decode completes or fails, and
     * also by onResume and stopQrDetection.
     */
    private boolean processQR = false;
    /**
     * The scanner only looks for QR codes, so other barcode formats in the frame are ignored.
     */
    private final BarcodeScannerOptions options = new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();
    private final BarcodeScanner qrDecoder = BarcodeScanning.getClient(options);

    /**
     * Passing the layout to Fragment makes it inflate the view that the prepare methods later
     * search with findViewById.
     */
    public AvDetectorFragment() {
        super(R.layout.avdetector);
    }

    /**
     * The order of steps matters. The asset manager must exist before the frame processor that
     * takes it, the preview before the camera that uses its holder, and the focusing message
     * before the orientation manager that rotates it. A camera failure returns early, so no
     * capture buffer, information display or product setup is built.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Get app preferences
        prefs = getActivity().getSharedPreferences("com.elronix.sdk.detector", Context.MODE_PRIVATE);
        prepareAssetManager();
        prepareFrameProcessor();
        preparePreview();
        prepareFocusingMessage();
        prepareOrientationManager();
        try {
            prepareCamera();
        } catch (CameraAccessException exception) {
            exception.printStackTrace();
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.camera_access_error))
                    .setPositiveButton(R.string.ok, (dialog, which) -> getActivity().finish())
                    .show();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            new AlertDialog.Builder(getActivity())
                    .setMessage("Unsupported Camera")
                    .setPositiveButton(R.string.ok, (dialog, which) -> getActivity().finish())
                    .show();
            return;
        }
        prepareCapture();
        prepareInformationDisplay();
        // setForProduct needs both the camera and the frame processor, so it runs only after they
        // are built.
        try {
            setForProduct(Settings.getStartupProduct(getActivity()));
        } catch (IOException exception) {
            exception.printStackTrace();
            new AlertDialog
                    .Builder(getActivity())
                    .setMessage(getString(R.string.file_loading_error))
                    .setPositiveButton(R.string.ok, (dialog, which) -> getActivity().finish())
                    .show();
        } catch (CameraAccessException exception) {
            exception.printStackTrace();
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.camera_access_error))
                    .setPositiveButton(R.string.ok, (dialog, which) -> getActivity().finish())
                    .show();
        }
        // The status is set without notifying the listener, and it is set even when product setup
        // failed above.
        detectionStatus = AvDetectorStatus.detectingQr;
    }

    /**
     * Adds a positive-detection listener only when the notification setting is BEEP_AND_MESSAGE.
     * Otherwise positive detections raise no event here and CG results come only from
     * stopCgDetection. It is called once from prepareFrameProcessor.
     */
    private void startEngine() {
        if (Settings.getPositiveNotification(getActivity()) == Settings.PositiveNotification.BEEP_AND_MESSAGE) {
            frameProcessor.addPositiveDetectionListener(frameProcessor -> {
                // Detection stops before the SNR check. A result below thresholdSnr therefore ends
                // detection without any event reaching the listener.
                stopDetection();
                float snr = frameProcessor.getResult().getPatternDetectionResult().getBestCrossCorrelation().getSnr().getValue();
                if(snr >= frameProcessor.thresholdSnr) {
                    // The result is built and the listener called on the UI thread, because this
                    // callback may run on the detection thread.
                    getActivity().runOnUiThread(() -> {
                        AvDetectionResult result = new AvDetectionResult(snr, frameProcessor.getCroppedImage().toBitmap());
                        result.outcome = "Authentic";
                        onEventListener.cgDetected(result);
                        detectionStatus = AvDetectorStatus.none;
                        onEventListener.statusChanged(detectionStatus);
                    });
                }
            });
        }
    }

    private void prepareOrientationManager() {
        // When rotation is not requested, orientationManager stays null, and onDestroyView checks
        // for that.
        if (Settings.isRotationRequested(getActivity())) {
            ArrayList<View> rotatingViews = new ArrayList<>();
            // focusingMessage is null unless it was requested for a live camera.
            if (focusingMessage != null)
                rotatingViews.add(focusingMessage);
            orientationManager = new OrientationManager(getActivity(), rotatingViews);
            orientationManager.enable();
        }
    }

    private void preparePreview() {
        // When captures are loaded instead of shot, the preview stays null and no camera is built.
        // Later code relies on that by checking camera for null.
        if (!Settings.isCaptureLoadingRequested(getActivity())) {
            preview = getView().findViewById(R.id.preview);
            preview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the camera only for live capture. The surface callback is added to the holder that is
     * then passed to StandardCamera.
     */
    private void prepareCamera() throws CameraAccessException {
        if (!Settings.isCaptureLoadingRequested(getActivity())) {
            Dimensions captureDimensions = Settings.getCaptureDimensions(getActivity());
            preview.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) { }

                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                    // Only a surface exactly 1920 wide gets the fixed scale and shift. Every other
                    // width keeps the default layout.
                    if (width == 1920) {
                        preview.setScaleX(2.0f);
                        preview.setScaleY(2.0f);
                        preview.setTranslationX(700f);
                        preview.setTranslationY(-275f);
                    }
                }

                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) { }
            });
            camera = new StandardCamera(getActivity(), captureDimensions, preview.getHolder());
            // From here on, every frame goes to onImageAvailable.
            camera.setOnImageAvailableListener(this);
        }
    }

    private void prepareCapture() {
        // captureWidth and captureHeight stay 0 and capture stays null when captures are loaded.
        if (!Settings.isCaptureLoadingRequested(getActivity())) {
            Dimensions captureDimensions =
                    Settings.getCaptureDimensions(getActivity());
            captureWidth = captureDimensions.getWidth();
            captureHeight = captureDimensions.getHeight();
            capture =
                    ByteBuffer.allocateDirect(
                            captureDimensions.getWidth() * captureDimensions.getHeight());
        }
    }

    private void prepareAssetManager() {
        assetManager = new AssetManager(getActivity());
    }

    private void prepareFrameProcessor() {
        // Needs assetManager, so prepareAssetManager must run first.
        frameProcessor = new FrameProcessor(getActivity(), assetManager);
        startEngine();
    }

    private void prepareFocusingMessage() {
        // The message is looked up only for a live camera, which matches startDetection: it adds
        // the message as an autofocus listener only when camera is non-null.
        if (!Settings.isCaptureLoadingRequested(getActivity()))
            if (Settings.isFocusingMessageRequested(getActivity())) {
                focusingMessage = getView().findViewById(R.id.focusing_message);
            }
    }

    /**
     * With null dimensions the display stays hidden and null is returned, which leaves that slot
     * of the detector's pixel arrays empty. Otherwise it shows the view, gives it an ARGB bitmap,
     * registers it as a detection listener and returns a pixel array of width*height ints, so
     * 256x256 gives 65,536.
     */
    private int[] prepareDetectionImageDisplay(int viewId, Dimensions displayDimensions) {
        if (displayDimensions != null) {
            DetectionImage detectionImage = getView().findViewById(viewId);
            detectionImage.setVisibility(View.VISIBLE);
            Bitmap bitmap =
                    Bitmap.createBitmap(
                            displayDimensions.getWidth(),
                            displayDimensions.getHeight(),
                            Bitmap.Config.ARGB_8888);
            int[] pixels = new int[displayDimensions.getWidth() * displayDimensions.getHeight()];
            detectionImage.setImageBitmap(bitmap);
            frameProcessor.addDetectionListener(detectionImage);
            return pixels;
        }
        return null;
    }

    /**
     * Each display slot is filled only when its display setting is on. Compensation arrays exist
     * only when compensation is requested for the CAPTURE image type, and the other slots are
     * passed as null.
     */
    private Detector.DetectionPixelArrays prepareDetectionImagesDisplay(String product) {
        boolean compensationRequested =
                Settings.isCompensationRequested(
                        getActivity(), product, ProcessedImageType.CAPTURE);
        Detector.CompensationPixelArrays compensationPixelArrays =
                compensationRequested
                        ? new Detector.CompensationPixelArrays(
                        prepareDetectionImageDisplay(
                                R.id.autocorrelation,
                                Settings.isCaptureAutocorrelationDisplayRequested(
                                        getActivity())
                                        ? Settings
                                        .getCaptureAutocorrelationDisplayDimensions(
                                                getActivity(), product)
                                        : null),
                        prepareDetectionImageDisplay(
                                R.id.transformed_image,
                                Settings.isCaptureTransformedImageDisplayRequested(
                                        getActivity())
                                        ? Settings
                                        .getCaptureTransformedImageDisplayDimensions(
                                                getActivity(), product)
                                        : null))
                        : null;
        Detector.InputImagePreprocessingPixelArrays inputImagePreprocessingPixelArrays =
                new Detector.InputImagePreprocessingPixelArrays(
                        null,
                        null,
                        prepareDetectionImageDisplay(
                                R.id.filtered_image,
                                Settings.isCaptureFilteredImageDisplayRequested(getActivity())
                                        ? Settings.getCaptureFilteredImageDisplayDimensions(
                                        getActivity(), product)
                                        : null),
                        compensationPixelArrays);
        Detector.PatternDetectionPixelArrays patternDetectionPixelArrays =
                new Detector.PatternDetectionPixelArrays(
                        prepareDetectionImageDisplay(
                                R.id.cross_correlation,
                                Settings.isCrossCorrelationDisplayRequested(getActivity())
                                        ? Settings.getCrossCorrelationDisplayDimensions(
                                        getActivity(), product)
                                        : null));
        return new Detector.DetectionPixelArrays(
                null, inputImagePreprocessingPixelArrays, patternDetectionPixelArrays);
    }

    private void prepareInformationDisplay() {
        // The information view is shown and fed detection events only when the setting asks for
        // it.
        if (Settings.isInformationDisplayRequested(getActivity())) {
            InformationDisplay informationDisplay =
                    getView().findViewById(R.id.information);
            informationDisplay.setVisibility(View.VISIBLE);
            frameProcessor.addDetectionListener(informationDisplay);
        }
    }

    /**
     * Synchronized with onImageAvailable and the detection start and stop methods, so frame
     * handling doesn't interleave with the product change. The camera is reconfigured first, and
     * only for live capture.
     */
    private synchronized void setForProduct(String product)
            throws IOException, CameraAccessException {
        if (!Settings.isCaptureLoadingRequested(getActivity())) {
            camera.setForProduct(product);
        }
        Detector.DetectionPixelArrays detectionPixelArrays =
                prepareDetectionImagesDisplay(product);
        frameProcessor.setForProduct(product, detectionPixelArrays);
    }

    private boolean authenticating = false;

    /**
     * Calling this again while detecting does nothing. A flash failure is only logged, and
     * detection still starts.
     */
    private synchronized void startDetection() {
        if (!detect) {
            // Loaded captures have no camera.
            try {
                if (camera != null)
                    camera.setFlash(true);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            if (camera != null && Settings.isFocusingMessageRequested(getActivity())) {
                camera.addAutofocusMoveListener(focusingMessage);
            }
            // Resetting the QR counters and ratio makes the ratio reported by stopCgDetection
            // reflect only sightings made since this start.
            _trialsInsideQRCodeBounds = 0;
            _trialsOutsideQRCodeBounds = 0;
            _ratio = 0.0f;

            detect = true;
        }
    }

    /**
     * Undoes startDetection only if it was active, turning the flash off and removing the focusing
     * listener.
     */
    private synchronized void stopDetection() {
        if (authenticating) {
            authenticating = false;
        }
        if (detect) {
            detect = false;
            try {
                if (camera != null)
                    camera.setFlash(false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            if (camera != null && Settings.isFocusingMessageRequested(getActivity())) {
                camera.removeAutofocusMoveListener(focusingMessage);
            }
        }
    }

    /**
     * Lets onPause tear down only what a successful onResume started, since onResume starts
     * nothing without camera permission.
     */
    private boolean cameraResumed = false;

    @Override
    public void onPause() {
        super.onPause();
        if (cameraResumed) {
            try {
                // The detection thread is stopped and joined before the camera pauses, so
                // frame-processing tasks already queued finish first.
                stopBackgroundThread(detectionHandler);
                if (!Settings.isCaptureLoadingRequested(getActivity()) && camera != null) {
                    stopDetection();
                    camera.pause();
                }
                cameraResumed = false;
            } catch (InterruptedException exception) {
                throw new RuntimeException(exception);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without camera permission, no thread is started and the camera is not resumed.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            detectionHandler = startBackgroundThread("Detection");
            // Clearing the flag keeps a decode that was pending across the pause from blocking QR
            // decoding after resume.
            processQR = false;
            try {
                if (!Settings.isCaptureLoadingRequested(getActivity())) {
                    if (camera != null)
                        camera.resume();
                }
                cameraResumed = true;
            } catch (CameraAccessException | InterruptedException exception) {
                throw new RuntimeException(exception);
            }
        }
    }

    /**
     * Disables the orientation listener that prepareOrientationManager enabled for this view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The orientation listener was enabled for this view.
        if (orientationManager != null)
            orientationManager.disable();
    }

    /**
     * Each call makes a new thread, and onPause ends it through stopBackgroundThread.
     */
    private Handler startBackgroundThread(String threadName) {
        HandlerThread backgroundThread = new HandlerThread(threadName);
        backgroundThread.start();
        return new Handler(backgroundThread.getLooper());
    }

    /**
     * quitSafely lets messages already due run before the looper ends, and join waits for the
     * thread to exit.
     */
    private void stopBackgroundThread(Handler backgroundHandler) throws InterruptedException {
        ((HandlerThread) backgroundHandler.getLooper().getThread()).quitSafely();
        ((HandlerThread) backgroundHandler.getLooper().getThread()).join();
    }


    /**
     * Both start true, so the first processed frame is asked to be saved. The single flag is
     * cleared after one processed frame, and each flag has its own lock.
     */
    private boolean singleDetectionSaveRequested = true,
            burstDetectionSaveRequested = true;
    private final ReentrantReadWriteLock singleDetectionSaveRequestLock = new ReentrantReadWriteLock();
    /**
     * Set by startCgDetection. While it is null, no frame is copied or processed.
     */
    private int[] indexTemplate = null;
    private AvDetectorStatus detectionStatus = AvDetectorStatus.none;

    /**
     * True between startDetection and stopDetection. Frames are processed only when it is true and
     * the status is detectingCg.
     */
    private boolean detect = false;
    private boolean detectQr = true;

    /**
     * Starts empty, so the first decoded value always counts as new. It is also put into the
     * result returned by stopCgDetection.
     */
    private String _lastUrlQR = "";
    private int _trialsInsideQRCodeBounds = 0;
    private int _trialsOutsideQRCodeBounds = 0;
    /**
     * Fraction of QR sightings inside bounds. It is kept at 0 until 50 sightings have been
     * counted.
     */
    private float _ratio = 0.0f;

    private final ReentrantReadWriteLock burstDetectionSaveRequestLock = new ReentrantReadWriteLock();

    /**
     * Synchronized on the fragment. acquireLatestImage drops older queued frames and returns null
     * when none is ready. The image must be closed at the end to free the reader's slot, so
     * nothing used later may point into its planes.
     */
    @Override
    public synchronized void onImageAvailable(ImageReader imageReader) {
        Image image;
        if ((image = imageReader.acquireLatestImage()) == null) {
            return;
        }

        ByteBuffer cgImageBytes = image.getPlanes()[0].getBuffer();
        // Only one QR decode is in flight at a time; frames arriving while one is pending skip QR
        // decoding but may still go to pattern detection. stopQrDetection stops decoding.
        if (!processQR && detectQr) {
            processQR = true;
            ByteBuffer yuvImageBuffer = AvDetectorHelper.imageToByteBuffer(image);
            // Resets the plane's position to 0 whatever the helper read, so capture.put below
            // copies the plane from its start.
            cgImageBytes.rewind();
            // The buffer is read as a YV12 image of the configured capture size with rotation 0,
            // so the helper's output must have that layout.
            qrDecoder.process(InputImage.fromByteBuffer(yuvImageBuffer, captureWidth, captureHeight, 0, ImageFormat.YV12))
                    .addOnSuccessListener(result -> {
                        if (result.size() > 0) {
                            // Only the first barcode found is used.
                            Barcode focusedBarcode = result.get(0);
                            String qrRawValue = focusedBarcode.getRawValue().trim();
                            Point[] cornerPoints = focusedBarcode.getCornerPoints();
                            if (!_lastUrlQR.equals(qrRawValue)) {
                                _lastUrlQR = qrRawValue;
                                // Convert and scale the frame only for a new QR code
                                RenderScript rs = RenderScript.create(getContext());
                                final Bitmap yuv_bitmap = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888);
                                Allocation in = Allocation.createFromBitmap(rs, yuv_bitmap);
                                // array() needs a heap-backed buffer from the helper. The input
                                // allocation is sized to its byte length.
                                Allocation out = Allocation.createSized(rs, Element.U8(rs), yuvImageBuffer.array().length);
                                out.copyFrom(yuvImageBuffer.array());
                                ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
                                yuvToRgbIntrinsic.setInput(out);
                                yuvToRgbIntrinsic.forEach(in);
                                in.copyTo(yuv_bitmap);
                                out.destroy();
                                in.destroy();
                                rs.destroy();
                                // Scales to a width of 600 and keeps the aspect ratio. Multiplying
                                // before the integer division keeps precision, so 1920x1080 gives
                                // 1080*600/1920 = 337.
                                Bitmap resized = Bitmap.createScaledBitmap(yuv_bitmap, 600, yuv_bitmap.getHeight()*600/yuv_bitmap.getWidth(), false);
                                yuv_bitmap.recycle();
                                getActivity().runOnUiThread(() -> {
                                    onEventListener.qrCodeDetected(qrRawValue, resized, cornerPoints);
                                });
                            } else {
                                getActivity().runOnUiThread(() -> {
                                    onEventListener.qrCodeDetected(qrRawValue, null, cornerPoints);
                                });
                            }
                            // Counts whether the code lies in the radius range. One counter has
                            // just gone up, so the divisor below is at least 1.
                            if (cornerPoints != null) {
                                if (AvDetectorHelper.qrCodeInRadiusRange(cornerPoints, 15, 8))
                                    _trialsInsideQRCodeBounds++;
                                else
                                    _trialsOutsideQRCodeBounds++;
                                _ratio = ((float) _trialsInsideQRCodeBounds) / ((_trialsOutsideQRCodeBounds + _trialsInsideQRCodeBounds));
                                // Below 50 sightings the ratio is forced to 0. For example, 30
                                // inside out of 40 gives 0, while 20 inside out of 60 gives about
                                // 0.333.
                                if(_trialsOutsideQRCodeBounds + _trialsInsideQRCodeBounds < 50) _ratio = 0.0f;
                                Log.d("QR", String.format("Ratio: %f", _ratio));
                            }
                        }
                    })
                    .addOnCompleteListener(task -> processQR = false)
                    .addOnFailureListener(e -> processQR = false);
        }
        if (detect && detectionStatus == AvDetectorStatus.detectingCg) {
            // tryLock fails while the detection thread holds the read lock for the previous frame.
            // That frame is dropped instead of blocking the camera callback or overwriting a
            // buffer still being processed.
            if (captureLock.writeLock().tryLock()) {
                try {
                    if (indexTemplate != null) {
                        // Copies the plane while the image is still open. The rewind resets the
                        // position so the detection thread reads from the start.
                        capture.put(cgImageBytes);
                        capture.rewind();
                        detectionHandler.post(() -> {
                            // The read lock stays held for the whole processing step, so no new
                            // frame is written into capture meanwhile.
                            captureLock.readLock().lock();
                            try {
                                singleDetectionSaveRequestLock.readLock().lock();
                                burstDetectionSaveRequestLock.readLock().lock();
                                frameProcessor.processCapture(
                                        capture,
                                        singleDetectionSaveRequested || burstDetectionSaveRequested,
                                        indexTemplate);
                                // The read locks must be released before the write lock is taken.
                                // ReentrantReadWriteLock cannot upgrade a read lock, so taking the
                                // write lock while holding a read lock would block forever.
                                burstDetectionSaveRequestLock.readLock().unlock();
                                singleDetectionSaveRequestLock.readLock().unlock();
                                singleDetectionSaveRequestLock.writeLock().lock();
                                // Clearing the flag makes a single save request apply to one
                                // processed frame only.
                                singleDetectionSaveRequested = false;
                                singleDetectionSaveRequestLock.writeLock().unlock();
                            } finally {
                                captureLock.readLock().unlock();
                            }
                        });
                    }
                } finally {
                    captureLock.writeLock().unlock();
                }
            }
        }
        // After this, cgImageBytes no longer refers to valid frame data.
        image.close();
    }

    /**
     * The camera thread holds the write lock while filling capture, and the detection thread holds
     * the read lock while processing it.
     */
    private final ReentrantReadWriteLock captureLock = new ReentrantReadWriteLock();

    private void showPermissionRationale() {
        // The dialog is built once and reused. It can't be cancelled, and its OK button asks again
        // for the camera permission only.
        if (permissionRationaleDialog == null) {
            permissionRationaleDialog =
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.permission_denied)
                            .setMessage(R.string.permission_rationale)
                            .setCancelable(false)
                            .setPositiveButton(
                                    R.string.ok,
                                    (dialogInterface, i) ->
                                            requestPermissions(
                                                    new String[] {Manifest.permission.CAMERA},
                                                    PERMISSION_REQUEST_CODE))
                            .create();
        }
        permissionRationaleDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean skipLocationPermission = true;
        // The location permission is asked for only on the first start. The flag is cleared at
        // once, whatever the user later answers.
        if (prefs.getBoolean("firstrun", true)) {
            // The location permission is only asked for on the first run
            skipLocationPermission = false;
            prefs.edit().putBoolean("firstrun", false).apply();
        }
        List<String> permissionsToRequest = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && !skipLocationPermission) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Storage permission is needed only when captures are loaded or detections are saved.
        if ((Settings.isCaptureLoadingRequested(getActivity())
                || Settings.isDetectionSavingOnClickRequested(getActivity())
                || Settings.isDetectionBurstSavingRequested(getActivity()))
                && ActivityCompat.checkSelfPermission(
                getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // One rationale covers all missing permissions when any of them calls for it. Otherwise
        // all of them are requested in one call.
        if (permissionsToRequest.size() > 0) {
            if (shouldShowRequestPermissionRationale(permissionsToRequest)) {
                showPermissionRationale();
            } else {
                requestPermissions(
                        permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                        PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                List<String> permissionsToRequest = new ArrayList<>();
                for (int p = 0; p < permissions.length; p++) {
                    // A denied location permission is ignored, and only the other denials lead to
                    // a dialog.
                    if (grantResults[p] == PackageManager.PERMISSION_DENIED && !permissions[p].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        permissionsToRequest.add(permissions[p]);
                    }
                }
                if (permissionsToRequest.size() > 0) {
                    if (shouldShowRequestPermissionRationale(permissionsToRequest)) {
                        showPermissionRationale();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.permission_denied)
                                .setMessage(R.string.permission_rationale)
                                .setCancelable(false)
                                .setPositiveButton(
                                        R.string.app_settings,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                intent.setAction(
                                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.setData(
                                                        Uri.fromParts(
                                                                "package",
                                                                getActivity().getPackageName(),
                                                                null));
                                                startActivity(intent);
                                            }
                                        })
                                .show();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returns true as soon as any listed permission calls for a rationale, and false for an empty
     * list.
     */
    private boolean shouldShowRequestPermissionRationale(List<String> permissions) {
        for (String p : permissions) {
            if (shouldShowRequestPermissionRationale(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * stopCgDetection uses a strict greater-than against this value. Exactly 0.2 is graded
     * Impossible, and so is any session with fewer than 50 sightings, since the ratio stays 0.
     */
    private float RATIO_IN_QR_BOUNDS_FOR_SUSPECT = 0.2f;

    @Override
    public void startQrDetection() {
        detectQr = true;
        detectionStatus = AvDetectorStatus.detectingQr;
        onEventListener.statusChanged(detectionStatus);
    }

    @Override
    public void stopQrDetection() {
        processQR = false;
        detectQr = false;
        detectionStatus = AvDetectorStatus.none;
        onEventListener.statusChanged(detectionStatus);
    }

    @Override
    public void startCgDetection(String product) {
        frameProcessor.reset();
        indexTemplate = frameProcessor.getIndexTemplate(product);
        startDetection();
        detectionStatus = AvDetectorStatus.detectingCg;
        onEventListener.statusChanged(detectionStatus);
    }

    @Override
    public AvDetectionResult stopCgDetection() {
        stopDetection();
        detectionStatus = AvDetectorStatus.none;
        onEventListener.statusChanged(detectionStatus);

        AvDetectionResult result = new AvDetectionResult(frameProcessor.getBestSnr(), frameProcessor.getBestCrop(), _lastUrlQR);
        if(_ratio > RATIO_IN_QR_BOUNDS_FOR_SUSPECT) {
            result.outcome = "Suspect";
        } else {
            result.outcome = "Impossible";
        }
        result.ratioQR = _ratio;
        return result;
    }

    /**
     * Used without null checks by the mode methods and by the QR and positive-detection callbacks,
     * so it must be set before detection starts.
     */
    private AvDetector.OnEventListener onEventListener;

    @Override
    public void setOnEventListener(AvDetector.OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

}
