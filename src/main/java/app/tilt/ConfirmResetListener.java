/*
 * Confirm-button listener: restores defaults through the activity's serviceController, then
 * cancels the dialog so it closes after the reset.
 */
package app.tilt;

import android.content.DialogInterface;

final class ConfirmResetListener implements DialogInterface.OnClickListener {
	private MainActivity activity;
	
	ConfirmResetListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		activity.serviceController.resetDefaults();
		dialog.cancel();
	}
}
