/*
 * Dialog button listener that just cancels the dialog it is attached to; the stored TiltSettings
 * is not read.
 */
package app.tilt;

import android.content.DialogInterface;

final class PanelCancelListener implements DialogInterface.OnClickListener {
	private TiltSettings settings;
	
	PanelCancelListener(TiltSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
