/*
 * Robolectric tests of launch and main's screen through Phone: the first-launch info dialog and
 * asset extraction, the info menu and delay clamping, plus a direct check of Md5Checksum.
 */
package com.gmail.nagamatu.drocap2;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Phone phone = new Phone();

    @Test
    public void launchShowsShakeScreenExtractsAssetsAndInfoOnFirstLaunchOnly() {
        String screen = phone.start();
        assertTrue(screen, screen.startsWith("Capture[Capture] Cancel[Cancel, disabled] delay_value[] \nmessage: ShakeTrig\n"));
        assertTrue(screen, screen.contains("\ndialog: DroCap2 version 1.0 | "));
        Context app = RuntimeEnvironment.getApplication();
        for (String asset : new String[] {"drocap", "su", "camera_click.ogg", "tick1.ogg", "tick2.ogg", "error.ogg"}) {
            // Each bundled asset must be copied, non-empty, into the app's private files folder,
            // and drocap must also be executable.
            assertTrue(asset, app.getFileStreamPath(asset).length() > 0);
        }
        assertTrue(app.getFileStreamPath("drocap").canExecute());

        phone.step("back");
        // A second Phone runs in the same application, so the files and preferences left by the
        // first launch remain and the dialog does not appear again.
        assertFalse(new Phone().start().contains("dialog:"));
    }

    @Test
    public void md5ChecksumIsTheFilesDigestInHex() throws Exception {
        File file = File.createTempFile("md5", null);
        Files.write(file.toPath(), "abc".getBytes());
        // The standard MD5 value of the three bytes abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Checksum.getMD5Checksum(file));
    }

    @Test
    public void infoMenuShowsDialogThatBackCloses() {
        phone.start();
        String screens = phone.steps("back; menu info");
        assertTrue(screens, screens.contains("dialog: DroCap2 version 1.0 | "));
        assertTrue(screens, screens.contains("Captures the screen of a rooted phone"));
        assertFalse(phone.step("back").contains("dialog:"));
    }

    @Test
    public void typedDelayIsClampedTo60() {
        phone.start();
        phone.steps("menu prefs; set capture_mode 1; back");
        // Typing 75 leaves 60 both in the field and on the bar, whose maximum is 60, while 7 stays
        // 7.
        assertTrue(phone.step("type 75").contains("delay_value[60] delay_bar[60/60]"));
        assertTrue(phone.step("type 7").contains("delay_value[7] delay_bar[7/60]"));
    }
}
