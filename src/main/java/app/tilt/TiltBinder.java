/*
 * Binder holding the TiltService; TiltServiceConnection casts to it to reach the service.
 */
package app.tilt;

import android.os.Binder;

public final class TiltBinder extends Binder {
	final TiltService service;
	
	public TiltBinder(TiltService service) {
		this.service = service;
	}
}
