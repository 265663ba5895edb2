/*
 * Drives the running service with broadcasts and fake sensor events, then checks when it listens
 * and whether it wakes the screen. Real sleeps let the 400 ms hold and the one-second ticks pass,
 * so the asserts bracket the hold: 200 ms is too early and 700 ms is late enough. A wake is seen
 * as the latest wake lock, tagged tilt:wake and still held within its one second.
 */
package app.tilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Telephony;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import jr.ttr.free.R;

/**
 * The service as the app starts and configures it: target 90° by 110° (the defaults), the first
 * angle held to the left/right tolerance, set to 45°, the second to the front/back one, 5°.
 */
@RunWith(RobolectricTestRunner.class)
public class TiltServiceTest extends LaunchedApp {
	// y > 0: tilt 90° + x·90/g by 90° + z·90/g, here 120° by 110°
	private static final float[] IN_POSITION = { 9.80665f * 30 / 90, 9f, 9.80665f * 20 / 90 };
	// 90° by 120°
	private static final float[] TEN_DEGREES_OFF = { 0f, 9f, 9.80665f * 30 / 90 };
	
	private SensorManager sensors;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	
	@Before
	public void start() {
		// Both sensors are added before launch, so arm finds them as the default sensors.
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(proximity);
		launch();
		activity.serviceController.applyTiltSettings(90, 110, 8, 0);
	}
	
	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}
	
	private void send(Sensor sensor, float... values) {
		// The event goes only to listeners of the given sensor.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
		idle();
	}
	
	private static boolean screenWoken() {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && "tilt:wake".equals(shadowOf(lock).getTag()) && lock.isHeld();
	}
	
	@Test
	public void holdingTheReadingPositionWakesTheScreen() throws InterruptedException {
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertTrue(service.listening);
		// The tolerance of 1 allows for a timer tick that may have passed already.
		assertEquals(1200, service.awakeTimeOut, 1);
		// Against the target of 90 by 110 this reading differs by 30 (under 45) and by 0 (under
		// 5), so it matches.
		send(accelerometer, IN_POSITION);
		Thread.sleep(200);
		assertFalse(screenWoken());
		Thread.sleep(500);
		assertTrue(screenWoken());
		// Waking disarms the service, which clears the standby ticks.
		assertFalse(service.listening);
		assertEquals(0, service.awakeTimeOut);
	}
	
	@Test
	public void outsideThePositionOrCoveredItDoesNotWake() throws InterruptedException {
		broadcast(Intent.ACTION_SCREEN_OFF);
		// Here the first angle matches, but the second is 120, and 10 is not under 5.
		send(accelerometer, TEN_DEGREES_OFF);
		Thread.sleep(600);
		assertFalse(screenWoken());
		
		// A reading below 1 marks the sensor as covered, so even the matching tilt is refused.
		send(proximity, 0f);
		send(accelerometer, IN_POSITION);
		Thread.sleep(600);
		assertFalse(screenWoken());
		assertTrue(service.listening);
		
		// leaving the position before 400 ms resets the wait
		send(proximity, 5f);
		send(accelerometer, TEN_DEGREES_OFF);
		Thread.sleep(600);
		assertFalse(screenWoken());
	}
	
	@Test
	public void standbyRunningOutStopsListeningButAlwaysOnDoesNot() throws InterruptedException {
		broadcast(Intent.ACTION_SCREEN_OFF);
		// With one tick left, 1.5 seconds of one-second ticks is enough to end listening.
		service.awakeTimeOut = 1;
		Thread.sleep(1500);
		assertFalse(service.listening);
		
		SeekBar seek = activity.findViewById(R.id.eventPOWER_seek);
		// The last position is always on, with a standby of 0, so the ticks never stop listening.
		seek.setProgress(seek.getMax());
		activity.serviceController.onStopTrackingTouch(seek);
		broadcast(Intent.ACTION_SCREEN_OFF);
		Thread.sleep(1500);
		assertTrue(service.listening);
	}
	
	@Test
	public void chargingAndANegatedNetworkKeepItFromArming() {
		// Charging deactivation starts off, so this click turns it on.
		activity.findViewById(R.id.deactivateWhenChargingLayout).performClick();
		// arm reads this sticky broadcast through registerReceiver with a null receiver.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertFalse(service.listening);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertTrue(service.listening);
		
		// Screen on disarms the service before the Wi-Fi case starts.
		broadcast(Intent.ACTION_SCREEN_ON);
		activity.serviceController.setWifiLists(0, "WIFI_NULL,Work", "Home");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"Home\"");
		// A network id other than -1 makes arm use the SSID, with its quotes stripped, instead of
		// WIFI_NULL.
		shadowOf(info).setNetworkId(1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertFalse(service.listening);
		// Work is not on the negated list, so the service arms.
		shadowOf(info).setSSID("\"Work\"");
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertTrue(service.listening);
	}
	
	@Test
	public void anSmsArmsItAgainAfterStandbyEnded() {
		broadcast(Intent.ACTION_SCREEN_OFF);
		// The screen stays off but listening stops, as at the end of standby; the SMS then re-arms
		// the service, because displaySMS is set.
		service.stopListening();
		broadcast(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		assertTrue(service.listening);
		assertEquals(1200, service.awakeTimeOut, 1);
	}
	
	@Test
	public void touchlessLockLiftsTheKeyguardUntilTheScreenGoesOff() throws InterruptedException {
		// Touchless lock starts off, so this click turns it on.
		activity.findViewById(R.id.touchlessLockLayout).performClick();
		broadcast(Intent.ACTION_SCREEN_OFF);
		send(accelerometer, IN_POSITION);
		Thread.sleep(700);
		assertTrue(screenWoken());
		android.app.KeyguardManager.KeyguardLock lock = service.keyguardLock;
		assertFalse(shadowOf(lock).isEnabled());
		broadcast(Intent.ACTION_SCREEN_OFF);
		// The next screen off calls relock, which re-enables the same keyguard lock.
		assertTrue(shadowOf(lock).isEnabled());
	}
}
