/*
 * Shows an upgrade screen built from intent extras: message, download URL, build id, size and an
 * upgradeStatus byte that picks which buttons appear. Statuses 0 and 5 show only OK with the
 * no-upgrade text, while 1 to 4 show the cancel and upgrade-link buttons. The static showUpgrade
 * flag is cleared on every create, so a later launch from the splash screen is finished until a
 * status 1 or 2 screen sets it again. When launched from the accounts screen, the IM service is
 * started on create and restart and unbound on stop. Statuses 3 and 4 reopen the accounts list
 * when the activity is destroyed.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.retail.SplashScreen;
import com.raltelin.androidim.freelite.util.Log;

public class UpgradeActivity extends Activity
{
	
	/**
	 * From the "sourceactivity" extra; the values "splash" and "accounts" change behaviour.
	 */
	private String				sourceActivity	= "";
	/**
	 * Static, so it is shared by every instance and survives between launches.
	 */
	public static boolean		showUpgrade		= true;
	/**
	 * Drives the layout in onCreate, the button handling and the redirect in onDestroy.
	 */
	private byte				upgradeStatus	= 0;
	private String				upgradeMsg		= "";
	private String				upgradeURL		= "";
	private String				upgradeBuildId	= "";
	private String				upgradeBuildSize	= "";
	
	@Override
	public void onConfigurationChanged(Configuration argNewConfig)
	{
		super.onConfigurationChanged(argNewConfig);
		Log.d("UpgradeActivity-onConfigurationChanged()", "");
	}
	
	@Override
	protected void onCreate(Bundle argSavedInstanceState)
	{
		super.onCreate(argSavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Launching without extras throws a NullPointerException here.
		sourceActivity = (String) this.getIntent().getExtras().get("sourceactivity");
		// finish() only schedules the close, so the layout and listeners below are still set up.
		if (!showUpgrade && ((sourceActivity != null) && sourceActivity.equals("splash"))) finish();
		else if ((sourceActivity != null) && sourceActivity.equals("accounts")) IMServiceConnection
		        .startService(UpgradeActivity.this);
		showUpgrade = false;
		setContentView(R.layout.upgrade);
		upgradeMsg = (String) getIntent().getExtras().get("upgradeMsg");
		upgradeURL = (String) getIntent().getExtras().get("upgradeURL");
		upgradeBuildId = (String) getIntent().getExtras().get("upgradeBuildId");
		upgradeBuildSize = (String) getIntent().getExtras().get("upgradeBuildSize");
		// The extra must be a Byte: a missing one throws on unboxing and any other type throws
		// ClassCastException.
		upgradeStatus = ((Byte) (getIntent().getExtras().get("upgradeStatus"))).byteValue();
		
		UpgradeActivity.OnClickListener onClickListener = new UpgradeActivity.OnClickListener();
		Button btnOK = (Button) findViewById(R.id.btn_ok);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		Button btnUpgradeUrl = (Button) findViewById(R.id.btn_upgrade_url);
		final CheckBox checkBox = (CheckBox) findViewById(R.id.check_for_upgrades);
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The key is the class's toString, which the listener also writes through
		// getClass().toString(), so both name the same preference. The box starts checked only
		// when the stored value equals this build id.
		String checkForUpgradeBuild = preferences.getString(UpgradeActivity.class.toString(), "");
		if (checkForUpgradeBuild.equals(upgradeBuildId))
			checkBox.setChecked(true);
		else
			checkBox.setChecked(false);
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(CompoundButton argButtonView, boolean argIsChecked)
			{
				SharedPreferences.Editor editor = preferences.edit();
				// Checking stores this build id; unchecking overwrites it, so the box starts
				// unchecked next time for a non-empty build id.
				if (argIsChecked) {
					editor.putString(UpgradeActivity.this.getClass().toString(), upgradeBuildId);
					editor.commit();
				} else {
					editor.putString(UpgradeActivity.this.getClass().toString(), "");
					editor.commit();
				}
			}
		});
		
		TextView description = (TextView) findViewById(R.id.message);
		TextView upgrade = (TextView) findViewById(R.id.upgrade);
		TextView fileSize = (TextView) findViewById(R.id.filesize);
		TextView build = (TextView) findViewById(R.id.build);
		
		description.setText(upgradeMsg);
		upgrade.setText(getString(R.string.upgrade_available));
		// The size extra is shown as given, with the byte-size label appended.
		fileSize.setText(upgradeBuildSize + " " + getString(R.string.byte_file_size));
		build.setText(upgradeBuildId);
		
		// Status values outside 0 to 5 match no case, leaving every button in its layout default
		// with no listeners attached.
		switch (upgradeStatus) {
			case 0:
				btnCancel.setVisibility(View.GONE);
				btnUpgradeUrl.setVisibility(View.GONE);
				checkBox.setVisibility(View.GONE);
				findViewById(R.id.view_check_for_upgrades).setVisibility(View.GONE);
				btnOK.setVisibility(View.VISIBLE);
				btnOK.setOnClickListener(onClickListener);
				upgrade.setText(getString(R.string.no_upgrade_available));
				findViewById(R.id.uprgradebody).setVisibility(View.INVISIBLE);
				break;
			case 1:
			case 2:
				checkBox.setVisibility(View.GONE);
				findViewById(R.id.view_check_for_upgrades).setVisibility(View.GONE);
				// showUpgrade is only set initially, so it has to be set again when an
				// upgrade becomes available later
				showUpgrade = true;
				// falls through to show the upgrade buttons
			case 3:
			case 4:
				// Reached for statuses 1 to 4; OK is hidden, and cancel and the upgrade link both
				// go to the shared listener.
				btnCancel.setVisibility(View.VISIBLE);
				btnUpgradeUrl.setVisibility(View.VISIBLE);
				btnOK.setVisibility(View.GONE);
				btnCancel.setOnClickListener(onClickListener);
				btnUpgradeUrl.setOnClickListener(onClickListener);
				break;
			// Same setup as status 0; as the last case it needs no break.
			case 5:
				btnCancel.setVisibility(View.GONE);
				btnUpgradeUrl.setVisibility(View.GONE);
				checkBox.setVisibility(View.GONE);
				findViewById(R.id.view_check_for_upgrades).setVisibility(View.GONE);
				btnOK.setVisibility(View.VISIBLE);
				btnOK.setOnClickListener(onClickListener);
				upgrade.setText(getString(R.string.no_upgrade_available));
				findViewById(R.id.uprgradebody).setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Fires on any destroy for statuses 3 and 4, including a finish from the cancel button,
		// and opens the accounts list in a new task, clearing activities above it.
		if ((upgradeStatus == 3)
		        || (upgradeStatus == 4)) {
			Intent intent = new Intent(getBaseContext(), AccountsListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Restarts the service each time the screen returns, matching the unbind done in onStop.
		if ((sourceActivity != null) && sourceActivity.equals("accounts"))
			IMServiceConnection.startService(UpgradeActivity.this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if ((sourceActivity != null) && sourceActivity.equals("accounts"))
			IMServiceConnection.unBindService(UpgradeActivity.this);
	}
	
	/**
	 * Routes clicks by view id among the OK, cancel and upgrade-link buttons.
	 */
	class OnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View argV)
		{
			int id = argV.getId();
			switch (id) {
				case R.id.btn_upgrade_url:
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL)));
					// For statuses 3 and 4 the screen stays open after the link opens; other
					// statuses fall through to the cancel handling and finish.
					if ((upgradeStatus == 3)
					        || (upgradeStatus == 4)) return;
				case R.id.btn_cancel:
					// Statuses 1 and 2 set the splash screen's showSplash flag before finishing,
					// whether reached through cancel or the upgrade link.
					if ((upgradeStatus == 1)
					        || (upgradeStatus == 2))
						SplashScreen.showSplash = true;
					finish();
					break;
				// Only visible for statuses 0 and 5.
				case R.id.btn_ok:
					finish();
					break;
				default:
					break;
			}
		}
	}
}
