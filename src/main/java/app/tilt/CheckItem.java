package app.tilt;

import android.widget.CheckBox;

/**
 * One network row of the Wi-Fi dialog: whether the network is used, and the opposite, shown in
 * the row's two check boxes.
 */
final class CheckItem {
	String label;
	boolean checked;
	boolean negated;
	CheckBox primaryCheckBox;
	CheckBox secondaryCheckBox;
	
	CheckItem(String label, boolean checked, boolean negated) {
		this.label = label;
		this.checked = checked;
		this.negated = negated;
	}
	
	/**
	 * The primary box is set only when asked, since a click on it already shows the new state.
	 */
	final void setState(boolean checked, boolean updatePrimary) {
		this.checked = checked;
		// The two flags are always kept opposite. The secondary box is set on every call, because
		// a click on the primary never updates it.
		this.negated = !checked;
		if (updatePrimary)
			primaryCheckBox.setChecked(checked);
		secondaryCheckBox.setChecked(negated);
	}
}
