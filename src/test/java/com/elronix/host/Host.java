package com.elronix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.elronix.bms.ClientService;
import com.elronix.sdk.detector.AvDetectorFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * What the host does for the app in tests and in the start example: a camera, the permission, the launch, the frames.
 */
public class Host {
    public static final int WIDTH = 1280, HEIGHT = 960;

    /** The main activity's controller after a launch, for the host's later lifecycle steps. */
    public static ActivityController<? extends Activity> controller;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Activity launch() throws ClassNotFoundException {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        return launchAsked();
    }

    /** Adds camera "0", starts the launcher activity and the one its splash starts; the camera permission is as set. */
    public static Activity launchAsked() throws ClassNotFoundException {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf((CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo resolved = app().getPackageManager().resolveActivity(launcher, 0);
        Activity splash = Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        idle();
        return controller.get();
    }

    public static AvDetectorFragment fragment(Activity activity) {
        return (AvDetectorFragment) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in 10 s");
    }

    /** Runs the next service intent the app started, as the host would, and delivers its answer. */
    public static Intent runService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(ClientService.class, intent).create().handleIntent();
        idle();
        return intent;
    }

    /** The system's connectivity broadcast. */
    public static void connectivity(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info));
        idle();
    }

    /** Hands one gray frame to the fragment as the camera would: through an ImageReader and its listener. */
    public static void frame(AvDetectorFragment fragment, byte[] luminance) {
        FramePlanes.luminance = luminance;
        FramePlanes.width = WIDTH;
        ImageReader reader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(fragment, new Handler(Looper.getMainLooper()));
        Canvas canvas = reader.getSurface().lockCanvas(null);
        reader.getSurface().unlockCanvasAndPost(canvas);
        idle();
        reader.close();
    }

    /** A mid-gray frame with a QR code of the given text, size pixels wide, its top-left corner at (x, y) before it is turned by degrees about its centre. */
    public static byte[] qrFrame(String text, int x, int y, int size, double degrees) throws WriterException {
        byte[] frame = new byte[WIDTH * HEIGHT];
        java.util.Arrays.fill(frame, (byte) 128);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Collections.singletonMap(EncodeHintType.MARGIN, 0));
        double c = size / 2.0, cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        for (int j = -size; j < 2 * size; j++)
            for (int i = -size; i < 2 * size; i++) {
                double u = cos * (i - c) + sin * (j - c) + c, v = -sin * (i - c) + cos * (j - c) + c;
                if (u >= -8 && v >= -8 && u < size + 8 && v < size + 8)
                    frame[(y + j) * WIDTH + x + i] = (byte) (u >= 0 && v >= 0 && u < size && v < size && qr.get((int) u, (int) v) ? 0 : 255);
            }
        return frame;
    }

    /** Pastes the product's pattern asset, twice its size, centred on the capture POI (640, 300) of the settings. */
    public static byte[] withPattern(byte[] frame, String asset) throws Exception {
        byte[] pattern = new byte[64 * 64];
        try (InputStream in = app().getAssets().open("patterns/cg/" + asset)) {
            byte[] all = in.readAllBytes();
            System.arraycopy(all, all.length - pattern.length, pattern, 0, pattern.length);
        }
        for (int j = 0; j < 128; j++)
            for (int i = 0; i < 128; i++)
                frame[(300 - 64 + j) * WIDTH + 640 - 64 + i] = pattern[(j / 2) * 64 + i / 2];
        return frame;
    }
}
