package com.raltelin.androidim.freelite.controller;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.raltelin.androidim.freelite.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is used to connect to the IM Service and to keep track of the
 * activities that started it.
 */
public class IMServiceConnection {

	// service reference object to communicate with service.

	private static IMService mBoundService;
	/**
	 * Holds whichever activity called startService most recently.
	 */
	public static Activity currentActivity;
	
	public static ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.

			Log.d("IMServiceConnection-onServiceConnected()", "I M S e r v i c e C o n n e c t e d");
			mBoundService = ((IMService.LocalBinder)service).getService();

		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			Log.d("IMServiceConnection-onServiceDisconnected()", "I M S e r v i c e D i s c o n n e c t e d");
			// From here until the next connection getIMService returns null, so callers must check
			// for null.
			mBoundService = null;
		}
	};

	/**
	 * Keyed by class name, so a second instance of the same activity class replaces the first, and
	 * stopService finishes only the latest one.
	 */
	private static HashMap<String, Activity> hashMap= new HashMap<String,  Activity>();
	
	/**
	 * NetworkBroadcastReceiver shows its network toasts only while this is false.
	 */
	public static boolean onlineMunduMessenger = true;

	public static void startService(Activity activity) {
		Intent iimservice = new Intent(activity, IMService.class);		
		currentActivity = activity;
		hashMap.put(activity.getClass().toString(), activity);
		Log.d("IMServiceConnection-startService()", "I M S e r v i c e   s t a r t e d - "+activity.getClass().toString());
		// Starting as well as binding keeps the service alive after the activities unbind, until
		// stopService is called.
		activity.startService(iimservice);
		activity.bindService(iimservice, mConnection,
				Context.BIND_AUTO_CREATE);

	}

	public static void stopService(Activity activity) {
		// Notifications are cleared only while a service reference is held.
		if(mBoundService!=null){
			try {
				MunduIMNotificationManager.clearAllNotfications();
			} catch (NotificationManagerInitException e) {
				e.printStackTrace();
			}
		}
		// Unbind first, because a service that is still bound is not destroyed by stopService.
		unBindService(activity);
		mBoundService = null;
		activity.stopService(new Intent(activity, IMService.class));
		onlineMunduMessenger=true;
		Collection<Activity> col= hashMap.values();
		Iterator<Activity> it = col.iterator();
		while(it.hasNext())
		{
			// Each finish is guarded so that one failing activity does not stop the rest from
			// being finished.
			try{
			Activity actv=(Activity)it.next();
			actv.finish();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		hashMap.clear();
		Log.d("IMServiceConnection-stopService()", "I M S e r v i c e   S t o p p e d");
	}

	/**
	 * Binding is asynchronous, so this is still null right after startService, until
	 * onServiceConnected runs.
	 */
	public static ServiceCalls getIMService() {
		return mBoundService;
	}

	public static void unBindService(Activity act) {
		// Throws IllegalArgumentException if this connection is not bound.
		act.unbindService(mConnection);
		Log.d("IMServiceConnection-unBindService()", "I M S e r v i c e   U n B i n d");
	}
}
