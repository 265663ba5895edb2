/*
 * On connection, casts the IBinder to TiltBinder, stores its service on the activity and sets
 * state 2; on disconnection, sets state 0. The cast works only with an in-process TiltBinder.
 */
package app.tilt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class TiltServiceConnection implements ServiceConnection {
	private MainActivity activity;
	
	TiltServiceConnection(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		TiltBinder binder = (TiltBinder)service;
		activity.tiltService = binder.service;
		activity.setState(2);
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.setState(0);
	}
}
