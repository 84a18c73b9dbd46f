/*
 * Exercises the main screen's side menu, its pages and the first-run flow. The menu button slides
 * the float menu in and out by translation, and each item shows a notifier with a bundled HTML
 * page or text. Quit starts the home screen. The first launch shows the terms and data protection
 * pages and asks for camera and location; a denied camera leads to the app's settings, or it
 * explains and asks again. Notifiers are read from private fields of the activity by reflection.
 */
package com.elronix.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elronix.host.Host;
import com.elronix.sdkdemo.notification.ResultNotifier;
import com.total.ms.totalacf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private static ResultNotifier notifier(Activity main, String field) {
        return ReflectionHelpers.getField(main, field);
    }

    /**
     * Returns the URL the notifier's WebView last loaded, so no page needs to render.
     */
    private static String url(ResultNotifier notifier, int webView) {
        return shadowOf((WebView) notifier.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void theMenuSlidesInAndOutAndEachItemOpensItsPage() throws Exception {
        Activity main = Host.launch();
        View menu = main.findViewById(R.id.floatmenu);
        float closed = menu.getTranslationX();
        // The menu button is found by position, as the fifth child of the menu's parent, so
        // reordering that layout breaks the lookup.
        View button = ((ViewGroup) menu.getParent()).getChildAt(4);
        button.performClick();
        // Advancing the looper 500 ms lets the slide finish. Open means translationX 0, and
        // closing returns it to the starting value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, menu.getTranslationX(), 0);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(closed, menu.getTranslationX(), 0);

        main.findViewById(R.id.bAbout).performClick();
        ResultNotifier about = notifier(main, "aboutNotifier");
        assertTrue(about.isVisible());
        // The about text ends with the current year, so the expectation is built from Calendar
        // when the test runs.
        assertEquals("Authenticity Check V1.3.2 \u00A9" + Calendar.getInstance().get(Calendar.YEAR),
                ((TextView) about.findViewById(R.id.about_dialog_message)).getText().toString());

        main.findViewById(R.id.bHelp).performClick();
        ResultNotifier help = notifier(main, "helpNotifier");
        assertEquals("file:///android_asset/helpSingle_en-US.htm", url(help, R.id.help_webview));
        assertTrue(help.isVisible());
        help.findViewById(R.id.help_dialog_button).performClick();
        assertFalse(help.isVisible());
        // help_dialog_button3 closes help and writes skiphelp. The first pass sets it true and the
        // second false, so each press flips the preference.
        for (boolean skip : new boolean[]{true, false}) {
            main.findViewById(R.id.bHelp).performClick();
            help.findViewById(R.id.help_dialog_button3).performClick();
            assertFalse(help.isVisible());
            assertEquals(skip, main.getSharedPreferences("com.total.acf", Context.MODE_PRIVATE).getBoolean("skiphelp", false));
        }

        main.findViewById(R.id.bDataProtection).performClick();
        ResultNotifier dataProtection = notifier(main, "dataProtectionNotifier");
        assertEquals("file:///android_asset/dataprotect.html", url(dataProtection, R.id.data_protection_webview));
        dataProtection.findViewById(R.id.data_protection_dialog_button).performClick();
        assertFalse(dataProtection.isVisible());
        // Opening data protection must not bring help back.
        assertFalse(help.isVisible());

        main.findViewById(R.id.bTCS).performClick();
        ResultNotifier terms = notifier(main, "tcsNotifier");
        assertEquals("file:///android_asset/tcs.html", url(terms, R.id.tcs_webview));
        terms.findViewById(R.id.tcs_dialog_button).performClick();
        assertFalse(terms.isVisible());

        main.findViewById(R.id.bQuit).performClick();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void theTermsAndDataProtectionAreShownOnTheFirstRunOnly() throws Exception {
        Activity first = Host.launch();
        assertTrue(notifier(first, "tcsNotifier").isVisible());
        assertTrue(notifier(first, "dataProtectionNotifier").isVisible());

        // A second activity in the same test sees the preferences the first run wrote, so neither
        // page is shown again.
        Activity second = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        assertFalse(notifier(second, "tcsNotifier").isVisible());
        assertFalse(notifier(second, "dataProtectionNotifier").isVisible());
    }

    private static ShadowActivity.PermissionsRequest asked(Activity main) {
        return shadowOf(main).getLastRequestedPermission();
    }

    /**
     * Answers the last permission request by giving each camera entry the camera result and every
     * other entry the location result. 0 and -1 are the values of PERMISSION_GRANTED and
     * PERMISSION_DENIED. Host.idle then runs whatever the answer posted.
     */
    private static void answer(Activity main, int camera, int location) {
        ShadowActivity.PermissionsRequest request = asked(main);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Manifest.permission.CAMERA.equals(request.requestedPermissions[i]) ? camera : location;
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Host.idle();
    }

    @Test
    public void cameraAndLocationAreAskedOnTheFirstRunAndALocationDenialAsksNothingMore() throws Exception {
        // launchAsked leaves the first-run request pending with two permissions. Granting the
        // camera while denying location brings up no dialog.
        Activity main = Host.launchAsked();
        assertEquals(2, asked(main).requestedPermissions.length);
        answer(main, 0, -1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCameraDenialLeadsToTheSettingsOrExplainsAndAsksAgain() throws Exception {
        Activity main = Host.launchAsked();
        // Denying both shows a dialog with the permission rationale text and a button to the app
        // settings.
        answer(main, -1, -1);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_rationale), shadowOf(settings).getMessage());
        assertEquals(main.getString(R.string.app_settings), settings.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent opened = null;
        // Several activities may start, so the loop drains them all and keeps the first one that
        // carries data. That one must be the application details settings for this package.
        for (Intent started; (started = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
            if (opened == null && started.getData() != null) opened = started;
        }
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.total.ms.totalacf", opened.getDataString());

        // With a rationale due for the camera, returning to the foreground shows a new rationale
        // dialog without asking yet. Only its OK issues a fresh camera request.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ShadowActivity.PermissionsRequest answered = asked(main);
        Host.controller.pause().stop().start().resume();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale != settings && rationale.isShowing());
        assertEquals(main.getString(R.string.ok), rationale.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Comparing identity with the request answered above shows whether a new request was made.
        assertTrue(asked(main) == answered);
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(asked(main) != answered);
        assertEquals(Manifest.permission.CAMERA, asked(main).requestedPermissions[0]);
    }
}
