package com.elronix.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.elronix.host.Host;
import com.elronix.sdk.detector.AvDetectorFragment;
import com.elronix.sdkdemo.notification.ResultNotifier;
import com.total.ms.totalacf.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import bmsserver.BmsServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private static final String AV = "https://qr.example/?id=00ABCDEFAV";
    /**
     * This is the content URI of the app's Authentication table, queried directly to see what
     * detection stored.
     */
    private static final Uri AUTHENTICATIONS = Uri.parse("content://com.total.ms.totalacf.bms.persistence.eventprovider/Authentication");
    private BmsServer server;
    private Activity main;

    @Before
    public void start() throws Exception {
        // A new server for each test; @After stops it so the port is free for the next one.
        server = BmsServer.start(BmsServer.PORT);
        main = Host.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns null unless the latest dialog exists and is still showing, so a dialog dismissed
     * earlier does not count.
     */
    private static String shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /** The connectivity broadcast, then the dispatcher and the installation as the host runs them. */
    private void register() {
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(main, "bms"), "userInformation"));
        Host.connectivity(true);
        // The first queued service must be GET_URLS and the next INSTALLATION; the assertions fail
        // if the host queues them in another order.
        assertTrue(Host.runService().getAction().endsWith("GET_URLS"));
        assertTrue(Host.runService().getAction().endsWith("INSTALLATION"));
    }

    private Cursor authentications() {
        return main.getContentResolver().query(AUTHENTICATIONS, new String[]{"_id", "Result"}, null, null, null);
    }

    @Test
    public void theStandInRefusesTheNewInstallationAndRetrySynchronizesAgain() throws Exception {
        assertNull(shownDialog());
        register();

        // After the refusal the app keeps its token, sets IsApplicationLocked and stores an
        // OfflinePeriod of 86400000 ms, which is 24 hours.
        assertEquals(main.getString(R.string.unauthorized), shownDialog());
        SharedPreferences data = main.getSharedPreferences(main.getString(R.string.preferences_name), Context.MODE_PRIVATE);
        assertTrue(data.getString("ApplicationToken", "").length() > 5);
        assertTrue(data.getBoolean("IsApplicationLocked", false));
        assertEquals(86400000L, data.getLong("OfflinePeriod", 0));
        assertTrue(main.getSharedPreferences("com.total.acf", Context.MODE_PRIVATE).contains("DeviceId"));

        // Retry runs GET_URLS again and then CHECK_STATUS instead of a second installation, and
        // the answer is still unauthorized.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(Host.runService().getAction().endsWith("GET_URLS"));
        assertTrue(Host.runService().getAction().endsWith("CHECK_STATUS"));
        assertEquals(main.getString(R.string.unauthorized), shownDialog());

        // With the server stopped and the dialogs reset, a new main activity still shows
        // unauthorized, so the lock survives without any server answer.
        server.stop();
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(FullscreenActivity.class).setup();
        assertEquals(main.getString(R.string.unauthorized), shownDialog());
    }

    @Test
    public void noConnectionOrNoDispatcherAsksForAConnection() {
        // Without connectivity the app asks for a connection. Retrying with the server stopped
        // queues GET_URLS again and shows the same request.
        Host.connectivity(false);
        assertEquals(main.getString(R.string.verify_connectivity), shownDialog());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        server.stop();
        ShadowAlertDialog.reset();
        assertTrue(Host.runService().getAction().endsWith("GET_URLS"));
        assertEquals(main.getString(R.string.verify_connectivity), shownDialog());
    }

    /** After the licence status arrived: the AV shop's QR code starts detection, then a frame with the given pattern. */
    private AvDetectorFragment detect(String pattern) throws Exception {
        register();
        AvDetectorFragment fragment = Host.fragment(main);
        Host.frame(fragment, Host.qrFrame(AV, 500, 500, 136, 0));
        // Host.idle lets the main looper finish handling the first frame's QR before the pattern
        // frame is sent.
        Host.idle();
        Host.frame(fragment, Host.withPattern(Host.qrFrame(AV, 500, 500, 136, 0), pattern));
        return fragment;
    }

    @Test
    public void anAuthenticResultIsStoredAndSentThenDeleted() throws Exception {
        detect("10_5pc_80um_1.pgm");
        ResultNotifier positive = ReflectionHelpers.getField(main, "positiveNotifier");
        Host.waitFor(positive::isVisible);

        int id;
        try (Cursor cursor = authentications()) {
            assertTrue(cursor.moveToFirst());
            // An authentic result is stored as a number with two decimals followed by the shop,
            // for example 12.34;Sample Vendor 01.
            assertTrue(cursor.getString(1), cursor.getString(1).matches("\\d+\\.\\d\\d;Sample Vendor 01"));
            id = cursor.getInt(0);
        }
        // The image file name is built from the row id, authentication_7.png for row 7.
        assertTrue(new File(main.getFilesDir(), "authentication_" + id + ".png").length() > 0);

        // Sending posts one event log whose JSON holds the Passed event, the shop and the QR text.
        // Slashes in the JSON appear escaped as \/, hence the replace.
        assertTrue(Host.runService().getAction().endsWith("SEND_AUTHENTICATION"));
        assertEquals(1, server.eventLogs.size());
        BmsServer.EventLog sent = server.eventLogs.get(0);
        assertTrue(sent.json, sent.json.contains("\"Event\":\"Passed\"") && sent.json.contains("\"Print shop\":\"Sample Vendor 01\"")
                && sent.json.contains("\"QR code\":\"" + AV.replace("/", "\\/") + "\""));
        assertTrue(sent.fileName.endsWith(".png") && sent.fileSize > 0);
        // Once the send succeeds, the row is gone.
        try (Cursor cursor = authentications()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void aNegativeResultIsKeptWhenTheServerIsDown() throws Exception {
        AvDetectorFragment fragment = detect("TTL-VOJ-SOL-006_1.pgm");
        // A negative result needs the ten-second timeout, so the looper is advanced only after
        // frameProcessor has its best result.
        Host.waitFor(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "frameProcessor"), "bestResult") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        int id;
        try (Cursor cursor = authentications()) {
            assertTrue(cursor.moveToFirst());
            // A negative row holds a six-decimal number, the shop, 1 and 0.000000, for example
            // 3.141593;Sample Vendor 01;1;0.000000. Its image is 600 pixels wide.
            assertTrue(cursor.getString(1), cursor.getString(1).matches("\\d+\\.\\d{6};Sample Vendor 01;1;0\\.000000"));
            id = cursor.getInt(0);
        }
        try (FileInputStream png = new FileInputStream(new File(main.getFilesDir(), "authentication_" + id + ".png"))) {
            assertEquals(600, BitmapFactory.decodeStream(png).getWidth());
        }

        // With the server down the send fails and the row stays.
        server.stop();
        assertTrue(Host.runService().getAction().endsWith("SEND_AUTHENTICATION"));
        try (Cursor cursor = authentications()) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void aWrongQrIsLoggedAsUnknown() throws Exception {
        register();
        // A text that is no shop QR is logged locally with the product Unknown, the invalid_qr
        // message as Result and the text as Url, and nothing reaches the server.
        Host.frame(Host.fragment(main), Host.qrFrame("Hello, world", 500, 500, 136, 0));
        Host.idle();
        try (Cursor cursor = main.getContentResolver().query(AUTHENTICATIONS, new String[]{"Product", "Result", "Url"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Unknown", cursor.getString(0));
            assertEquals(main.getString(R.string.invalid_qr), cursor.getString(1));
            assertEquals("Hello, world", cursor.getString(2));
        }
        assertFalse(server.eventLogs.size() > 0);
    }
}
