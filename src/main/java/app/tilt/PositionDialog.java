/*
 * Shows a dialog for choosing a tilt target and side and front tolerances while previewing live
 * sensor tilt. The constructor inflates the layout, wires the buttons and seek bars to this
 * object, registers the sensor listeners and then shows the dialog. Each sensor event goes through
 * TiltPosition.read, and an accepted result is drawn on the TiltIndicatorView. The set-up button
 * takes the current tilt as the target, OK hands target and seek bar positions to
 * serviceController.applyTiltSettings, and any dismissal unregisters the sensors.
 */
package app.tilt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jr.ttr.free.R;

public final class PositionDialog implements DialogInterface.OnDismissListener, SensorEventListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * targetX and targetY hold the chosen position; tiltX and tiltY hold the last reading that
	 * position.read accepted, and both stay 0 until the first accepted reading.
	 */
	private double targetX, targetY, tiltX, tiltY;
	private MainActivity activity;
	private AlertDialog dialog;
	private TiltIndicatorView previewView;
	private SeekBar fwdBackSeek, leftRightSeek;
	private TextView fwdBackLabel, leftRightLabel;
	private SensorManager sensorManager = null;
	private final TiltPosition position = new TiltPosition();
	
	public PositionDialog(MainActivity mainActivity, double posX, double posY, int sideTol, int frontTol, boolean detectProximity) {
		this.activity = mainActivity;
		this.targetX = posX;
		this.targetY = posY;
		
		LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.position_dialog, (ViewGroup)mainActivity.findViewById(R.id.layout_root));
		
		FrameLayout frame = (FrameLayout)view.findViewById(R.id.tiltPreview);
		this.previewView = new TiltIndicatorView(view.getContext());
		this.previewView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		frame.addView(previewView);
		
		Button btnSetUp = (Button)view.findViewById(R.id.btnSetUp);
		btnSetUp.setOnClickListener(this);
		Button btnOK = (Button)view.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		fwdBackSeek = (SeekBar)view.findViewById(R.id.seekFwdBack);
		leftRightSeek = (SeekBar)view.findViewById(R.id.seekLeftRight);
		fwdBackLabel = (TextView)view.findViewById(R.id.lblFwdBack);
		leftRightLabel = (TextView)view.findViewById(R.id.lblLeftRight);
		
		// Both seek bars run from 0 to 8, and tolerance in degrees is 5 + 5 × progress, so 0 gives
		// 5 degrees and 8 gives 45.
		fwdBackSeek.setMax(8);
		leftRightSeek.setMax(8);
		fwdBackSeek.setOnSeekBarChangeListener(this);
		leftRightSeek.setOnSeekBarChangeListener(this);
		
		// The listener is attached first, so a non-zero progress here also runs onProgressChanged
		// and fills the label; the next lines set the preview tolerance in every case, including
		// 0.
		fwdBackSeek.setProgress(frontTol);
		leftRightSeek.setProgress(sideTol);
		
		previewView.setTarget(posX, posY);
		previewView.setTolerance(5 + leftRightSeek.getProgress() * 5, 5 + fwdBackSeek.getProgress() * 5);
		
		sensorManager = (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);
		// Accelerometer and, when asked, proximity events both go to onSensorChanged, where
		// TiltPosition.read works out which kind of event it has.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		if (detectProximity)
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_GAME);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setView(view);
		dialog = builder.create();
		// Routing every close through onDismiss means the sensors are unregistered whether the
		// dialog ends by OK, Cancel or the back key.
		dialog.setOnDismissListener(this);
		dialog.setTitle(R.string.label1);
		dialog.show();
	}

	@Override
	public final void onAccuracyChanged(Sensor arg0, int arg1) {}

	@Override
	public final void onClick(View view) {
		// Copies the latest accepted tilt as the new target and moves the preview's target marker
		// to it.
		if (view.getId() == R.id.btnSetUp) {
			this.targetX = tiltX;
			this.targetY = tiltY;
			previewView.setTarget(targetX, targetY);
		}
		if (view.getId() == R.id.btnOK) {
			// Passes the raw seek bar positions (0 to 8), not degrees, together with the target.
			activity.serviceController.applyTiltSettings(targetX, targetY, leftRightSeek.getProgress(), fwdBackSeek.getProgress());
			dialog.dismiss();
		}
		if (view.getId() == R.id.btnCancel)
			dialog.dismiss();
	}

	@Override
	public final void onDismiss(DialogInterface arg0) {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar.getId() == R.id.seekFwdBack) {
			// The changed bar supplies its new value and the other bar is read as it stands; for
			// example, progress 3 gives 5 + 15 = 20 degrees.
			int tol = 5 + progress * 5;
			previewView.setTolerance(5 + leftRightSeek.getProgress() * 5, tol);
			fwdBackLabel.setText(activity.getString(R.string.tol_deg, tol));
		}
		if (seekBar.getId() == R.id.seekLeftRight) {
			int tol = 5 + progress * 5;
			previewView.setTolerance(tol, 5 + fwdBackSeek.getProgress() * 5);
			leftRightLabel.setText(activity.getString(R.string.tol_deg, tol));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar arg0) {}

	@Override
	public final void onStopTrackingTouch(SeekBar arg0) {}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		synchronized(this) {
			// Raw progress values go to read, the same form sent to applyTiltSettings. Tilt and
			// preview change only when read returns true for this event.
			if (position.read(event, targetX, targetY, leftRightSeek.getProgress(), fwdBackSeek.getProgress())) {
				tiltX = position.tiltX;
				tiltY = position.tiltY;
				previewView.setState(tiltX, tiltY, position.inX, position.inY, position.nearby);
			}
		}
	}
}
