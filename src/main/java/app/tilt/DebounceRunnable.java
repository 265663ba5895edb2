package app.tilt;

final class DebounceRunnable implements Runnable {
	private ActionDebouncer timer;
	
	DebounceRunnable(ActionDebouncer timer) {
		this.timer = timer;
	}
	
	@Override
	public final void run() {
		// Polls every 100 ms until the deadline passes. A reset sets expiry to 0, which ends the
		// wait without firing the callback. The last check and the clearing of expiry happen under
		// the lock, so a trigger either extends this wait or finds expiry 0 and starts a worker.
		synchronized (timer) {
			while (timer.expiry>0 && timer.expiry>System.currentTimeMillis())
				try {
					timer.wait(100);
				} catch (Exception ex) {}
			if (timer.expiry>0) {
				timer.expiry = 0;
				timer.callback.onValue(timer.state);
			} else
				timer.expiry = 0;
		}
	}
}
