package com.elronix.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elronix.sdkdemo.notification.ResultNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import bmsserver.BmsServer;

/**
 * The start (README): starts the BMS stand-in, does the host's part (camera, permission, launch, connectivity,
 * running the started services) and prints what the main screen shows. Run it with
 * mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        BmsServer server = BmsServer.start(BmsServer.PORT);
        Activity main = Host.launch();
        Host.connectivity(true);
        // Peeking leaves the queue as it is, so the loop relies on Host.runService to take each
        // service off. It keeps going while services started by earlier ones are still queued.
        while (org.robolectric.Shadows.shadowOf(Host.app()).peekNextStartedService() != null) {
            Host.runService();
        }
        System.out.println("Started " + main.getClass().getSimpleName() + ", showing:");
        print(main.getWindow().getDecorView(), "  ");
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            System.out.println("  dialog: " + org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        View root = main.getWindow().getDecorView();
        // Math.max keeps each side at least 1, since Bitmap.createBitmap rejects a zero width or
        // height, which a decor view without a layout reports.
        Bitmap screenshot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screenshot));
        // The absolute path makes the printed location independent of the working directory.
        File file = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        server.stop();
    }

    /** Visible texts and the notifiers that are shown. */
    private static void print(View view, String indent) {
        // Skips hidden views together with their whole subtree, and any view pushed fully off the
        // left edge. With translationX -300 and right 250 the sum is -50, so a slid-out menu is
        // not printed.
        if (view.getVisibility() != View.VISIBLE || view.getTranslationX() + view.getRight() <= 0) return;
        if (view instanceof ResultNotifier) {
            // A hidden notifier ends the walk for its subtree. A shown one is listed by class name
            // and its children are still visited below.
            if (!((ResultNotifier) view).isVisible()) return;
            System.out.println(indent + "shown: " + view.getClass().getSimpleName());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
