/*
 * Shows each notifier dialog on a bare Robolectric activity and checks its visibility, listener
 * calls and closing button. It also checks that the data-protection dialog hands over to the help
 * dialog, and that a Beeper plays the coin sound for a detection result.
 */
package com.elronix.sdkdemo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;

import com.elronix.sdk.detector.AvDetectionResult;

import com.total.ms.totalacf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    @Test
    public void eachDialogStartsHiddenShowsAndClosesWithItsButtonTellingItsListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row pairs a notifier with one button that must close it. WrongQRNotifier and
        // NegativeNotifier appear twice, so each of their two buttons is tried on a fresh
        // instance.
        Object[][] dialogs = {
                {new AboutNotifier(activity), R.id.about_dialog_button},
                {new HelpNotifier(activity), R.id.help_dialog_button},
                {new DataProtectionNotifier(activity), R.id.data_protection_dialog_button},
                {new TCSNotifier(activity), R.id.tcs_dialog_button},
                {new WrongQRNotifier(activity), R.id.wrongqr_dialog_button},
                {new WrongQRNotifier(activity), R.id.wrongqr_dialog_button_help},
                {new NegativeNotifier(activity), R.id.result_dialog2_button3},
                {new NegativeNotifier(activity), R.id.result_dialog2_button2},
                {new SimplePositiveNotifier(activity), R.id.result_dialog_button},
        };
        for (Object[] dialog : dialogs) {
            ResultNotifier notifier = (ResultNotifier) dialog[0];
            List<String> told = new ArrayList<>();
            notifier.setOnShowListener(shown -> told.add("shown"));
            // The dismiss listener must receive the notifier itself; any other argument is
            // recorded as other and fails the list check.
            notifier.setOnDismissListener(dismissed -> told.add(dismissed == notifier ? "dismissed" : "other"));
            String name = notifier.getClass().getSimpleName();
            // The class name labels each assertion, so a failure shows which dialog broke.
            assertFalse(name, notifier.isVisible());

            notifier.show();
            assertTrue(name, notifier.isVisible());
            // The id was boxed in the Object row and is cast back to int for the lookup.
            notifier.findViewById((int) dialog[1]).performClick();
            assertFalse(name, notifier.isVisible());
            // Exactly one show call and then one dismiss call are expected per dialog.
            assertEquals(name, List.of("shown", "dismissed"), told);
        }
    }

    @Test
    public void theDataProtectionButtonOpensHelpWhenAHelpNotifierIsSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HelpNotifier help = new HelpNotifier(activity);
        // Empty listeners are set on both dialogs before showing them, as the first test does for
        // each notifier.
        help.setOnShowListener(shown -> { });
        DataProtectionNotifier dataProtection = new DataProtectionNotifier(activity);
        dataProtection.setOnShowListener(shown -> { });
        dataProtection.setOnDismissListener(dismissed -> { });
        dataProtection.setHelpNotifier(help);

        dataProtection.Show();
        dataProtection.findViewById(R.id.data_protection_dialog_button).performClick();
        // The button press must both hide the data-protection dialog and show the help dialog.
        assertFalse(dataProtection.isVisible());
        assertTrue(help.isVisible());
    }

    @Test
    public void theBeeperBeepsOnEveryPatternResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SoundManager sound = new SoundManager(activity, R.raw.video_game_gain_coin);
        // After the Beeper handles one result, the SoundManager's soundPool field is read by
        // reflection. Robolectric's shadow then reports whether the coin resource was played.
        new Beeper(sound).cgDetected(new AvDetectionResult(12f, null));
        SoundPool pool = ReflectionHelpers.getField(sound, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.video_game_gain_coin));
    }
}
