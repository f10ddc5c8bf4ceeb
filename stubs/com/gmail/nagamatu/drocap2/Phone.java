/*
 * Stand-in for the phone around the app, on Robolectric: external storage, the real clock, the
 * media scanner, sounds, an accelerometer, service starts, the launcher, key presses, the camera key,
 * the menu, the settings screen, the back key, boot and tapping the trigger notification. Run the app with
 *   mvn -q test -Dtest=Phone -Dsteps="menu prefs; set capture_mode 1; back; type 2; tap Capture; wait 5"
 * Each step is one event; after each the screen is printed.
 */
package com.gmail.nagamatu.drocap2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private Application app;
    private DrocapService service;
    private SensorManager sensors;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ActivityController<main> home;
    private ActivityController<SettingsActivity> settings;
    private Intent settingsIntent;
    private final StringBuffer sounds = new StringBuffer();
    private int startId;

    @Test
    public void run() {
        System.out.println(start());
        for (String step : System.getProperty("steps", "").split(";")) {
            System.out.print(steps(step));
        }
    }

    /** Runs the steps, separated by ";", and returns each one with the screen it left. */
    public String steps(String steps) {
        StringBuilder screens = new StringBuilder();
        for (String step : steps.split(";")) {
            if (!step.isBlank()) {
                screens.append("> ").append(step.trim()).append('\n').append(step(step.trim())).append('\n');
            }
        }
        return screens.toString();
    }

    /** Boots the phone, creates the service and launches main as the launcher does. */
    public String start() {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScannerProvider.class, "media");
        // Every sound reports a 100 ms duration and no preparation delay whatever the file. Its
        // name is recorded when the app sets a player's data source, so a sound counts even if it
        // is never started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File f : app.getFilesDir().listFiles()) {
                if (DataSource.toDataSource(f.getAbsolutePath()).equals(source)) {
                    sounds.append(" " + f.getName());
                }
            }
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // Android creates a service only when it is started or bound, and destroys it once it
        // stops; here one instance is made up front and receives every later start and bind.
        service = Robolectric.setupService(DrocapService.class);
        sensors = (SensorManager)service.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DrocapService.class), service.onBind(null));
        home = Robolectric.buildActivity(main.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle();
        return screen();
    }

    /** Runs one step, lets the phone run what it posted and returns the screen. */
    public String step(String step) {
        String[] w = (step + " ").split(" +");
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap":
                View v = home.get().findViewById(id(arg));
                if (v.isShown() && v.isEnabled()) {
                    v.performClick();
                }
                break;
            case "type":
                EditText t = (EditText)home.get().findViewById(R.id.delay_value);
                t.setText("");
                for (char c : arg.toCharArray()) {
                    t.setSelection(t.length());
                    t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
                    t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + c - '0'));
                }
                break;
            case "menu":
                shadowOf(home.get()).clickMenuItem(id(arg));
                // Any activity started for a result is taken to be SettingsActivity without
                // checking the intent, unlike Android, which launches the component the intent
                // names.
                ShadowActivity.IntentForResult next = shadowOf(home.get()).getNextStartedActivityForResult();
                if (next != null) {
                    settingsIntent = next.intent;
                    home.pause();
                    settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
                    home.stop();
                }
                break;
            case "set":
                set(arg, w.length > 2 ? w[2] : "");
                break;
            case "back":
                back();
                break;
            case "camera":
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON).putExtra(
                            Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_CAMERA)), null);
                    settle();
                }
                break;
            case "shake":
                // A real accelerometer reports continuously at the listener's rate; here only two
                // readings go straight to the registered listeners, the second 5 m/s² higher on
                // the y axis.
                for (float y : new float[] {9.81f, 14.81f}) {
                    shadowOf(sensors).sendSensorEventToListeners(
                            SensorEventBuilder.newBuilder(accelerometer, new float[] {0, y, 0}).build());
                }
                break;
            case "boot":
                // Notifications are cleared as on a reboot, but the activity and service keep
                // running with their state, unlike a real reboot, which ends the app's process.
                notifications().cancelAll();
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "notification":
                for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                    if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                        try {
                            n.contentIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                break;
            case "storage":
                ShadowEnvironment.setExternalStorageState(
                        arg.equals("mounted") ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
                break;
            case "wait":
                StringBuilder seconds = new StringBuilder();
                for (long n = 1; n <= Long.parseLong(arg) * 10; n++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    settle();
                    if (n % 10 == 0) {
                        seconds.append("after ").append(n / 10).append(" s:\n").append(screen());
                    }
                }
                return seconds.toString();
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        settle();
        return screen();
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Runs the main looper and delivers every service start to the one service, as Android does. */
    private void settle() {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(app).getNextStartedService();
            if (i == null) {
                return;
            }
            service.onStartCommand(i, 0, ++startId);
        }
    }

    private void set(String key, String value) {
        Preference p = settings.get().findPreference(key);
        if (!p.isEnabled()) {
            return;
        }
        // The value is set directly, so any OnPreferenceChangeListener is not consulted, unlike
        // the real settings screen, whose dialogs and toggles call it and drop a value it rejects.
        if (p instanceof ListPreference) {
            ((ListPreference)p).setValue(value);
        } else if (p instanceof TwoStatePreference) {
            ((TwoStatePreference)p).setChecked(Boolean.parseBoolean(value));
        } else {
            ((EditTextPreference)p).setText(value);
        }
    }

    /**
     * Cancels the latest showing dialog even if it is marked not cancelable, which Android's back
     * key would not do. With neither settings nor a dialog showing, back does nothing here, while
     * on Android it would finish main.
     */
    private void back() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (settings != null) {
            SettingsActivity s = settings.get();
            s.onBackPressed();
            settings.pause();
            home.restart();
            shadowOf(home.get()).receiveResult(settingsIntent,
                    shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
            home.resume();
            settings.stop().destroy();
            settings = null;
        } else if (d != null && d.isShowing()) {
            d.cancel();
        }
    }

    /**
     * What the phone shows now: settings or main's controls and message, dialog, toast, notifications,
     * camera key events passed on, sounds played since the last screen, whether the accelerometer is
     * listened to and the capture folder.
     */
    public String screen() {
        StringBuilder s = new StringBuilder();
        if (settings != null) {
            s.append("settings:");
            prefs(settings.get().getPreferenceScreen(), s);
            s.append('\n');
        } else {
            main m = home.get();
            if (m.isFinishing()) {
                s.append("main closed\n");
            }
            for (String name : new String[] {"Capture", "Cancel", "delay_value", "delay_bar"}) {
                View v = m.findViewById(id(name));
                if (v.isShown()) {
                    s.append(name).append('[').append(v instanceof SeekBar
                            ? ((SeekBar)v).getProgress() + "/" + ((SeekBar)v).getMax()
                            : ((TextView)v).getText()).append(v.isEnabled() ? "] " : ", disabled] ");
                }
            }
            View m0 = m.findViewById(R.id.message0);
            TextView shown = (TextView)(m0.getVisibility() == View.VISIBLE ? m0 : m.findViewById(R.id.message1));
            s.append("\nmessage: ").append(shown.getText()).append('\n');
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (settings == null && d != null && d.isShowing()) {
            View body = shadowOf((AlertDialog)d).getView();
            s.append("dialog: ").append(shadowOf((AlertDialog)d).getTitle()).append(" | ").append(
                    shadowOf((WebView)body).getLastLoadData().data.replaceAll("<[^>]*>|\\s+", " ")).append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            s.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)\n" : "\n");
        }
        long passedOn = shadowOf(app).getBroadcastIntents().stream().filter(i ->
                Intent.ACTION_CAMERA_BUTTON.equals(i.getAction()) && (i.getFlags() & Intent.FLAG_FROM_BACKGROUND) != 0).count();
        if (passedOn > 0) {
            s.append("camera key events passed on: ").append(passedOn).append('\n');
        }
        synchronized (sounds) {
            if (sounds.length() > 0) {
                s.append("sounds:").append(sounds).append('\n');
                sounds.setLength(0);
            }
        }
        if (!shadowOf(sensors).getListeners().isEmpty()) {
            s.append("accelerometer in use\n");
        }
        String[] files = new File(Environment.getExternalStorageDirectory(), main.getFolderNamePreference(app)).list();
        if (files != null) {
            Arrays.sort(files);
            s.append("files: ").append(String.join(" ", files)).append('\n');
        }
        return s.toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void prefs(PreferenceGroup g, StringBuilder s) {
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            if (p instanceof PreferenceGroup) {
                prefs((PreferenceGroup)p, s);
                continue;
            }
            Object value = p instanceof ListPreference ? ((ListPreference)p).getValue()
                    : p instanceof TwoStatePreference ? ((TwoStatePreference)p).isChecked()
                    : ((EditTextPreference)p).getText();
            s.append(' ').append(p.getKey()).append('=').append(value).append(p.isEnabled() ? "" : " (disabled)");
        }
    }
}
