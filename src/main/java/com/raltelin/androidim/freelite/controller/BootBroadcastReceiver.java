/*
 * Starts the SplashScreen activity from a received broadcast, but only when the default shared
 * preference "Autostart" is true. It defaults to false, so nothing launches until that preference
 * has been stored as true.
 */
package com.raltelin.androidim.freelite.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raltelin.androidim.freelite.retail.SplashScreen;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;

public class BootBroadcastReceiver extends BroadcastReceiver{
	
	private Context context=null;
	boolean isBootEnabled=false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BootBroadcastReceiver-onReceive()", "o n R e c e i v e");
		this.context=context;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		isBootEnabled=prefs.getBoolean("Autostart", false);
		if (isBootEnabled) {
			Intent startIntent = new Intent(this.context, SplashScreen.class);
			// NEW_TASK is required because a receiver's Context is not an Activity, and starting
			// an activity from such a context without this flag throws; CLEAR_TOP is added on top
			// of it.
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			LogWriter.info("BootBroadcastReceiver-onReceive() "+"autostart enabled. Starting mundu IM");
			Log.d("BootBroadcastReceiver-onReceive()", "autostart enabled. Starting mundu IM");
            this.context.startActivity(startIntent);
		}
		
	}

}
