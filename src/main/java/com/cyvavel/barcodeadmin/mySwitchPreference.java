/*
 * Passes each constructor form straight to SwitchPreference and adds no behaviour of its own, so
 * it inflates from XML like the base switch.
 */
package com.cyvavel.barcodeadmin;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class mySwitchPreference extends SwitchPreference {
	public mySwitchPreference(Context context) {
		super(context);
	}
	public mySwitchPreference(Context context,AttributeSet attr) {
		super(context, attr);
	}
	public mySwitchPreference(Context context,AttributeSet attr,int defStyle) {
		super(context, attr,defStyle);
	}
}
