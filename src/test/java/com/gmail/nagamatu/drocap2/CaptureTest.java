/*
 * Robolectric tests that drive the app through Phone's scripted steps and read the printed screens
 * to check the capture flow: the timer countdown and the file and notification it produces,
 * cancelling, the settings that shape the file's folder, prefix and format, file-name fallback and
 * versioning, and error toasts. Each test starts from the idle main screen, because the
 * before-method dismisses the first-launch dialog.
 */
package com.gmail.nagamatu.drocap2;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Main's controls as Phone prints them when no capture is pending; the delay text follows
     * them, so tests compare with startsWith.
     */
    private static final String IDLE = "Capture[Capture] Cancel[Cancel, disabled] ";
    static final String TIMER_MODE = "menu prefs; set capture_mode 1; back; ";
    private final Phone phone = new Phone();

    /** Launches the app and closes the first launch's info dialog. */
    @Before
    public void start() {
        phone.start();
        phone.step("back");
    }

    /** The screen that the last step, or the last second of a wait, left. */
    static String last(String screens) {
        // Takes the text after the last step echo or wait header. For "> wait 2\nafter 1
        // s:\nA\nafter 2 s:\nB\n" the last " s:\n" wins and the result is "B\n". A first step at
        // offset 0 has no newline before it, so i can be -1, and indexOf then finds the end of
        // that echo line.
        int i = Math.max(screens.lastIndexOf("\n> "), screens.lastIndexOf(" s:\n"));
        return screens.substring(screens.indexOf('\n', i + 1) + 1);
    }

    @Test
    public void timerCaptureCountsDownWritesFileAndNotifies() {
        String screens = phone.steps(TIMER_MODE + "type 2; tap Capture");
        assertTrue(last(screens), last(screens).startsWith("Capture[Capture, disabled] Cancel[Cancel] delay_value[2]"));
        screens = phone.steps("wait 5");
        assertTrue(screens, screens.contains("delay_bar[1/60]"));
        assertTrue(screens, screens.contains("notification: Capturing | "));
        String end = last(screens);
        assertTrue(end, end.startsWith(IDLE));
        assertTrue(end, end.matches("(?s).*notification: Screen captured \\| /.*/drocap/CAP\\d{12}\\.jpg\n.*"));
        // Copies the 12 digits after /drocap/CAP from the notification path and requires the
        // listing to end with exactly that one file; the blank line at the end comes from steps()
        // closing the screen.
        assertTrue(end, end.endsWith("files: CAP" + end.split("/drocap/CAP")[1].substring(0, 12) + ".jpg\n\n"));
    }

    @Test
    public void cancelDuringCountdownWritesNoFile() {
        String screens = phone.steps(TIMER_MODE + "type 2; tap Capture; tap Cancel");
        assertTrue(last(screens), last(screens).startsWith(IDLE + "delay_value[2]"));
        String end = last(phone.steps("wait 3"));
        assertTrue(end, end.startsWith(IDLE));
        assertTrue(end, end.endsWith("files: \n\n"));
    }

    @Test
    public void settingsChangeFormatPrefixAndFolderOfNextCapture() {
        String end = last(phone.steps("menu prefs; set capture_mode 1; set file_format png; "
                + "set filename_prefix SHOT; set folder_name pics; back; type; tap Capture; wait 3"));
        assertTrue(end, end.matches("(?s).*\\| /.*/pics/SHOT\\d{12}\\.png\n.*files: SHOT\\d{12}\\.png\n\n"));
    }

    @Test
    public void fileNamesFallBackWhenEmptyAndGetVersionsInOneMinute() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("filename_prefix", "").putString("folder_name", "").commit();
        String first = main.captureFilePath(app, "jpg");
        assertTrue(first, first.matches(".*/drocap/CAP\\d{12}\\.jpg"));
        assertTrue(new File(first).createNewFile());
        // A second request while the first file exists, with the same 12 digits, inserts 1 before
        // the extension.
        assertEquals(first.replace(".jpg", "1.jpg"), main.captureFilePath(app, "jpg"));
    }

    @Test
    public void missingStorageAndFailingDrocapShowErrorToasts() {
        String screens = phone.steps(TIMER_MODE + "storage removed; type; tap Capture; wait 1");
        assertTrue(screens, last(screens).contains("toast: External storage is not available.\n"));

        phone.steps("storage mounted; type 1; tap Capture");
        // delete() succeeds only on an existing empty folder, so this also checks that the folder
        // exists and holds no file before the capture runs.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "drocap").delete());
        String end = last(phone.steps("wait 8"));
        assertTrue(end, end.contains("toast: Capture failed: drocap could not run as root.\n"));
    }
}
