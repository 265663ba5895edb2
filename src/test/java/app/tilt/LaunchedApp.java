/*
 * Base for the Robolectric tests. launch creates TiltService first and registers its binder for
 * the activity's bindService calls, so the activity binds to an already running service. Only then
 * is the activity built from the launcher intent. After each test the service is destroyed, which
 * ends its timer loop and quits its timer thread.
 */
package app.tilt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import jr.ttr.free.main;

/**
 * Starts the app as a phone does: TiltService runs, its binder reaches the activity's binding, and
 * the launcher intent opens the settings screen.
 */
abstract class LaunchedApp {
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<TiltService> serviceController;
	TiltService service;
	MainActivity activity;
	
	final MainActivity launch() {
		serviceController = Robolectric.buildService(TiltService.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TiltService.class), service.onBind(null));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activity = Robolectric.buildActivity(main.class, launcher).setup().get();
		// Runs queued main-looper work, such as the binding callback, so the caller sees the
		// connected state.
		idle();
		return activity;
	}
	
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@After
	public final void stopService() {
		if (serviceController != null)
			serviceController.destroy();
	}
}
