package app.tilt;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Telephony;

import jr.ttr.free.R;

/**
 * Wakes the screen when the phone is lifted into the reading position. Once the screen goes off it
 * listens to the sensors for the standby time, which TimerHandler counts down a tick a second;
 * ActionDebouncer calls onValue once the position has been held for 400 ms.
 */
public final class TiltService extends Service implements SensorEventListener, IntCallback {
	/** One TimerHandler tick in ms; 0 ends its loop. */
	volatile int wakeTimeout;
	/** Standby ticks left until listening stops. */
	volatile int awakeTimeOut;
	/** Standby seconds; below 30, "always on", listening never stops. */
	int seekTime;
	boolean listening;
	boolean screenOff;
	
	boolean displaySMS;
	int frontThreshold, leftRightThreshold, mode;
	double frontAngle, leftRightAngle;
	boolean useProximity, touchlessLock, deactivateWhenCharging;
	String whiteList, blackList;
	
	private HandlerThread timerThread;
	private TimerHandler timer;
	private ActionDebouncer debouncer;
	private ScreenReceiver receiver;
	private SensorManager sensorManager;
	private PowerManager powerManager;
	private PowerManager.WakeLock listenLock;
	KeyguardManager.KeyguardLock keyguardLock;
	private TiltPosition position = new TiltPosition();
	private boolean inPosition;
	
	@Override
	public void onCreate() {
		super.onCreate();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		listenLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tilt:listen");
		// Not reference counted, so one release undoes any number of acquires.
		listenLock.setReferenceCounted(false);
		debouncer = new ActionDebouncer(this);
		// One tick every 1000 ms, so awakeTimeOut counts seconds.
		wakeTimeout = 1000;
		timerThread = new HandlerThread("TiltTimer");
		timerThread.start();
		timer = new TimerHandler(this, timerThread.getLooper());
		timer.sendEmptyMessage(0);
		receiver = new ScreenReceiver(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		// Setting 0 ends the timer loop. The notify wakes a wait on the timer, so the loop sees
		// the 0 before the thread quits.
		wakeTimeout = 0;
		synchronized (timer) {
			timer.notify();
		}
		timerThread.quit();
		// Sensors and keyguard are restored before the listen lock is let go.
		disarm();
		relock();
		if (listenLock.isHeld())
			listenLock.release();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new TiltBinder(this);
	}
	
	public final void configure(boolean displaySMS, int standbyPosition, int frontThreshold, int leftRightThreshold, double frontAngle, double leftRightAngle,
			boolean useProximity, boolean touchlessLock, boolean deactivateWhenCharging, int mode, String whiteList, String blackList) {
		this.displaySMS = displaySMS;
		// standbyPosition indexes seekTimeValue. A position outside the array throws
		// ArrayIndexOutOfBoundsException.
		this.seekTime = getResources().getIntArray(R.array.seekTimeValue)[standbyPosition];
		this.frontThreshold = frontThreshold;
		this.leftRightThreshold = leftRightThreshold;
		this.frontAngle = frontAngle;
		this.leftRightAngle = leftRightAngle;
		this.useProximity = useProximity;
		this.touchlessLock = touchlessLock;
		this.deactivateWhenCharging = deactivateWhenCharging;
		this.mode = mode;
		this.whiteList = whiteList;
		this.blackList = blackList;
	}
	
	/**
	 * Listens for the standby time, unless the battery is charging and that deactivates the
	 * service, or the current Wi-Fi network (WIFI_NULL for none) stands in the negated list.
	 */
	final void arm() {
		// A null receiver only reads the sticky battery broadcast. A null result counts as not
		// charging.
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (deactivateWhenCharging && battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
			return;
		// Mode 1 skips the Wi-Fi check. The list is wrapped in commas so only whole names match:
		// "Home" is not found in ",HomeNet,".
		if (mode != 1 && blackList != null) {
			WifiInfo info = ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo();
			// Network id -1 means not connected. The quotes around an SSID are stripped so it
			// compares with the bare names in the list.
			String ssid = (info == null || info.getNetworkId() == -1 ? "WIFI_NULL" : info.getSSID().replaceAll("\"", ""));
			if (("," + blackList + ",").indexOf("," + ssid + ",") >= 0)
				return;
		}
		// A fresh position on every arm, so an old covered proximity reading cannot block a match.
		position = new TiltPosition();
		inPosition = false;
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		if (useProximity)
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
		listening = true;
		// Each arm restarts the full standby time.
		awakeTimeOut = seekTime;
	}
	
	public final void disarm() {
		debouncer.reset();
		awakeTimeOut = 0;
		stopListening();
	}
	
	final void stopListening() {
		sensorManager.unregisterListener(this);
		listening = false;
	}
	
	/**
	 * Keeps the phone awake a little over one tick, so it goes on listening.
	 */
	final void acquireWakeLock() {
		// With 1000 ms ticks this holds the phone awake for 1500 ms.
		listenLock.acquire(wakeTimeout + 500);
	}
	
	/**
	 * Puts the keyguard back that waking lifted.
	 */
	final void relock() {
		if (keyguardLock != null) {
			// Nulled so that a second relock does nothing.
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}
	
	@Override
	public final void onSensorChanged(SensorEvent event) {
		// Entering the position starts the debouncer, leaving it stops it.
		position.read(event, frontAngle, leftRightAngle, leftRightThreshold, frontThreshold);
		boolean matches = position.matches();
		if (matches && !inPosition)
			debouncer.trigger();
		else if (!matches && inPosition)
			debouncer.reset();
		inPosition = matches;
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * The position was held: wakes the screen and, with touchless lock, lifts the keyguard.
	 */
	@Override
	public final void onValue(int val) {
		// The screen stays bright for 1000 ms. The tag tilt:wake is what the tests look for.
		powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tilt:wake").acquire(1000);
		if (touchlessLock) {
			keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("tilt");
			keyguardLock.disableKeyguard();
		}
		// Disarmed last, so one held position wakes the screen only once until the next screen
		// off.
		disarm();
	}
}
