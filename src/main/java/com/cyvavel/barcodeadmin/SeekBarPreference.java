/*
 * Provides a dialog preference that edits an integer with a seek bar running from 0 to max, under
 * an optional message and a large label showing the value with an optional suffix. The constructor
 * reads its settings from XML attributes. onCreateDialogView builds the layout and loads the
 * stored value, and onBindDialogView reapplies the range and position. Every progress change
 * updates the label, persists the value and notifies change listeners at once, not when the dialog
 * closes.
 */
package com.cyvavel.barcodeadmin;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference
		implements SeekBar.OnSeekBarChangeListener {
	private SeekBar	seekBar;
	private TextView messageView;
	private TextView valueView;
	private String	 text;
	private int		 defaultValue;
	private int		 max;
	private int		 value	= 0;
	private Context	 context;
	private String	 dialogMessage;


	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		dialogMessage = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android",
				"dialogMessage");
		text = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "text");

		// Attributes are read from the android namespace. If absent, defaultValue falls back to 0
		// and max to 100. The default is the value until a stored one is restored.
		defaultValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "defaultValue", 0);
		value = defaultValue;

		max = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "max", 100);
	}


	public int getValue() {
		return value;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		seekBar.setMax(max);
		seekBar.setProgress(value);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);
		messageView = new TextView(context);
		if (dialogMessage != null)
			messageView.setText(dialogMessage);

		layout.addView(messageView);
		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(32);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, params);
		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Load the stored value before setProgress below. The listener fills the value label when
		// the progress changes; a value equal to the bar's starting 0 is no change, so the label
		// is set here as well.
		if (shouldPersist())
			value = getPersistedInt(defaultValue);

		// The suffix is appended directly, so with text " %" and value 40 the label reads "40 %",
		// and with no text it reads "40".
		valueView.setText(text == null ? String.valueOf(value) : String.valueOf(value).concat(text));
		seekBar.setMax(max);
		// SeekBar keeps progress within 0 to max, so a stored value above max is shown at max.
		seekBar.setProgress(value);
		return layout;
	}


	

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		String t = String.valueOf(value);
		valueView.setText(text == null ? t : t.concat(text));
		if (shouldPersist()) {
			// Writes on every move while dragging, not only when the user confirms.
			persistInt(value);
		}
		callChangeListener(value);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);

		// When restoring, the stored int is used if this preference persists, and otherwise the
		// value resets to 0. When not restoring, the supplied default must be an Integer.
		if (restore) {
			if (shouldPersist()) {
				value = getPersistedInt(this.defaultValue);
			} else {
				value = 0;
			}
		} else {
			value = (Integer) defaultValue;
		}

	}

}
