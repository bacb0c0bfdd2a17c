/*
 * Adds a new instant-messaging account row or edits an existing one through the accounts content
 * provider. onCreate builds the form and reads the "isEdit" and "rowid" extras; in edit mode
 * populateData fills the fields from the stored row. The service spinner switches the form between
 * a password layout and a PIN layout, and shows the server button only for XMPP. The accept button
 * runs validate and then commitAdd (insert and possibly log in) or commitEdit (update). serverHost
 * and serverPort hold the XMPP server, which is filled by the DNS SRV lookup, by the server
 * dialog, or from the stored row, while static fields carry form input from onPause into the next
 * onCreate.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.NetworkBroadcastReceiver;
import com.raltelin.androidim.freelite.controller.ServiceCalls;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.AccountValue;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Service codes from resolveService drive every branch below: 3 and 8 get a default domain
 * appended, 4 needs a server, and 7 uses a PIN instead of a username and password.
 */
public class AddEditAccountActivity extends Activity {
	private EditText txtUsername;

	private EditText txtPassword;

	private EditText twitterPin;

	private TextView usernameText;

	private TextView chkRmemberPasswordText;

	private EditText txtAlias;

	private Spinner serviceSpinner;

	private CheckBox chkRmemberPassword;

	private CheckBox chkConnectOnStartup;

	private ViewFlipper twitterFlipper;

	/**
	 * Visible only while the XMPP entry is selected or an XMPP row is being edited.
	 */
	private Button serverButton; // edit server

	private AlertDialog alertDialog;

	private Button getTwitterPIN;

	/**
	 * An empty host means no server has been chosen yet, which makes validate run an SRV lookup
	 * for XMPP accounts. It is set by populateData, srvLookup and the dialog's OK button.
	 */
	private String serverHost = "";

	/**
	 * Starts at 5222 and is replaced by the SRV record's port, by the stored row, or by the
	 * dialog.
	 */
	private String serverPort = "5222";

	/**
	 * Taken from the "isEdit" extra; it decides whether the accept button calls commitEdit or
	 * commitAdd.
	 */
	private boolean isEditMode = false;

	/**
	 * Created when the activity is constructed, so runnables posted to it run on the main thread
	 * after the current click handler returns.
	 */
	private Handler handler = new Handler();

	/**
	 * Id shared by showDialog, onCreateDialog and removeDialog.
	 */
	private final int SERVER_DIALOG = 1;

	/**
	 * Static, so it outlives this instance: onPause writes it and the next onCreate consumes it
	 * once and resets it to "". The USER_* fields and CONNECT_ON_START below follow the same rule.
	 */
	public static String SERVICE_SELECTED;

	public static String USER_NAME;

	/**
	 * Set only by the PIN button when the network is available. commitAdd refuses service 7
	 * without it, and commitEdit refuses a changed PIN without it.
	 */
	private boolean isTwitterPinClick;

	public static String USER_ALIAS;

	public static String USER_TWITTER_PIN;

	public static boolean CONNECT_ON_START;

	/**
	 * Static copy of isTwitterPinClick that is saved in onPause, so a new instance still knows the
	 * PIN button was pressed.
	 */
	private static boolean IS_TWITTER_PIN_CLICKED;

	@Override
	public void onConfigurationChanged(Configuration argNewConfig) {
		super.onConfigurationChanged(argNewConfig);
		Log.d("AddEditAccountActivity-onConfigurationChanged()", "");
	}

	@Override
	public void onCreate(Bundle argSavedInstanceState) {
		Log.d("AddAccountActivity-onCreate()", "started");
		super.onCreate(argSavedInstanceState);

		// A window feature must be requested before setContentView adds content, so this order
		// cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_account_layout);

		txtPassword = (EditText) findViewById(R.id.account_password);
		twitterPin = (EditText) findViewById(R.id.twitter_pin);

		chkRmemberPassword = (CheckBox) findViewById(R.id.check_rem_pwd);
		chkConnectOnStartup = (CheckBox) findViewById(R.id.check_con_on_start);
		// Listeners are attached before populateData runs, so the setChecked calls there already
		// enable or disable the related controls.
		setCheckBoxes();

		txtUsername = (EditText) findViewById(R.id.account_username);
		txtUsername.requestFocus();

		usernameText = (TextView) findViewById(R.id.username);
		chkRmemberPasswordText = (TextView) findViewById(R.id.remember_password_text);

		txtAlias = (EditText) findViewById(R.id.account_alias);

		serviceSpinner = (Spinner) findViewById(R.id.account_service);
		Button acceptButton = (Button) findViewById(R.id.accept_button);

		serverButton = (Button) findViewById(R.id.account_server_button);
		getTwitterPIN = (Button) findViewById(R.id.get_twitterpin_button);
		getTwitterPIN
				.setOnClickListener(new GetTwitterPINButtonClickListener());
		twitterFlipper = (ViewFlipper) findViewById(R.id.twitter_add_flipper);

		/* Create an ArrayAdapter using the string array and a default layout */
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.services_limited, R.layout.spinner_view);

		// In a purchased build the limited list is dropped and the full service list is used
		// instead.
		if (Config.isPurchased)
			adapter = ArrayAdapter.createFromResource(this, R.array.services,
					R.layout.spinner_view);

		/* Specify the layout to use when list of choices appears */
		serviceSpinner.setAdapter(adapter);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		serviceSpinner.setOnItemSelectedListener(new SpinnerListener());
		acceptButton.setOnClickListener(new ButtonClickListener());
		serverButton.setOnClickListener(new ButtonClickListener());
		// Paired with unBindService in onStop; onRestart calls startService again when the
		// activity comes back.
		IMServiceConnection.startService(this);

		Intent intent = getIntent();
		// No extras means add mode.
		if (intent.getExtras() != null)
			isEditMode = intent.getExtras().getBoolean("isEdit");

		if (isEditMode) {
			// getInt returns 0 when "rowid" is absent.
			int rowid = intent.getExtras().getInt("rowid");
			populateData(rowid);
		}

		// Restores the snapshot from the last onPause. It runs after populateData, so in edit mode
		// the restored username and alias replace the database values. For example, a saved
		// USER_NAME of "bob" overwrites the stored userid in the field. Each value is cleared
		// after use, so a later onCreate starts fresh.
		if (SERVICE_SELECTED != null && SERVICE_SELECTED.length() > 0) {
			serviceSpinner
					.setSelection(adapter.getPosition(SERVICE_SELECTED));
			SERVICE_SELECTED = "";

			if (USER_NAME != null && USER_NAME.length() > 0) {
				txtUsername.setText(USER_NAME);
				USER_NAME = "";
			}

			if (USER_ALIAS != null && USER_ALIAS.length() > 0) {
				txtAlias.setText(USER_ALIAS);
				USER_ALIAS = "";
			}

			// A restored PIN also switches the form to the PIN field.
			if (USER_TWITTER_PIN != null && USER_TWITTER_PIN.length() > 0) {
				twitterPin.setVisibility(View.VISIBLE);
				txtPassword.setVisibility(View.GONE);
				twitterPin.setText(USER_TWITTER_PIN);
				USER_TWITTER_PIN = "";
			}

			if (CONNECT_ON_START) {
				chkConnectOnStartup.setChecked(true);
				CONNECT_ON_START = false;
			}

			if (IS_TWITTER_PIN_CLICKED) {
				isTwitterPinClick = true;
				IS_TWITTER_PIN_CLICKED = false;
			}

		}

	}

	private void setCheckBoxes() {
		chkConnectOnStartup
				.setOnCheckedChangeListener(new CheckBoxChangeListener());
		chkRmemberPassword
				.setOnCheckedChangeListener(new CheckBoxChangeListener());
	}

	@Override
	protected void onStop() {
		super.onStop();
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Preselcted data from database on the basis of arguement row ID on edit
	 * account screen.
	 * 
	 * @param argRowId
	 */

	private final void populateData(int argRowId) {
		// In edit mode the header, the accept label and the locked spinner all change here.
		TextView header = (TextView) findViewById(R.id.add_edit_account_header);
		header.setText(getString(R.string.edit_account));
		Spinner serviceSpinner = (Spinner) findViewById(R.id.account_service);
		Uri rowUri = ContentUris.withAppendedId(
				DataProvider.Accounts.CONTENT_URI, argRowId);
		// A null projection returns every column. The row for argRowId is expected to exist,
		// because moveToFirst's result is not checked before the reads.
		Cursor rowCursor = getContentResolver().query(rowUri, null, null, null,
				"");
		rowCursor.moveToFirst();
		Log.d("AddEditAccountActivity-populateData()", "rowid : " + argRowId);
		Log.d("AddEditAccountActivity-populateData()", "rowcursor : "
				+ rowCursor.getCount());
		txtUsername.setText(rowCursor.getString(rowCursor.getColumnIndexOrThrow("userid")));
		txtPassword.setText(rowCursor.getString(rowCursor.getColumnIndexOrThrow("password")));
		EditText txtUsernameAlias = (EditText) findViewById(R.id.account_alias);
		txtUsernameAlias.setText(rowCursor.getString(rowCursor.getColumnIndexOrThrow("alias")));

		boolean isRem = false;
		// Flags are stored as integers, and only the value 1 counts as checked.
		if (1 == rowCursor.getInt(rowCursor.getColumnIndexOrThrow("rememberpassword"))) {
			isRem = true;
		}
		chkRmemberPassword.setChecked(isRem);

		boolean isConnectOnStartup = false;
		if (1 == rowCursor.getInt(rowCursor.getColumnIndexOrThrow("connectionstartup"))) {
			isConnectOnStartup = true;
		}
		chkConnectOnStartup.setChecked(isConnectOnStartup);

		int accountservice = rowCursor.getInt(rowCursor.getColumnIndexOrThrow("service"));
		Log.d("AddEditAccountActivity-populateData()", "accountservice : " + accountservice);

		ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) serviceSpinner.getAdapter();
		// Converts the stored numeric code into the spinner label via ResourceUtils, then finds
		// that label's position in the current adapter.
		serviceSpinner.setSelection(adapter.getPosition(ResourceUtils.getServiceNameForAddEditAccounts(accountservice)));

		// An account's service cannot be changed while editing; commitEdit never writes the
		// service column either.
		serviceSpinner.setEnabled(false);

		/* Twitter */
		if (accountservice == 7) {
			// For a PIN-based account that already has a userid, the PIN field is shown but
			// locked, and so is the button that fetches a new PIN.
			String userid = rowCursor.getString(rowCursor.getColumnIndexOrThrow("userid"));
			if (userid.length() > 0) {
				twitterPin.setVisibility(View.VISIBLE);
				txtPassword.setVisibility(View.GONE);
				twitterPin.setEnabled(false);
				txtPassword.setEnabled(false);
				getTwitterPIN.setEnabled(false);
			}
		}

		/* XMPP */
		if (rowCursor.getInt(rowCursor.getColumnIndexOrThrow("service")) == 4) {
			// The server column is stored as "host:port" by commitAdd. For example,
			// "chat.example.net:5222" gives serverHost "chat.example.net" and serverPort "5222".
			// The stored value is expected to contain a colon.
			String server = rowCursor.getString(rowCursor.getColumnIndexOrThrow("server"));
			serverHost = server.split(":", -1)[0].trim();
			serverPort = server.split(":", -1)[1];
			serverButton.setVisibility(View.VISIBLE);
		} else {
			serverButton.setVisibility(View.GONE);
		}

		Button acceptButton = (Button) findViewById(R.id.accept_button);
		acceptButton.setText(getString(R.string.btn_save));
		// Releases the cursor once every field has been copied into the views.
		rowCursor.deactivate();
		rowCursor.close();

	}

	/*
	 * validates that password field is not empty when rem password or connect
	 * on startup is checked and that username field is not empty; for JABBER
	 * accounts without a server, does srv lookup, and if username has no
	 * domain then displays the server button dialog
	 */

	private boolean validate() {
		// Each later check runs only while the earlier ones have passed, so the user gets at most
		// one blank-field message per press.
		boolean retValue = true;

		int service = Integer.parseInt(resolveService());

		// A password is required only when it must be remembered or used at startup, and never for
		// the "Twitter" entry, which uses a PIN.
		if (chkRmemberPassword.isChecked() || chkConnectOnStartup.isChecked()) {
			if (!serviceSpinner.getSelectedItem().toString().equals("Twitter")) {
				retValue = ResourceUtils.validateFieldAgainstBlankEntry(this,
						getString(R.string.enter_valid_username_password),
						txtPassword.getText().toString().trim());
			}
			
		}
		// The username must not be blank for every entry except "Twitter", whose username field is
		// hidden.
		if (retValue) {
			if (!serviceSpinner.getSelectedItem().toString().equals("Twitter")) {
				retValue = ResourceUtils.validateFieldAgainstBlankEntry(
						this,
						getString(R.string.enter_valid_username_password),
						txtUsername.getText().toString().trim());
			}
		}

		if (retValue && 4 == service) {
			String username = txtUsername.getText().toString().trim();
			/* checking if servername filed is empty */
			if (serverHost.trim().length() == 0) {
				if (username.contains("@") && !username.endsWith("@")) { 
					srvLookup(username, false);
				} else {
					srvLookup(username, true);
					retValue = false;
				}

			}
		}
		return retValue;
	}

	@Override
	protected void onPause() {
		// Snapshots the form into the static fields before super.onPause, so a recreated instance,
		// for example after the browser opened for the PIN, can restore it in onCreate. The
		// password field is not part of the snapshot.
		EditText twitterPin = (EditText) findViewById(R.id.twitter_pin);
		EditText txtUsername = (EditText) findViewById(R.id.account_username);
		EditText txtAlias = (EditText) findViewById(R.id.account_alias);
		CheckBox connectOnStart = (CheckBox) findViewById(R.id.check_con_on_start);

		Spinner service = (Spinner) findViewById(R.id.account_service);
		SERVICE_SELECTED = service.getSelectedItem().toString();
		USER_NAME = txtUsername.getText().toString();
		USER_ALIAS = txtAlias.getText().toString();
		USER_TWITTER_PIN = twitterPin.getText().toString();
		if (connectOnStart.isChecked())
			CONNECT_ON_START = true;
		else
			CONNECT_ON_START = false;
		IS_TWITTER_PIN_CLICKED = isTwitterPinClick;
		super.onPause();
	}

	/**
	 * Maps the spinner label, ignoring case, to the numeric service code as a string from "1" to
	 * "8"; an unmatched label gives "". Callers pass the result to Integer.parseInt.
	 */
	private String resolveService() {
		String serviceSelected = "";
		String spinnerSelected = ((Spinner) findViewById(R.id.account_service)).getSelectedItem().toString();
		if ("Yahoo".equalsIgnoreCase(spinnerSelected)) {
			serviceSelected = "1";
		} else if ("MSN".equalsIgnoreCase(spinnerSelected)) {
			serviceSelected = "2";
		} else if ("GTalk".equalsIgnoreCase(spinnerSelected)) {
			serviceSelected = "3";
		} else if ("XMPP".equalsIgnoreCase(spinnerSelected)) {
			serviceSelected = "4";
		} else if ("AIM".equalsIgnoreCase(spinnerSelected)) {
			serviceSelected = "5";
		} else if ("ICQ".equalsIgnoreCase(spinnerSelected)) {
			serviceSelected = "6";
		} else if ("Twitter".equalsIgnoreCase(spinnerSelected)) {
			serviceSelected = "7";
		} else if ("Facebook".equalsIgnoreCase(spinnerSelected)) {
			serviceSelected = "8";
		}
		return serviceSelected;
	}

	/**
	 * Looks up the XMPP client SRV record for the username's domain and stores the chosen host and
	 * port in the fields. When argShowDialog is true, it then opens the server dialog, which is
	 * built from those fields.
	 */
	private void srvLookup(String argUsername, boolean argShowDialog) {
		try {
			String dnsblDomain = "";
			if (argUsername.contains("@") && !argUsername.endsWith("@"))
				dnsblDomain = "_xmpp-client._tcp."
						+ argUsername.split("@")[1];
			Log.d("AddEditAccountActivity-srvLookup()", "dnsblDomain : "
					+ dnsblDomain);
			if (dnsblDomain.length() > 0) {
				// Lower SRV priority numbers win. Starting at MAX_VALUE lets the first record
				// always be taken, and the strict '<' keeps the earlier record on a tie.
				int priority = Integer.MAX_VALUE;
				Lookup lookup = new Lookup(dnsblDomain, Type.SRV);
				Resolver resolver = new SimpleResolver();
				lookup.setResolver(resolver);
				lookup.setCache(null);
				Record[] records = lookup.run();
				if (lookup.getResult() == Lookup.SUCCESSFUL) {
					for (int i = 0; i < records.length; i++) {
						Log.d("AddEditAccountActivity-srvLookup()",
								"records[i] : " + records[i]);
						// Parses the record's text form: the last tab-separated field is "priority
						// weight port target". For example, "10 5 5222 xmpp.example.org." gives
						// priority 10 and port "5222", and the target's trailing dot is stripped
						// from serverHost.
						String record = records[i].toString();
						String[] rec = record.split("\t");
						String mystr = rec[rec.length - 1];
						rec = mystr.split(" ");
						int currentpriority = Integer.parseInt(rec[0]);
						if (currentpriority < priority) {
							Log
									.d("AddEditAccountActivity-srvLookup()",
											"found higher priority. changing the server settings.");
							priority = currentpriority;
							serverHost = records[i].getAdditionalName()
									.toString().trim();
							if (serverHost.endsWith(".")) {
								serverHost = serverHost.substring(0, serverHost
										.length() - 1);
							}
							serverPort = rec[2];
						}
						Log.d("AddEditAccountActivity-srvLookup()",
								"records[i].aname : "
										+ records[i].getAdditionalName());
					}
				} else if (lookup.getResult() == Lookup.HOST_NOT_FOUND) {
					// When no SRV record exists, the username's domain is used as the host on port
					// 5222, and "jabber.org" is used if there is no '@'. Other lookup failures and
					// exceptions below fall back the same way.
					System.err.println("Not found.");
					serverHost = "jabber.org";
					if (argUsername.contains("@"))
						serverHost = argUsername.split("@")[1].trim();
					serverPort = "5222";
				} else {
					System.err.println("Error!");
					serverHost = "jabber.org";
					if (argUsername.contains("@"))
						serverHost = argUsername.split("@")[1].trim();
					serverPort = "5222";
				}
			}
			// The dialog is shown only after the fields are updated, because onCreateDialog copies
			// serverHost and serverPort into its inputs.
			if (argShowDialog)
				showDialog(SERVER_DIALOG);
		} catch (Exception exception) {
			Log.d("AddEditAccountActivity-srvLookup()",
					"EXCEPTION!! UNABLE TO DO SRV LOOKUP");
			exception.printStackTrace();
			serverHost = "jabber.org";
			if (argUsername.contains("@"))
				serverHost = argUsername.split("@")[1].trim();
			serverPort = "5222";
			if (argShowDialog)
				showDialog(SERVER_DIALOG);
		}
	}

	/**
	 * Dialog box will be displayed when user clicks on 'Edit Server'.
	 * 
	 * @param argId
	 */

	@SuppressWarnings("static-access")
	@Override
	protected Dialog onCreateDialog(int argId) {
		// Builds the server dialog with the current serverHost and serverPort. Every way of
		// closing it calls removeDialog, so the next showDialog rebuilds it with fresh values
		// instead of reusing a cached dialog with stale text.
		LayoutInflater factory = LayoutInflater.from(this);

		final View serverDialogView = factory.inflate(R.layout.server_dialog_view, null);

		((EditText) serverDialogView.findViewById(R.id.server_text))
				.setText(serverHost);
		((EditText) serverDialogView.findViewById(R.id.port_text))
				.setText(serverPort);

		switch (argId) {
		case SERVER_DIALOG:
			alertDialog = new AlertDialog.Builder(this).setView(serverDialogView)
					.setIcon(R.drawable.disable_bg).setTitle(R.string.server_setting)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface argDialog) {
							removeDialog(SERVER_DIALOG);
						}
					}).setPositiveButton(getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface argDialog, int whichButton) {
									// OK stores the trimmed text as entered, without checking the
									// port. Later code joins the two values as "host:port".
									serverHost = ((EditText) serverDialogView.findViewById(R.id.server_text)).getText().toString().trim();
									serverPort = ((EditText) serverDialogView.findViewById(R.id.port_text)).getText().toString().trim();
									removeDialog(SERVER_DIALOG);
								}
							}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface argDialog,int argWhich) {
									Log.d("-onClick()", "Clicked cancel");
									removeDialog(SERVER_DIALOG);
								}
							}).create();

			return alertDialog;
		// Any other id returns the last dialog built, which is null if none has been built yet.
		default:
			return alertDialog;
		}

	}

	/**
	 * CheckBox listener. While connect on startup is checked, remember
	 * password is disabled for services other than Twitter.
	 * 
	 */

	private class CheckBoxChangeListener implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Checking connect-on-startup disables remember-password for non-"Twitter" entries, and
		 * unchecking it enables it again. Checking remember-password enables the password field,
		 * while unchecking it changes nothing.
		 */
		public void onCheckedChanged(CompoundButton argButtonView, boolean argIsChecked) {
			if (argIsChecked) {
				switch (argButtonView.getId()) {
				case R.id.check_rem_pwd:
					txtPassword.setEnabled(true);
					break;
				case R.id.check_con_on_start:
					if (!serviceSpinner.getSelectedItem().toString().equals("Twitter")) {
						chkRmemberPassword.setEnabled(false);
					}
					break;
				default:
					break;
				}
			} else {
				switch (argButtonView.getId()) {
				case R.id.check_rem_pwd:
					break;
				case R.id.check_con_on_start:
					if (!serviceSpinner.getSelectedItem().toString().equals("Twitter")) {
						chkRmemberPassword.setEnabled(true);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	class ButtonClickListener implements View.OnClickListener {
		public void onClick(View argV) {
			// The accept button commits according to isEditMode. The server button opens the
			// dialog directly when both host and port are set, and otherwise runs an SRV lookup
			// that ends in the dialog.
			switch (argV.getId()) {
			case R.id.accept_button:
				Log.d("ButtonClickListener-onClick()", "clicked accept");
				if (isEditMode)
					commitEdit();
				else
					commitAdd();
				break;

			case R.id.account_server_button:
				Log
						.d(
								"AddEditAccountActivity.ButtonClickListener-onClick()",
								"clicked on server button");
				if (serverHost.length() > 0 && serverPort.length() > 0) {
					showDialog(SERVER_DIALOG);
				} else {
					srvLookup(txtUsername.getText().toString(), true);
				}
			}
		}

		/**
		 * Validates the form, builds the row values, inserts them unless the free build already
		 * has an account of the same service, and then, on the main thread, reports the result,
		 * logs in when a password was given, and finishes.
		 */
		private void commitAdd() {
			if (!validate()) {
				Log.d("ButtonClickListener-commitAdd()",
						"error encountered... not doing anything");
				return;
			}

			int service = Integer.parseInt(resolveService());
			String userid = txtUsername.getText().toString().trim();

			// The JID format check is skipped for service 7, whose username may be empty.
			if (7 != service && 
						!ResourceUtils.validateAccountNameJID(userid, service)) {
				Toast.makeText(AddEditAccountActivity.this, R.string.invalid_username, Toast.LENGTH_SHORT).show();
				txtUsername.requestFocus();
				return;
			}

			// A Twitter account's password is its PIN, so it signs in below like the others.
			final String password = (7 == service ? twitterPin : txtPassword).getText().toString().trim();
			String pin = twitterPin.getText().toString().trim();

			// A PIN-based account needs both a non-empty PIN and a press of the PIN button in this
			// or a restored instance; otherwise the user is sent back to the PIN field.
			if (7 == service && pin.length() == 0) {
				Toast.makeText(
						AddEditAccountActivity.this,
						R.string.enter_twitter_pin, Toast.LENGTH_SHORT).show();
				txtPassword.setVisibility(View.GONE);
				twitterPin.setVisibility(View.VISIBLE);
				twitterPin.requestFocus();
				return;
			} else if (7 == service
					&& !isTwitterPinClick) {
				Toast.makeText(AddEditAccountActivity.this,
						R.string.get_new_twitter_pin, Toast.LENGTH_SHORT).show();
				txtPassword.setVisibility(View.GONE);
				twitterPin.setVisibility(View.VISIBLE);
				twitterPin.requestFocus();
				return;
			}

			EditText txtAliasControl = (EditText) findViewById(R.id.account_alias);
			String alias = txtAliasControl.getText().toString().trim();

			String isRem = "0";
			String isConnStartup = "0";

			if (chkRmemberPassword.isChecked()) {
				isRem = "1";
			}
			if (chkConnectOnStartup.isChecked()) {
				isConnStartup = "1";
			}

			if (alias.length() == 0) {
				alias = userid;
			}

			// idx is taken once before any append, and each append below is tied to a different
			// service code, so at most one domain is added.
			int idx = userid.indexOf('@');
			if ((3 == service) && (idx == -1)) {
				userid = userid + "@" + "gmail.com";
			}
			
			if ((8 == service) && (idx == -1)) {
				userid = userid + "@" + "chat.facebook.com"; 
			}

			if ((4 == service) && (idx == -1)) {
				if (serverHost.equals("hermes.jabber.org")
						|| serverHost.equals("jabber.org")) {
					userid = userid + "@" + "jabber.org";
				} else {
					userid = userid + "@" + serverHost;
				}
			}

			boolean bX_Facebook_Platform_Login = false;
			final ContentValues initialValues = new ContentValues();
			initialValues.put("service", "" + service);
			initialValues.put("userid", userid);
			initialValues.put("password", password);
			if (7 == service) {
				initialValues.put("password", pin
						.trim());
			}

			// Check for FB platform login
			if (8 == service && !userid.contains("chat.facebook.com")) {
				initialValues.put("password", "");
				bX_Facebook_Platform_Login = true;
			}

			initialValues.put("alias", alias);
			initialValues.put("rememberpassword", isRem);
			initialValues.put("connectionstartup", isConnStartup);
			// The server column stays empty except for XMPP accounts that keep service 4.
			initialValues.put("server", "");
			
			// An XMPP server under google.com or facebook.com is saved as service 3 or 8 instead
			// of 4, and its server column stays empty.
			if (4 == service) {
				if (serverHost.endsWith("google.com.")
						|| serverHost.endsWith("google.com")) {
					initialValues.put("service", "3");
				} else if (serverHost.endsWith("facebook.com.")
						|| serverHost.endsWith("facebook.com")) {
					initialValues.put("service", "8");
				} else {
					initialValues.put("server",
							serverHost + ":" + serverPort);
				}
			}
			initialValues.put("savecontacts", 0);
			initialValues.put("presencecode", (byte) 127);
			
			// Rows that will be logged in right away start in the CONNECTING state; all others
			// start offline.
			if (password.length() > 0 && !bX_Facebook_Platform_Login) {
				initialValues.put("statusmsg", ProtocolConstants.LoginStateString.CONNECTING);
				initialValues.put("loginstate", (byte) 3);
			} else {
				initialValues.put("loginstate", (byte) 0);
				initialValues.put("statusmsg", ProtocolConstants.PresenceState.OFFLINE_STR);
			}
			Cursor cursor = null;
			if (Config.isPurchased) {
				cursor = getContentResolver().query(
						DataProvider.Accounts.CONTENT_URI, new String[] { "service" }, 
						"service=" + service, null,
						null);
			} else {
				cursor = getContentResolver().query(
						DataProvider.Accounts.CONTENT_URI, new String[] { "service" }, 
						"service=" + service, null,
						null);
			}
			// Only the free build limits accounts to one per service, and the count uses the
			// spinner's code. An XMPP entry saved as service 3 is therefore counted under 4.
			if (cursor.getCount() > 0 && !Config.isPurchased) {
				new AlertDialog.Builder(AddEditAccountActivity.this)
						.setTitle(R.string.account_limit_title)
						.setMessage(R.string.account_limit_msg)
						.setIcon(R.drawable.alert_dialog_icon)
						.setNegativeButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create().show();
			} else {
				// A null Uri from insert is reported as "account exists".
				final Uri uri = getContentResolver().insert(
						DataProvider.Accounts.CONTENT_URI, initialValues);

				// Posting defers the result dialog or toast, the login and finish until this click
				// handler has returned.
				handler.post(new Runnable() {
					public void run() {
						if (uri == null) {
							AlertDialog currentAlertDialog = new AlertDialog.Builder(
									AddEditAccountActivity.this).setTitle(
									R.string.account_limit_title).setMessage(
									R.string.account_exists).setIcon(
									R.drawable.alert_dialog_icon)
									.setNegativeButton(R.string.btn_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).create();
							currentAlertDialog.show();
						} else {
							Toast.makeText(
									AddEditAccountActivity.this,
									R.string.account_added, Toast.LENGTH_SHORT).show();

							if (password.length() > 0) {
								// The id is the second path segment of the returned Uri, which
								// relies on CONTENT_URI having a single path segment before the
								// id.
								String rowId = uri.getPathSegments().get(1);

								Cursor cursor = null;
								cursor = getContentResolver().query(
										DataProvider.Accounts.CONTENT_URI, null,
										"_id=" + rowId, null,
										"");
								cursor.moveToFirst();
								AccountValue account = new AccountValue();

								account.populateAccountValue(cursor);

								// Facebook platform logins are not logged in here
								if (account.service != 8 || account.userName.contains("chat.facebook.com"))
								{
									ServiceCalls imService = IMServiceConnection
											.getIMService();
									imService.login(account);
								}

								Spinner serviceSpinner = (Spinner) findViewById(R.id.account_service);

								// For the "Twitter" entry, the stored PIN is cleared after the row
								// has been read into the AccountValue and handed to login, so it
								// does not stay in the database.
								if (serviceSpinner.getSelectedItem().toString().equals("Twitter")) {
									initialValues.clear();
									initialValues.put("password", "");

									AddEditAccountActivity.this.getContentResolver().update(
											DataProvider.Accounts.CONTENT_URI,
											initialValues, "_id=" + rowId, null);
								}
								cursor.deactivate();
								cursor.close();
							}
							// finish runs only after a successful insert; the "exists" dialog
							// keeps the form open.
							finish();
						}
					}
				});
			}
			// Closes the count cursor on both branches; the posted runnable opens its own cursor.
			cursor.deactivate();
			cursor.close();
		}

		/**
		 * Validates the form and updates the row named by the "rowid" extra, the same row
		 * populateData loaded, without touching its service column.
		 */
		private void commitEdit() {
			if (!validate()) {
				Log.d("ButtonClickListener-commitEdit()",
						"error encountered... not doing anything");
				return;
			}

			int service = Integer.parseInt(resolveService());
			String userid = txtUsername.getText().toString().trim();

			if (7 != service &&
					!ResourceUtils.validateAccountNameJID(userid, service)) {
				Toast.makeText(AddEditAccountActivity.this,
						R.string.invalid_username, Toast.LENGTH_SHORT).show();
				txtUsername.requestFocus();
				return;
			}

			Intent intent = getIntent();

			Uri rowUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, 
					intent.getExtras().getInt("rowid"));
			String rowId = rowUri.getPathSegments().get(1);
			EditText txtAliasControl = (EditText) findViewById(R.id.account_alias);
			String alias = txtAliasControl.getText().toString().trim();
			// The new password is read from the password field for every service, including the
			// PIN-based one.
			String password = txtPassword.getText().toString().trim();
			String isRem = "0";
			String isConnStartup = "0";

			if (chkRmemberPassword.isChecked()) {
				isRem = "1";
			}
			if (chkConnectOnStartup.isChecked()) {
				isConnStartup = "1";
			}

			if (alias.length() == 0) {
				alias = userid;
			}
			int idx = userid.indexOf('@');
			if ((3 == service) && (idx == -1)) {
				userid = userid + "@" + "gmail.com";
			}
			
			if ((8 == service) && (idx == -1)) {
				userid = userid + "@" + "chat.facebook.com";
			}

			if ((4 == service) && (idx == -1)) {
				if (serverHost.equals("hermes.jabber.org") || serverHost.equals("jabber.org")) {
					userid = userid + "@" + "jabber.org";
				} else {
					userid = userid + "@" + serverHost;
				}
			}

			ContentValues initialValues = new ContentValues();
			initialValues.put("userid", userid);
			initialValues.put("password", password);

			initialValues.put("alias", alias);
			initialValues.put("rememberpassword", isRem);
			initialValues.put("connectionstartup",
					isConnStartup);

			// Every edit resets the status message to offline; the login state column is left
			// unchanged.
			initialValues.put("statusmsg", ProtocolConstants.PresenceState.OFFLINE_STR);

			int count = -1;

			try {
				Spinner serviceSpinner = (Spinner) findViewById(R.id.account_service);

				// For the "Twitter" entry, the stored password is compared with the new value, and
				// a different value is accepted only after the PIN button was pressed.
				if (serviceSpinner.getSelectedItem().toString().equals("Twitter")) {
					Cursor cursor = AddEditAccountActivity.this.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null,
							"_id=" + rowId, null, null);
					cursor.moveToFirst();
					String pwd = cursor.getString(cursor.getColumnIndex("password"));
					cursor.deactivate();
					cursor.close();

					if (!pwd.equals(password) && !isTwitterPinClick) {
						// Twitter pin changed without getting a new pin
						initialValues.put("server","");
						Toast.makeText(AddEditAccountActivity.this,
								R.string.get_new_twitter_pin,Toast.LENGTH_SHORT).show();
						return;
					}

				} else if (service == 4) {
					if (serverHost.endsWith("google.com.") || serverHost.endsWith("google.com")) {
						Toast.makeText(AddEditAccountActivity.this,
								R.string.unablet_to_change_gtalk_id,Toast.LENGTH_SHORT).show();
						return;
					} else if (serverHost.endsWith("facebook.com.") || serverHost.endsWith("facebook.com")) {
						Toast.makeText(AddEditAccountActivity.this, R.string.unablet_to_change_facebook_id,Toast.LENGTH_SHORT).show();
						return;
					} else {
						initialValues.put("server",serverHost + ":" + serverPort);
					}

				} else {
					initialValues.put("server", "");
				}
				// update returns the number of rows changed. Any exception from the update is
				// reported as "account already exists", and count stays -1.
				count = getContentResolver().update(rowUri,initialValues, null, null);
			} catch (Exception e) {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(AddEditAccountActivity.this,
								R.string.account_already_exist,
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			// The form closes only when at least one row changed; observers of the row Uri are
			// notified first.
			if (count > 0) {
				getContentResolver().notifyChange(rowUri, null);
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(AddEditAccountActivity.this,
								R.string.edited_successfully,
								Toast.LENGTH_SHORT).show();
					}
				});
				finish();
			}
		}
	}

	class SpinnerListener implements AdapterView.OnItemSelectedListener {
		/**
		 * Also runs when the spinner first lays out and after setSelection, so the form always
		 * matches the restored or stored service. For "Twitter", it hides the username, password
		 * and remember-password controls, shows the PIN field, PIN button and animated flipper,
		 * and the other branch reverses this.
		 */
		public void onItemSelected(AdapterView<?> argSpinner, View argArg1,
				int argArg2, long argArg3) {
			TextView passwordText = (TextView) findViewById(R.id.password_text);
			CheckBox chkRemPass = (CheckBox) findViewById(R.id.check_rem_pwd);
			if (((Spinner) findViewById(R.id.account_service)).getSelectedItem().toString().equals("Twitter")) {
				serverButton.setVisibility(View.GONE);
				getTwitterPIN.setVisibility(View.VISIBLE);
				passwordText.setText(getString(R.string.twitter_pin));
				txtPassword.setVisibility(View.GONE);
				twitterPin.setVisibility(View.VISIBLE);
				twitterPin.setHint(R.string.hint_twitter_pin);
				twitterFlipper.setVisibility(View.VISIBLE);
				twitterFlipper.setInAnimation(AnimationUtils.loadAnimation(
						AddEditAccountActivity.this, R.anim.slide_in_right)); // start
																				// animation
				twitterFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						AddEditAccountActivity.this, R.anim.slide_out_left)); // end
																				// animation
				twitterFlipper.startFlipping();
				// twitter does not need username.
				txtUsername.setVisibility(View.GONE);
				usernameText.setVisibility(View.GONE);
				// chkRemPass and chkRmemberPassword look up the same check_rem_pwd view.
				chkRemPass.setEnabled(false);
				chkRmemberPassword.setVisibility(View.GONE);
				chkRmemberPasswordText.setVisibility(View.GONE);
			} else {
				
				passwordText.setText(getString(R.string.password));
				txtPassword.setHint("");
				txtPassword.setVisibility(View.VISIBLE);
				twitterPin.setVisibility(View.GONE);
				chkRemPass.setEnabled(true);
				getTwitterPIN.setVisibility(View.GONE);
				if (twitterFlipper.isFlipping())
					twitterFlipper.stopFlipping();
				twitterFlipper.setVisibility(View.GONE);
				txtUsername.setVisibility(View.VISIBLE);
				usernameText.setVisibility(View.VISIBLE);
				chkRmemberPassword.setVisibility(View.VISIBLE);
				chkRmemberPasswordText.setVisibility(View.VISIBLE);
				if (((Spinner) findViewById(R.id.account_service))
						.getSelectedItem().toString().equals("XMPP")) {
					// The server button appears only for the XMPP entry.
					serverButton.setVisibility(View.VISIBLE);
				} else {
					serverButton.setVisibility(View.GONE);
				}
			}
			// Hints are refreshed on every selection change.
			populateToolTips();
		}

		/**
		 * Method will populate hint in username field according to the service
		 * selected
		 * 
		 */

		private void populateToolTips() {
			// Labels whose usernames get a domain appended or need none get the without-domain
			// hint, while MSN and XMPP get the with-domain hint. Any other label keeps the
			// previous hint.
			String service = ((Spinner) findViewById(R.id.account_service)).getSelectedItem().toString();

			if ("Yahoo".equals(service) || "ICQ".equals(service) || "AIM".equals(service) || "GTalk".equals(service)
					|| "Twitter".equals(service) || "Facebook".equals(service)) {
				txtUsername.setHint(R.string.tooltip_without_domain);
			} else if ("MSN".equals(service) || "XMPP".equals(service)) {
				txtUsername.setHint(R.string.tooltip_with_domain);
			} 

		}

		public void onNothingSelected(AdapterView<?> argArg0) {
		}
	}

	class GetTwitterPINButtonClickListener implements View.OnClickListener {
		public void onClick(View argV) {
			// Needs the network flag kept by NetworkBroadcastReceiver; without a network, nothing
			// else happens.
			if (!NetworkBroadcastReceiver.isNetworkAvailable) {
				Toast.makeText(AddEditAccountActivity.this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
			} else {
				// The flag is set before the URL is fetched, so it stays true even when no URL
				// comes back. Opening the browser triggers onPause, which saves the flag for a
				// recreated instance.
				isTwitterPinClick = true;
				Toast.makeText(AddEditAccountActivity.this, R.string.wait_message, Toast.LENGTH_SHORT).show();

				Log.d("GetTwitterPINButtonClickListener-onClick()",
						"clicked TwitterPIN Button");
				String url = ResourceUtils
						.getTwitterOauthURL(AddEditAccountActivity.this);
				// An empty URL means no authorization page could be obtained, so the browser is
				// not opened.
				if (url.equals("")) {
					Toast.makeText(
							AddEditAccountActivity.this,
							R.string.unable_to_get_twitterpin,
							Toast.LENGTH_LONG).show();
				} else {
					Intent browser = new Intent(Intent.ACTION_VIEW);
					browser.setData(Uri.parse(url));
					AddEditAccountActivity.this.startActivity(browser);
				}
			}

		}
	}

}
