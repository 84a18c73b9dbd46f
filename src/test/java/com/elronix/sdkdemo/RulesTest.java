/*
 * Checks two app rules on Robolectric's virtual clock. The first is which QR payloads
 * decodeQrPayload accepts and which shop code it returns. The second is how PausableCountDownTimer
 * keeps, resumes and resets its remaining time on the main looper.
 */
package com.elronix.sdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static String shop(String qr) {
        // The method is called by reflection on a FullscreenActivity that is only constructed and
        // never taken through its lifecycle.
        return ReflectionHelpers.callInstanceMethod(new FullscreenActivity(), "decodeQrPayload", ClassParameter.from(String.class, qr));
    }

    @Test
    public void theShopIsTheLastTwoCharactersOfTheExpectedUrl() {
        // An accepted id here is 00, six characters, then the two-character shop. A lowercase URL
        // and id still match, and the shop keeps its case.
        assertEquals("AV", shop("https://qr.example/?id=00ABCDEFAV"));
        assertEquals("av", shop("HTTPS://QR.EXAMPLE/?ID=00abcdefav"));
        // One character too many makes the payload fail, rather than having its last two
        // characters taken.
        assertNull(shop("https://qr.example/?id=00ABCDEFAVX"));
        // An id prefix other than 00 is refused.
        assertNull(shop("https://qr.example/?id=01ABCDEFAV"));
        assertNull(shop("Hello, world"));
    }

    @Test
    public void aPausedCountdownKeepsItsRemainingTime() {
        List<String> events = new ArrayList<>();
        PausableCountDownTimer timer = new PausableCountDownTimer(10000, 1000) {
            @Override
            protected void onTick(long millis) {
            }

            @Override
            protected void onFinish() {
                events.add("finished");
            }
        };
        timer.startOrResume();
        // The looper runs posted messages only as virtual time advances, so 4 s of the 10 s
        // countdown pass and 6 s remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        timer.pause();
        // Twenty paused seconds bring no finish, so pausing must stop pending ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, events.size());

        timer.startOrResume();
        // The resumed timer counts from the 6 s left: nothing happens at 5.9 s, and it finishes by
        // 6.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertEquals(0, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, events.size());

        timer.startOrResume();
        // Resetting straight after a start drops that run, so the next start waits the full 10 s:
        // no finish at 9.9 s, one at 10.1 s.
        timer.stopAndReset();
        timer.startOrResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(1, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, events.size());

        timer.startOrResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        timer.pause();
        // Resetting a paused timer also restores the full 10 s rather than the 6 s left at the
        // pause.
        timer.stopAndReset();
        timer.startOrResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(2, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, events.size());
    }
}
