/*
 * Shows the app's license status screen and hosts the activation, license migration and EULA
 * dialogs. fetchlicenseinfo copies the license row from the content provider into fields, and
 * populatescreen then renders them according to the licenseType character: 'E' for expired, 'R'
 * for valid, 'M' for failed validation. The activate button opens a dialog holding an
 * ActivateLicenseDialog, which calls back into fetchlicenseinfo, populatescreen and loadAccounts.
 * The options-menu migrate item asks for confirmation, deactivates the key, refreshes the screen
 * and shows a success dialog that ends the process. The "sourceactivity" extra decides whether the
 * IM service is started and unbound across the lifecycle, or notifications are cancelled and the
 * accounts list opens on destroy.
 */
package com.raltelin.androidim.freelite.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.ui.AccountsListActivity;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;

import java.io.DataInputStream;
import java.io.IOException;

public class ActivateLicenseActivity extends Activity {

	private byte status=0;
	private String text="";
	private String distributionKey="";
	private String distributionKeyTrial ="";
	/**
	 * License state character read by populatescreen and by ActivateLicenseDialog after
	 * activation. It stays 'E' (the expired screen) until a provider row supplies another value.
	 */
	protected char licenseType = 'E';
	private String languageIdOutput="";
	/**
	 * Dates are held as yyyymmdd integers. The default 1 has one digit, so populatescreen keeps
	 * its 0000/00/00 placeholders for it.
	 */
	private int activationDate=1;
	private int activationDateTrial=1;
	private int revalidateDate=1;
	private int revalidateDateTrial=1;
	private int expiryDate=1;
	private int expiryDateTrial=1;
	private int NUCD=1;
	private String activity = "";
	private Menu menu;
	private ActivateLicenseDialog dialog;
	/**
	 * Holds the key that was just deactivated so the migration success dialog can append it to its
	 * message. Being static, it is shared by all instances of this activity.
	 */
	private static String validLicenseKey ="";
	/**
	 * Set to true by ActivateLicenseDialog after a successful activation. onDestroy reads it to
	 * decide whether to open the accounts list.
	 */
	public boolean loadAccounts = false;
			
	private ClickListener clickListener = new ClickListener();

	/**
	 * Returns the view built in onCreateDialog, or null until the activation dialog has been
	 * created.
	 */
	public ActivateLicenseDialog getDialog() {
		return dialog;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LinearLayout layout = (LinearLayout) findViewById(R.id.license_bg_img);
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		layout.setBackgroundResource(R.drawable.bg_with_logo);
		else
		layout.setBackgroundResource(R.drawable.bg_with_logo_potrait);
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activatelicense);
        // set bg img
        LinearLayout layout = (LinearLayout) findViewById(R.id.license_bg_img);
		Configuration config = this.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		layout.setBackgroundResource(R.drawable.bg_with_logo);
		else
		layout.setBackgroundResource(R.drawable.bg_with_logo_potrait);
		
		// The intent must carry extras. "accounts" means the IM service is started here and is
		// later unbound in onStop. Any other value leads to cancelling notifications instead.
		activity = (String)getIntent().getExtras().get("sourceactivity");
		if(activity!=null&&"accounts".equals(activity))
		{
			IMServiceConnection.startService(this);
		}
		else
		{
			try {
				// A failure to cancel notifications is only printed; the screen still opens.
				MunduIMNotificationManager.cancelNotifications(new int[1]);
			} catch (NotificationManagerInitException e1) {
				e1.printStackTrace();
			}
		}		

		// A server-supplied message takes priority over the splash message. If neither applies,
		// license_msg keeps the text from the layout.
		String textFromIntent = (String)getIntent().getExtras().get("text");
		if(textFromIntent!=null && textFromIntent.length()>0){	// server license invalid msg 
			LogWriter.info("ActivateLicenseActivity-onCreate() server expiry");
			com.raltelin.androidim.freelite.util.Log.d("ActivateLicenseActivity-onCreate()","server expiry");			
			TextView license_msg = (TextView)findViewById(R.id.license_msg);
			license_msg.setText(textFromIntent);
		}else if(activity!=null&&activity.equals("splash")){	// date change msg
			LogWriter.info("ActivateLicenseActivity-onCreate() date manipulation");
			com.raltelin.androidim.freelite.util.Log.d("ActivateLicenseActivity-onCreate()","date manipulation");			
			TextView license_msg = (TextView)findViewById(R.id.license_msg);
			license_msg.setText(getString(R.string.license_expired_msg));
		}
		
		// Order matters: populatescreen reads the fields that fetchlicenseinfo fills.
		fetchlicenseinfo();
     	populatescreen();
    }
	
   /**
    * Builds the details text and sets the activate button's state from the fetched fields. A
    * licenseType outside 'E', 'R' and 'M' leaves the screen as it was laid out.
    */
   protected void populatescreen() {

	   
	    // Uses the trial key; only the expired case appends it to the details.
	    String licensekey =  getString(R.string.license_key_text,distributionKeyTrial);
	    Button btnActivateLicense = (Button) findViewById(R.id.btn_activate);
	 	TextView txtLicenseDetails = (TextView) findViewById(R.id.license);
	 	String licenseexpirytext="";
    	String activationdate="";
	    String year="0000";
	    String mth="00";
	    String day="00";
    	String licensetype="";
    	
		switch(licenseType){
		
		case 'E':// license expired
			
			com.raltelin.androidim.freelite.util.Log.d("ActivateLicenseActivity-populatescreen()","L I C E N S E   E X P I R E D" );
			LogWriter.info("ActivateLicenseActivity-populatescreen() - LICENSE EXPIRED");
			licensetype = getString(R.string.trial_version_text);
						
			btnActivateLicense.setVisibility(Button.VISIBLE);
			btnActivateLicense.setOnClickListener(clickListener);
			
 	    	// The date is split only when it has exactly eight digits. For example, 20120315
 	    	// becomes "2012", "03" and "15", which are shown as 2012/03/15.
 	    	if((new StringBuilder().append(activationDateTrial).toString()).length()==8){
 	    		
 	    		year = (new StringBuilder().append(activationDateTrial).toString()).substring(0, 4);
 	    		mth =  (new StringBuilder().append(activationDateTrial).toString()).substring(4, 6);
 	    		day =  (new StringBuilder().append(activationDateTrial).toString()).substring(6, 8);
 	    	}
 	    	
 	    	activationdate = getString(R.string.activation_date_text, new StringBuilder().append(year).append("/").append(mth).append("/").append(day).toString());
			
				if((new StringBuilder().append(expiryDateTrial).toString()).length()==8){
 		    		
 	 		    	year = (new StringBuilder().append(expiryDateTrial).toString()).substring(0, 4);
 	 		    	mth =  (new StringBuilder().append(expiryDateTrial).toString()).substring(4, 6);
 	 		    	day =  (new StringBuilder().append(expiryDateTrial).toString()).substring(6, 8);
 	 		    }
 	 		    	    		
 	    		licenseexpirytext = getString(R.string.valid_till_text,new StringBuilder().append(year).append("/").append(mth).append("/").append(day).toString());

 	    		// The details are assembled in this order: version, build, URL text, trial key,
 	    		// version type, activation date, expiry date.
 	    		String versiontext=getString(R.string.version_text_landscape, getString(R.string.version_no));
 	    		versiontext = new StringBuilder().append(versiontext).append(getString(R.string.build_text, getString(R.string.buildid))).toString();
 	    		versiontext = new StringBuilder().append(versiontext).append(getString(R.string.url_text)).toString();
 	    		versiontext = new StringBuilder().append(versiontext).append(licensekey).toString();
 	    		versiontext = new StringBuilder().append(versiontext).append(licensetype).toString();
 	    		versiontext = new StringBuilder().append(versiontext).append(activationdate).toString();
 	    		versiontext = new StringBuilder().append(versiontext).append(licenseexpirytext).toString();
 	    		txtLicenseDetails.setText(versiontext);
		break;
		
		case 'R':// license is valid
			
			com.raltelin.androidim.freelite.util.Log.d("ActivateLicenseActivity-populatescreen()","L I C E N C E   I S   V A L I D" );
			TextView license_msg = (TextView)findViewById(R.id.license_msg);
			license_msg.setText("");
			
 	    	if((new StringBuilder().append(activationDate).toString()).length()==8){
 	    		
 	    		year = (new StringBuilder().append(activationDate).toString()).substring(0, 4);
 	    		mth =  (new StringBuilder().append(activationDate).toString()).substring(4, 6);
 	    		day =  (new StringBuilder().append(activationDate).toString()).substring(6, 8);
 	    	}
 	    	
 	    	activationdate = getString(R.string.activation_date_text, new StringBuilder().append(year).append("/").append(mth).append("/").append(day).toString());
			
			if((new StringBuilder().append(expiryDate).toString()).length()==8){
		    		
	 		    	year = (new StringBuilder().append(expiryDate).toString()).substring(0, 4);
	 		    	mth =  (new StringBuilder().append(expiryDate).toString()).substring(4, 6);
	 		    	day =  (new StringBuilder().append(expiryDate).toString()).substring(6, 8);
	 		}
	 		    	    		
			licenseexpirytext = getString(R.string.valid_till_text,new StringBuilder().append(year).append("/").append(mth).append("/").append(day).toString());
					
			// Reuses the versiontext variable declared in the 'E' case, since the whole switch is
			// one scope. The valid case omits the key and the type label.
			versiontext=getString(R.string.version_text_landscape, getString(R.string.version_no));
	 	    versiontext = new StringBuilder().append(versiontext).append(getString(R.string.build_text, getString(R.string.buildid))).toString();
	 	    versiontext = new StringBuilder().append(versiontext).append(getString(R.string.url_text)).toString();
	 	    versiontext = new StringBuilder().append(versiontext).append(activationdate).toString();
	 	    versiontext = new StringBuilder().append(versiontext).append(licenseexpirytext).toString();
	 		txtLicenseDetails.setText(versiontext);
			
			btnActivateLicense.setVisibility(Button.GONE);
			
			// menu is null until onCreateOptionsMenu runs. In that case the migrate item is left
			// to onCreateOptionsMenu, which enables it from licenseType itself.
			if(menu!=null){
				menu.findItem(R.id.migratelicense).setEnabled(true);
			}
			
		break;	
		
		case 'M':

		     // Shows only the failure text and keeps the activate button so the user can try
		     // again.
		     txtLicenseDetails.setText(getString(R.string.failed_to_validate_license) );
			 btnActivateLicense.setVisibility(Button.VISIBLE);
			 btnActivateLicense.setOnClickListener(clickListener);		
	   		
		break;
		
	}
	    
   }

   /**
    * Reads every row and lets the last one win. With no rows, the fields keep their earlier
    * values, which are the defaults on first call. Only the first character of licensetype is
    * kept.
    */
   protected void fetchlicenseinfo() {
	   
	   Cursor c = this.getContentResolver().query(DataProvider.License.CONTENT_URI, null, null, null, null);
       while (c.moveToNext()) 
       {
       	// The status column is read as a short and narrowed to a byte.
       	status=(byte)c.getShort(c.getColumnIndex("status"));
   		text=c.getString(c.getColumnIndex("text"));
   		distributionKey=c.getString(c.getColumnIndex("distributionkey"));
   		distributionKeyTrial=c.getString(c.getColumnIndex("distributionkeytrial"));
   		licenseType=c.getString(c.getColumnIndex("licensetype")).charAt(0);
   		languageIdOutput=c.getString(c.getColumnIndex("languageid"));
   		activationDate=c.getInt(c.getColumnIndex("activationdate"));
   		activationDateTrial =c.getInt(c.getColumnIndex("activationdatetrial"));
   		revalidateDate=c.getInt(c.getColumnIndex("revalidatedate"));
   		revalidateDateTrial=c.getInt(c.getColumnIndex("revalidatedatetrial"));
   		expiryDate=c.getInt(c.getColumnIndex("expirydate"));
   		expiryDateTrial=c.getInt(c.getColumnIndex("expirydatetrial"));
   		NUCD=c.getInt(c.getColumnIndex("nucid"));
       }
       c.deactivate();
       c.close();

   }  
   
   @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activate_license_menu, menu);
		// Migration is offered only for a valid license. populatescreen enables the item later if
		// the state becomes 'R'.
		if(licenseType!='R'){
			menu.findItem(R.id.migratelicense).setEnabled(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	

		case R.id.migratelicense:			
			// Returns false even though the item was handled.
			showDialog(R.string.DIALOG_MIGRATION_CONFIRMATION);
			return false;
			
	}
	return false;
	}
		
    /**
     * A single instance is shared as the activate button's handler in both the 'E' and 'M' cases.
     */
    class ClickListener implements Button.OnClickListener {
    	
    public void onClick(View v) {
        switch(v.getId()) {
       
        case R.id.btn_activate:
        	showDialog(R.string.DIALOG_ACTIVATE_LICENSE);
        	break;
        
        }
    }        	
 }
    
    @Override
   	protected void onDestroy() {
   		super.onDestroy();
   		// After a successful activation launched from the splash screen, opens the accounts list
   		// in a new task with CLEAR_TOP, since this activity is going away.
   		if(loadAccounts && "splash".equals(activity)){
   		Intent accounts = new Intent(this, AccountsListActivity.class);
   		accounts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   		accounts.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   		this.startActivity(accounts);
   		}   		
  	}
    
    @Override
	protected void onRestart() {
    	super.onRestart();
		// Restarts the service only while the license has not expired. Comparing yyyymmdd integers
		// keeps calendar order, for example 20120315 >= 20120301.
		if(activity!=null&&"accounts".equals(activity)&&expiryDate>=MunduLicense.getCurrentDate()){
			IMServiceConnection.startService(this);
		}
    }
    
    @Override
   	protected void onStop() {
       	super.onStop();
       	// Uses the same condition as onRestart, so unbinding here pairs with the start there.
       	if(activity!=null&&"accounts".equals(activity)&&expiryDate>=MunduLicense.getCurrentDate()){
       		IMServiceConnection.unBindService(this);
       		}   		
   	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id)
		{
			case R.string.DIALOG_ACTIVATE_LICENSE:
				// Stored in the field so getDialog can reach it. The attrs argument is null
				// because the view is built in code.
				this.dialog = new ActivateLicenseDialog(this, null);
				dialog = new AlertDialog.Builder(this)
						.setView(this.dialog)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
							{
								// Removing the dialog on cancel means the next activation starts
								// with an empty key field.
								removeDialog(R.string.DIALOG_ACTIVATE_LICENSE);
							}
					}).create();
				break;
				
			case R.string.DIALOG_MIGRATION_SUCCESS:
				dialog =  new AlertDialog.Builder(this)
				.setMessage(new StringBuilder().append(getString(R.string.license_deactivated)).append(validLicenseKey).toString())
				.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// Closes the screen, stops the service if it was started from accounts,
						// and then kills the app's own process.
						removeDialog(R.string.DIALOG_ACTIVATE_LICENSE);
						finish();
						if(activity!=null&&"accounts".equals(activity)){
							IMServiceConnection.stopService(ActivateLicenseActivity.this);
							}
						int pid = android.os.Process.myPid();   
					    android.os.Process.killProcess(pid); 
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						removeDialog(R.string.DIALOG_ACTIVATE_LICENSE);
						finish();
						// Cancelling ends the process the same way as OK, but does not stop the
						// service.
						int pid = android.os.Process.myPid();   
					    android.os.Process.killProcess(pid); 						
					}
				}).create();
				
				break;
				
			case R.string.DIALOG_MIGRATION_CONFIRMATION:
				dialog = new AlertDialog.Builder(ActivateLicenseActivity.this)
				.setMessage(R.string.deactivate_license)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						MunduLicense munduLicense = new MunduLicense(ActivateLicenseActivity.this);
						try {
							// Only a true result refreshes the screen and shows the success
							// dialog. A false result or an exception leaves the current state
							// unchanged.
							if(munduLicense.deactivate(distributionKey)){
								validLicenseKey = distributionKey;
								removeDialog(R.string.DIALOG_MIGRATION_CONFIRMATION);
								fetchlicenseinfo();
								populatescreen();	 			
								showDialog(R.string.DIALOG_MIGRATION_SUCCESS);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						removeDialog(R.string.DIALOG_MIGRATION_CONFIRMATION);
					}
				}).create();
	 			
				break;
				
			// Reads the whole eula.txt asset, sized by available(). It is decoded with the
			// platform default charset.
			case R.string.DIALOG_EULA:
				byte[] buffer = null;
				try {
					DataInputStream is = new DataInputStream(getAssets().open("eula.txt"));
		            int fileTotalBytes = is.available();
		            buffer = new byte[fileTotalBytes];
		            is.read(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
				dialog = new AlertDialog.Builder(this)
				.setMessage(new String(buffer))
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						removeDialog(R.string.DIALOG_EULA);
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						removeDialog(R.string.DIALOG_EULA);						
					}
				})
				.create();
				
				break;				
				
			default:
				// Any other id falls back to the Activity default.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}
