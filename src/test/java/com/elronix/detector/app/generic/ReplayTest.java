/*
 * Tests that PGM captures under AuthenticityCheck/captures are found, replayed and saved, and that
 * Saver keeps single and burst detections. Captures are written with PgmImage into the emulated
 * external storage. LoadedCaptureProcessor lists them through FileManager and runs each one
 * through a FrameProcessor from a main-looper Handler. Saver writes one folder under
 * saved/captures, holding an information.csv row per capture and a sub-folder of PNG images per
 * capture.
 */
package com.elronix.detector.app.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.elronix.detector.app.generic.output.Progress;
import com.elronix.detector.app.generic.saving.Saver;
import com.elronix.detector.library.PgmImage;
import com.elronix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
    /**
     * Root under which captures are read from "captures" and saves appear in "saved/captures".
     */
    private final File data = new File(Environment.getExternalStorageDirectory(), "AuthenticityCheck");

    /**
     * Creates any missing parent folders, so captures can be placed in subfolders.
     */
    private static void write(File file, byte[] pixels, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            new PgmImage(pixels, width, height).save(out);
        }
    }

    private File[] saved() {
        File[] folders = new File(data, "saved/captures").listFiles();
        // listFiles guarantees no order, so the folders are sorted by name to make indexing
        // repeatable.
        Arrays.sort(folders);
        return folders;
    }

    @Test
    public void loadedCapturesAreDetectedAndSavedWithOneCsvRowEach() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileManager files = new FileManager(activity);
        // Nothing has been written yet, so no capture files are found.
        assertEquals(0, files.getCaptureFiles().size());
        File captures = new File(data, "captures");
        write(new File(captures, "a.pgm"), Host.withPattern(Host.qrFrame(OutputsTest.AV, 500, 500, 136, 0), "10_5pc_80um_1.pgm"), Host.WIDTH, Host.HEIGHT);
        write(new File(captures, "sub/b.pgm"), Host.withPattern(Host.qrFrame(OutputsTest.AV, 500, 500, 136, 0), "TTL-VOJ-SOL-006_1.pgm"), Host.WIDTH, Host.HEIGHT);
        // A PGM of the wrong size and a non-PGM file sit beside two full-size captures, one of
        // them in a subfolder.
        write(new File(captures, "sub/small.pgm"), new byte[100 * 100], 100, 100);
        Files.write(new File(captures, "notes.txt").toPath(), "not a capture".getBytes());
        FrameProcessor frameProcessor = OutputsTest.processor(activity, new ArrayList<>());
        Progress progress = new Progress(activity);
        activity.setContentView(progress);
        LoadedCaptureProcessor replay = new LoadedCaptureProcessor(activity, files, frameProcessor, new Saver(activity, files));

        // Three captures are loaded: the .txt file is skipped, but the 100×100 PGM is still
        // listed.
        assertEquals(3, replay.loadCaptures());
        // Progress is set for two frames and only listens after loading. The two full-size
        // captures take it to "2 of 2".
        progress.initialize(2);
        assertEquals("0 of 2", progress.getText().toString());
        frameProcessor.addDetectionListener(progress);
        replay.processCaptures(new Handler(Looper.getMainLooper()));
        Host.idle();

        assertEquals("2 of 2", progress.getText().toString());
        File folder = saved()[0];
        List<String> rows = Files.readAllLines(new File(folder, "information.csv").toPath());
        assertEquals(activity.getString(com.total.ms.totalacf.R.string.logged_information_headers), rows.get(0));
        // A header plus one row for each of the two full-size captures makes three lines.
        assertEquals(3, rows.size());
        String a = new File(captures, "a.pgm").getCanonicalPath();
        // Rows may come in either order, so the one starting with a.pgm's canonical path is
        // picked.
        String row = rows.get(1).startsWith(a) ? rows.get(1) : rows.get(2);
        // After the path come true, true, SUCCEEDED, POSITIVE, 0, 0, a decimal number, 8, 8, the
        // pattern name and 0, 0.
        assertTrue(row, row.matches(java.util.regex.Pattern.quote(a) + ",true,true,SUCCEEDED,POSITIVE,0,0,[0-9.]+,8,8,10_5pc_80um_1.pgm,0,0"));
        // Each capture's folder is named by its path below captures, sub/b.pgm here, and holds
        // these seven non-empty PNGs.
        for (String image : new String[]{"input", "cropped", "resized", "filtered", "autocorrelation", "transformed", "cross_correlation"}) {
            assertTrue(image, new File(folder, "sub/b.pgm/" + image + ".png").length() > 0);
        }

        try {
            // The private loader is called through reflection, which wraps the failure. The size
            // message is therefore read from the cause.
            ReflectionHelpers.callInstanceMethod(replay, "loadAndProcessCapture", ClassParameter.from(File.class, new File(captures, "sub/small.pgm")));
            throw new AssertionError("a capture of the wrong size was processed");
        } catch (RuntimeException e) {
            // The 100×100 file is rejected against the 1280×960 frame size.
            assertEquals("Invalid capture size 100x100, expected 1280x960", e.getCause().getMessage());
        }
    }

    @Test
    public void singleSavingSavesTheNextDetectionAndBurstSavingThoseOverTheThreshold() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameProcessor frameProcessor = OutputsTest.processor(activity, new ArrayList<>());
        Saver saver = new Saver(activity, new FileManager(activity));
        frameProcessor.addDetectionListener(saver);
        ByteBuffer authentic = OutputsTest.capture("10_5pc_80um_1.pgm"), other = OutputsTest.capture("TTL-VOJ-SOL-006_1.pgm");
        int[] av = {0};

        // Arms one save: only the first of the two negative frames is kept, giving one folder.
        saver.saveSingleDetection();
        for (ByteBuffer capture : new ByteBuffer[]{other, other}) {
            frameProcessor.processCapture(capture, false, av);
            Thread.sleep(5);
        }
        assertEquals(1, saved().length);
        // A live frame's row starts with Camera instead of a file path, and its second field is
        // false.
        assertTrue(Files.readAllLines(new File(saved()[0], "information.csv").toPath()).get(1).startsWith("Camera,false,"));

        // With threshold 8, each authentic frame is saved and the other frame is not, so two
        // folders are added to the first one.
        saver.startBurstSaving(8f);
        for (ByteBuffer capture : new ByteBuffer[]{authentic, other, authentic}) {
            frameProcessor.processCapture(capture, false, av);
            Thread.sleep(5);
        }
        assertEquals(3, saved().length);
        // Once burst saving stops, even an authentic frame adds no folder.
        saver.stopBurstSaving();
        frameProcessor.processCapture(authentic, false, av);
        assertEquals(3, saved().length);
    }
}
