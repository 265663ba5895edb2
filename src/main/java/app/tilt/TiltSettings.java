/*
 * Drives a settings screen: init binds the activity's views, loads saved values into checkboxes, a
 * standby seek bar and plain fields, and registers this object as click, touch and seek bar
 * listener. Each change updates the held values and pushes the full set to the running service
 * through configure. Values reach the preferences file only through saveAndNotify(true), which
 * setBackgroundService calls when the service is enabled. init must run before any other instance
 * method, since view fields and the static caption arrays are null until then.
 */
package app.tilt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import jr.ttr.free.R;

public final class TiltSettings implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	
	
	/**
	 * Count of taps so far that matched tapPatternCheck; reset to 0 on a miss or after the full
	 * pattern.
	 */
	private int         	tapIndex;
	/**
	 * Its length sets the seek bar range; being static, it is shared by every instance and holds
	 * whatever the last init loaded.
	 */
	private static int[] 	seekTimeValues;
	// expected sequence of tapped thirds (left, middle, right) of the label
	private int[] 			tapPatternCheck = { 0, 0, 1, 1, 2, 2, 0, 1, 2 };
	
    private TextView label;
    /**
     * Standby time captions, indexed by seek bar position. The last entry means "always on", so
     * this array must be at least as long as seekTimeValues.
     */
    private static String[] labels;
    
    private TextView         		seekStandby;
    private SeekBar          		seekBar;
    private LinearLayout     		settingsLayout;
    private LinearLayout    		serviceLayout;
    
    private LinearLayout    		displaySMSLayout;
    private LinearLayout     		btnSetUpPosition;
    
    private ImageView        		enableServiceCheck;
    private LinearLayout     		btnSetUpWiFi;
    
	/**
	 * Held copies of the tilt values; init loads them, applyTiltSettings and resetDefaults replace
	 * them, and they go to the service and to PositionDialog.
	 */
	private int         	frontThreshold;
    private int         	leftRightThreshold;
	private double         	frontAngle;
	private double         	leftRightAngle;
	
	private ImageView displaySMSCheck;
	private LinearLayout proximitySensorToggle;
	private ImageView proximitySensorCheck;
	private LinearLayout useTouchlessLock;
	private ImageView useTouchlessLockCheck;
	private LinearLayout deactivateWhenCharging;
	private ImageView deactivateWhenChargingCheck;
	private Button btnTest;
	
	
	/**
	 * Wi-Fi mode and the two list strings are stored and passed on unchanged; the defaults are
	 * mode 1 and empty lists.
	 */
	private int  mode;
	private String whiteList;
	private String blackList;
	private MainActivity activity;
	
	
	
	public TiltSettings(MainActivity activity){
		this.activity = activity;
	}
	
	/**
	 * updates seekStandby's and label's text with given index
	 * 
	 * @param seekValue seek bar position, or a negative value to use the current one
	 */
	private void updateView(int seekValue){
		if (seekValue < 0) {
        	seekValue = this.seekBar.getProgress();
        }
        
        // The last caption index is the always-on position: with 7 captions, progress 6 shows the
        // alwaysOn and label6b texts, while progress 2 formats labels[2] into standbyTime.
        if ((labels.length -1) == seekValue) { // maximum
        	this.seekStandby.setText(this.activity.getString(R.string.alwaysOn));
        	this.label.setText(this.activity.getString(R.string.label6b));
        } else {
        	this.seekStandby.setText(this.activity.getString(R.string.standbyTime, labels[seekValue]));
        	this.label.setText(this.activity.getString(R.string.label6));
        }
	}
	
	/**
	 * Shows a short toast centered on screen rather than at the default bottom position.
	 */
	public static final void showToast(Context context, String txt) {
		final Toast toast = Toast.makeText(context, txt, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0,0);
		toast.show();
	}
	
	/**
	 * Walks the tree depth-first: text views (buttons included, as Button extends TextView) and
	 * seek bars are enabled or disabled, image views are hidden with INVISIBLE so they keep their
	 * space, and nested groups are toggled and recursed into. serviceLayout is skipped, so the row
	 * that starts and stops the service stays usable.
	 */
	private void setChildrenEnabled(ViewGroup vg, boolean enabled) {
		for (int i=0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			if (child instanceof TextView) child.setEnabled(enabled);
			if (child instanceof SeekBar) child.setEnabled(enabled);
			if (child instanceof ImageView) child.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
			if ((child instanceof ViewGroup) && (child != serviceLayout)) {
				child.setEnabled(enabled);
				setChildrenEnabled((ViewGroup) child, enabled);
			}
		}
	}
	
	/**
	 * init panel
	 */
	public final void init() {
		
		// The caption arrays are reloaded on every init.
		seekTimeValues = this.activity.getResources().getIntArray(R.array.seekTimeValue);
    	labels = this.activity.getResources().getStringArray(R.array.seekTimePowerDesc);
        this.activity.setTitle(this.activity.getResources().getString(R.string.app_name_title));
        
        // These lookups need the activity's layout to be set already.
        this.btnTest = (Button) this.activity.findViewById(R.id.btnTest);
        this.settingsLayout = (LinearLayout) this.activity.findViewById(R.id.linearLayout1);
        this.serviceLayout = (LinearLayout) this.activity.findViewById(R.id.backgroundServiceItem);
        this.enableServiceCheck = (ImageView) this.activity.findViewById(R.id.checkEnabled);
        this.displaySMSLayout = (LinearLayout) this.activity.findViewById(R.id.displaySMSLayout);
        this.displaySMSCheck = (ImageView) this.activity.findViewById(R.id.displaySMS);
        this.btnSetUpPosition = (LinearLayout) this.activity.findViewById(R.id.btnSetUpPosition);
        this.seekBar = (SeekBar) this.activity.findViewById(R.id.eventPOWER_seek);
        this.seekStandby = (TextView) this.activity.findViewById(R.id.standbyTime);
        this.btnSetUpWiFi = (LinearLayout) this.activity.findViewById(R.id.btnSetUpWiFi);
        this.proximitySensorToggle =  (LinearLayout)this.activity.findViewById(R.id.useProximityLayout);
        this.proximitySensorCheck = (ImageView) this.activity.findViewById(R.id.useProximity);
        this.useTouchlessLock =  (LinearLayout)this.activity.findViewById(R.id.touchlessLockLayout);
        this.useTouchlessLockCheck = (ImageView) this.activity.findViewById(R.id.touchlessLock);
        this.deactivateWhenCharging =  (LinearLayout)this.activity.findViewById(R.id.deactivateWhenChargingLayout);
        this.deactivateWhenChargingCheck = (ImageView) this.activity.findViewById(R.id.deactivateWhenCharging);
        this.label = (TextView) this.activity.findViewById(R.id.textView12);
        
        this.activity.findViewById(R.id.frameLayout2).setVisibility(View.GONE);
        this.btnTest.setOnClickListener(this);
        this.btnTest.setText("test");
        this.serviceLayout.setOnClickListener(this);
        this.proximitySensorToggle.setOnClickListener(this);
        this.useTouchlessLock.setOnClickListener(this);
        this.deactivateWhenCharging.setOnClickListener(this);
        this.displaySMSLayout.setOnClickListener(this);
        
        // The max is set first so the stored progress is clamped to the real range, e.g. 0 to 6
        // for seven values, instead of the default maximum.
        this.seekBar.setMax(seekTimeValues.length-1);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.btnSetUpPosition.setOnClickListener(this);
        this.btnSetUpWiFi.setOnClickListener(this);

        //*****************************Preferences
        
        
        final SharedPreferences sp = this.activity.getSharedPreferences("TTRPrefsFile", Context.MODE_PRIVATE);
        
        
        // The listener is already attached, so a changed progress refreshes the captions through
        // onProgressChanged; updateView(-1) covers a stored value equal to the current progress,
        // where no callback fires.
        this.seekBar.setProgress(sp.getInt("A", 5));
        this.label.setOnTouchListener(this); 
        this.updateView(-1);
        
        
        // These defaults are the same values resetDefaults applies.
        this.frontThreshold = sp.getInt("C", 7);
        this.leftRightThreshold = sp.getInt("D", 7);
        // Angles are stored as floats and widened to double here; saveAndNotify narrows them back.
        this.frontAngle = sp.getFloat("E", 90f);
        this.leftRightAngle = sp.getFloat("F", 110f);
        
        // Each checkbox keeps its value in the view's selected state and shows it with the on or
        // off drawable, so the image is set again whenever the selection changes.
        this.displaySMSCheck.setSelected( sp.getBoolean("B", true));
        this.displaySMSCheck.setImageResource(this.displaySMSCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        
        this.proximitySensorCheck.setSelected( sp.getBoolean("G", true));
        this.proximitySensorCheck.setImageResource(this.proximitySensorCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        
        this.useTouchlessLockCheck.setSelected( sp.getBoolean("M", false));
        this.useTouchlessLockCheck.setImageResource(this.useTouchlessLockCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        
        this.deactivateWhenChargingCheck.setSelected( sp.getBoolean("H", false));
        this.deactivateWhenChargingCheck.setImageResource(this.deactivateWhenChargingCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
       
        this.mode =  sp.getInt("I", 1);
        this.whiteList =  sp.getString("J", "");
        this.blackList =     sp.getString("L", "");
      
	}
	
    /**
     * Stores pitch as the front angle and roll as the left-right angle, then pushes all settings
     * to the service without writing preferences.
     */
    public final void applyTiltSettings(double pitch, double roll, int leftright, int front) {
    	this.frontAngle = pitch;
		this.leftRightAngle = roll;
		this.leftRightThreshold = leftright;
		this.frontThreshold = front;
		this.saveAndNotify(false);
    }
    
    /**
     * Replaces the Wi-Fi values and pushes them to the service without writing preferences.
     */
    public final void setWifiLists(int mode, String whiteList, String blackList) {
    	this.mode =mode;
    	this.whiteList = whiteList;
    	this.blackList = blackList;
    	this.saveAndNotify(false);
    }
    
    /**
     * Only a true value saves and pushes the settings; in both cases the rest of the panel is then
     * enabled or disabled to match.
     */
    public final void setBackgroundService(boolean background) {
    	 this.enableServiceCheck.setImageResource(background ? R.drawable.btn_check_on : R.drawable.btn_check_off);
         this.enableServiceCheck.setSelected(background);
         if (background) {
        	 this.saveAndNotify(true);
         }
         setChildrenEnabled(this.settingsLayout, background);
    }
    
	/**
	 * reset to defaults
	 */
	public final void resetDefaults() {
		
		// setProgress fires onProgressChanged only when the value changes, hence the explicit
		// updateView.
		this.seekBar.setProgress(5);
		this.updateView(-1);
	    
		this.frontThreshold = 7;
        this.leftRightThreshold = 7;
        this.frontAngle = 90f;
        this.leftRightAngle = 110f;
       
        this.displaySMSCheck.setSelected( true);
        this.displaySMSCheck.setImageResource(this.displaySMSCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        
        this.proximitySensorCheck.setSelected( true);
        this.proximitySensorCheck.setImageResource(this.proximitySensorCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        
        this.useTouchlessLockCheck.setSelected( false);
        this.useTouchlessLockCheck.setImageResource(this.useTouchlessLockCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        
        this.deactivateWhenChargingCheck.setSelected( false);
        this.deactivateWhenChargingCheck.setImageResource(this.deactivateWhenChargingCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
       
        this.mode = 1;
        this.whiteList = "";
        this.blackList = "";
        
        // Pushes the defaults to the service just as saveAndNotify(false) would; nothing is
        // written, so the saved values return on the next init unless the settings are saved
        // again.
        TiltService serviceRef = this.activity.getTiltService();
        if (serviceRef != null) {
        	serviceRef.configure( 
        			this.displaySMSCheck.isSelected(),
        			this.seekBar.getProgress(),
        			this.frontThreshold,
        			this.leftRightThreshold,
        			this.frontAngle,
        			this.leftRightAngle,
        			this.proximitySensorCheck.isSelected(),
        			this.useTouchlessLockCheck.isSelected(),
        			this.deactivateWhenChargingCheck.isSelected(),
        			this.mode,
    	            this.whiteList,
    	            this.blackList);
        	
        }
	}

	/**
	 * saves current settings if asked and passes them to the running service
	 */
	public final void saveAndNotify(boolean appStart) {
		
		// A false flag skips the writes entirely and only reaches the service.
		if (appStart) {
			SharedPreferences psp = this.activity.getSharedPreferences("TTRPrefsFile", Context.MODE_PRIVATE);
	        
	        SharedPreferences.Editor e = psp.edit();
	        // Key A stores the seek bar position, not the entry from seekTimeValues, and init
	        // reads it back as a position.
	        e.putInt("A", this.seekBar.getProgress());
	        e.putBoolean("B", this.displaySMSCheck.isSelected());
	        e.putInt("C", this.frontThreshold);
	        e.putInt("D", this.leftRightThreshold);
	        e.putFloat("E", (float) this.frontAngle);
	        e.putFloat("F", (float) this.leftRightAngle);
	        e.putBoolean("G", this.proximitySensorCheck.isSelected());
	        e.putBoolean("H", this.deactivateWhenChargingCheck.isSelected());
	        e.putInt("I", this.mode);
	        e.putString("J", this.whiteList);
	        // Key K is written here but not read in this class.
	        e.putLong("K", System.currentTimeMillis() / 1000L); //just keep timestamp in seconds
	        e.putString("L", this.blackList);
	        e.putBoolean("M", this.useTouchlessLockCheck.isSelected());
	        // commit writes synchronously; its success result is ignored.
	        e.commit();
		}

        // With no running service the new values live only in this object's fields and views.
        TiltService serviceRef = this.activity.getTiltService();
        if (serviceRef != null) {
        	// The arguments are positional and several share a type, so swapping two booleans or
        	// ints would compile but send the wrong setting.
        	serviceRef.configure( 
        			this.displaySMSCheck.isSelected(),
        			this.seekBar.getProgress(),
        			this.frontThreshold,
        			this.leftRightThreshold,
        			this.frontAngle,
        			this.leftRightAngle,
        			this.proximitySensorCheck.isSelected(),
        			this.useTouchlessLockCheck.isSelected(),
        			this.deactivateWhenChargingCheck.isSelected(),
        			this.mode,
    	            this.whiteList,
    	            this.blackList);
        }
	}

	@Override
	public final void onClick(View view) {
		
		
		
		// Every click, including one that only opens a dialog, disarms the service first.
		TiltService serviceRef = this.activity.getTiltService();
        if (serviceRef != null) {
        	serviceRef.disarm();
        }
        
        if (view.getId() == R.id.backgroundServiceItem) {
        	// Only the selection flips here, not the checkbox image, and the service is started or
        	// stopped to match the new state.
        	this.enableServiceCheck.setSelected(!this.enableServiceCheck.isSelected());
            
            if (this.enableServiceCheck.isSelected()) {
            	this.activity.startTiltService();
            } else {
            	this.activity.stopTiltService();
            }
        }
        
        if (view.getId() == R.id.btnSetUpPosition) {
        	// The dialog receives the current angles, thresholds and proximity choice.
        	new PositionDialog(this.activity, this.frontAngle, this.leftRightAngle, this.leftRightThreshold, this.frontThreshold, this.proximitySensorCheck.isSelected());
        }
        
        if (view.getId() == R.id.btnSetUpWiFi) {
        	new WifiDialog(this.activity, this.mode, this.whiteList, this.blackList);
        }
        
        if (view.getId() ==  R.id.displaySMSLayout) {
        	// Each toggle flips its selection, redraws its checkbox and pushes all settings to the
        	// service.
        	this.displaySMSCheck.setSelected(!this.displaySMSCheck.isSelected());
        	this.displaySMSCheck.setImageResource(this.displaySMSCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        	this.saveAndNotify(false);
        }
        
        if (view.getId() ==  R.id.useProximityLayout) {
        	this.proximitySensorCheck.setSelected(!this.proximitySensorCheck.isSelected());
        	this.proximitySensorCheck.setImageResource(this.proximitySensorCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        	this.saveAndNotify(false);
        }
        
        if (view.getId() ==  R.id.touchlessLockLayout) {
        	this.useTouchlessLockCheck.setSelected(!this.useTouchlessLockCheck.isSelected());
        	this.useTouchlessLockCheck.setImageResource(this.useTouchlessLockCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        	this.saveAndNotify(false);
        }
        
        if (view.getId() ==  R.id.deactivateWhenChargingLayout) {
        	this.deactivateWhenChargingCheck.setSelected(!this.deactivateWhenChargingCheck.isSelected());
        	this.deactivateWhenChargingCheck.setImageResource(this.deactivateWhenChargingCheck.isSelected() ? R.drawable.btn_check_on : R.drawable.btn_check_off);
        	this.saveAndNotify(false);
        }
        
        if (view.getId() ==  R.id.btnTest) {
        	new WifiDialog(this.activity, this.mode, this.whiteList, this.blackList);
        }
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Captions refresh on every change, programmatic ones included; the service is notified
		// only when a drag ends.
		if (seekBar.getId() == R.id.eventPOWER_seek) {
			this.updateView(progress);
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		// Released on the always-on position, an explanatory dialog with an OK button appears; the
		// settings are pushed right away either way, without waiting for it.
		if (seekBar.getProgress() == (labels.length -1)) { // maximum
			final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
	        builder.setMessage(R.string.seekTimeMaxDesc)
	               .setTitle(R.string.seekTimeMaxTitle)
	               .setCancelable(true)
	               .setNegativeButton(activity.getString(R.string.btnOkLabel), new PanelCancelListener(this));
			builder.create().show();
		}
		
		this.saveAndNotify(false);
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == R.id.textView12) {
			
			// Down and move events are consumed so the view keeps receiving the gesture up to
			// ACTION_UP; only the up event is judged.
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return true;
			}
			// The label is split into thirds: on a 300-pixel label each third is 100 pixels, so a
			// tap at x = 150 gives position 1, and a tap at x = 300 gives 3, which never matches.
			int width = view.getWidth()/3;
			int position = (int) ( event.getX()) / width;
			//check for quick tap (under 150ms) on the expected third of the label
			if (( event.getEventTime() -  event.getDownTime()) < 150
					&& this.tapIndex < this.tapPatternCheck.length && this.tapPatternCheck[this.tapIndex] == position) {
				// After the ninth matching tap the count resets and the status dialog opens.
				this.tapIndex++;
			    if ( this.tapIndex ==  this.tapPatternCheck.length) {
					//activate status
			    	this.tapIndex = 0;
                    this.activity.showStatusDialog();
				}
				return true;
			}
			// A slow tap or a tap on the wrong third restarts the pattern without counting as its
			// first tap, and the event is left unconsumed.
			this.tapIndex = 0;
		}
		return false;
	}
	
}
