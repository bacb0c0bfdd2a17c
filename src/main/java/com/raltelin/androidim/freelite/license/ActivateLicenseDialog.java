/*
 * Provides the view inside the license activation dialog; it must be created with an
 * ActivateLicenseActivity as its context. The Activate button is enabled once the key reaches 16
 * characters. A click activates the key, then re-reads the host's license fields. Only when the
 * type becomes 'R' does it report success, set loadAccounts, refresh the screen, close the dialog
 * and set Config.isPurchased; every other outcome shows an invalid-key toast. Buy opens a web page
 * and Cancel removes the dialog.
 */
package com.raltelin.androidim.freelite.license;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;

public class ActivateLicenseDialog extends LinearLayout {
	private LayoutInflater inflater;
	private View inflate;
	private EditText txtActivationLKey;
	private Button btnActivate;
	private ActivateLicenseActivity context;
	
	public ActivateLicenseDialog(Context c, AttributeSet attrs) {
		super(c, attrs);
		// The cast makes any other kind of Context throw a ClassCastException.
		this.context = (ActivateLicenseActivity)c;

		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent and added as a child. onMeasure relies on its
		// measured height.
		inflate = inflater.inflate(R.layout.activatelicense_dialog, null);
		addView(inflate);
		
		Button btnBuy = (Button) findViewById(R.id.btn_buy);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		
		txtActivationLKey = (EditText) findViewById(R.id.activationkey);
		txtActivationLKey.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// This watcher only ever enables the button; ActivationKeyListener also disables it
			// when the length changes.
			public void afterTextChanged(Editable s) {
				if(txtActivationLKey.getText().length()==16){
					btnActivate.setEnabled(true);
				}
			}
		});
		txtActivationLKey.setOnKeyListener(new ActivationKeyListener());
		
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ActivateLicenseDialog.this.context.removeDialog(R.string.DIALOG_ACTIVATE_LICENSE);
			}
		});
		
		// Assigned after the watcher is attached, which is safe because the listeners read the
		// field only when events arrive.
		btnActivate = (Button) findViewById(R.id.btn_activate);
		btnActivate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				String licenseKey = txtActivationLKey.getText().toString();
				MunduLicense munduLicense = new MunduLicense((ActivateLicenseActivity)context);	
				try {
					// check the licensekey
					if (munduLicense.activateLicense(licenseKey)==true) {
						context.fetchlicenseinfo();
						if(context.licenseType=='R'){	
							Toast.makeText(ActivateLicenseDialog.this.context, R.string.license_activated,Toast.LENGTH_LONG).show();
							com.raltelin.androidim.freelite.util.LogWriter.info("ActivateLicenseDialog-onClick() LICENSE ACTIVATED");
							// Tells the host's onDestroy to open the accounts list when it was
							// launched from the splash screen.
							context.loadAccounts = true;
							context.populatescreen();
							ActivateLicenseDialog.this.context.removeDialog(R.string.DIALOG_ACTIVATE_LICENSE);
							//set purchased flag to true
							Log.d("ActivateLicenseDialog","Changing Config.isPurchased to True");
							LogWriter.info("ActivateLicenseDialog - Changing Config.isPurchased to True");
							Config.isPurchased = true;
							
							// Returning here skips the invalid-key toast below.
							return;
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when activation returns false, when the type is not 'R', or when an
				// exception is thrown. The message appends the license helper's text.
				Toast.makeText(ActivateLicenseDialog.this.context, context.getString(R.string.invalid_license_key)+"\n"+munduLicense.getText(),Toast.LENGTH_LONG).show();
				com.raltelin.androidim.freelite.util.LogWriter.info("ActivateLicenseDialog-onClick() INVALID LICENSE KEY");
			}
		});
		
		
		btnBuy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Opens the purchase page in a browser through ACTION_VIEW.
				Intent communicator = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.store-vendor.example"));        
				context.startActivity(communicator);
			}
		});
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		setMeasuredDimension(display.getWidth(), inflate.getMeasuredHeight());
	}
	
	class ActivationKeyListener implements OnKeyListener {
		/**
		 * Acts only on key release: it enables the button at exactly 16 characters and disables it
		 * otherwise. Returning false lets the EditText still handle the key.
		 */
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if(txtActivationLKey.getText().length()==16){
					btnActivate.setEnabled(true);
				}else{
					btnActivate.setEnabled(false);
				}
			}
			return false;
		}
	}
}
