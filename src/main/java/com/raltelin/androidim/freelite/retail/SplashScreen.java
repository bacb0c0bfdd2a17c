/*
 * Shows a splash image, records startup state (airplane mode, network availability, the logging
 * preference, build and version strings) and then moves on to the accounts list. Control runs
 * through splashHandler. A STOPSPLASH message is posted with a delay on the first creation in the
 * process (static showSplash) and handled at once on later ones; handling it builds a
 * MunduLicense, starts AccountsListActivity and finishes this screen. onStop and onRestart suspend
 * and re-post a pending message through splashPending. The license callbacks send an allowed
 * result through checkAAL to stopSplash, and a denied result to a dialog whose buttons end in
 * shutDown.
 */
package com.raltelin.androidim.freelite.retail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.NetworkBroadcastReceiver;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.license.MunduLicense;
import com.raltelin.androidim.freelite.ui.AccountsListActivity;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.GetTweeterImage;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.galrilor.license.CheckLicenseCallback;
import com.galrilor.license.LicenseException;
import com.galrilor.license.LicenseManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashScreen extends Activity {
	
	/**
	 * Used as a Handler message code, so sharing the value 0 with DIALOG_INVALID_LICENSE does no
	 * harm: dialog ids are a separate space.
	 */
	private final int STOPSPLASH = 0;	
	/**
	 * Static, so it outlives this Activity instance but not the process. Only the first onCreate
	 * in a process waits out the delay; shutDown kills the process, so the next launch starts with
	 * true again.
	 */
	public static boolean showSplash = true;	
	private final int DIALOG_INVALID_LICENSE = 0;
	private final int DIALOG_NO_NETWORK = 1;
	
	//time passed for splash screen
	private final long SPLASHTIME = 2000; 
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private LicenseManager licenseManager;
	private AlertDialog alertDialog;
	/**
	 * Set by onStop when a delayed STOPSPLASH was still queued, and cleared by onRestart when it
	 * re-posts one.
	 */
	private boolean splashPending = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_layout);
        
        if(!Config.isPurchased){
            Log.d("SplashScreen-onCreate()", "finished setting admob test devices");
        }
		
        //check airplane mode
        boolean isAirplaneMode;
        // The setting reads 1 when airplane mode is on; the default 0 covers a missing value. The
        // result is only logged.
        isAirplaneMode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;

        Log.d("SplashScreen-onCreate()", "A I R P L A N E   M O D E : " + isAirplaneMode);
        
        //Backup image of twitter(for the account which not have profile img url)
        Drawable defaultProfileImage = getResources().getDrawable(R.drawable.default_profile_image);
        GetTweeterImage.setDefaultProfileImage(defaultProfileImage);
        
		ConnectivityManager connectivityManager = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();        
        NetworkInfo mInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);        

        // A null active network means no connection. The result is published on the receiver's
        // static flag.
        if (activeInfo == null) {
        	NetworkBroadcastReceiver.isNetworkAvailable = false;        	
        }
        else
        {        	
			NetworkBroadcastReceiver.isNetworkAvailable = true;        	
		}
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Logging stays off unless the preference was saved as true.
        LogWriter.setLogEnabled(settings.getBoolean(getString(R.string.enable_logging), false));        
        
        // Pattern "Z" formats only the zone offset, for example "+0530", so the log line starts
        // with the offset rather than a date or time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("Z");
        String targetDate = dateFormat.format(new Date());
        
        String logMessageStr = targetDate;
        logMessageStr += " " + "SplashScreen-onCreate() ";
        logMessageStr += "[BuildId] " + getString(R.string.buildid);
        logMessageStr += " [Ver] " + getString(R.string.version_no);        
        // Either NetworkInfo may be null, which string concatenation prints as "null".
        logMessageStr += " [ActiveNetInfo] " + activeInfo + " [MobileNetInfo] " + mInfo;
        
        LogWriter.info(logMessageStr);
        Log.d("SplashScreen-onCreate()", logMessageStr);        
              
        
        ImageView image = (ImageView)findViewById(R.id.splash_img);
        Configuration config = getResources().getConfiguration();
        // Only landscape gets the wide image; portrait and any other orientation value get the
        // portrait image.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	image.setImageResource(R.drawable.splash_screen);	
		}
        else
        {
			image.setImageResource(R.drawable.splash_screen_potrait);
		}
              
        // The same message is either queued with a delay or handed straight to handleMessage
        // below.
        Message msg = new Message();                        
        msg.what = STOPSPLASH;
        
        if (showSplash)
        {
        	//check the phone state
        	TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);        	
        	// A null device id is taken to mean the phone has not finished booting. shutDown
        	// finishes the Activity and kills the process.
        	if (tm.getDeviceId() == null) {
        		Log.d("SplashScreen-onCreate()"," PHONE NOT BOOTED ");
        		LogWriter.info("SplashScreen-onCreate()- PHONE NOT BOOTED ");
        		Toast.makeText(this, R.string.phone_not_bootup, Toast.LENGTH_LONG).show();
        		shutDown();
        	}
        	
            // Waits SPLASHTIME (2000 ms). Clearing the static flag makes any later creation in
            // this process skip the wait.
            splashHandler.sendMessageDelayed(msg, SPLASHTIME);
            showSplash = false;
        }
        else
        {
        	// Calls handleMessage directly on the main thread, so navigation happens inside
        	// onCreate with no delay.
        	splashHandler.handleMessage(msg);
        }
    }

	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Removing the queued message keeps navigation from firing while the screen is stopped;
		// the flag remembers that it still owes one.
		if (splashHandler.hasMessages(STOPSPLASH))
		{
			splashPending = true;
			splashHandler.removeMessages(STOPSPLASH);
		}
	}
	
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (splashPending)
		{
			splashPending = false;
			// Re-posts a full SPLASHTIME rather than the time left. If the user leaves at 1500 ms
			// and comes back, the wait is another 2000 ms.
			splashHandler.sendEmptyMessageDelayed(STOPSPLASH, SPLASHTIME);
		}
	}
	
	
	
	/**
	 * Called when configuration changes occured..
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When this callback runs instead of a recreation, the image is chosen again for the new
		// orientation, using the same rule as onCreate.
		ImageView image = (ImageView)findViewById(R.id.splash_img);
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	image.setImageResource(R.drawable.splash_screen);	
        	
		}
        else
        {
        	image.setImageResource(R.drawable.splash_screen_potrait);
		}
	}
	
	
	/**
	 * Receives results from the LicenseChecker. The allow, dontAllow and applicationError paths
	 * each return early when the Activity is finishing, and otherwise funnel into displayResult.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback 
	{
		public void allow() 
		{
			Log.d("SplashScreen.MyLicenseCheckerCallback-allow()", "license is valid.");
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Should allow user access.
			displayResult(getString(R.string.allow));
		}
		
		
		public void dontAllow() 
		{
			Log.d("SplashScreen.MyLicenseCheckerCallback-dontAllow()", "license is not valid.");
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			displayResult(getString(R.string.dont_allow));

		}
		
		
		/**
		 * Routes by comparing the text with the allow and dont_allow resource strings. Text that
		 * matches neither, such as a formatted application error, leads to shutDown.
		 */
		private void displayResult(final String result) 
		{
			Log.d("SplashScreen.MyLicenseCheckerCallback-displayResult()", "displaying the result of the check : " + result);
			if (result.equals(getString(R.string.allow)))
			{
					licenseManager = new LicenseManager();
					// A new manager is created here because checkAAL dereferences licenseManager
					// and nothing else shown assigns it.
					licenseManager.setValidationPolicy(30, 2, 5000);
					checkAAL();
			} 
			else if (result.equals(getString(R.string.dont_allow)))
			{
				showDialog(DIALOG_INVALID_LICENSE);
			}
			else
			{
				Log.d("SplashScreen.MyLicenseCheckerCallback-displayResult()", "some error has occured");
				shutDown();
			}
		}
		
		
	  	public void applicationError(final LicenseCheckerCallback.ApplicationErrorCode errorCode) 
	  	{
			Log.d("SplashScreen.MyLicenseCheckerCallback-applicationError()","error while checking");
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
		    // This is a polite way of saying the developer made a mistake
		    // while setting up or calling the license checker library.
		    // Please examine the error code for more information.
			String result = String.format(getString(R.string.application_error), errorCode);
			displayResult(result);
		}
	}
	
	
	
	/**
	 * With NEW_TASK plus CLEAR_TOP, if AccountsListActivity is already in the task, the activities
	 * above it are cleared instead of stacking a second copy.
	 */
	private void loadAccountsList()
	{
		//launches the accounts list ui activity
		Intent intent = new Intent(getBaseContext(),AccountsListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}
	
	
	
	/**
	 * Created during field initialisation on the main thread, so it delivers messages on the main
	 * looper.
	 */
	private Handler splashHandler = new Handler() 
	{		
		@Override
        public void handleMessage(Message msg) 
		{
			try
			{				
				switch (msg.what) {					
	                case STOPSPLASH:
	                	
	                	// The object is built for its side effects and not kept. finish() after
	                	// starting the list keeps Back from returning to the splash.
	                	new MunduLicense(SplashScreen.this);
	                	loadAccountsList();
	                	finish();
	                	
						break;
	            }
	            super.handleMessage(msg);
			}
			catch (Exception e)
			{
				// Any exception from the license object or the launch is shown with its message,
				// and the splash finishes without opening the accounts list.
				Toast.makeText(SplashScreen.this, getString(R.string.unable_to_connect_to_license_server) + " ( " + e.getMessage() + " )", Toast.LENGTH_LONG).show();
    			Toast.makeText(SplashScreen.this, getString(R.string.unable_to_connect_to_license_server) + " ( " + e.getMessage() + " )", Toast.LENGTH_LONG).show();
    			
    			e.printStackTrace();
    			finish();
			}	 
        }
    };
    
    
    /**
     * Finds accounts whose presencecode is 127. Service 7 rows lose their tweets by userid,
     * service 2 rows are left alone, and any other service loses roster rows matching both userid
     * and service. Observers are notified after each delete.
     */
    private void deleteRosterAndTweetsOfOfflineAccounts() 
    {
    	//Delete roster and tweets of offline accounts (presence code 127)
		ContentResolver resolver = getContentResolver();
		Cursor rosterCursor = resolver.query(DataProvider.Accounts.CONTENT_URI,new String[] { "userid", "service" }, "presencecode = 127", null,null);

		// The cursor starts before the first row, so moveToNext visits every row, including none
		// when the query is empty.
		while (rosterCursor.moveToNext()) {
			int service = rosterCursor.getInt(rosterCursor.getColumnIndex("service"));
			String user = rosterCursor.getString(rosterCursor.getColumnIndex("userid"));

			// service 7 is twitter, service 2 is skipped
			if (service == 7) {
				resolver.delete(DataProvider.Tweets.CONTENT_URI, "userid = ?", new String[] { user });
				resolver.notifyChange(DataProvider.Tweets.CONTENT_URI, null);				
			} else if(service != 2) {
				resolver.delete(DataProvider.Roster.CONTENT_URI, "userid = ? and userservice = " + service, new String[] { user });
				resolver.notifyChange(DataProvider.Roster.CONTENT_URI, null);
			}
		}
		rosterCursor.deactivate();
		rosterCursor.close();
    }
    
    
    /**
     * Needs mChecker and mLicenseCheckerCallback to be assigned first; the result arrives
     * asynchronously in MyLicenseCheckerCallback.
     */
    private void doCheck()
    {    	
    	Log.d("SplashScreen-doCheck()", "checking for the license");
    	
    	//call the check access to check for the license validity through google play servers
    	mChecker.checkAccess(mLicenseCheckerCallback);
    }
    
    
    /**
     * Requires licenseManager to have been set by displayResult. An exception thrown while
     * starting the check is only logged.
     */
    public void checkAAL()
    {
    	try 
    	{    		
			licenseManager.checkLicense(this, new CheckLicenseCallback() 
			{				
				public void licenseResult(int result)
				{
					Log.d("SplashScreen-checkAAL()", "********* reached here-license result");
					Log.d("SplashScreen.checkAAL().new CheckLicenseCallback() {...}-checkAAL()", "result : " + result);
					
					// -1: unknown state
					if (result == -1)
					{
						//pass to licensed user
						Log.d("SplashScreen.checkAAL().new CheckLicenseCallback() {...}-licenseResult()", "unknown state");						
						stopSplash();
					}
					else
					// 1: licensed
					if (result == 1)
					{
						//pass to licensed user
						Log.d("SplashScreen.checkAAL().new CheckLicenseCallback() {...}-licenseResult()", "licensed");						
						stopSplash();						
					}
					else
					// 0: unlicensed
					if (result == 0)
					{
						//show invalid user alert
						Log.d("SplashScreen.checkAAL().new CheckLicenseCallback() {...}-licenseResult()", "unlicensed");
						showDialog(DIALOG_INVALID_LICENSE);						
					}
				}
				public void licenseError(int result, LicenseException exception)
				{
					Log.d("SplashScreen-checkAAL()", "********* reached here-license error");
					Log.d("SplashScreen.checkAAL().new CheckLicenseCallback() {...}-checkAAL()", "exception : " + exception.getMessage());
				}
			});
		} 
    	catch (Exception e) 
    	{
    		Log.d("SplashScreen-checkAAL()", "******* exception : " + e.getMessage());
		}     	
    }
    
    
    //notify the handler to change the activity
	public void stopSplash() 
	{
		Message message = new Message();
		message.what = STOPSPLASH;
		// Waits 2000 ms, the same delay as SPLASHTIME, before the handler opens the accounts list.
		splashHandler.sendMessageDelayed(message, 2000);
	}
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// mChecker is only torn down if it was created.
		if (mChecker != null)
			mChecker.onDestroy();
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{		
		// alertDialog is a field, so the default branch returns whatever dialog an earlier call
		// built, or null if none was built.
		switch(id)
		{
			case DIALOG_INVALID_LICENSE:
				Log.d("SplashScreen-onCreateDialog()", "creating dialog cos the license check failed");
		    	alertDialog = new AlertDialog.Builder(this).setTitle(R.string.unlicensed_dialog_title)
		    	.setMessage(R.string.unlicensed_dialog_body)
		    	.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int which) 
		            {		                
		            	Log.d("SplashScreen.onCreateDialog(...).new OnClickListener() {...}-onClick()", "Unlicensed user clicked on buy.. Taking him to the market.");
		            	// Opens the market listing for this app's own package name.
		            	Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
		            	startActivity(marketIntent);
		            	// removeDialog drops the cached instance, so a later showDialog builds it
		            	// again.
		            	removeDialog(DIALOG_INVALID_LICENSE);
		            	shutDown();
		            }

		        })
		        .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int which) 
		            {		        	 
		            	Log.d("SplashScreen.onCreateDialog(...).new OnClickListener() {...}-onClick()", "Unlicensed user clicked on exit.. Exiting");
		            	removeDialog(DIALOG_INVALID_LICENSE);
		            	shutDown();
		            }
		        })
		    	.create();
		    	break;

			case DIALOG_NO_NETWORK:
				Log.d("SplashScreen-onCreateDialog()", "no network.. displaying alert.");
		    	alertDialog = new AlertDialog.Builder(this).setTitle(R.string.application_startup_error_title)
		    	.setMessage(R.string.application_startup_error_message)
		    	.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int which) 
		            {		        	 
		            	Log.d("SplashScreen.onCreateDialog(...).new OnClickListener() {...}-onClick()", "No network.. Exiting");
		            	removeDialog(DIALOG_NO_NETWORK);
		            	shutDown();
		            }
		        })
		    	.create();
		    	break;
		    	
			default:
				Log.d("SplashScreen-onCreateDialog()", "some error occured.");
				break;
		}
		return alertDialog;					
	}
	
	
	/**
	 * Kills the process after finish(), which also resets static state such as showSplash and the
	 * network flag for the next launch.
	 */
	private void shutDown()
	{
		finish();
		int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
	}
	
	
}
