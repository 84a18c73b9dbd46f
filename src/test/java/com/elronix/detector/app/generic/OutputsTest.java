/*
 * Robolectric tests of what the detector shows. A FrameProcessor is set up for product "cg" with
 * display views as its detection listeners. It receives synthetic captures, and the text panel and
 * images must reflect each result. processor and capture are shared with ReplayTest. Other tests
 * check that the fragment's focusing message follows the camera's autofocus callbacks, and that
 * OrientationManager turns views by quarter turns.
 */
package com.elronix.detector.app.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.elronix.detector.app.generic.output.Autocorrelation;
import com.elronix.detector.app.generic.output.CrossCorrelation;
import com.elronix.detector.app.generic.output.DetectionImage;
import com.elronix.detector.app.generic.output.FilteredImage;
import com.elronix.detector.app.generic.output.InformationDisplay;
import com.elronix.detector.app.generic.output.TransformedImage;
import com.elronix.detector.app.generic.resources.AssetManager;
import com.elronix.detector.library.Detector;
import com.elronix.host.Host;
import com.elronix.sdk.detector.AvDetectorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutputsTest {
    /**
     * QR text used in every synthetic frame, here and in ReplayTest.
     */
    static final String AV = "https://qr.example/?id=00ABCDEFAV";

    /** A frame processor for the startup product, as the fragment sets it up, with every display array. */
    static FrameProcessor processor(Activity activity, List<DetectionImage> images) throws Exception {
        FrameProcessor frameProcessor = new FrameProcessor(activity, new AssetManager(activity));
        int[][] pixels = new int[4][];
        DetectionImage[] views = {new FilteredImage(activity), new CrossCorrelation(activity), new Autocorrelation(activity), new TransformedImage(activity)};
        // Filtered and transformed views are 64×64, cross-correlation and autocorrelation views
        // 17×17. Each pixel array has exactly its view's bitmap size.
        int[] sides = {64, 17, 17, 64};
        // Every view is both a detection listener and an entry in images, for the caller to
        // inspect.
        for (int i = 0; i < 4; i++) {
            pixels[i] = new int[sides[i] * sides[i]];
            views[i].setImageBitmap(Bitmap.createBitmap(sides[i], sides[i], Bitmap.Config.ARGB_8888));
            frameProcessor.addDetectionListener(views[i]);
            images.add(views[i]);
        }
        // Index order follows views: pixels[0] is the filtered array in preprocessing, and
        // pixels[2] and pixels[3] are the compensation pair (autocorrelation, transformed).
        // pixels[1] is the pattern-detection array (cross-correlation).
        frameProcessor.setForProduct("cg", new Detector.DetectionPixelArrays(null,
                new Detector.InputImagePreprocessingPixelArrays(null, null, pixels[0], new Detector.CompensationPixelArrays(pixels[2], pixels[3])),
                new Detector.PatternDetectionPixelArrays(pixels[1])));
        return frameProcessor;
    }

    static ByteBuffer capture(String pattern) throws Exception {
        // A 136-pixel QR code of AV with its top-left corner at (500, 500), in a mid-gray 1280×960
        // frame.
        byte[] frame = Host.qrFrame(AV, 500, 500, 136, 0);
        // A direct buffer rewound to 0 after the put, so the processor reads from the start. A
        // null pattern sends the bare QR frame.
        return ByteBuffer.allocateDirect(frame.length).put(pattern == null ? frame : Host.withPattern(frame, pattern)).rewind();
    }

    @Test
    public void theInformationAndTheDetectionImagesShowEachFrame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<DetectionImage> images = new ArrayList<>();
        FrameProcessor frameProcessor = processor(activity, images);
        InformationDisplay information = new InformationDisplay(activity);
        frameProcessor.addDetectionListener(information);
        activity.setContentView(information);

        Thread.sleep(510);
        frameProcessor.processCapture(capture("10_5pc_80um_1.pgm"), false, new int[]{0});
        // Input image of the positive result. The last assertion expects getBestCrop to still
        // return this same bitmap after a negative frame.
        Bitmap best = frameProcessor.getResult().getInputImage();
        // Listener updates are delivered on the main looper, so it is idled before the text is
        // read.
        Host.idle();
        String shown = information.getText().toString();
        assertTrue(shown, shown.startsWith("Succeeded: true\nValidation: true\nPreprocessing: SUCCEEDED\nDetection: POSITIVE"));
        assertTrue(shown, shown.contains("Pattern: 10_5pc_80um_1.pgm shifted (0, 0)"));
        for (DetectionImage image : images) {
            // Each view's private bitmap must differ between its corner and its centre, which
            // shows something was drawn into it.
            Bitmap bitmap = ReflectionHelpers.getField(image, "bitmap");
            assertNotEquals(image.getClass().getSimpleName(), bitmap.getPixel(0, 0), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }

        information.performClick();
        Thread.sleep(510);
        frameProcessor.processCapture(capture("TTL-VOJ-SOL-006_1.pgm"), false, new int[]{0});
        Host.idle();
        shown = information.getText().toString();
        // snr is the value between "SNR: " and " at", and max is everything after "Max SNR: ". For
        // example, "SNR: 3.1 at …" and "Max SNR: 3.1" give equal strings.
        String snr = shown.replaceAll("(?s).*\nSNR: ([^ ]+) at.*", "$1"), max = shown.replaceAll("(?s).*Max SNR: (.*)", "$1");
        assertTrue(shown, shown.contains("Detection: NEGATIVE") && snr.equals(max));
        // A later negative frame does not replace the best crop taken from the positive one.
        assertSame(best, frameProcessor.getBestCrop());
    }

    @Test
    public void theFocusingMessageFollowsAutofocusWhileDetecting() throws Exception {
        // Launches the app with the camera permission and feeds one QR frame through the
        // fragment's image listener.
        AvDetectorFragment fragment = Host.fragment(Host.launch());
        Host.frame(fragment, Host.qrFrame(AV, 500, 500, 136, 0));
        Host.idle();
        Camera camera = ReflectionHelpers.getField(fragment, "camera");
        FocusingMessage message = fragment.getView().findViewById(com.total.ms.totalacf.R.id.focusing_message);
        // The focusing message must be the only autofocus listener on the fragment's camera.
        assertEquals(List.of(message), camera.getAutofocusMoveListeners());
        for (var listener : camera.getAutofocusMoveListeners()) listener.autofocusStarted();
        assertEquals(View.VISIBLE, message.getVisibility());
        for (var listener : camera.getAutofocusMoveListeners()) listener.autofocusStopped();
        assertEquals(View.INVISIBLE, message.getVisibility());
    }

    @Test
    public void viewsTurnByQuarterTurnsTheShortWayRound() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        OrientationManager manager = new OrientationManager(activity, new ArrayList<>(List.of(view)));
        // Pairs of device orientation and expected view rotation. From 0 the view goes to -90, 90
        // gives -180, and 180 gives 90 rather than -270. -1, the unknown orientation, keeps the
        // previous 90, 270 gives 0, and 100 gives -180 like 90.
        int[][] turns = {{0, -90}, {90, -180}, {180, 90}, {-1, 90}, {270, 0}, {100, -180}};
        for (int[] turn : turns) {
            manager.onOrientationChanged(turn[0]);
            // Advances the main looper by 300 ms, so the view's rotation has settled before it is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals("device at " + turn[0], turn[1], view.getRotation(), 0);
        }
    }
}
