/*
 * Keeps the settings screen's connection state and lets the user start and stop the tilt service.
 * onCreate builds and initialises the settings controller before the first setState, because
 * setState hands it whether the state is 2. It then binds and starts a startup check on its own
 * thread. Starting the service binds again with the same connection, and stopping it drops the
 * service reference and falls back to state 0.
 */
package app.tilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jr.ttr.free.R;

/**
 * The settings screen. State 0 is off, 1 starting (no service connected yet), 2 connected to the
 * running tilt service; the panel follows it.
 */
public class MainActivity extends Activity {
	static boolean debugMode = false;
	
	TiltSettings serviceController;
	TiltService tiltService;
	int state;
	private TiltServiceConnection connection;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		serviceController = new TiltSettings(this);
		serviceController.init();
		setState(1);
		connection = new TiltServiceConnection(this);
		// Flags 0: this connects only to a service that is already running.
		bindService(new Intent(this, TiltService.class), connection, 0);
		new Thread(new StartupCheckTask(this)).start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Settings reach saveAndNotify only while a service is connected; in states 0 and 1,
		// leaving the screen does not call it.
		if (state == 2)
			serviceController.saveAndNotify(true);
	}
	
	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}
	
	final void setState(int state) {
		this.state = state;
		serviceController.setBackgroundService(state == 2);
	}
	
	final TiltService getTiltService() {
		return tiltService;
	}
	
	final void startTiltService() {
		Intent intent = new Intent(this, TiltService.class);
		startService(intent);
		// With flags 0 this bind cannot create the service, so startService must come first.
		bindService(intent, connection, 0);
	}
	
	final void stopTiltService() {
		stopService(new Intent(this, TiltService.class));
		tiltService = null;
		setState(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.menuReset);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item leads to the reset question, since the menu holds only the one item
		// added above.
		new AlertDialog.Builder(this)
				.setMessage(R.string.resetQuestion)
				.setPositiveButton(R.string.btnOkLabel, new ConfirmResetListener(this))
				.setNegativeButton(android.R.string.cancel, new MainCancelListener(this))
				.show();
		return true;
	}
	
	final void showStatusDialog() {
		TiltService service = tiltService;
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.statusInfo, state, service != null && service.listening, service != null ? service.awakeTimeOut : 0))
				.setPositiveButton(R.string.btnOkLabel, new ActivityCancelListener(this))
				.show();
	}
}
