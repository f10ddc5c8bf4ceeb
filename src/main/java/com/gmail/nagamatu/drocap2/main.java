/*
 * Runs the capture screen: it loads preferences, starts and binds DrocapService, and lets the user
 * set a delay with a seek bar or text field before asking the service to capture into a uniquely
 * named file on external storage. Once a capture is requested, disableCaptureButton starts an
 * UpdateThread that posts this activity's run() through the shared handler every 300 ms. run()
 * mirrors the service's countdown on the seek bar and re-enables the Capture button when it
 * reaches zero. The mode (shake, timer or notification) decides which controls show and whether an
 * ongoing notification is posted. Static helpers read the same default shared preferences for
 * callers that only have a Context.
 */
package com.gmail.nagamatu.drocap2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;

/**
 * Implements Runnable so the UpdateThread can post this activity itself to the handler, which
 * keeps the countdown polling in run().
 */
public class main extends Activity implements Runnable {

    /**
     * Holds MODE_SHAKE, MODE_TIMER or MODE_NOTIFICATION; it is parsed from the string stored under
     * capture_mode.
     */
    private int mMode = 0;
    /**
     * Delay in seconds, loaded from preferences (15 if absent) and replaced by the typed value
     * when Capture is pressed in timer mode.
     */
    private int default_delay;
    private EditText   mText;
    private boolean mSound = true;
    private String  mFileFormat = "jpg";
    private String  mFilePrefix = "CAP";
    private String  mFolderName = "drocap";

    private static final boolean DEBUG = false;
    private static final int INFO_DIALOG = 0;
    private static final int DEFAULT_DELAY = 15;
    private static final int MODE_SHAKE = 0;
    private static final int MODE_TIMER = 1;
    private static final int MODE_NOTIFICATION = 2;
    private static final int CAPTURE_TRIGGER_ID = 2;
    private static final String TAG = "drocap";

    private static final int  UPDATE_PERIOD = 300;
    private static final int  MAX_DELAY = 60;

    private Animation mOutAnimation;
    private Animation mInAnimation;

    private SharedPreferences mSettings;

    /**
     * Non-null only while a countdown is being polled; enableCaptureButton and onStop interrupt
     * and join it before clearing it.
     */
    private Thread updater;
    private static final Handler handler = new Handler();


    private IDrocapService drocapService = null;
    /**
     * Index (0 or 1) of the message TextView currently visible; setMessage flips it on every call.
     */
    private int messageNumber = 0;
    /**
     * Keeps onDestroy from unbinding twice; onServiceDisconnected resets it.
     */
    private boolean serviceInTermination = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.main);
        mText=(EditText)findViewById(R.id.delay_value);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Loads default_delay and mMode before the seek bar and setupMode use them.
        restorePreferences();

        mInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        mOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

        ViewFlipper flp = (ViewFlipper)findViewById(R.id.flipper);
        flp.setInAnimation(mInAnimation);
        flp.setOutAnimation(mOutAnimation);

        SeekBar sb = (SeekBar)findViewById(R.id.delay_bar);
        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                // Fires for user drags and for setProgress calls from setDelay alike, so the text
                // field and the animated message always follow the bar.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    setDelayValue(progress);
                    setMessage(progress);
                }
                });
        // The max is set before the progress so a stored delay up to 60 is not clamped to the
        // bar's previous max.
        sb.setMax(MAX_DELAY);
        sb.setProgress(default_delay);

        // Finishes the activity unless the capture_on_shake resource equals one of the two
        // literals, ignoring case.
        String captureOnShake = getString(R.string.capture_on_shake);
        if (!captureOnShake.equalsIgnoreCase(new String("ShakeTrig")) &&
                !captureOnShake.equalsIgnoreCase(new String("振る撮る"))) {
            this.finish();
        }

        mText.setOnKeyListener( new OnKeyListener() {
                // Clamps the typed value to 0..60 (75 becomes 60) and moves the bar to it;
                // returning false leaves the key to the EditText's own handling.
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    int value = getDelayValue();
                    if ( value <= 0 ) { value = 0; }
                    if ( value > MAX_DELAY ) { value = MAX_DELAY; }
                    setDelay(value);
                    return false;
                }
                });
        // setupMode also saves preferences, so the loaded mode is written straight back.
        setupMode(mMode);
        Intent i=new Intent(this, DrocapService.class);
        // Starting the service as well as binding keeps it running apart from this binding;
        // onServiceConnected then sets up the buttons.
        startService(i);
        if ( drocapService == null ) {
            bindService(new Intent(this, DrocapService.class),
                    drocapServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Shows the info dialog only on first launch; the flag is committed before the dialog so
        // it is not shown again.
        if ( mSettings.getBoolean(FIRST_TIME, true) ) {
            SharedPreferences.Editor e = mSettings.edit();
            e.putBoolean(FIRST_TIME, false);
            e.commit();

            this.showDialog(INFO_DIALOG);
        }
    }

    private static final String DEFAULT_DELAY_TAG = "default_delay";
    private static final String DEFAULT_MODE_TAG = "capture_mode";
    private static final String ENABLE_SOUND  = "enable_sound";
    private static final String FILE_FORMAT   = "file_format";
    private static final String FILE_PREFIX   = "filename_prefix";
    private static final String FOLDER_NAME   = "folder_name";
    private static final String AUTO_REBOOT   = "registration_on_reboot";
    private static final String FIRST_TIME    = "first_time";

    public static boolean getSoundPreference(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(ENABLE_SOUND, false);
    }
    public static String getFileFormatPreference(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(FILE_FORMAT, "jpg");
    }
    public static boolean isCaptureModeNotification(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The mode is stored as a string, so it is parsed; notification mode is 2.
        int mode = Integer.parseInt(prefs.getString(DEFAULT_MODE_TAG, "0"));
        if ( mode == MODE_NOTIFICATION ) {
            return true;
        }
        return false;
    }

    public static boolean getRebootPreference(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(AUTO_REBOOT, false);
    }

    public static String getFolderNamePreference(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty stored name falls back to "drocap", the same as a missing one.
        String folder = prefs.getString(FOLDER_NAME, "drocap");
        if ( folder.length() == 0 ) {
            folder = "drocap";
        }
        return folder;
    }

    public static String getFilePrefixPreference(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty stored prefix falls back to "CAP", the same as a missing one.
        String prefix = prefs.getString(FILE_PREFIX, "CAP");
        if ( prefix.length() == 0 ) {
            prefix = "CAP";
        }
        return prefix;
    }

    private void initCaptureButton() {
        int c = 0;
        try {
            // A RemoteException leaves c at 0, which is treated as no capture pending.
            c = drocapService.getCountDown();
        } catch ( RemoteException ex ) {
        }
        // 0 if shake, restore default_delay if neither shake nor doing a capture
        setDelay(mMode == MODE_SHAKE ? 0 : (c == 0 ? default_delay : c));
        // A nonzero countdown means the service is still counting, so Cancel is armed and polling
        // starts.
        if ( c != 0 ) {
            disableCaptureButton();
        } else {
            enableCaptureButton();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start the service is not bound yet; onServiceConnected calls
        // initCaptureButton instead.
        if ( drocapService != null ) {
            initCaptureButton();
        }

        // Re-reading mode, sound, format, prefix and folder here picks up changes made while the
        // activity was stopped, before setupMode saves them.
        String s = mSettings.getString(DEFAULT_MODE_TAG, String.valueOf(MODE_SHAKE));
        mMode = Integer.valueOf(s);

        mSound = mSettings.getBoolean(ENABLE_SOUND, false);
        mFileFormat = mSettings.getString(FILE_FORMAT, mFileFormat);
        mFilePrefix = mSettings.getString(FILE_PREFIX, mFilePrefix);
        mFolderName = mSettings.getString(FOLDER_NAME, mFolderName);

        setupMode(mMode);
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = mSettings.edit();
        // Stores the typed delay only in timer mode with no countdown running; otherwise the bar
        // may show a countdown, so default_delay is kept.
        editor.putInt(DEFAULT_DELAY_TAG, (updater == null && mMode == MODE_TIMER) ?
                getDelayValue() : default_delay);
        editor.putString(DEFAULT_MODE_TAG, String.valueOf(mMode));

        editor.putBoolean(ENABLE_SOUND, mSound);
        editor.putString(FILE_FORMAT, mFileFormat);
        editor.putString(FILE_PREFIX, mFilePrefix);
        editor.putString(FOLDER_NAME, mFolderName);
        editor.commit();
    }

    private void restorePreferences() {
        default_delay = mSettings.getInt(DEFAULT_DELAY_TAG, DEFAULT_DELAY);
        String s =  mSettings.getString(DEFAULT_MODE_TAG, String.valueOf(MODE_SHAKE));
        mMode = Integer.valueOf(s);
        mSound = mSettings.getBoolean(ENABLE_SOUND, false);
        mFileFormat = mSettings.getString(FILE_FORMAT, mFileFormat);
        mFilePrefix = mSettings.getString(FILE_PREFIX, mFilePrefix);
        mFolderName = mSettings.getString(FOLDER_NAME, mFolderName);
    }

    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Stops polling so run() is no longer posted while the activity is stopped.
        if ( updater != null ) {
            updater.interrupt();

            try {
                updater.join();
            } catch (InterruptedException ex) {
                Log.e(TAG, "Join to update thread");
            }
            updater = null;

            setProgressBarIndeterminateVisibility(false);
        }

        try {
            if ( drocapService != null ) {
                // Asks the service to terminate; a RemoteException is only printed.
                drocapService.terminate();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds at most once, and only while a binding is held.
        if ( drocapService != null && !serviceInTermination ) {
            serviceInTermination = true;
            unbindService(drocapServiceConnection);
        }
    }

    /**
     * Changes the bar only when the value differs, growing its max tenfold until x fits; with max
     * 60 and x 75 the max becomes 600.
     */
    private void setDelay(int x) {
        SeekBar bar=(SeekBar)findViewById(R.id.delay_bar);
        if ( bar.getProgress() != x ) {
            while ( bar.getMax() < x ) {
                bar.setMax(bar.getMax() * 10);
            }
            bar.setProgress(x);
        }
    }

    private void setDelayValue(int x) {
        // Zero is shown as an empty field, and getDelayValue maps an empty field back to 0.
        mText.setText(x == 0 ? "" : String.valueOf(x));
    }

    private int getDelayValue() {
        String vs = mText.getEditableText().toString();
        return (vs.length() == 0 ? 0 : Integer.parseInt(vs));
    }

    /**
     * Builds prefix + four-digit year, two-digit month, day, hour and minute, then the version
     * (omitted when 0) and "." + format; Time months start at 0, hence the +1.
     */
    private static String captureFileName(Context context, int version, String format) {
        Time now = new Time();
        now.setToNow();

        return String.format("%s%04d%02d%02d%02d%02d%s.%s", getFilePrefixPreference(context),
                now.year, now.month + 1, now.monthDay, now.hour, now.minute,
                version == 0 ? "" : String.valueOf(version), format);
    }

    public static String captureFilePath(Context context, String format) {
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        File dir = new File(new File(sdcardPath), getFolderNamePreference(context));

        // If the folder does not exist and cannot be created, files go straight into the external
        // storage root.
        if ( !dir.isDirectory() ) {
            if ( !dir.mkdirs() ) {
                dir = Environment.getExternalStorageDirectory();
            }
        }

        // Tries version 0, 1, 2… and returns the first path with no existing file, so captures in
        // the same minute get the suffixes "", "1", "2".
        for ( int version = 0 ; ; version++ ) {
            File file = new File(dir, captureFileName(context, version, format));
            if ( !file.exists() ) {
                return file.getAbsolutePath();
            }
        }
    }

    /**
     * Returns the screen to idle: stops polling, resets the bar, disables Cancel and arms Capture.
     */
    private void enableCaptureButton() {
        if ( updater != null ) {
            updater.interrupt();

            try {
                updater.join();
            } catch (InterruptedException ex) {
                Log.e(TAG, "Join to update thread");
            }
            updater = null;

            setProgressBarIndeterminateVisibility(false);
        }

        SeekBar bar = (SeekBar)findViewById(R.id.delay_bar);
        // Restores the 60-second max, since setDelay may have enlarged it to show a long
        // countdown.
        bar.setMax(MAX_DELAY);
        setDelay(mMode == MODE_TIMER ? default_delay : 0);

        findViewById(R.id.Cancel).setEnabled(false);
        Button button = (Button)findViewById(R.id.Capture);
        button.setEnabled(true);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // In timer mode the typed delay becomes the new default before it is sent to the
                // service.
                if ( mMode == MODE_TIMER ) {
                    default_delay = getDelayValue();
                }

                try {
                    // Shake mode passes -1 as the delay; other modes pass default_delay.
                    drocapService.capture(
                            captureFilePath(main.this, mFileFormat),
                            mMode == MODE_SHAKE ? -1 : default_delay,
                            mSound);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }

                // Switches to the counting state, which starts the updater that later re-enables
                // Capture.
                disableCaptureButton();
            }
        });

    }

    /**
     * Puts the screen in the counting state: Capture disabled, Cancel armed to cancel the service
     * and return to idle.
     */
    private void disableCaptureButton() {
        findViewById(R.id.Capture).setEnabled(false);

        Button button=(Button)findViewById(R.id.Cancel);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    drocapService.cancel();
                } catch (RemoteException ex) {
                    Log.e(TAG, "drocapService cancel failed");
                }
                enableCaptureButton();
            }
        });

        button.setEnabled(true);

        // Starts at most one updater, so repeated calls from initCaptureButton and the click
        // handler do not stack threads.
        if ( updater == null ) {
            updater = new UpdateThread(handler);
            updater.start();

            setProgressBarIndeterminateVisibility(true);
        }

    }

    private int nextMessage() {
        // Returns the index of the hidden TextView, which is 1 when 0 is shown and 0 otherwise.
        return (messageNumber == 0 ? 1 : 0);
    }

    /**
     * Writes the new text into the hidden TextView, then animates the shown one out and the hidden
     * one in, so the pair alternate.
     */
    private void setMessage(int progress) {
        TextView[] t = {
            (TextView)findViewById(R.id.message0),
            (TextView)findViewById(R.id.message1)
        };

        // Notification mode always shows the notification text; otherwise a progress of 0 shows
        // the shake text and any other value shows the number.
        t[nextMessage()].setText(
                mMode == MODE_NOTIFICATION ?
                    getResources().getString(R.string.capture_on_notification) :
                    progress == 0 ?
                        getResources().getString(R.string.capture_on_shake) :
                        String.valueOf(progress));

        t[messageNumber].startAnimation(mOutAnimation);
        t[nextMessage()].startAnimation(mInAnimation);
        t[messageNumber].setVisibility(View.GONE);
        t[nextMessage()].setVisibility(View.VISIBLE);

        messageNumber = nextMessage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu, menu);
            return true;
    }

    public static void registerNotify(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Posts nothing unless the stored mode is notification.
        int mode = Integer.valueOf(prefs.getString(DEFAULT_MODE_TAG, String.valueOf(MODE_SHAKE)));
        if ( mode == MODE_NOTIFICATION ) {
            Resources res = context.getResources();
            NotificationManager nm
                = (NotificationManager)context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

            Notification notify = new Notification(
                    R.drawable.icon, res.getString(R.string.drocap2_trigger),
                        System.currentTimeMillis());

            CharSequence contentTitle
                = res.getString(R.string.drocap2_trigger);
            CharSequence contentText
                = res.getString(R.string.drocap2_trigger_description);

            // Tapping the notification starts DrocapService with the timer_oneshot category.
            Intent toDrocapTrigger = new Intent(context, DrocapService.class);
            toDrocapTrigger.addCategory(DrocapService.CATEGORY_TIMER_ONESHOT);
            PendingIntent contentIntent =
                PendingIntent.getService(context, 0, toDrocapTrigger, 0);

            notify.setLatestEventInfo(context,
                    contentTitle, contentText,
                    contentIntent);

            // The ongoing flag keeps the notification from being cleared; unregisterNotify cancels
            // it by the same id.
            notify.flags |= Notification.FLAG_ONGOING_EVENT;
            nm.notify(CAPTURE_TRIGGER_ID, notify);
        }
    }

    private void unregisterNotify() {
        NotificationManager nm
            = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(CAPTURE_TRIGGER_ID);
    }

    /**
     * Records the mode, saves preferences and shows only the controls that mode uses.
     */
    private void setupMode(int mode) {
        mMode = mode;
        savePreferences();
        switch ( mMode ) {
            case MODE_SHAKE:
                findViewById(R.id.Capture).setVisibility(View.VISIBLE);
                findViewById(R.id.Cancel).setVisibility(View.VISIBLE);

                // Shake mode has no delay, so the bar is zeroed and hidden.
                setDelay(0);
                setMessage(0);
                findViewById(R.id.delay_bar).setVisibility(View.GONE);
                unregisterNotify();
                break;
            case MODE_TIMER:
                findViewById(R.id.Capture).setVisibility(View.VISIBLE);
                findViewById(R.id.Cancel).setVisibility(View.VISIBLE);

                setDelay(default_delay);
                findViewById(R.id.delay_bar).setVisibility(View.VISIBLE);
                unregisterNotify();
                break;
            case MODE_NOTIFICATION:
                {
                // BootReceiver.onReceive is called directly with a BOOT_COMPLETED intent before
                // the notification is posted.
                BootReceiver br = new BootReceiver();
                br.onReceive(this, new Intent("android.intent.action.BOOT_COMPLETED"));
                findViewById(R.id.Capture).setVisibility(View.GONE);
                findViewById(R.id.Cancel).setVisibility(View.GONE);
                findViewById(R.id.delay_bar).setVisibility(View.GONE);
                setMessage(0);
                registerNotify(this);
                }
                break;
         }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.prefs:
                Intent i = new Intent(this, SettingsActivity.class);
                // Settings open for a result; onActivityResult reloads preferences when RESULT_OK
                // comes back.
                startActivityForResult(i, 0);
                break;
            case R.id.info:
                showDialog(INFO_DIALOG);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);

        PackageManager pm = getPackageManager();
        // Stays "0.00" if the package lookup fails, and the title shows that instead.
        String versionName = "0.00";
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch ( NameNotFoundException e) {
            e.printStackTrace();
        }
        WebView   wb = new WebView(this);

        // The dialog body is the info_html string rendered in a WebView.
        wb.loadData(getResources().getString(R.string.info_html), "text/html", "utf-8");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.info_title) + versionName);
        builder.setIcon(R.drawable.icon);
                    builder.setView(wb);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(true);

        return builder.create();
    }

    public void run() {
        int c = 0;
        try {
            c = drocapService.getCountDown();
        } catch ( RemoteException ex) {
            Log.e(TAG, "Can't get count down value from service");
        }

        // Shows the countdown's magnitude, so negative values display as positive; at 0 it
        // restores default_delay and returns to idle.
        setDelay(c == 0 ? default_delay : Math.abs(c));
        if ( c == 0 ) {
            enableCaptureButton();
        }
    }

    /**
     * Posts main.this through the handler every UPDATE_PERIOD ms until interrupted; an interrupt
     * set outside the sleep still ends the loop at the next sleep.
     */
    private class UpdateThread extends Thread {
        private Handler handler;
        UpdateThread(Handler handler) {
            this.handler = handler;
        }

        public void run() {
            while ( true ) {
                try {
                    Thread.sleep(UPDATE_PERIOD);
                } catch ( InterruptedException ex ) {
                    return;
                }
                handler.post(main.this);
            }
        }
    }

    private ServiceConnection drocapServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the service proxy first, since initCaptureButton calls into it.
            drocapService = IDrocapService.Stub.asInterface(service);
            initCaptureButton();
        }

        public void onServiceDisconnected(ComponentName name) {

            drocapService = null;
            // Clearing the flag lets a later binding be unbound again, and removing the click
            // listener stops Capture from calling a null service.
            serviceInTermination = false;
            Button button = (Button)findViewById(R.id.Capture);
            button.setOnClickListener(null);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Preferences are reloaded only when the settings screen reports RESULT_OK.
        if ( resultCode == RESULT_OK ) {
            restorePreferences();
        }
    }

}
