/*
 * An edit-text setting that displays its own stored text as its summary, so the screen shows the
 * current value; the three constructors only pass through to the parent.
 */
package com.x1y9.app.comps;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditPreference extends EditTextPreference {

	public EditPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditPreference(Context context) {
		super(context);
	}

	/** Shows the current value as the summary. */
	@Override
	public CharSequence getSummary() {
		// The text is read fresh on every call, so the summary follows later edits without keeping
		// a separate copy.
		return getText();
	}
}
