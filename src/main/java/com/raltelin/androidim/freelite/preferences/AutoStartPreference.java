/*
 * A settings row with a checkbox that shows and changes one boolean in the default
 * SharedPreferences, under the key taken from the enable_start_on_boot string. A tap on the row or
 * on the checkbox goes to createDialog. If the stored value is false, a confirmation dialog stores
 * true on Yes, and false on No or back. If it is true, false is stored at once with no dialog.
 * Each write is followed by notifyChanged, so the row is bound again and onBindView reloads the
 * checkbox from storage.
 */
package com.raltelin.androidim.freelite.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.util.Log;

public class AutoStartPreference extends Preference {
	Context context;
    SharedPreferences sharedPreferences;
    private AlertDialog alertDialog;
    private CheckBox checkBox;
    String autoStartPreference;
    
    public AutoStartPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        // The key is looked up once here, so the read in onBindView and every write in
        // createDialog use the same key.
        autoStartPreference = this.context.getString(R.string.enable_start_on_boot);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The widget layout must contain checkbox_preference_widget, or onBindView finds no
        // checkbox and leaves the row without one.
        setWidgetLayoutResource(R.layout.checkbox_preference_layout);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        checkBox = (CheckBox) view.findViewById(R.id.checkbox_preference_widget);
        if (checkBox != null) {
        	// The checkbox only mirrors the stored value, which defaults to false while the key is
        	// absent. Storage changes only through createDialog.
        	checkBox.setChecked(sharedPreferences.getBoolean(autoStartPreference, false));
        	checkBox.setOnClickListener(new OnClickListener());
        }
    }

    /**
     * Sends taps on the checkbox itself to the same path as taps on the rest of the row.
     */
    private class OnClickListener implements View.OnClickListener {
    	public void onClick(View v) {
    		createDialog();
    	}
    }
    
	protected void onClick() {
		// Dialog box to confirm whether to auto start or not
        createDialog();
	}
	
	private void createDialog() {
		// The choice depends on the stored value, not on the checkbox state. Turning the setting
		// on needs confirmation, and turning it off does not.
		if (sharedPreferences.getBoolean(autoStartPreference, false) == false) {
			alertDialog = new AlertDialog.Builder(getContext())
            					.setIcon(R.drawable.question)
            					.setTitle(R.string.auto_start_dialog_text)
            					.setPositiveButton(R.string.btn_yes, 
            							new DialogInterface.OnClickListener() {
            										public void onClick(DialogInterface dialog, int which) { 
            											Log.d("SettingsMainActivity-onClick()", "clicked yes");
            											// commit writes synchronously, so the value is
            											// already stored when notifyChanged rebinds the row.
            											sharedPreferences.edit().putBoolean(autoStartPreference, true).commit();
            											// Notifying as the value has been changed
            											notifyChanged();
            											alertDialog.dismiss();
            										} 
            									})
            					.setNegativeButton(R.string.btn_no, 
            							new DialogInterface.OnClickListener() {
            										public void onClick(DialogInterface dialog, int whichButton) {
            											Log.d("SettingsMainActivity-onClick()", "clicked no");
            											sharedPreferences.edit().putBoolean(autoStartPreference, false).commit();
            											notifyChanged();
            											alertDialog.dismiss();
            										}
            									})
            					.setOnCancelListener(
            							new DialogInterface.OnCancelListener() {
            							
            								public void onCancel(DialogInterface dialog) {
            									Log.d("SettingsMainActivity-onCancel()", "clicked back button");
            									// Dismissing with back is handled like No, so the
            									// stored value stays false.
            									sharedPreferences.edit().putBoolean(autoStartPreference, false).commit();
            									notifyChanged();
            									alertDialog.dismiss();
            								}
            							}
            					)
            					.create();
            	alertDialog.show();
		} else {
			Log.d("SettingsMainActivity-onCreateDialog()", "setting to false");
			// Turning the setting off needs no confirmation, so it is written and the row
			// refreshed at once.
			sharedPreferences.edit().putBoolean(autoStartPreference, false).commit();
			notifyChanged();
		}
	}
}
