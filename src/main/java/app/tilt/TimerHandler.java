/*
 * Handler loop: each pass waits wakeTimeout ms and, while awakeTimeOut is positive, acquires a
 * wake lock and counts it down.
 */
package app.tilt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class TimerHandler extends Handler {
	private TiltService service;
	
	public TimerHandler(TiltService service, Looper looper) {
		super(looper);
		this.service = service;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		// One message keeps this loop running on the looper until wakeTimeout drops to 0;
		// listening stops when awakeTimeOut reaches 0 with seekTime at least 30.
		while (service.wakeTimeout > 0) {
			synchronized(this) {
				if (service.awakeTimeOut > 0) {
					service.acquireWakeLock();
					service.awakeTimeOut--;
					if (service.awakeTimeOut==0 && service.seekTime >= 30)
						service.stopListening();
				}
				try {
					this.wait(service.wakeTimeout);
				} catch (Exception ex) {}
			}
		}
	}
}
