/*
 * Posted to the UI thread by StartupCheckTask; shows a short toast at the top, 5 dp down,
 * converted with WifiDialog.dpToPx.
 */
package app.tilt;

import android.view.Gravity;
import android.widget.Toast;

import jr.ttr.free.R;

final class TurnOnToastTask implements Runnable {
	private StartupCheckTask task;
	
	TurnOnToastTask(StartupCheckTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		Toast t = Toast.makeText(task.activity, task.activity.getString(R.string.ttrTurnMeOn), Toast.LENGTH_SHORT);
		t.setGravity(Gravity.TOP, 0, WifiDialog.dpToPx(task.activity, 5));
		t.show();
	}
}
