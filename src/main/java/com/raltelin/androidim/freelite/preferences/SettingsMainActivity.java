/*
 * The main settings screen. It loads the free or the full preference layout depending on
 * Config.isPurchased, and reacts to changes in three settings. A showRecent change resets
 * messagerowid on every roster row. A logging change turns LogWriter on or off and writes a header
 * line with build and network details. A location change starts or stops location updates. The IM
 * service is started on create and restart and unbound on stop.
 */
package com.raltelin.androidim.freelite.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.Window;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.MunduLocationLocator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsMainActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener  {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("SettingsMainActivity-onConfigurationChanged()", "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is added, so it comes ahead of
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		if(Config.isPurchased != true)
			addPreferencesFromResource(R.xml.settingspreferences_free_version);
		else
			addPreferencesFromResource(R.xml.settingspreferences);
		
		// The listener is registered here and removed in onDestroy. It therefore stays active
		// while the activity is stopped but not destroyed.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		IMServiceConnection.startService(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("showRecent")) {
			ContentValues values = new ContentValues();
			// Storing an empty messagerowid with no where clause updates every roster row.
			// notifyChange then tells observers of the roster URI to reload.
			values.put("messagerowid", "");
			getContentResolver().update(DataProvider.Roster.CONTENT_URI, values, null, null);
			getContentResolver().notifyChange(DataProvider.Roster.CONTENT_URI, null);
		}
		else if(getString(R.string.enable_logging).equals(key)){
			boolean enableLogging = sharedPreferences.getBoolean(key, false);
			Log.d("SettingsMainActivity-onSharedPreferenceChanged()", "key : " + key + " value : " + enableLogging);
			
			if(enableLogging) {
				// Logging is turned on before the header is written, so LogWriter.info records it.
				LogWriter.setLogEnabled(enableLogging);
				ConnectivityManager connManager = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
				NetworkInfo mobNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);																		

				// Pattern "Z" formats only the zone offset, such as +0530, to prefix the log line.
				SimpleDateFormat df = new SimpleDateFormat("Z");
				String currentTimeZone = df.format(new Date());

				String log = currentTimeZone + " SettingsMainActivity [BuildId] " + getString(R.string.buildid)+ " [Ver] " + getString(R.string.version_no);
				
				log += " [ActiveNetInfo] " + activeNetInfo + " [MobileNetInfo] " + mobNetInfo;																			
				
				LogWriter.info(log);
			}
			
			// Without mounted external storage the box on the screen is unticked. That stores false and
			// fires this listener again, and that call disables LogWriter, so returning here is enough.
			if(sharedPreferences.getBoolean(key, false) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_SHORT).show();
				((CheckBoxPreference) findPreference(key)).setChecked(false);
				return;
			}
			// Otherwise LogWriter follows the stored value. When logging is switched off, this is
			// the only step that disables it.
			LogWriter.setLogEnabled(sharedPreferences.getBoolean(key, false));
			
		}
		else if(getString(R.string.send_my_location).equals(key)){
			boolean location = sharedPreferences.getBoolean(key, false);
			
			if(location)  {
				// A true value starts location through init with a null argument. A false value
				// stops the updates.
				MunduLocationLocator.init(null);
			} else {
				MunduLocationLocator.stopLocationUpdates();
			}
			
		}
	}
}
