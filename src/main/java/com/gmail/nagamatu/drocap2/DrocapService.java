/*
 * Takes screen captures by starting an su binary, found through PATH or the app's files directory,
 * and writing a command to its stdin that runs the extracted drocap binary with an output path.
 * onCreate extracts the bundled assets into private storage and chmods them. Binder calls start a
 * DrocapThread that either counts down with tick sounds or, for delay -1, waits for a shake, then
 * captures. A successful capture goes to the media scanner, whose callback posts a notification
 * and stops the service. Errors set mErrorId and post the service to the static handler, whose run
 * shows a toast.
 */
package com.gmail.nagamatu.drocap2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class DrocapService extends Service implements Runnable
{
    private final static String TAG = "DrocapService";

    private static final boolean DEBUG = false;

    private static final Runtime runtime = Runtime.getRuntime();
    /**
     * Built when the class loads, so it posts to that thread's looper; error toasts reach run
     * through it.
     */
    private static final Handler handler = new Handler();

    public static final String CATEGORY_TIMER_ONESHOT = "com.gmail.nagamatu.drocap.category.timer_oneshot";

    private static final String ASSET_RAW = "raw";

    /**
     * Each entry is extracted from assets/raw into the files directory. The ASSET_* indexes below
     * point into this array, so its order matters; su has no index and is found by scanning mPath.
     */
    private static final AssetFileInfo assetFiles[] = {
	new AssetFileInfo("drocap",           0700, "7e7f31f866ba58de3bfbd5609104ed57"),
	new AssetFileInfo("camera_click.ogg", 0666, "58f4a8369e17ab158171d13a1edfa99a"),
	new AssetFileInfo("tick1.ogg",        0666, "8148cbc3bd3902b496e9fbe320fe56c5"),
	new AssetFileInfo("tick2.ogg",        0666, "ca74b84a28d229b216d1aa36191cc4d4"),
	new AssetFileInfo("error.ogg",        0666, "5a6e3f090ace75c9ec04379722acb4c6"),
	new AssetFileInfo("su",               0700, "cb04d7c3e5a79c35d3d583e5bf052cd2")
    };

    private static final int ASSET_DROCAP  = 0;
    private static final int ASSET_CAMERA  = 1;
    private static final int ASSET_TICK01  = 2;
    private static final int ASSET_TICK02  = 3;
    private static final int ASSET_ERROR1  = 4;

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    private static final String PATH = System.getenv("PATH");

    /**
     * Search directories for chmod and su: each PATH entry first, then the files directory, so a
     * system binary is tried before the extracted one.
     */
    private String[] mPath;

    private DrocapThread thread = null;
    /**
     * Positive while a timed countdown runs and 0 when idle. In shake mode it starts at -1 and
     * drops once per second, so -4 means three ticks have passed.
     */
    private int countDown = 0;
    /**
     * Shared with the binder: isWorking reports its inverse, and terminate only stops the service
     * while it is true.
     */
    private volatile boolean bFinished = true;
    /**
     * String resource shown by run; 0 means there is nothing to report.
     */
    private int mErrorId = 0;
    private boolean mSound = true;
    private String mFileFormat = "jpg";
    /**
     * Set when a camera key arrives during a countdown or shake wait, and cuts that wait short.
     */
    private volatile boolean mCaptureButtonPressed = false;

    static final String COMPONENT_PACKAGE_NAME = "com.android.camera";
    static final String COMPONENT_CLASS_NAME = COMPONENT_PACKAGE_NAME + ".ImageGallery";

    static
    {
	try
	{
	    // Looked up by reflection so the class still loads where these methods are absent;
	    // setServiceForeground then falls back to setForeground.
	    mStartForeground = Service.class.getMethod("startForeground", int.class, Notification.class);
	    mStopForeground = Service.class.getMethod("stopForeground", boolean.class);
	}
	catch (NoSuchMethodException e)
	{
	    // Running on an older platform.
	    mStartForeground = mStopForeground = null;
	}
    }

    @Override
    public IBinder onBind(Intent intent)
    {
	return binder;
    }

    @Override
    public void onCreate()
    {
	super.onCreate();

	// extractBinaries needs this list to find chmod, so it must be built first.
	mPath = new StringBuilder().append(PATH).append(":").
	    append(getFilesDir().getAbsolutePath()).toString().split(":");

	try
	{
	    extractBinaries();
	}
	catch (IOException e)
	{
	    // An extraction failure is only logged, and the service keeps running.
	    e.printStackTrace();
	}
    }

    public final static String CATEGORY_KEY_EVENT = "com.gmail.nagamatu.drocap2.category.KEY_EVENT";
    public final static String CATEGORY_PASS_THROUGH = "com.gmail.nagamatu.drocap2.category.PASS_THROUGH";
    public final static String EXTRA_KEY_EVENT = "com.gmail.nagamatu.drocap2.extra.KEY_EVENT";

    @Override
    public void onStart(Intent intent, int startId)
    {
	super.onStart(intent, startId);

	// Outside an active countdown the key is handed back to other receivers instead of being
	// consumed.
	if (intent.hasCategory(CATEGORY_KEY_EVENT) &&
	    (thread == null || bFinished || countDown == 0)) { // no capture thread, capture finished or countdown not active.
	    Intent i = new Intent("android.intent.action.CAMERA_BUTTON", null);
	    i.putExtra(Intent.EXTRA_KEY_EVENT, (Parcelable)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
	    i.addFlags(Intent.FLAG_FROM_BACKGROUND); // marks the event as re-broadcast so ButtonReceiver passes it through
	    sendOrderedBroadcast(i, null);
	}
	else if (intent.hasCategory(CATEGORY_KEY_EVENT)) // a capture is under way: the key asks to capture now
	    mCaptureButtonPressed = true;

	// One-shot timer: re-reads the sound and format preferences, ticks twice one second apart
	// unless the key cuts it short, then captures on its own thread.
	if (intent.hasCategory(CATEGORY_TIMER_ONESHOT)) {
	    mSound = main.getSoundPreference(this);
	    mFileFormat = main.getFileFormatPreference(this);

	    new Thread()
	    {
		public void run()
		{
		    for (int n = 0; n < 2; n++) {
			playSound(ASSET_TICK02);
			if (mCaptureButtonPressed)
			    break;
			try
			{
			    sleep(1000);
			}
			catch (InterruptedException e)
			{
			    return;
			}
		    }
		    execDrocapCapture(main.captureFilePath(DrocapService.this, mFileFormat));
		}
	    }.start();
	}
    }

    /**
     * Checks every installed package for com.cooliris.media, ignoring case; sendNotification uses
     * the result to choose how the captured image is opened.
     */
    private boolean hasGallery3D()
    {
	PackageManager pm = getPackageManager();
	List<PackageInfo> pil = pm.getInstalledPackages(0);
	for (PackageInfo pi: pil) {
	    if (pi.packageName.equalsIgnoreCase("com.cooliris.media"))
		return true;
	}
	return false;
    }

    /**
     * Blocks the calling thread, ticking once a second, until a shake captures, the camera key is
     * pressed, or the thread is interrupted. It returns at once when there is no accelerometer,
     * and the capture itself runs inside the listener callback.
     */
    public void shakenCapture(String fileName)
    {
	SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
	Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	if (s != null) {
	    bFinished = false;
	    final SensorEventListener listener = new SensorEventListener()
	    {
		private float[] values = new float[3];
		private boolean bFirst = true;

		private int[] aa = new int[3];

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
		    if (!bFinished) {
			if (!bFirst) {
			    for (int n = 0; n < 3; n++) {
				// The change since the previous event is scaled by 10 and squared; a jump of 4 on
				// the y axis gives 40, and 40 squared is 1600, which falls inside the trigger
				// window.
				int a = (int)((event.values[n] - values[n]) * 10.0F);
				aa[n] = a * a;
			    }
			    // Only the y axis decides, and countDown < -3 ignores shakes during the first
			    // three ticks.
			    if (aa[1] > 1200 && aa[1] < 8000 && countDown < -3) {
				// Unregistering and setting bFinished first stops further events and ends the tick
				// loop.
				sm.unregisterListener(this);
				bFinished = true;
				if (!checkStorage()) {
				    mErrorId = R.string.error_missing_external_storage;
				    handler.post(DrocapService.this);
				    return;
				}
				execDrocapCapture(fileName);
			    }
			}
			else
			    bFirst = false;
			// The baseline is the previous event, so a sudden change triggers a capture but a
			// steady tilt does not.
			for (int n = 0; n < 3; n++)
			    values[n] = event.values[n];
		    }
		}
	    };
	    sm.registerListener(listener, s, SensorManager.SENSOR_DELAY_UI);
	    countDown = -1;
	    while (!bFinished) {
		playSound(ASSET_TICK01);
		// A key press ends the wait without capturing here; DrocapThread captures once this method
		// returns.
		if (mCaptureButtonPressed)
		    break;
		try
		{
		    Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
		    sm.unregisterListener(listener);
		    return;
		}
		countDown--;
	    }
	    sm.unregisterListener(listener);
	    countDown = 0;
	}
    }

    @Override
    public void onDestroy()
    {
	super.onDestroy();
	deleteBinaries();
    }

    private final IBinder binder = new IDrocapService.Stub()
    {
	@Override
	public void capture(String fileName, int delay, boolean sound) throws RemoteException
	{
	    // A delay of -1 selects shake mode; any other value is the countdown in seconds.
	    thread = new DrocapThread(fileName, delay, sound, handler);
	    thread.start();
	}

	@Override
	public void cancel()
	{
	    if (thread != null) {
		// Interrupting makes the thread's sleep throw so it returns, and join waits for it to
		// finish before the state is cleared.
		countDown = 0;
		thread.interrupt();
		try
		{
		    thread.join();
		}
		catch (InterruptedException e)
		{
		    Log.e(TAG, "cancel: "+e.toString());
		}
		thread = null;
		bFinished = true;
	    }
	}

	@Override
	public int getCountDown()
	{
	    return countDown;
	}

	@Override
	public void terminate()
	{
	    // While a capture is pending the service is left running, because the scan callback stops
	    // it later.
	    if (bFinished)
		stopSelf();
	}

	@Override
	public boolean isWorking()
	{
	    return !bFinished;
	}
    };

    private class DrocapThread extends Thread
    {
	private final String fileName;
	private final int delay;
	private final Handler handler;

	public DrocapThread(String fileName, int delay, boolean bSound, Handler handler)
	{
	    this.fileName = fileName;
	    this.delay = delay;
	    this.handler = handler;
	    // The sound flag lives on the service, so it also governs every later playSound until it
	    // is changed again.
	    mSound = bSound;
	}

	public void run()
	{
	    bFinished = false;
	    setServiceForeground(true);

	    if (delay == -1) { // shaken capture
		countDown = -1;
		shakenCapture(fileName);
		// Without a key press, the shake path has already captured or been interrupted. With one,
		// countDown becomes -1, which skips the ticking and captures at once.
		if (!mCaptureButtonPressed) {
		    setServiceForeground(false);
		    return;
		}
	    }

	    countDown = delay;
	    for (;;) {
		if (countDown > 0) {
		    // The last four seconds use the second tick: with a delay of 10, counts 10 to 5 play
		    // tick1 and 4 to 1 play tick2.
		    playSound((countDown < 5) ? ASSET_TICK02 : ASSET_TICK01);
		    // A key press skips the sleep and falls through to an immediate capture.
		    if (!mCaptureButtonPressed) {
			try
			{
			    sleep(1000);
			}
			catch (InterruptedException e)
			{
			    countDown = 0;
			    setServiceForeground(false);
			    stopSelf();
			    return;
			}
			countDown--;
			continue;
		    }
		}
		if (!checkStorage()) {
		    mErrorId = R.string.error_missing_external_storage;
		    handler.post(DrocapService.this);
		    setServiceForeground(false);
		    stopSelf();
		    return;
		}
		execDrocapCapture(fileName);
		// Cleared so the next capture waits out its full countdown.
		mCaptureButtonPressed = false;
		countDown = 0;
		setServiceForeground(false);
		return;
	    }
	}
    }

    private static Method mStartForeground;
    private static Method mStopForeground;

    /**
     * sendNotification reuses this ID, so the capture notification takes the same slot as the
     * foreground one.
     */
    private static final int NOTIFICATION_ID_FOREGROUND = 1;

    /**
     * Uses startForeground with a notification that opens main when the method exists; otherwise
     * it falls back to the older setForeground. Errors while stopping are ignored.
     */
    private void setServiceForeground(boolean set)
    {
	if (set) {
	    if (mStartForeground != null) {
		try
		{
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setComponent(new ComponentName(this, main.class));
		    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		    Notification notification = new Notification(R.drawable.icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
		    notification.setLatestEventInfo(this, getResources().getString(R.string.notification_title), getResources().getString(R.string.notification_description), contentIntent);
		    mStartForeground.invoke(this, NOTIFICATION_ID_FOREGROUND, notification);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	    }
	    else
		setForeground(true);
	}
	else {
	    if (mStopForeground != null) {
		try
		{
		    mStopForeground.invoke(this, true);
		}
		catch (Exception e)
		{}
	    }
	    else
		setForeground(false);
	}
    }

    private void deleteBinaries()
    {
	// deleteOnExit only marks the files for removal when the VM exits; nothing is deleted here.
	for (AssetFileInfo info: assetFiles)
	    getFileStreamPath(info.name).deleteOnExit();
    }

    /**
     * True only for MEDIA_MOUNTED, so a read-only mount counts as missing storage.
     */
    private boolean checkStorage()
    {
	String state = Environment.getExternalStorageState();
	return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * An existing file is chmodded, then kept if its MD5 matches ignoring case; otherwise it is
     * deleted and extracted again. A missing file is extracted directly.
     */
    private void extractBinaries()
	throws IOException
    {
	AssetManager as = getResources().getAssets();

	for (AssetFileInfo ai: assetFiles) {
	    File file = getFileStreamPath(ai.name);
	    if (file.exists()) {
		changePermission(file.getAbsolutePath(), ai.mode);
		if (ai.checksum.equalsIgnoreCase(Md5Checksum.getMD5Checksum(file)))
		    continue;
		file.delete();
	    }
	    extractFromAsset(as, ai);
	}
    }

    /**
     * Copies raw/name into the private file. If that asset can't be opened, it appends raw/name.0,
     * raw/name.1, and so on until the first part that is missing, then applies the mode.
     */
    private void extractFromAsset(AssetManager as, AssetFileInfo info)
	throws IOException
    {
	byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
	FileOutputStream output;
	int n;

	try
	{
	    output = openFileOutput(info.name, Context.MODE_PRIVATE);
	    n = 0;
	}
	catch (IOException e)
	{
	    e.printStackTrace();

	    throw e;
	}

	try
	{
	    // Whole asset
	    InputStream is = as.open(ASSET_RAW + "/" + info.name);

	    for (;;) {
		int rsz = is.read(buffer);
		if (-1 == rsz)
		    break;
		output.write(buffer, 0, rsz);
	    }

	    output.flush();
	    is.close();
	}
	catch (IOException e)
	{
	    // Asset split into numbered parts: name.0, name.1, ...
	    try
	    {
		// This loop ends only through the IOException thrown when the next part can't be opened,
		// and that exception is swallowed.
		for (;; n++) {
		    InputStream is = as.open(ASSET_RAW + "/" + info.name + "." + Integer.toString(n));

		    for (;;) {
			int rsz = is.read(buffer);
			if (-1 == rsz)
			    break;
			output.write(buffer, 0, rsz);
		    }

		    output.flush();
		    is.close();
		}
	    }
	    catch (IOException e1)
	    {}
	}
	finally
	{
	    if (output != null)
		output.close();
	}

	changePermission(getFileStreamPath(info.name).getAbsolutePath(), info.mode);
    }

    /**
     * Tries chmod from each mPath directory in order, with the mode printed in octal (0700 becomes
     * 700). It returns after the first process that starts and is waited for; if none runs, the
     * mode is left unchanged.
     */
    private void changePermission(String file, int mode)
    {
	for (String path: mPath) {
	    String[] cmds = {
		path + "/chmod",
		String.format("%o", mode),
		file
	    };

	    try
	    {
		Process p = runtime.exec(cmds);
		try
		{
		    p.waitFor();
		    p.destroy();
		    return;
		}
		catch (InterruptedException e)
		{
		}
	    }
	    catch (IOException e)
	    {
	    }
	}
    }

    /**
     * Plays an extracted sound at one tenth volume when sound is on, and the player releases
     * itself on completion. Any failure is only logged.
     */
    private void playSound(final int id)
    {
	if (mSound) {
	    try
	    {
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(getFileStreamPath(assetFiles[id].name).getAbsolutePath());
		mp.prepare();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
		    @Override
		    public void onCompletion(MediaPlayer mp)
		    {
			mp.release();
		    }
		});
		mp.setVolume(0.1F, 0.1F);
		mp.start();
	    }
	    catch (Exception e)
	    {
		Log.e(TAG, "playSound: "+e.toString());
	    }
	}
    }

    /**
     * Looks up the image's gallery bucket. It returns an empty string when the URI is null, the
     * query returns no cursor, or there is no row.
     */
    private String getBucketId(Uri uri)
    {
	if (uri == null) // the scan failed
	    return "";
	Cursor c = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.BUCKET_ID}, null, null, null);
	if (c == null)
	    return "";
	String bucketId = c.moveToFirst() ? c.getString(0) : "";
	c.close();

	return bucketId;
    }
    
    /**
     * When Gallery3D is installed, the notification views the scanned image URI directly.
     * Otherwise it opens the internal images URI with ?bucketId= and the image's bucket appended,
     * along with a window title and a media type.
     */
    private void sendNotification(Uri uri, String fileName)
    {
	int icon = R.drawable.ic_bar_gallery;
	CharSequence tickerText = getResources().getString(R.string.app_name);
	long when = System.currentTimeMillis();

	Context context = getApplicationContext();
	CharSequence contentTitle = getResources().getString(R.string.notify_title);
	CharSequence contentText = fileName;
	Intent notificationIntent;
	if (hasGallery3D()) {
	    notificationIntent = new Intent(Intent.ACTION_VIEW);
	    notificationIntent.setData(uri);
	}
	else {
	    notificationIntent = new Intent(Intent.ACTION_VIEW);
	    notificationIntent.putExtra("windowTitle", getResources().getString(R.string.app_name));
	    notificationIntent.putExtra("mediaTypes", 1);
	    notificationIntent.setData(Uri.parse(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString() +
						 "?bucketId=" + getBucketId(uri)));
	}
	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	Notification notification = new Notification(icon, tickerText, when);
	notification.defaults |= Notification.DEFAULT_SOUND;
	// Auto-cancel removes the notification once it is tapped.
	notification.flags |= Notification.FLAG_AUTO_CANCEL;
	notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

	NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	nm.notify(NOTIFICATION_ID_FOREGROUND, notification);
    }

    /**
     * The client must hold the connection before connect(), because its callbacks scan and
     * disconnect through it. When the scan completes, the client posts the notification and stops
     * the service.
     */
    private void registerMedia(String fileName)
    {
	RegisterMediaClient client = new RegisterMediaClient(fileName);
	MediaScannerConnection mc = new MediaScannerConnection(getApplicationContext(), client); 
	client.setMediaScannerConnection(mc);
	mc.connect();
    }

    private class RegisterMediaClient implements MediaScannerConnection.MediaScannerConnectionClient
    {
	private String fileName;
	private MediaScannerConnection scannerConnection = null;

	public RegisterMediaClient(String fileName)
	{
	    this.fileName = fileName;
	}

	public void setMediaScannerConnection(MediaScannerConnection scannerConnection)
	{
	    this.scannerConnection = scannerConnection;
	}

        public void onMediaScannerConnected()
	{ 
	    // Only a .png extension, in any case, gives image/png; every other extension is scanned as
	    // image/jpeg.
	    boolean isPng = fileName.substring(fileName.lastIndexOf(".")).equalsIgnoreCase(".png");
	    scannerConnection.scanFile(fileName, isPng ? "image/png" : "image/jpeg");
	}

        public void onScanCompleted(String path, Uri uri)
	{ 
	    scannerConnection.disconnect();
	    // path is the scanned file's path, so the notification text shows the full path.
	    sendNotification(uri, path);
	    DrocapService.this.stopSelf();
	}
    }

    /**
     * On a non-zero exit, logs whatever stderr has buffered, in 512-byte chunks, and then the exit
     * code. Returns true only for exit 0, and destroys the process afterwards.
     */
    private boolean waitForExecution(Process p, String cmd)
    {
	boolean rval = false;
	try
	{
	    if (p.waitFor() != 0) {
		InputStream es = p.getErrorStream();
		while (es.available() > 0) {
		    byte[] buf = new byte[512];
		    int rsz = es.read(buf);
		    if (rsz > 0)
			Log.e(TAG, EncodingUtils.getAsciiString(buf, 0, rsz));
		}
		es.close();

		Log.e(TAG, "execDrocapCapture: "+cmd+" returns "+p.exitValue());
	    }
	    else
		rval = true;
	}
	catch (InterruptedException ie)
	{
	    Log.e(TAG, "execDrocapCapture: "+ie.toString());
	}
	catch (IOException oe)
	{
	    Log.e(TAG, "execDrocapCapture: "+oe.toString());
	}
	p.destroy();

	return rval;
    }

    /**
     * Plays the shutter sound, then tries each mPath directory that has an su file. The first run
     * that exits 0 hands the file to the media scanner.
     */
    private void execDrocapCapture(String fileName)
    {
	playSound(ASSET_CAMERA);

	for (String path: mPath) {
	    String[] cmds = {
		path + "/su"
	    };
	
	    if (new File(cmds[0]).exists()) {
		try
		{
		    Process p = runtime.exec(cmds);
		    // Each ' in the name becomes '\'' so the shell reads it as a literal quote; for
		    // example a'b is sent as 'a'\''b'.
		    OutputStream os = p.getOutputStream();
		    // file name is single-quoted for the root shell
		    os.write(new StringBuilder().
			     append(getFileStreamPath(assetFiles[ASSET_DROCAP].name).getAbsolutePath()).
			     append(" -o '").
			     append(fileName.replace("'", "'\\''")).
			     append("'").
			     toString().getBytes());
		    os.flush();
		    // Closing stdin ends the shell's input, so it exits after this one command and waitFor
		    // can return.
		    os.close();
		    if (waitForExecution(p, cmds[0])) {
			registerMedia(fileName); // sendNotification will be called by RegisterMediaClient
			return;
		    }
		}
		catch (IOException e)
		{
		    Log.e(TAG, "execDrocapCapture: "+e.toString());
		}
	    }
	}
	// Reached when every su candidate is missing, fails to start, or exits non-zero.
	mErrorId = R.string.error_exec_drocap_capture;
	handler.post(this);
    }

    /**
     * Runs on the handler's thread when the service is posted, and shows the pending error as a
     * long toast followed by the error sound.
     */
    public void run()
    {
	if (mErrorId != 0) {
	    Context context = getApplicationContext();
	    CharSequence text = getResources().getString(mErrorId);
	    int duration = Toast.LENGTH_LONG;

	    Toast toast = Toast.makeText(context, text, duration);
	
	    toast.show();
	    playSound(ASSET_ERROR1);
	}
    }
}
