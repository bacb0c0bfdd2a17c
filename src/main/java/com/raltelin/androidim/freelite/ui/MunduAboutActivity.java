package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;

/**
 * Activity to show the about screen for the application
 * 
 */
public class MunduAboutActivity extends Activity {
	/*
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The views are looked up again here because the activity is not recreated, so the layout
		// from onCreate is still in place.
		final LinearLayout bg = (LinearLayout) findViewById(R.id.about_bg_img);
		String aboutText = null;
		String versionText = null;
		final Configuration configuration = getResources()
				.getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			versionText = getString(R.string.version_text_landscape,
					getString(R.string.version_no));
			aboutText = versionText
					+ getString(R.string.build_text,
							getString(R.string.buildid));
			bg.setBackgroundResource(R.drawable.bg_with_logo);
			aboutText = aboutText
					+ getString(R.string.copyright_text_landscape);
		} else {
			versionText = getString(R.string.version_text_portrait,
					getString(R.string.version_no));
			aboutText = versionText
					+ getString(R.string.build_text,
							getString(R.string.buildid));
			bg.setBackgroundResource(R.drawable.bg_with_logo_potrait);
			aboutText = aboutText
					+ getString(R.string.copyright_text_portrait);
		}
		final TextView aboutTV = (TextView) findViewById(R.id.about);
		aboutTV.setText(aboutText);
	}

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android throws at
		// runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		final LinearLayout bg = (LinearLayout) findViewById(R.id.about_bg_img);
		String aboutText = null;
		String versionText = null;
		final Configuration configuration = getResources()
				.getConfiguration();
		// The service is started before any text is built, whatever the orientation.
		IMServiceConnection.startService(this);
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			versionText = getString(R.string.version_text_landscape,
					getString(R.string.version_no));
			aboutText = versionText
					+ getString(R.string.build_text, getString(R.string.buildid));
			bg.setBackgroundResource(R.drawable.bg_with_logo);
			aboutText = aboutText
					+ getString(R.string.copyright_text_landscape);
		} else {
			versionText = getString(R.string.version_text_portrait,
					getString(R.string.version_no));
			aboutText = versionText
					+ getString(R.string.build_text, getString(R.string.buildid));
			bg.setBackgroundResource(R.drawable.bg_with_logo_potrait);
			aboutText = aboutText
					+ getString(R.string.copyright_text_portrait);
		}
		// These two lines do not depend on orientation, and onConfigurationChanged leaves them as
		// set here.
		final String aboutUrlText = getString(R.string.url_text);
		final TextView aboutTV = (TextView) findViewById(R.id.about);
		aboutTV.setText(aboutText);
		final TextView aboutURLTV = (TextView) findViewById(R.id.aboutURL);
		aboutURLTV.setText(aboutUrlText);
		final String custSupportUrlText = getString(R.string.url_customer_support);
		final TextView aboutSupportURLTV = (TextView) findViewById(R.id.aboutSupportURL);
		aboutSupportURLTV.setText(custSupportUrlText);
	}

	/*
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Pairs with the unbind in onStop, so the service is started again each time the activity
		// returns from the stopped state.
		IMServiceConnection.startService(this);
	}

	/*
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds on every stop, which is matched by the start in onCreate or onRestart.
		IMServiceConnection.unBindService(this);
	}
}
