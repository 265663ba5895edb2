package app.tilt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen off arms the service, screen on disarms it, and an SMS arriving while the screen is off
 * arms it again when the service shows messages.
 */
final class ScreenReceiver extends BroadcastReceiver {
	private TiltService service;
	
	ScreenReceiver(TiltService service) {
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Any action besides screen on and off is the registered SMS broadcast. It rearms only
		// while the screen is off and messages are shown.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			service.screenOff = true;
			// The keyguard goes back first, so a lifted one returns before listening starts again.
			service.relock();
			service.arm();
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			service.screenOff = false;
			service.disarm();
		} else if (service.screenOff && service.displaySMS)
			service.arm();
	}
}
