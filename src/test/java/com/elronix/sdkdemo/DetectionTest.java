/*
 * Feeds synthetic camera frames to the detector fragment of a freshly launched main activity and
 * checks how it reacts. A known shop's QR starts pattern detection and tilted codes show a rotate
 * hint. A matching pattern shows the positive notifier, another shop's pattern ends as impossible
 * after ten seconds, and unknown codes show the wrong-QR popup. Private state such as
 * detectionStatus, indexTemplate and the notifiers is read by reflection, so renaming those fields
 * breaks these tests.
 */
package com.elronix.sdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.elronix.host.Host;
import com.elronix.sdk.detector.AvDetectorFragment;
import com.elronix.sdk.detector.AvDetectorStatus;
import com.elronix.sdkdemo.notification.ResultNotifier;
import com.total.ms.totalacf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    /**
     * Its id ends in AV. The variant ending in ZZ in the last test counts as an unknown shop.
     */
    private static final String AV = "https://qr.example/?id=00ABCDEFAV";
    private Activity main;
    private AvDetectorFragment fragment;

    @Before
    public void launch() throws Exception {
        main = Host.launch();
        fragment = Host.fragment(main);
    }

    private ResultNotifier notifier(String field) {
        return ReflectionHelpers.getField(main, field);
    }

    private AvDetectorStatus status() {
        return ReflectionHelpers.getField(fragment, "detectionStatus");
    }

    private void scan(byte[] frame) throws InterruptedException {
        Host.frame(fragment, frame);
        // Waiting until processQR reads false, rather than sleeping for a fixed time, lets the
        // assertions run as soon as the fragment is done with the frame. The field must hold a
        // Boolean for the cast.
        Host.waitFor(() -> !(Boolean) ReflectionHelpers.getField(fragment, "processQR"));
    }

    @Test
    public void aKnownShopStartsPatternDetectionWithItsTemplatesAndTheCountdown() throws Exception {
        scan(Host.qrFrame(AV, 500, 500, 136, 0));

        assertEquals(AvDetectorStatus.detectingCg, status());
        // Template index 0 is the one AV uses, as MainScreenTest also finds through
        // getIndexTemplate("AV").
        assertArrayEquals(new int[]{0}, ReflectionHelpers.getField(fragment, "indexTemplate"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.counter).getVisibility());
        assertFalse(notifier("wrongQRNotifier").isVisible());
    }

    @Test
    public void aTiltedQrWhileDetectingShowsTheRotateHintForAboutASecond() throws Exception {
        String ic = "https://qr.example/?id=00ABCDEFIC";
        scan(Host.qrFrame(ic, 500, 500, 136, 0));
        // The IC shop selects template index 2, unlike AV's 0.
        assertArrayEquals(new int[]{2}, ReflectionHelpers.getField(fragment, "indexTemplate"));
        ImageView hint = main.findViewById(R.id.rotate_image);

        // A tilt of -20 shows the rotate-left image and +20 the rotate-right one.
        scan(Host.qrFrame(ic, 500, 500, 136, -20));
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(R.drawable.rotate_left_256, shadowOf(hint.getDrawable()).getCreatedFromResId());

        scan(Host.qrFrame(ic, 500, 500, 136, 20));
        assertEquals(R.drawable.rotate_right_256, shadowOf(hint.getDrawable()).getCreatedFromResId());
        // After 1.3 s of real time the hint must still be visible. A failure here means it was
        // hidden off the UI thread, while the hiding has to wait until Host.waitFor below lets the
        // main looper run.
        Thread.sleep(1300);
        assertEquals("hidden off the UI thread", View.VISIBLE, hint.getVisibility());
        Host.waitFor(() -> hint.getVisibility() == View.INVISIBLE);

        // An upright code afterwards leaves the hint hidden.
        scan(Host.qrFrame(ic, 500, 500, 136, 0));
        assertEquals(View.INVISIBLE, hint.getVisibility());

        // Destroying the activity must cancel its timer. Timer.schedule throws
        // IllegalStateException on a cancelled timer, which is the exception the assertion
        // expects.
        Host.controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> ((Timer) ReflectionHelpers.getField(main, "myTimer")).schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void theProductsPatternIsAuthentic() throws Exception {
        scan(Host.qrFrame(AV, 500, 500, 136, 0));
        ResultNotifier positive = notifier("positiveNotifier");

        // The second frame carries the 10_5pc_80um_1 pattern, which counts as authentic for AV
        // here. The result shows up asynchronously, hence the waitFor.
        scan(Host.withPattern(Host.qrFrame(AV, 500, 500, 136, 0), "10_5pc_80um_1.pgm"));
        Host.waitFor(positive::isVisible);

        Object soundManager = ReflectionHelpers.getField(positive, "soundManager");
        // The sound is checked through the SoundPool shadow of the notifier's soundManager, and
        // both are private fields.
        assertTrue(shadowOf((android.media.SoundPool) ReflectionHelpers.getField(soundManager, "soundPool")).wasResourcePlayed(R.raw.video_game_gain_coin));
        positive.findViewById(R.id.result_dialog_button).performClick();
        assertFalse(positive.isVisible());

        // After dismissing the result, the next QR frame starts detection again.
        scan(Host.qrFrame(AV, 500, 500, 136, 0));
        assertEquals(AvDetectorStatus.detectingCg, status());
    }

    @Test
    public void stoppedQrDetectionDecodesNothingUntilStartedAgain() throws Exception {
        // With QR detection stopped, the frame is ignored: the status stays none and the countdown
        // stays hidden until startQrDetection.
        fragment.stopQrDetection();
        scan(Host.qrFrame(AV, 500, 500, 136, 0));
        assertEquals(AvDetectorStatus.none, status());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.counter).getVisibility());

        fragment.startQrDetection();
        scan(Host.qrFrame(AV, 500, 500, 136, 0));
        assertEquals(AvDetectorStatus.detectingCg, status());
    }

    @Test
    public void eachRunStartsWithoutTheLastRunsQrRatioAndRunsWithoutACamera() {
        // A leftover ratio of 0.5 and a null camera must not prevent startCgDetection. Stopping at
        // once then reports the outcome Impossible.
        ReflectionHelpers.setField(fragment, "_ratio", 0.5f);
        ReflectionHelpers.setField(fragment, "camera", null);
        fragment.startCgDetection("AV");
        assertEquals(AvDetectorStatus.detectingCg, status());
        assertEquals("Impossible", fragment.stopCgDetection().outcome);
    }

    @Test
    public void anotherShopsPatternEndsImpossibleAfterTenSecondsWithHelp() throws Exception {
        scan(Host.qrFrame(AV, 500, 500, 136, 0));
        scan(Host.withPattern(Host.qrFrame(AV, 500, 500, 136, 0), "TTL-VOJ-SOL-006_1.pgm"));
        Host.waitFor(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "frameProcessor"), "bestResult") != null);

        // idleFor moves the main looper's clock 10 s ahead and runs the tasks due in that span.
        // The run therefore ends without real waiting, once frameProcessor holds a best result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        ResultNotifier negative = notifier("negativeNotifier");
        assertTrue(negative.isVisible());
        // The negative notifier asks for better alignment, and help is shown alongside it.
        assertEquals(main.getString(R.string.betteralign), ((android.widget.TextView) negative.findViewById(R.id.result_dialog2_message)).getText().toString());
        assertTrue(notifier("helpNotifier").isVisible());
        assertEquals(AvDetectorStatus.none, status());
    }

    @Test
    public void anUnknownShopOrAnotherTextShowsTheWrongQrPopup() throws Exception {
        ResultNotifier wrongQr = notifier("wrongQRNotifier");
        // Both a ZZ shop code and plain text count as wrong. The help button closes the popup and
        // opens help, and help is closed again before the next text.
        for (String text : new String[]{"https://qr.example/?id=00ABCDEFZZ", "Hello, world"}) {
            scan(Host.qrFrame(text, 500, 500, 136, 0));
            assertTrue(text, wrongQr.isVisible());
            assertEquals(View.INVISIBLE, main.findViewById(R.id.counter).getVisibility());
            wrongQr.findViewById(R.id.wrongqr_dialog_button_help).performClick();
            assertFalse(wrongQr.isVisible());
            assertTrue(notifier("helpNotifier").isVisible());
            notifier("helpNotifier").findViewById(R.id.help_dialog_button).performClick();
        }
    }
}
