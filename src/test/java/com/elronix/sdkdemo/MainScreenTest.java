/*
 * Launches the app through Host and checks its starting state. FullscreenActivity is the main
 * screen and its detector fragment has a preview view. The frame processor uses an SNR threshold
 * of 8 and template 0 for AV, and detection starts by scanning for QR codes.
 */
package com.elronix.sdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.elronix.detector.app.generic.FrameProcessor;
import com.elronix.host.Host;
import com.elronix.sdk.detector.AvDetectorFragment;
import com.elronix.sdk.detector.AvDetectorStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void startsTheDetectorForTheStartupProductAndScansForQrCodes() throws Exception {
        Activity main = Host.launch();

        assertEquals(FullscreenActivity.class, main.getClass());
        AvDetectorFragment fragment = Host.fragment(main);
        assertNotNull(fragment.getView().findViewById(com.total.ms.totalacf.R.id.preview));
        FrameProcessor frameProcessor = ReflectionHelpers.getField(fragment, "frameProcessor");
        // A delta of 0 demands exactly 8.0.
        assertEquals(8.0f, frameProcessor.thresholdSnr, 0);
        assertArrayEquals(new int[]{0}, frameProcessor.getIndexTemplate("AV"));
        assertEquals(AvDetectorStatus.detectingQr, ReflectionHelpers.getField(fragment, "detectionStatus"));
    }
}
