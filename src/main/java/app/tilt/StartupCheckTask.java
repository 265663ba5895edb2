/*
 * Runs off the UI thread: waits 3 seconds, then, if the activity's state is still 1, posts
 * TurnOnToastTask.
 */
package app.tilt;

final class StartupCheckTask implements Runnable {
	final MainActivity activity;
	
	StartupCheckTask(MainActivity mainActivity) {
		this.activity = mainActivity;
	}
	
	@Override
	public final void run() {
        try {
			Thread.sleep(3000);
		} catch (Exception ex) {}
        if (activity.state==1)
			activity.runOnUiThread(new TurnOnToastTask(this));
	}
}
