/*
 * Robolectric tests of the ways a capture starts other than the timer alone: a shake once the
 * capture is armed, a tap on the ongoing trigger notification, the notification being posted on
 * boot, and the camera key, plus which sounds play. Phone's screens are read with CaptureTest's
 * helpers.
 */
package com.gmail.nagamatu.drocap2;

import static com.gmail.nagamatu.drocap2.CaptureTest.TIMER_MODE;
import static com.gmail.nagamatu.drocap2.CaptureTest.last;
import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    private static final String TRIGGER = "notification: DroCap2 trigger | Tap to capture the screen in two seconds. (ongoing)";
    /**
     * A listing that holds exactly one capture file, as the last line of a screen.
     */
    private static final String ONE_FILE = "(?s).*files: CAP\\d{12}\\.jpg\n\n";
    private final Phone phone = new Phone();

    @Before
    public void start() {
        phone.start();
        phone.step("back");
    }

    private static String sounds(String screens) {
        StringBuilder played = new StringBuilder();
        // Joins every sounds: line, where each name already starts with a space, so screens
        // showing " tick2.ogg" and " tick2.ogg camera_click.ogg" give " tick2.ogg tick2.ogg
        // camera_click.ogg".
        for (Matcher m = Pattern.compile("sounds:(.*)\n").matcher(screens); m.find(); ) {
            played.append(m.group(1));
        }
        return played.toString();
    }

    @Test
    public void shakeCapturesOnlyAfterThreeSeconds() {
        // Cancelling after one second must leave no accelerometer listener behind.
        assertFalse(last(phone.steps("tap Capture; wait 1; tap Cancel")).contains("accelerometer"));
        // A shake right after Capture is tapped writes nothing; after four seconds the listener is
        // registered and the message 2 has been shown, and only a shake after that writes one
        // file.
        String screens = phone.steps("tap Capture; shake; wait 4");
        assertFalse(screens, screens.contains(".jpg"));
        assertTrue(screens, last(screens).contains("accelerometer in use\n"));
        assertTrue(screens, screens.contains("message: 2\n"));
        assertTrue(last(phone.steps("shake")).matches(ONE_FILE));
    }

    @Test
    public void notificationModePostsTriggerThatCapturesAfterTwoTicks() {
        assertTrue(phone.steps("menu prefs; set capture_mode 2; set enable_sound true; back").contains(TRIGGER));
        String screens = phone.steps("notification; wait 5");
        assertEquals(" tick2.ogg tick2.ogg camera_click.ogg", sounds(screens));
        assertTrue(last(screens), last(screens).matches(ONE_FILE));
        // Switching back to timer mode removes the trigger notification.
        assertFalse(last(phone.steps(TIMER_MODE)).contains("DroCap2 trigger"));
    }

    @Test
    public void bootPostsTriggerOnlyWithRegistrationOnReboot() {
        // Settings is closed and reopened after capture_mode is set, because the reboot section's
        // XML is chosen only when SettingsActivity is created.
        phone.steps("menu prefs; set capture_mode 2; back; menu prefs; set registration_on_reboot true; back");
        assertTrue(phone.steps("boot").contains(TRIGGER));
        phone.steps("menu prefs; set registration_on_reboot false; back");
        assertFalse(phone.steps("boot").contains(TRIGGER));
    }

    @Test
    public void cameraKeyPassesOnWhenIdleAndCapturesDuringCountdownOrShakeWait() {
        String screens = phone.steps("camera");
        // The key-down and key-up events both reappear as broadcasts carrying
        // FLAG_FROM_BACKGROUND, which is what Phone counts.
        assertTrue(screens, screens.contains("camera key events passed on: 2\n"));
        screens = phone.steps("tap Capture; wait 1; camera; wait 4");
        assertTrue(screens, last(screens).matches(ONE_FILE) && !last(screens).contains("accelerometer"));
        screens = phone.steps(TIMER_MODE + "type 30; tap Capture; wait 1; camera; wait 4");
        // A second capture with the same 12 digits gets 1 before the extension, hence 12 or 13
        // digits.
        assertTrue(screens, last(screens).matches("(?s).*files: CAP\\d{12}\\.jpg CAP\\d{12,13}\\.jpg\n\n"));
    }

    @Test
    public void soundsPlayOnlyWhenEnabled() {
        String screens = phone.steps(TIMER_MODE + "storage removed; type 1; tap Capture; wait 2");
        assertTrue(screens, screens.contains("toast: External storage is not available.\n"));
        // Sound is off at this point, so nothing is recorded even though the capture fails.
        assertEquals("", sounds(screens));
        screens = phone.steps("menu prefs; set enable_sound true; back; type 2; tap Capture; wait 3");
        // With sound on, two ticks play and then error.ogg, since storage is still removed.
        assertEquals(" tick2.ogg tick2.ogg error.ogg", sounds(screens));
        screens = phone.steps("storage mounted; tap Capture; wait 5");
        assertEquals(" tick2.ogg tick2.ogg camera_click.ogg", sounds(screens));
    }
}
