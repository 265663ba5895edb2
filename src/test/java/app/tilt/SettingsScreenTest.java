/*
 * Checks the settings screen against the preferences file and the bound service. Most tests launch
 * the app, act on the views as a user would, and then check both the widgets and the fields that
 * the service received. Clicks and taps idle the main looper after each step, so posted work has
 * finished before the asserts run. The dialog tests find the newest AlertDialog through its shadow
 * and press its buttons directly.
 */
package app.tilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import jr.ttr.free.R;
import jr.ttr.free.main;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends LaunchedApp {
	
	private SharedPreferences prefs() {
		return app.getSharedPreferences("TTRPrefsFile", Context.MODE_PRIVATE);
	}
	
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	/**
	 * Idling lets the click's posted work, such as reconfiguring the service, finish before the
	 * caller asserts.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}
	
	/** The start: prints what the settings screen shows once the service is bound. */
	@Test
	public void launchShowsSettingsWithServiceBound() {
		launch();
		// A check's on state is its selected flag, as aCheckTogglesAndReachesTheService confirms
		// through the drawable.
		boolean serviceOn = activity.findViewById(R.id.checkEnabled).isSelected();
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Background service: " + (serviceOn ? "on" : "off"));
		System.out.println(text(R.id.textView12) + ": " + text(R.id.standbyTime));
		assertEquals(2, activity.state);
		assertTrue(serviceOn);
		// With no saved settings the standby bar sits at position 5, which the service receives as
		// 1200 seconds.
		assertEquals("Listens for 20 minutes", text(R.id.standbyTime));
		assertEquals(1200, service.seekTime);
	}
	
	@Test
	public void savedSettingsLoad() {
		prefs().edit().putInt("A", 0).putBoolean("B", false).putFloat("E", 45f).putInt("I", 0).putString("L", "Home").commit();
		launch();
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.eventPOWER_seek)).getProgress());
		assertFalse(activity.findViewById(R.id.displaySMS).isSelected());
		assertEquals(30, service.seekTime);
		assertFalse(service.displaySMS);
		assertEquals(45.0, service.frontAngle, 0);
		assertEquals(0, service.mode);
		assertEquals("Home", service.blackList);
	}
	
	@Test
	public void turningServiceOffDisablesThePanelAndOnSavesAndConfigures() {
		launch();
		// launch leaves the service on, so this first click turns it off.
		click(R.id.backgroundServiceItem);
		assertEquals(0, activity.state);
		assertNull(activity.getTiltService());
		assertFalse(activity.findViewById(R.id.textView12).isEnabled());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.displaySMS).getVisibility());
		
		prefs().edit().clear().commit();
		// Clearing the file and marking seekTime with -1 proves that turning the service on writes
		// every setting again and reconfigures the service.
		service.seekTime = -1;
		click(R.id.backgroundServiceItem);
		assertEquals(2, activity.state);
		assertTrue(activity.findViewById(R.id.textView12).isEnabled());
		// All 13 settings come back, with the standby position at its default of 5.
		assertEquals(13, prefs().getAll().size());
		assertEquals(5, prefs().getInt("A", -1));
		assertEquals(1200, service.seekTime);
	}
	
	@Test
	public void turnMeOnToastWhenNoServiceRuns() throws InterruptedException {
		// Binding now fails, so no service ever connects and the activity stays in state 1.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, TiltService.class));
		activity = Robolectric.buildActivity(main.class).setup().get();
		// Real time is needed for the startup check thread to run and post its toast.
		Thread.sleep(3500);
		idle();
		assertEquals(1, activity.state);
		assertEquals(app.getString(R.string.ttrTurnMeOn), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void standbyCaptionAndAlwaysOnWarning() {
		launch();
		SeekBar seek = activity.findViewById(R.id.eventPOWER_seek);
		// Position 1 is one minute: 60 seconds, a singular caption and no warning dialog.
		seek.setProgress(1);
		activity.serviceController.onStopTrackingTouch(seek);
		assertEquals("Listens for 1 minute", text(R.id.standbyTime));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(60, service.seekTime);
		
		// Position 7 is always on. The service gets 0, which is below 30, so listening never
		// stops; the caption and label change, and a warning dialog opens.
		seek.setProgress(7);
		activity.serviceController.onStopTrackingTouch(seek);
		assertEquals(app.getString(R.string.alwaysOn), text(R.id.standbyTime));
		assertEquals(app.getString(R.string.label6b), text(R.id.textView12));
		assertEquals(app.getString(R.string.seekTimeMaxTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(0, service.seekTime);
	}
	
	@Test
	public void aCheckTogglesAndReachesTheService() {
		launch();
		ImageView check = activity.findViewById(R.id.deactivateWhenCharging);
		assertFalse(check.isSelected());
		click(R.id.deactivateWhenChargingLayout);
		assertTrue(check.isSelected());
		assertEquals(R.drawable.btn_check_on, shadowOf(check.getDrawable()).getCreatedFromResId());
		assertTrue(service.deactivateWhenCharging);
	}
	
	@Test
	public void resetViaTheMenu() {
		launch();
		((SeekBar) activity.findViewById(R.id.eventPOWER_seek)).setProgress(2);
		// Proximity starts on, so this click turns it off, giving the reset something to restore.
		click(R.id.useProximityLayout);
		assertFalse(service.useProximity);
		
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.resetQuestion), shadowOf(dialog).getMessage());
		// Confirming restores standby position 5 (1200 seconds) and proximity, both on the screen
		// and in the service.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(5, ((SeekBar) activity.findViewById(R.id.eventPOWER_seek)).getProgress());
		assertTrue(activity.findViewById(R.id.useProximity).isSelected());
		assertTrue(service.useProximity);
		assertEquals(1200, service.seekTime);
	}
	
	/**
	 * Sends only an ACTION_UP whose event time is millis after its down time, at y 5 and centred
	 * in one third of the label. For a label 300 px wide, third 1 gives x = 300 · 1.5 / 3 = 150.
	 */
	private void tap(View label, int third, long millis) {
		long down = SystemClock.uptimeMillis();
		float x = label.getWidth() * (third + 0.5f) / 3;
		label.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, 5, 0));
		idle();
	}
	
	@Test
	public void tapPatternOpensStatusDialogAndASlowTapRestartsIt() {
		launch();
		View label = activity.findViewById(R.id.textView12);
		int[] pattern = { 0, 0, 1, 1, 2, 2, 0, 1, 2 };
		for (int i = 0; i < 8; i++)
			tap(label, pattern[i], 50);
		// The ninth tap is held for 300 ms, so the first run of taps must not open the dialog; the
		// full quick pattern afterwards does.
		tap(label, 2, 300);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		for (int third : pattern)
			tap(label, third, 50);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The screen is on in the test, so the bound service is not listening.
		assertTrue(message, message.startsWith("State: 2\nListening: false"));
	}
	
	@Test
	public void positionDialogTakesTheTiltAndHandsItToTheService() {
		launch();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor must exist before the dialog opens, so that the dialog can register for it.
		shadowOf(sensors).addSensor(accelerometer);
		click(R.id.btnSetUpPosition);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// x = g/2 tilts the phone 45 degrees to the side: tiltX 135, tiltY 90
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.80665f / 2, 9f, 0f }).build());
		((SeekBar) dialog.findViewById(R.id.seekFwdBack)).setProgress(3);
		// Bar position 3 gives 5 + 3 · 5 = 20 degrees.
		assertEquals("Tolerance: 20°", ((TextView) dialog.findViewById(R.id.lblFwdBack)).getText().toString());
		dialog.findViewById(R.id.btnSetUp).performClick();
		// Set up takes the last reading, and OK closes the dialog and unregisters every listener.
		dialog.findViewById(R.id.btnOK).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(135.0, service.frontAngle, 0.01);
		assertEquals(90.0, service.leftRightAngle, 0.01);
		assertEquals(3, service.frontThreshold);
		// Only the front/back bar moved, so the left/right tolerance keeps its value of 7.
		assertEquals(7, service.leftRightThreshold);
	}
	
	/**
	 * Finds a network's row by the label in its first child, and returns null if no row carries
	 * that name. Child 1 is the row's primary box and child 2 its negated box.
	 */
	private ViewGroup row(AlertDialog dialog, String ssid) {
		ViewGroup list = dialog.findViewById(R.id.layoutList2);
		// each row is followed by its divider line
		for (int i = 0; i < list.getChildCount(); i += 2)
			if (((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().equals(ssid))
				return (ViewGroup) list.getChildAt(i);
		return null;
	}
	
	@Test
	public void wifiDialogListsNetworksAndHandsTheNegatedOnesToTheService() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The quotes follow how WifiConfiguration holds SSIDs; the dialog rows show the names
		// without them.
		for (String ssid : new String[] { "\"Home\"", "\"Work\"" }) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			wifi.addNetwork(config);
		}
		launch();
		click(R.id.btnSetUpWiFi);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.allNetworks).performClick();
		// Ticking Home's negated box moves Home to the black list, while the no-network entry and
		// Work stay on the white list.
		row(dialog, "Home").getChildAt(2).performClick();
		dialog.findViewById(R.id.btnOK).performClick();
		idle();
		assertEquals(0, service.mode);
		assertEquals("WIFI_NULL,Work", service.whiteList);
		assertEquals("Home", service.blackList);
		
		// Reopening the dialog reads the saved lists back into the boxes.
		click(R.id.btnSetUpWiFi);
		ViewGroup home = row(ShadowAlertDialog.getLatestAlertDialog(), "Home");
		assertFalse(((CheckBox) home.getChildAt(1)).isChecked());
		assertTrue(((CheckBox) home.getChildAt(2)).isChecked());
		assertTrue(((CheckBox) row(ShadowAlertDialog.getLatestAlertDialog(), "Work").getChildAt(1)).isChecked());
	}
}
