/*
 * A screen shown when a contact asks for this device's location. It reads the sender, account,
 * buddy id and service from the intent extras, cancels the matching notification and shows the
 * request. Yes sends the location through the IM service to that contact and closes the screen,
 * and No only closes it. The service is started in onCreate and onRestart and unbound in onStop,
 * so each return to the screen starts it again.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;

public class LocationRequestReceivedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IMServiceConnection.startService(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.location_req_recd);
		// getExtras returns null when no extras were set, so each of these reads requires the
		// launching intent to carry them.
		final String fromContact = getIntent().getExtras().getString("fromContact");
		final int accountRowId = getIntent().getExtras().getInt("accountRowId");
		final int buddyId = getIntent().getExtras().getInt("buddyId");
		final byte buddyService = getIntent().getExtras().getByte("buddyService");
		// location request notifications are posted under the buddy id offset by 10
		final int notificationId = buddyId + 10;
		// A failed cancel is only logged, and the screen is still shown.
		try {
            MunduIMNotificationManager.cancelNotification(notificationId);
        }
        catch (NotificationManagerInitException ex) {
            ex.printStackTrace();
        }

		TextView lbl = (TextView)findViewById(R.id.lbl_loc_req);
		lbl.setText(getString(R.string.location_req_recd_full,fromContact));

		Button btnYes = (Button) findViewById(R.id.btn_yes);
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reply goes back over the same account and service the request arrived on.
				IMServiceConnection.getIMService().sendLocation(accountRowId,fromContact,buddyService);
				LocationRequestReceivedActivity.this.finish();
			}
		});

		Button btnNo = (Button) findViewById(R.id.btn_no);
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocationRequestReceivedActivity.this.finish();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with startService in onCreate and onRestart, so the screen holds no binding while
		// stopped.
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
	}

}
