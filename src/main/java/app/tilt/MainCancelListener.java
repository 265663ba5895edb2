/*
 * Dialog button listener that just cancels the dialog it is attached to; the stored MainActivity
 * is not read.
 */
package app.tilt;

import android.content.DialogInterface;

final class MainCancelListener implements DialogInterface.OnClickListener {
	private MainActivity activity;
	
	MainCancelListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
