/*
 * Each trigger pushes a 400 ms deadline forward; a DebounceRunnable worker starts only when expiry
 * is 0, and reset cancels the pending callback.
 */
package app.tilt;

public final class ActionDebouncer {
	long expiry;
	int state = 1;
	IntCallback callback;
	
	public ActionDebouncer(IntCallback callback) {
		this.callback = callback;
		this.expiry = 0;
	}
	
	public final synchronized void reset() {
		this.expiry = 0;
	}
	
	public final synchronized void trigger() {
		boolean newThread = (expiry == 0);
		expiry = System.currentTimeMillis() + 400;
		if (newThread)
			new Thread(new DebounceRunnable(this)).start();
	}
}
