/*
 * A list preference that keeps the android:defaultValue read from XML and supplies that value
 * itself when the framework sets the initial value without restoring a persisted one.
 */
package com.raltelin.androidim.freelite.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ViewContactSortPreference extends ListPreference {
	
	private String defaultValue;
	
    public ViewContactSortPreference(Context context) {
        super(context);
    }

    public ViewContactSortPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    protected Object onGetDefaultValue(TypedArray a, int index) {
    	// Saves the raw XML default before the superclass handles it, so onSetInitialValue can use
    	// it later.
    	defaultValue = a.getString(index);
        return super.onGetDefaultValue(a,index);
    }

    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When no persisted value is restored, the saved XML default is used. Otherwise the
        // framework's own argument is passed through unchanged.
        super.onSetInitialValue(restorePersistedValue, restorePersistedValue ? defaultValue : this.defaultValue);
    }

}
