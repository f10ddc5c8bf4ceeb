package com.gmail.nagamatu.drocap2;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final String IDLE = "Capture[Capture] Cancel[Cancel, disabled] ";
    private final Phone phone = new Phone();

    private void steps(String... steps) {
        phone.start();
        phone.step("back");
        for (String step : steps) {
            phone.step(step);
        }
    }

    private static String last(String waited) {
        return waited.substring(waited.lastIndexOf("after "));
    }

    @Test
    public void timerCaptureCountsDownWritesFileAndNotifies() {
        steps("menu prefs", "set capture_mode 1", "back", "type 2");
        assertTrue(phone.step("tap Capture").startsWith("Capture[Capture, disabled] Cancel[Cancel] delay_value[2]"));
        String waited = phone.step("wait 4");
        assertTrue(waited, waited.contains("delay_bar[1/60]"));
        assertTrue(waited, waited.contains("notification: Capturing | "));
        String end = last(waited);
        assertTrue(end, end.contains(IDLE));
        assertTrue(end, end.matches("(?s).*notification: Screen captured \\| /.*/drocap/CAP\\d{12}\\.jpg\n.*"));
        assertTrue(end, end.matches("(?s).*files: CAP\\d{12}\\.jpg\n"));
    }

    @Test
    public void cancelDuringCountdownWritesNoFile() {
        steps("menu prefs", "set capture_mode 1", "back", "type 2", "tap Capture");
        assertTrue(phone.step("tap Cancel").startsWith(IDLE + "delay_value[2]"));
        String end = last(phone.step("wait 3"));
        assertTrue(end, end.contains(IDLE));
        assertTrue(end, end.endsWith("files: \n"));
    }

    @Test
    public void settingsChangeFormatPrefixAndFolderOfNextCapture() {
        steps("menu prefs", "set capture_mode 1", "set file_format png", "set filename_prefix SHOT",
                "set folder_name pics", "back", "type", "tap Capture");
        String end = last(phone.step("wait 2"));
        assertTrue(end, end.matches("(?s).*\\| /.*/pics/SHOT\\d{12}\\.png\n.*files: SHOT\\d{12}\\.png\n"));
    }

    @Test
    public void fileNamesFallBackWhenEmptyAndGetVersionsInOneMinute() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("filename_prefix", "").putString("folder_name", "").commit();
        String first = main.captureFilePath(app, "jpg");
        assertTrue(first, first.matches(".*/drocap/CAP\\d{12}\\.jpg"));
        assertTrue(new File(first).createNewFile());
        assertEquals(first.replace(".jpg", "1.jpg"), main.captureFilePath(app, "jpg"));
    }

    @Test
    public void missingStorageAndFailingDrocapShowErrorToasts() {
        steps("menu prefs", "set capture_mode 1", "back", "storage removed", "type", "tap Capture");
        assertTrue(last(phone.step("wait 1")).contains("toast: External storage is not available.\n"));

        phone.step("storage mounted");
        phone.step("type 1");
        phone.step("tap Capture");
        File folder = new File(Environment.getExternalStorageDirectory(), "drocap");
        assertTrue(folder.delete());
        String end = last(phone.step("wait 6"));
        assertTrue(end, end.contains("toast: Capture failed: drocap could not run as root.\n"));
    }
}
