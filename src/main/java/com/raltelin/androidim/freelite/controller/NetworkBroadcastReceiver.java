/*
 * Reacts to connectivity broadcasts by treating the network as up when either the mobile network
 * or the active network is available and connected. It stores that result in the static
 * isNetworkAvailable flag for other code to read. When the network is up, it asks the bound IM
 * service to log in again every account row whose loginstate is positive. Toasts about the change
 * appear only while IMServiceConnection.onlineMunduMessenger is false.
 */
package com.raltelin.androidim.freelite.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.value.AccountValue;

import java.util.ArrayList;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
	
	public static ArrayList<AccountValue> loggedINList=new ArrayList<AccountValue>();
	/**
	 * Starts true, so code reading it before the first broadcast sees the network as available.
	 */
	public static boolean isNetworkAvailable=true;
	private Context context=null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NetworkBroadcastReceiver-onReceive()", "o n R e c e i v e");
		this.context=context;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		LogWriter.info("NetworkBroadcastReceiver-onReceive() [ActiveNetInfo] "+activeNetInfo+" [MobileNetInfo] "+mobNetInfo);
		Log.d("NetworkBroadcastReceiver-onReceive()", "activeNetInfo "+activeNetInfo+" mobNetInfo "+mobNetInfo);
		// && binds tighter than ||, so this reads as (mobile ok) || (active ok). For example, a
		// null mobile info with a connected active network still counts as available.
		if (mobNetInfo !=null && mobNetInfo.isAvailable() && mobNetInfo.isConnected() || activeNetInfo !=null && activeNetInfo.isAvailable() && activeNetInfo.isConnected()) {
			isNetworkAvailable=true;
			LogWriter.info("NETWORK AVAILABLE");
			Log.d("NetworkBroadcastReceiver-onReceive()", "NETWORK AVAILABLE");
			if(!(IMServiceConnection.onlineMunduMessenger)){
				Toast.makeText(context, R.string.network_available, Toast.LENGTH_SHORT).show();
			}
			logInLoggedInUsers();
		}
		else{
			isNetworkAvailable=false;
			LogWriter.info("NETWORK NOT AVAILABLE");
			Log.d("NetworkBroadcastReceiver-onReceive()", "NETWORK NOT AVAILABLE");
			if(!(IMServiceConnection.onlineMunduMessenger)){
				Toast.makeText(context, R.string.network_not_available, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	private void logInLoggedInUsers() {
		ServiceCalls imService=IMServiceConnection.getIMService();
		byte state;
		// getIMService returns null until the service is bound and after stopService; in that case
		// this broadcast logs in no accounts.
		if(imService!=null){
			AccountValue accountObj;
			Cursor  cursor;
			cursor=context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI,null, null, null,"");
			while(cursor.moveToNext()) {
				state = (byte)cursor.getShort(cursor
						.getColumnIndex("loginstate"));
				// Accounts with a login state of zero or below are skipped; only rows with a
				// positive state are logged in again.
				if(state>0){
					accountObj = new AccountValue();
					accountObj.populateAccountValue(cursor);
					LogWriter.info("NetworkBroadcastReceiver-loggedInUsers() "+"N/W available logging the user when network is available "+accountObj.userName);
					Log.d("NetworkBroadcastReceiver-loggedInUsers()", "N/W available logging the user when network is available "+accountObj.userName);
					imService.login(accountObj);
				}
			}
			cursor.deactivate();
			cursor.close();
		}

	}
	
	
}
