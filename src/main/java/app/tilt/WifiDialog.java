/*
 * Dialog for choosing which Wi-Fi networks are allowed. The constructor builds one row for "no
 * connection", eight sample rows in debug mode, then one for each configured network. Each row has
 * an allow box and a deny box tagged with its row index and column. onClick keeps each CheckItem
 * in step with its boxes. OK joins the allowed and denied labels into comma-separated strings and
 * sends them with the all-networks flag to serviceController.setWifiLists, and dismissal empties
 * the row list.
 */
package app.tilt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jr.ttr.free.R;

public final class WifiDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
	/**
	 * Kept so onClick can find layoutList1 and the all-networks check box again later.
	 */
	private View view;
	private AlertDialog dialog;
	/**
	 * The position in this list equals the tag_row value of that row's check boxes; index 0 is
	 * always the no-connection row.
	 */
	private ArrayList<CheckItem> rows;
	private MainActivity activity;
	
	public WifiDialog(MainActivity activity, int type, String whiteList, String blackList) {
		this.activity = activity;
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.view = inflater.inflate(R.layout.wifi_dialog, (ViewGroup)activity.findViewById(R.id.layout_root));
		// Wrapping in commas makes "," + name + "," match whole entries only: "A,B" becomes
		// ",A,B," and matches ",B," but not ",xB,". A null list becomes empty, so no row is found
		// there.
		whiteList = (whiteList != null ? "," + whiteList + "," : "");
		blackList = (blackList != null ? "," + blackList + "," : "");
		
		LinearLayout layoutList1 = (LinearLayout)view.findViewById(R.id.layoutList1);
		LinearLayout layoutList2 = (LinearLayout)view.findViewById(R.id.layoutList2);
		
		CheckBox allNetworks = (CheckBox)view.findViewById(R.id.allNetworks);
		// Type 1 means every network is allowed: each row starts checked and layoutList1 starts
		// disabled.
		allNetworks.setChecked(type == 1);
		allNetworks.setOnClickListener(this);
		
		this.rows = new ArrayList<CheckItem>();
		
		// Row 0 stands for "no Wi-Fi connection" and is stored as WIFI_NULL
		String nullString = activity.getString(R.string.lblWiFiSpecial2);
		// A row starts allowed when type is 1 or its name is missing from the blacklist; its deny
		// box starts as the opposite.
		boolean checked = (type == 1 || blackList.indexOf(",WIFI_NULL,") < 0);
		CheckItem nullChecker = new CheckItem(nullString, checked, !checked);
		addNetworkRow(layoutList1, nullChecker, 0, allNetworks);
		rows.add(nullChecker);
		
		// counter tracks the next index in rows, so each box's tag_row points at its own
		// CheckItem.
		int counter = 1;
		if (MainActivity.debugMode)
			for (int i = 0; i < 8; i++) {
				String ssid = "WiFi Network " + (i+1);
				checked = (type == 1 || blackList.indexOf("," + ssid + ",") < 0);
				CheckItem checkItem = new CheckItem(ssid, checked, !checked);
				addNetworkRow(layoutList2, checkItem, counter, allNetworks);
				rows.add(checkItem);
				counter++;
			}
		WifiManager wifiMan = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> knownConfigurationsList = wifiMan.getConfiguredNetworks();
		if (knownConfigurationsList != null)
			for (WifiConfiguration knownConfiguration : knownConfigurationsList) {
				// Configured SSIDs come wrapped in double quotes; stripping them lets labels match
				// the plain names in the lists.
				String ssid = knownConfiguration.SSID.replaceAll("\"", "");
				checked = (type == 1 || blackList.indexOf("," + ssid + ",") < 0);
				CheckItem checkItem = new CheckItem(ssid, checked, !checked);
				addNetworkRow(layoutList2, checkItem, counter, allNetworks);
				rows.add(checkItem);
				counter++;
			}
		// Turns off every text view, check box and group under layoutList1 when all networks are
		// allowed.
		setChildrenEnabled(layoutList1, (type != 1));
		
		Button btnOK = (Button)view.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setTitle(R.string.lblWiFiLabel1);
		this.dialog = builder.create();
		dialog.setOnDismissListener(this);
		dialog.show();
	}
	
	private int dpToPx(float dp) {
		return dpToPx(activity, dp);
	}
	
	/**
	 * Scales dp by the display density, and the cast truncates; for example, 5 dp at density 2.0
	 * gives 10 px.
	 */
	public static int dpToPx(Context ctx, float dp) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}
	
	/**
	 * Recursive: nested groups are switched and then walked, so the whole subtree follows the
	 * flag.
	 */
	private void setChildrenEnabled(ViewGroup parentView, boolean enabled) {
		int childCount = parentView.getChildCount();
		for (int i=0; i<childCount; i++) {
            View v = parentView.getChildAt(i);
            if (v instanceof TextView)
            	v.setEnabled(enabled);
            if (v instanceof CheckBox)
            	v.setEnabled(enabled);
            if (v instanceof ViewGroup) {
            	v.setEnabled(enabled);
            	setChildrenEnabled((ViewGroup)v, enabled);
            }
        }
	}
	
	/**
	 * Builds a row with a label, an allow box (column 1), a deny box (column 0) and a divider. Row
	 * 0 is inserted at child indexes 1 and 2, right after the layout's first child; other rows are
	 * appended.
	 */
	private void addNetworkRow(LinearLayout layout, CheckItem checkItem, int position, CheckBox prototype) {
		LinearLayout ll = new LinearLayout(activity);
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(layParams);
		ll.setPadding(dpToPx(5), 0, 0, 0);
		if (position != 0)
			layout.addView(ll);
		else
			layout.addView(ll, 1);
		
		TextView label = new TextView(activity);
		layParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layParams.weight=1;
		layParams.gravity = Gravity.CENTER;
		layParams.rightMargin = dpToPx(5);
		label.setLayoutParams(layParams);
		label.setText(checkItem.label);
		// Size and colour are copied from the all-networks check box so the rows match it.
		float textSize = prototype.getTextSize();
		// getTextSize returns pixels, so the label takes 70% of it in pixels.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.7f);
		label.setTextColor(prototype.getTextColors());
		ll.addView(label);
		
		CheckBox cb1 = new CheckBox(activity);
		layParams = new LinearLayout.LayoutParams(dpToPx(60), LinearLayout.LayoutParams.WRAP_CONTENT);
		layParams.weight=0;
		layParams.gravity = Gravity.CENTER;
		cb1.setLayoutParams(layParams);
		cb1.setOnClickListener(this);
		// The row and column tags let onClick map a click back to rows[position] and to allow or
		// deny.
		cb1.setTag(R.id.tag_row, position);
		cb1.setTag(R.id.tag_col, 1);
		ll.addView(cb1);
		checkItem.primaryCheckBox = cb1;
		cb1.setChecked(checkItem.checked);
		
		CheckBox cb2 = new CheckBox(activity);
		layParams = new LinearLayout.LayoutParams(dpToPx(60), LinearLayout.LayoutParams.WRAP_CONTENT);
		layParams.weight=0;
		layParams.gravity = Gravity.CENTER;
		cb2.setLayoutParams(layParams);
		cb2.setOnClickListener(this);
		cb2.setTag(R.id.tag_row, position);
		cb2.setTag(R.id.tag_col, 0);
		ll.addView(cb2);
		checkItem.secondaryCheckBox = cb2;
		cb2.setChecked(checkItem.negated);
		
		FrameLayout line = new FrameLayout(activity);
		// Row 0 gets a 2 dp divider in the text colour at alpha 200; other rows get a 1 px system
		// divider.
		line.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (position == 0 ? dpToPx(2) : 1)));
		if (position == 0)
			line.setBackgroundColor(prototype.getTextColors().withAlpha(200).getDefaultColor());
		else
			line.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
		if (position != 0)
			layout.addView(line);
		else
			layout.addView(line, 2);
	}

	@Override
	public final void onClick(View view) {
		// Only row boxes carry tag_row, so buttons and the all-networks box fall through to the id
		// checks.
		if (view.getTag(R.id.tag_row) != null) {
			Integer rowID = (Integer)view.getTag(R.id.tag_row);
			Integer colID = (Integer)view.getTag(R.id.tag_col);
			CheckItem checkItem = rows.get(rowID);
			boolean checked = ((CheckBox)view).isChecked();
			// The allow column goes through CheckItem.setState. Ticking deny clears allow and
			// refreshes its box, and unticking deny sets allow.
			if (colID==1)
				checkItem.setState(checked, false);
			else {
				checkItem.checked = !checked;
				if (checkItem.primaryCheckBox != null)
					checkItem.primaryCheckBox.setChecked(checkItem.checked);
				checkItem.negated = checked;
			}
		} else if (view.getId() == R.id.allNetworks) {
			boolean checked = ((CheckBox)view).isChecked();
			LinearLayout layoutList1 = (LinearLayout)this.view.findViewById(R.id.layoutList1);
			setChildrenEnabled(layoutList1, !checked);
			// Checking all networks forces every row to allowed; unchecking re-enables the list
			// and leaves each row as it was.
			if (checked)
				for (CheckItem checkItem : rows)
					checkItem.setState(checked, true);
		} else if (view.getId() == R.id.btnOK) {
			// Example: row 0 allowed, A denied, B allowed gives checked "WIFI_NULL,B" and negated
			// "A"; a string stays null when no row falls into it.
			int rowCount = rows.size();
			String checked = null, negated = null;
			for (int i=0; i<rowCount; i++) {
				CheckItem checkItem = rows.get(i);
				String label = checkItem.label;
				if (i==0)
					label = "WIFI_NULL";
				if (checkItem.checked) {
					if (checked == null)
						checked = label;
					else
						checked += ("," + label);
				} else {
					if (negated == null)
						negated = label;
					else
						negated += ("," + label);
				}
			}
			CheckBox allNetworks = (CheckBox)this.view.findViewById(R.id.allNetworks);
			// The all-networks flag is sent as 1 or 0, matching the type value the constructor
			// reads.
			activity.serviceController.setWifiLists((allNetworks.isChecked() ? 1 : 0), checked, negated);
			dialog.dismiss();
		} else if (view.getId() == R.id.btnCancel)
			dialog.dismiss();
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		// Removes every CheckItem, last first, which drops the rows' check box references once the
		// dialog closes.
		int rowCount = rows.size();
		for (int i=rowCount-1; i>=0; i--)
			rows.remove(i);
	}
}
