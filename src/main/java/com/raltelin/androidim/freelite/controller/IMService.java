/*
 * Runs as an Android Service that keeps one protocol session per account row id in mapSession,
 * starting sessions from stored account rows and acting as the callback target through which
 * sessions write login state, roster entries, messages, conferences and tweets into the content
 * provider. Activities bind through LocalBinder and call the send, contact, conference and Twitter
 * methods, each of which looks up the session by account row id and delegates to it. onCreate must
 * run first, because it assigns the static contentResolver and builds mapSession, which nearly
 * every other method reads. Login is a round trip: login stores the new session in mapSession and
 * starts it, and the session then reports progress through setLoginState, which maps each state
 * string to a stored loginstate code and drops the session when the state is terminal. Roster
 * writes do not notify observers directly; they re-arm a one-second delayed message on handler, so
 * a burst of updates ends in a single Roster notifyChange.
 */
package com.raltelin.androidim.freelite.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.db.MunduIMContentProvider;
import com.raltelin.androidim.freelite.protocol.MunduSession;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.protocol.msn.MSNSBSession;
import com.raltelin.androidim.freelite.protocol.msn.MSNSession;
import com.raltelin.androidim.freelite.protocol.oscar.OscarSession;
import com.raltelin.androidim.freelite.protocol.twitter.TwitterSession;
import com.raltelin.androidim.freelite.protocol.xmpp.GTalkSession;
import com.raltelin.androidim.freelite.protocol.xmpp.JabberSession;
import com.raltelin.androidim.freelite.protocol.yahoo.YSession;
import com.raltelin.androidim.freelite.ui.AccountsListAdapter;
import com.raltelin.androidim.freelite.ui.ActiveChatListActivity;
import com.raltelin.androidim.freelite.ui.BuddyLocationActivity;
import com.raltelin.androidim.freelite.ui.ConferenceActivity;
import com.raltelin.androidim.freelite.ui.ContactsListActivity;
import com.raltelin.androidim.freelite.ui.MessageActivity;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.ConferenceValue;
import com.raltelin.androidim.freelite.value.GPSLocationValue;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import twitter4j.TwitterException;

/**
 * Besides its service lifecycle, the class implements the two interfaces that sessions and the UI
 * call into, and it also reaches into static state of other classes
 * (IMServiceConnection.currentActivity, NetworkBroadcastReceiver.isNetworkAvailable,
 * Config.isPurchased) to decide whether to notify, act or skip.
 */
public class IMService extends Service implements IMServiceCallback,ServiceCalls {

	/**
	 * One-shot flag: set true in onCreate and by resetShowcontacts, and getShowcontacts returns
	 * the current value and then clears it, so only the first reader after each reset sees true.
	 */
	private boolean showContacts = false;
	
	/**
	 * Debounce delay in milliseconds for roster change notifications. Every roster writer calls
	 * removeMessages(updateRoster) and then re-posts, so three updates 300 ms apart produce one
	 * notifyChange, 1000 ms after the third.
	 */
	private static final int rosterUpdateInterval = 1000;
	/**
	 * Message code that handler's delayed roster message is posted and cancelled under.
	 * handleMessage does not test it, but removeMessages needs a fixed code to cancel a pending
	 * refresh.
	 */
	private static final int updateRoster = 2;
	/**
	 * Static, assigned in onCreate and never reset, so code that runs before the service has been
	 * created sees null here.
	 */
	public static ContentResolver contentResolver = null;

	private static final String TAG = "IMService";
	
	/**
	 * Set true in onCreate; sendMessage and updateRoster check it before touching
	 * BuddyLocationActivity.isLocUpdated and delivering location updates.
	 */
	public static boolean munduBuddyLocationEnable=false;	

	/**
	 * Holds the chat target the UI last selected, of any type; logout clears it when it is a
	 * ConferenceValue for a conference being logged off.
	 */
	private Object objForChat;
	/**
	 * Holding slot written and read only through setRosterValueForAdd and getRosterValueForAdd.
	 */
	private RosterValue rosterValueForAdd;
	/**
	 * Records the intent most recently delivered by onStart, onBind or onRebind.
	 */
	private Intent  intentService = null;
	
	/**
	 * Acquired in onCreate and released in onDestroy, so Wi-Fi is held for the whole life of the
	 * service.
	 */
	private WifiManager.WifiLock wifiLock;

	/**
	 * Bound to the thread that constructs the service. It serves two roles: its only message type
	 * triggers the debounced Roster notifyChange, and showToast and showDialog post Runnables
	 * through it so UI objects are built on this thread whatever thread calls them.
	 */
	private Handler handler = new Handler(){
		
        @Override
        public void handleMessage(Message msg) {
        	// Notifies on the whole Roster URI rather than a single row, so one delayed message
        	// covers every row changed during the debounce window.
        	contentResolver.notifyChange(DataProvider.Roster.CONTENT_URI, null);
        }
	};
	
	/**
	 * Keyed by account row id. login adds the entry before starting the session; setLoginState
	 * removes it on terminal states and logout removes it first thing. onDestroy sets the field to
	 * null.
	 */
	public HashMap<Integer, MunduSession> mapSession;
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Same-process binder: clients call getService to get this instance directly and then call its
	 * public methods.
	 */
	public class LocalBinder extends Binder {
        public IMService getService() {
            return IMService.this;
        }
    }

	@Override
	public void onCreate() {
		// The order below matters. The notification manager is initialised before anything clears
		// or posts notifications, and mapSession and contentResolver are set before autoLogin,
		// because autoLogin and login use both.
		super.onCreate();
		Log.d(TAG, "onCreate");
		
		MunduIMNotificationManager.init(IMService.this);
		try {
			// A failure while clearing is only logged, so a stale notification cannot stop the
			// service from starting.
			MunduIMNotificationManager.clearAllNotfications();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mapSession = new HashMap<Integer, MunduSession>();
		contentResolver = getContentResolver();
		
		showContacts = true;
		WifiManager wifi =(WifiManager)getSystemService(Context.WIFI_SERVICE);
		// The lock is tagged with the class's toString text, and acquire takes it for the lifetime
		// of the service.
		wifiLock = wifi.createWifiLock(getClass().toString());
		wifiLock.acquire();
		
		munduBuddyLocationEnable=true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The logging switch comes from the default shared preferences and defaults to off when
		// the key has never been saved.
		LogWriter.setLogEnabled(prefs.getBoolean(getString(R.string.enable_logging), false));
		
		// Runs last because it needs the resolver and the session map set up above.
		autoLogin();
	}
	
	protected void autoLogin() {
		Log.d("IMService-autoLogin()", "LOGIN AUTO LOGIN ACCOUNTS ===========");
		// Every account row is read with no selection. Only rows whose connectionstartup column is
		// 1 are logged in; all others are passed over.
		Cursor accountCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI, null, null, null, "");
		while(accountCursor.moveToNext()) {
			if(accountCursor.getShort(accountCursor.getColumnIndex("connectionstartup")) == (short)1) {
				AccountValue accountValue = new AccountValue();
				accountValue.populateAccountValue(accountCursor);
				
				// An account whose user name contains the chat host and whose stored password is
				// empty is skipped with a toast instead of logged in; the loop then continues with
				// the next row.
				if(accountValue.userName.contains("chat.facebook.com") && accountValue.password.equals("")){
					showToast("First connection requires permission from Facebook! Click on login to proceed.");
					continue;
				}
			
				ContentValues contentValues = new ContentValues();
				// Stores loginstate 3, the same code setLoginState writes for CONNECTING, so the
				// account list shows connecting before the session reports anything itself.
				contentValues.put("loginstate", (byte) 3);
				contentValues.put("statusmsg", ProtocolConstants.LoginStateString.CONNECTING);
				
				// Although named deleteUri, this is simply the account's row URI, used here for an
				// update.
				Uri deleteUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, accountValue.rowId);
				contentResolver.update(deleteUri, contentValues, null, null);
				
				contentResolver.notifyChange(deleteUri, null);
				
				// The AccountValue was filled from the cursor before the update above, so login
				// sees the account's previous statusmsg, not the CONNECTING text just stored.
				login(accountValue);
			}
		}
		// The cursor is closed only after every row has been visited, because login runs inside
		// the loop while the cursor is still open.
		accountCursor.deactivate();
		accountCursor.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the lock taken in onCreate; the map is then set to null, so sessions are no
		// longer reachable through the service.
		wifiLock.release();
		mapSession = null;
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public void onRebind(Intent intent){
		super.onRebind(intent);
		Log.d("IMService-onRebind()","");
		intentService = intent;
		try {
			// Cancels notification ids 0 and 1. onBind also cancels id 4.
			MunduIMNotificationManager.cancelNotifications(new int[] {0, 1});
		} catch (NotificationManagerInitException e) {
			e.printStackTrace();
		}
		// A rebind clears this flag, and messageReceived, contactActivity and updateRoster read it
		// when deciding whether to post a notification.
		IMServiceConnection.onlineMunduMessenger = false;
		Log.d(TAG, "onRebind");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d("IMService-onStart()","");
		intentService = intent;
		Log.d(TAG, "onStart()");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind()");
		super.onUnbind(intent);
		try {
			// Posts the ongoing notification while no client is bound.
			MunduIMNotificationManager.notifyOngoingApplication();
		} catch (NotificationManagerInitException e) {
			e.printStackTrace();
		}
		// Returning true tells Android to call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind()");
		intentService = intent;
		try {
			// Cancels ids 0, 1 and 4 and clears onlineMunduMessenger, as onRebind does.
			MunduIMNotificationManager.cancelNotifications(new int[] {0, 1, 4});
		} catch (NotificationManagerInitException e) {
			e.printStackTrace();
		}
		IMServiceConnection.onlineMunduMessenger = false;
		// Returns the single LocalBinder created with the service, so every client gets the same
		// instance.
		return mBinder;
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String escapeSql(String argValue) {
		// Doubles each single quote and leaves null as null, so O'Brien becomes O''Brien inside a
		// quoted SQL literal.
		return argValue == null ? null : argValue.replaceAll("'", "''");
	}
	
	public void login(AccountValue argAccountValue) {
		// Builds a protocol session from the stored account, registers it in mapSession under the
		// row id and starts it; all later progress comes back through setLoginState.
		LogWriter.info("IMService-login() " + argAccountValue);
		Log.d("IMService-login()"," argAccountValue " + argAccountValue);
		MunduSession munduSession = null;
		int rowId = argAccountValue.rowId;
		int service = argAccountValue.service;
		String userName = argAccountValue.userName;
		String password = argAccountValue.password;
		String server = argAccountValue.server;
		byte presenceCode = 0;
		// an offline account logs in as available
		if(argAccountValue.presenceCode == 127) {
			presenceCode = 1;
		}else {
			presenceCode = argAccountValue.presenceCode;
		}
		// The default status text; the stored message replaces it only when the switch below
		// accepts it.
		String statusMsg = ProtocolConstants.PresenceState.ONLINE_FROM_MUNDUIM;
		String argstatusMsg= argAccountValue.statusMsg;
		// Presence 1 accepts a stored message only if it is non-empty and not OFFLINE_STR or one
		// of the transient login strings, which autoLogin itself writes into the statusmsg column.
		// Presences 2 to 5 accept any non-empty message. Any other code keeps the default.
		switch(presenceCode){
			case 1:
				if(argstatusMsg != null && argstatusMsg.length() != 0 && 
						!argstatusMsg.equals(ProtocolConstants.PresenceState.OFFLINE_STR) && 
						!argstatusMsg.equals(ProtocolConstants.LoginStateString.CONNECTING) && 
						!argstatusMsg.equals(ProtocolConstants.LoginStateString.AUTHENTICATING) && 
						!argstatusMsg.equals(ProtocolConstants.LoginStateString.RETRIEVING_ROSTER)){
					statusMsg = argstatusMsg;
				}
				break;
			case 2:
				if(argstatusMsg != null){
					if(argstatusMsg.length() != 0){
						statusMsg = argstatusMsg;
					}
				}
				break;
			case 3:
				if(argstatusMsg != null) {
					if(argstatusMsg.length() != 0){
						statusMsg = argstatusMsg;
					}
				}
				break;
			case 4:
				if(argstatusMsg != null) {
					if(argstatusMsg.length() != 0){
						statusMsg = argstatusMsg;
					}
				}
				break;
			case 5:
				if(argstatusMsg != null) {
					if(argstatusMsg.length() != 0){
						statusMsg = argstatusMsg;
					}
				}
				break;
		}
		Log.d(TAG, "login() argSevice "+ service +" username " + userName + " argserver " + server); 
		try {
			// Each service code picks a session class. Only the XMPP branch can end early; it does
			// so before any map entry is made.
			switch(service) {
				case 1: // Yahoo
					munduSession = new YSession(rowId, userName, password, this, presenceCode, statusMsg);
					Log.d(TAG, "login called for yahoo. username " + userName);
				break;

				case 2: // MSN
					munduSession = new MSNSession(rowId, userName, password, this, presenceCode, statusMsg);
					Log.d(TAG, "login called for MSN. username " + userName);
				break;

				case 3: // GTalk
					// A user name without '@' gets the fixed domain appended, so "alice" is logged
					// in as alice@ followed by that domain.
					if(userName.indexOf('@') == -1) {
						userName += "@" + "gmail.com";
					}
					munduSession = new GTalkSession(rowId, userName, password, "talk.google.com", this, presenceCode, statusMsg);
					Log.d(TAG, "login called for Gtalk. username " + userName);
				break;
	
				case 4: // XMPP
					String[] tempuserid = userName.split("@");
					// Requires exactly one '@' and a non-blank server. "bob@host" splits into 2
					// parts and passes; "bob" (1 part) and "a@b@c" (3 parts) are rejected. With no
					// map entry, setLoginState takes its not-in-map branch and stores presence 127
					// with OFFLINE_STR.
					if(tempuserid.length == 2 && server.trim().length() != 0){
						munduSession = new JabberSession(rowId, userName, password, server, this, presenceCode, statusMsg);
						Log.d(TAG, "login called for XMPP. username " + userName);
					}else {
						setLoginState(rowId, ProtocolConstants.LoginStateString.DOMAIN_NAME_OR_SERVER_MISSING);
						return;
					}
				break;

				case 5: // AIM
					// AIM and ICQ share OscarSession; the only difference is the service byte
					// passed in, 5 or 6.
					munduSession = new OscarSession(rowId, userName, password, this, (byte)service, presenceCode, statusMsg);
					Log.d(TAG, "login called for AIM. username " + userName);
				break;

				case 6: // ICQ
					munduSession = new OscarSession(rowId, userName, password, this, (byte)service, presenceCode, statusMsg);
					Log.d(TAG, "login called for ICQ. username " + userName);
				break;

				case 7: // Twitter
					// The Twitter session gets no presence code. The row id to user name entry
					// added to twitterUserMap is removed again in setLoginState's terminal branch.
					munduSession = new TwitterSession(rowId, userName, password, this, (byte)service, statusMsg);
					MunduIMContentProvider.twitterUserMap.put(rowId, userName);
					Log.d(TAG, "login called for Twitter username " + userName);
				break;
				
				case 8: // Facebook
					Log.d(TAG, "login called for Facebook. username " + userName);
					// Facebook accounts reuse JabberSession with a fixed host in place of the
					// stored server.
					munduSession = new JabberSession(rowId, userName, password, "chat.facebook.com", this, presenceCode, statusMsg);
				break;
			}
			// The session is stored before startLogin so that setLoginState calls made during
			// login pass the containsKey test and are recorded against this account.
			mapSession.put(rowId, munduSession);
			munduSession.startLogin();
		} catch(Exception e) {
			e.printStackTrace();
			setLoginState(rowId, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
			LogWriter.info(e.toString());
			e.printStackTrace();
		}
	}
	
	public void setLoginState(int argRowid, String argLoginState) {
		// Converts a session's state string into stored account columns. While the account has a
		// live session, or on NETWORK_FAILURE, the string maps to a loginstate code; an
		// unrecognised string is terminal and takes the account offline. Without a session it
		// simply marks the account offline. Every path writes the row, notifies its URI and
		// re-arms the roster refresh.
		LogWriter.info("IMService-setLoginState() [Rowid] " + argRowid + " [LoginStateString] " + argLoginState);
		Log.d("IMService-setLoginState()", "[argRowid] " + argRowid + " [LoginStateString] " + argLoginState);
		
		ContentValues contentValues = new ContentValues();
		// NETWORK_FAILURE passes even without a map entry, so login's catch can record it when the
		// session constructor threw before mapSession.put.
		if(mapSession.containsKey(argRowid) || ProtocolConstants.LoginStateString.NETWORK_FAILURE.equals(argLoginState)) {
			// Codes written here: AVAILABLE 0 (plus presence 1 and the default online text),
			// CONNECTING 3, AUTHENTICATING 4, RETRIEVING_ROSTER 5, NETWORK_FAILURE 1. None of
			// these branches removes the session from the map.
			if(ProtocolConstants.PresenceState.AVAILABLE_STR.equals(argLoginState)) {
				contentValues.put("presencecode", (byte) 1);
				contentValues.put("statusmsg", ProtocolConstants.PresenceState.ONLINE_FROM_MUNDUIM);
	
				contentValues.put("loginstate", (byte) 0);
				
			}else if(ProtocolConstants.LoginStateString.CONNECTING.equals(argLoginState)) {
				contentValues.put("loginstate", (byte) 3);
				
			}else if(ProtocolConstants.LoginStateString.AUTHENTICATING.equals(argLoginState)) {
				contentValues.put("loginstate", (byte) 4);
			
			}else if(ProtocolConstants.LoginStateString.RETRIEVING_ROSTER.equals(argLoginState)) {
				contentValues.put("loginstate", (byte) 5);
			
			}else if(ProtocolConstants.LoginStateString.NETWORK_FAILURE.equals(argLoginState)) {
				contentValues.put("loginstate", (byte) 1);
	
			}else {
				// Any other string is terminal: the account goes to presence 127, the session is
				// dropped from mapSession and any twitterUserMap entry is removed.
				Log.d("IMService-setLoginState()","else part setting to offline");
				if(MunduIMContentProvider.twitterUserMap.containsKey(argRowid)) {
					MunduIMContentProvider.twitterUserMap.remove(Integer.valueOf(argRowid));
				}
				int service = 0;
				// Bad credentials and connection failure check settings both store loginstate 7
				// and drop the account from AccountsListAdapter.accountsToLoginMap. Only this
				// branch reads the service column; elsewhere service stays 0, so the password test
				// below never spares them.
				if(ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD.equals(argLoginState) ||
						ProtocolConstants.LoginStateString.CONNECTION_FAILURE_CHECK_ACCOUNTS_SETTING.equals(argLoginState)) {
					contentValues.put("loginstate", (byte) 7);
					Log.d("IMService-setLoginState()","Removing account from accountToLoginMap, argRowId = "+argRowid);
					AccountsListAdapter.accountsToLoginMap.remove(Integer.valueOf(argRowid));
					Cursor accountCursor = getContentResolver().query(DataProvider.Accounts.CONTENT_URI, new String[] { "service"}, 
							"_id = " +argRowid, null, null);
					accountCursor.moveToFirst();
					service = accountCursor.getInt(accountCursor.getColumnIndexOrThrow("service"));
					accountCursor.deactivate();
					accountCursor.close();
					contentValues.put("statusmsg", ProtocolConstants.PresenceState.OFFLINE_STR);
				}else if(ProtocolConstants.LoginStateString.XMPP_CONNECTION_FAILURE.equals(argLoginState)) {
					// With no network the failure is stored as loginstate 1 and accountsToLoginMap
					// is left alone; with the network up it becomes 6 and the account leaves that
					// map.
					if(!NetworkBroadcastReceiver.isNetworkAvailable) {
						contentValues.put("loginstate", (byte) 1);
					}else {
						contentValues.put("loginstate", (byte) 6);
						Log.d("IMService-setLoginState()","Removing account from accountToLoginMap, argRowId = "+argRowid);
						AccountsListAdapter.accountsToLoginMap.remove(Integer.valueOf(argRowid));
					}
					contentValues.put("statusmsg", ProtocolConstants.PresenceState.OFFLINE_STR);
				}else {
					// Any other terminal string is itself shown as the status message, with
					// loginstate 0.
					contentValues.put("loginstate", (byte) 0);
					contentValues.put("statusmsg", argLoginState);
				}
				// 127 is the offline presence code used throughout this class, for accounts and
				// roster rows alike.
				contentValues.put("presencecode", (byte) 127);
				Log.w("IMService-setLoginState()","resetting password if necessary");
				// Reads the password settings for the account row; the row must exist, because the
				// cursor is read right after moveToFirst.
				Cursor accountCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI,
						new String[] {
								"password",
								"rememberpassword"
						},
						"_id=" + argRowid,
						null,
						null
				);
				accountCursor.moveToFirst();
				int rememberPassword = accountCursor.getInt(accountCursor.getColumnIndexOrThrow("rememberpassword"));
				String password = accountCursor.getString(accountCursor.getColumnIndexOrThrow("password"));
				// A password not meant to be remembered is wiped on going offline. For example,
				// rememberpassword 0, a non-empty password and service 2 clears the column;
				// service 7 keeps it.
				if(rememberPassword == 0 && 
						password.length() > 0 &&
						service != 7 ) {
					contentValues.put("password", "");
				}
				// Removal happens here and nowhere else in this method, so transient states leave
				// the session registered.
				mapSession.remove(argRowid);
				accountCursor.deactivate();
				accountCursor.close();
			}
		}else {
			// No session and not a network failure: the account is just shown offline, and
			// loginstate is left unchanged.
			Log.w("IMService-setLoginState()","NOT IN MAP");
			contentValues.put("presencecode", (byte) 127);
			contentValues.put("statusmsg", ProtocolConstants.PresenceState.OFFLINE_STR);
		}
		Uri updateUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, argRowid);
		Log.d("IMService-setLoginState() ", "" + updateUri);
		contentResolver.update(updateUri, contentValues, null, null);
		contentResolver.notifyChange(updateUri, null);
		
		// Cancels any pending roster refresh and posts a new one, so a run of state changes causes
		// only one Roster notifyChange.
		handler.removeMessages(updateRoster);
		handler.sendEmptyMessageDelayed(updateRoster, rosterUpdateInterval);
	}

	public void showToast(String argMessage) {
		// Copied into a final local so the anonymous Runnable can capture it.
		final String argMessage1 = argMessage;
		Log.d("IMService-showMessageToast()", argMessage1);
		// Posting keeps Toast creation on the handler's thread whatever thread calls showToast.
		handler.post(new Runnable(){
			public void run(){
				Toast.makeText(getBaseContext(), argMessage1,Toast.LENGTH_LONG).show();
			}
			
		});
	}

	public void logoutAllAccounts() {
		Log.d("IMService-logoutAllAccounts()", "L O G G I N G   O U T   A L L   A C C O U N T S =============================");
		// Iterates over a clone because logout removes entries from mapSession; removing from the
		// map while iterating its own key set would throw ConcurrentModificationException.
		Map<Integer, MunduSession> tempMap = (HashMap<Integer, MunduSession>)mapSession.clone();
		Iterator<Integer> i = tempMap.keySet().iterator();
		while(i.hasNext()) {
			Integer rowId = i.next();
			logout(rowId, ProtocolConstants.PresenceState.OFFLINE_STR);
		}
		// After the live sessions, clears stored passwords on every account row, logged in or not,
		// whose password is set but not to be remembered.
		String[] projection = {
				"_id",
				"password",
				"rememberpassword",
				"service"
		};
		String where;
		where = "rememberpassword = 0 AND length(password) > 0";
		Cursor accountCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI,
				projection,
				where,
				null,
				null
		);
		while(accountCursor.moveToNext()) {
			String service = accountCursor.getString(accountCursor.getColumnIndex("service"));
			// The service column is read as a string here, so the Twitter exclusion compares
			// against "7".
			if(!service.equals("7")) {
				ContentValues contentValue = new ContentValues();
				contentValue.put("password", "");
				
				Uri updateUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, accountCursor.getInt(accountCursor.getColumnIndexOrThrow("_id")));
				contentResolver.update(updateUri, contentValue, null, null);
			}
		}
		accountCursor.deactivate();
		accountCursor.close();
	}

	public void logout(int argRowId, String argState) {
		// Tears down one account: clears its notifications, loads its row (which must exist),
		// removes its session, deletes cached roster or tweets, logs off its conferences through
		// the session, and finally stores the account as offline.
		LogWriter.info("IMService-logout() [RowId] " + argRowId + " [State] " + argState);
		Log.d("IMService-logout()", "[argRowId] " + argRowId + " [argState] " + argState);
		try {
			MunduIMNotificationManager.clearAllUserNotifications(argRowId);
		} catch (NotificationManagerInitException e1) {
			e1.printStackTrace();
		}
		Cursor accountCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI,
				new String[] {
						"userid",
						"password",
						"rememberpassword",
						"service"
				},
				"_id="+ argRowId,
				null,
				null
		);
		accountCursor.moveToFirst();
		String accountUserId = accountCursor.getString(accountCursor.getColumnIndexOrThrow("userid"));
		int accountUserService = accountCursor.getInt(accountCursor.getColumnIndexOrThrow("service"));
		// The raw statement is built with quotes doubled inline, so userid o'neil becomes
		// 'o''neil'. GROUP BY conferenceid yields one row per conference, so each conference gets
		// a single logoff.
		String sql = "select * from " + "activeconference where " +
					"userid='" +
					accountUserId.replaceAll("'", "''") +
					"' and userservice" +
					"=" + accountUserService + " group by " + 
					"conferenceid";
		Log.d("IMService-logout()", "352 query : " + sql);
		// The whole statement is passed as the selection of DataProvider.CUSTOMQUERY.
		Cursor cursor = contentResolver.query(DataProvider.CUSTOMQUERY, null, sql, null, null);
		// The session is removed before any session call, and the returned value is used below; it
		// is null when the account was not logged in.
		MunduSession munduSession = mapSession.remove(argRowId);
		// Service 7 drops its cached tweets; service 2 drops roster rows only when the session
		// reports version "msn11"; every other service always drops its roster rows.
		if (accountUserService == 7) {
			deleteTweetsForAccount(accountUserId);
		}else if (accountUserService == 2) {
			if(munduSession != null && munduSession.sessionVersion.equals("msn11")) {
				Log.d("IMService-logout()","deleteing rosters because msn 11");
				deleteRosterForAccount(accountUserId, accountUserService);
			} 
		}else {
			deleteRosterForAccount(accountUserId, accountUserService);
		}
		Log.d("IMService-logout()", "argAccountValue.rowId " + argRowId + " munduSession " + munduSession + " removed.");
		// Read once before the loop so each logged-off conference can be compared with the current
		// chat target.
		Object valueForChat = getValueForChat();
		// Conference logoffs and the protocol logout run only with a live session; the conference
		// cursor is still closed at the end either way.
		if (munduSession != null) {
			while (cursor.moveToNext()) {
				String currentConferenceId = cursor.getString(cursor.getColumnIndexOrThrow("conferenceid"));
				Log.d("IMService-logout()", "364 currentConferenceId : " + currentConferenceId);
				munduSession.sendConferenceLogoff(currentConferenceId);
				if (valueForChat != null && valueForChat instanceof ConferenceValue &&
						((ConferenceValue)valueForChat).conferenceid != null &&
						((ConferenceValue)valueForChat).conferenceid
						.equals(currentConferenceId)) {
					setValueForChat(null);
				}
			}
			munduSession.logout(argState);
		}
		
		int rememberPassword = accountCursor.getInt(accountCursor.getColumnIndexOrThrow("rememberpassword"));
		String password = accountCursor.getString(accountCursor.getColumnIndexOrThrow("password"));
		
		ContentValues contentValue = new ContentValues();
		contentValue.put("presencecode", (byte) 127);
		contentValue.put("loginstate", (byte) 0);
		contentValue.put("service", accountUserService);
		// For MSN the server column records the session version: "msn15" is stored as is, and any
		// other version is stored as "msn11".
		if(accountUserService == 2 && munduSession != null) {
			if(munduSession.sessionVersion.equals("msn15")) {
				contentValue.put("server", "msn15");
			}else {
				contentValue.put("server", "msn11");
			}
		}
		// Same password rule as setLoginState: cleared when not remembered and non-empty, except
		// for service 7.
		if(rememberPassword == 0 && 
				password.length() > 0 &&
				accountUserService != 7) {
			contentValue.put("password", "");
		}
		Uri updateUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, argRowId);
		// The row update runs whether or not a session existed, so the account always ends at
		// presence 127 and loginstate 0.
		contentResolver.update(updateUri, contentValue, null, null);
		contentResolver.notifyChange(updateUri, null);
		accountCursor.deactivate();
		accountCursor.close();
		cursor.deactivate();
		cursor.close();
	}
	
	public void messageReceived(int argRowid, ContentValues argContentValues, int argUserRowId) {
		// argRowid is the roster row of the sender. A row whose blocked column is 1 drops the
		// message before anything is stored.
		Uri updateUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, argRowid);
		Cursor contactCursor = contentResolver.query(updateUri, new String[] {"blocked"}, null, null, null);
		contactCursor.moveToFirst();
		if (contactCursor.getInt(contactCursor.getColumnIndexOrThrow("blocked")) == 1) {
			Log.d("IMService-messageReceived()", "contact is blocked... message is ignored");
			contactCursor.deactivate();
			contactCursor.close();
			return;
		}
		contactCursor.deactivate();
		contactCursor.close();
		ContentValues chatStateContentValues = new ContentValues();
		chatStateContentValues.put("chatstate", (byte) 1);
		chatStateContentValues.put("typingstatus", (byte) 0);
		// Marks the contact as having an active chat and clears its typing flag; updateRoster also
		// re-arms the debounced roster refresh.
		updateRoster(argRowid, chatStateContentValues);
		Date now = new Date();
		// The time stamp uses 24-hour fields in the device's default time zone, in the pattern
		// shown.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formatedDate = simpleDateFormat.format(now);
		argContentValues.put("time", formatedDate);
		contentResolver.insert(DataProvider.Message.CONTENT_URI, argContentValues);
		contentResolver.notifyChange(DataProvider.Message.CONTENT_URI, null);
		Log.d("IMService-messageReceived()",argContentValues.toString());
		String contact = argContentValues.getAsString("contactjid");
		// Unboxed to int, so the values passed in must contain userservice.
		int userservice = argContentValues.getAsInteger("userservice");
		Log.d("IMService-messageReceived()",
				"[contact]" + contact + " [userservice]" + userservice + " [userrowid] " + argUserRowId);
		String msg = argContentValues.getAsString("messagebody");
		// The notification key is the roster row id followed by CHATIM, e.g. 42 becomes
		// "42CHATIM".
		String rowidStr = argRowid + "CHATIM";
		Log.d("IMService-messageReceived()", "contact " + contact + " msg " + msg + " rowidStr " + rowidStr);
		Activity acty = IMServiceConnection.currentActivity;
		Log.d("IMService-messageReceived()", "onlinemundu"+IMServiceConnection.onlineMunduMessenger
				+"acty : "+acty);
		// Notifies when onlineMunduMessenger is set, when no activity is current, or when the
		// current activity is not a MessageActivity. Otherwise the open chat decides, in the
		// branch below.
		if((IMServiceConnection.onlineMunduMessenger) ||
				(acty == null)	 ||
				(acty != null &&  !(acty instanceof MessageActivity))) {
			try {
				MunduIMNotificationManager.notifyReceivedMessage(msg, contact, rowidStr, argUserRowId);
			} catch (NotificationManagerInitException e) {
				LogWriter.info(e.toString());
				e.printStackTrace();
			}
		}else {
			// The cast is reached only when the current activity is a MessageActivity; its
			// rosterValue identifies the chat on screen.
			MessageActivity messageActivity = (MessageActivity)acty;
			String msgContact = messageActivity.rosterValue.contactjid;
			int userservice1 = messageActivity.rosterValue.userservice;
			Log.d("IMService-messageReceived()",
					"[contact]" + contact + " [msgConact]" + msgContact + " [userservice1]" + userservice1 + " [userservice] " + userservice
					+" [userrowid]" + argUserRowId);
			// notify only when the message is not for the chat currently open
			if(!msgContact.equals(contact) || (userservice != userservice1)) {
				try {
					MunduIMNotificationManager.notifyReceivedMessage(msg, contact, rowidStr, argUserRowId);
				} catch (NotificationManagerInitException e) {
					LogWriter.info(e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public void userLogout(int argRowid, String argUserName, String argErrorMessage) {
		// Called when a session ends on its own: the reason is shown as a toast and a
		// notification, and the account is then logged out like a manual logout.
		LogWriter.info("IMService-userLogOut() [Rowid] "+argRowid+" [username] " +
				argUserName + " [erorMessage] " + argErrorMessage);
		Log.d("IMService-userLogOut()", "argRowid " + argRowid + " username " + argUserName + " erorMessage " + argErrorMessage);
			
		showToast(argErrorMessage);
		
		try {
			MunduIMNotificationManager.notifyUserLogsOut(argUserName, argErrorMessage);
		} catch (NotificationManagerInitException e) {
			LogWriter.info(e.toString());
			e.printStackTrace();
		}
		logout(argRowid, ProtocolConstants.PresenceState.OFFLINE_STR);
	}
	
	public void sendTypingNotification(RosterValue argRosterValue, int argTypingStatus) {
		// Like the other delegates, it does nothing when the account has no live session.
		MunduSession munduSession = mapSession.get(argRosterValue.accountrowid);
		if(munduSession != null) {
			munduSession.sendTypingNotification(argRosterValue, argTypingStatus);
		}
	}

	public void sendMessage(RosterValue argRosterValue, String argMsg) {
		// Clears the location-updated flag that updateRoster sets when a buddy location arrives.
		if(munduBuddyLocationEnable) {
			BuddyLocationActivity.isLocUpdated = false;
		}
		MunduSession munduSession = mapSession.get(argRosterValue.accountrowid);
		Log.d("IMService-sendMessage()", "munduSession " + munduSession);
		if(munduSession != null) {
			munduSession.sendMessage(argRosterValue, argMsg);
			Log.d(TAG, "sendMessage() "+ argRosterValue+ " Msg : "+ argMsg);
		}
	}

	public void sendPresence(int argRowid, int argPresenceStatus, String argMsg) {
		LogWriter.info("IMService-sendPresence() [Rowid] " + argRowid + " [PresenceStatus] " +
				argPresenceStatus + " [Msg] " + argMsg);
		Log.d("IMService-sendPresence()", "[argRowid]" + argRowid + " [argPresenceStatus]"+argPresenceStatus+" [argMsg]"+argMsg);
		// Without a live session nothing is sent or stored, so the presence shown in the account
		// list is left unchanged.
		MunduSession munduSession = mapSession.get(argRowid);
		if(munduSession != null) {
			Uri updateUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, argRowid);
			Cursor account = contentResolver.query(updateUri, new String[]{"service"},null, null, null);
			account.moveToFirst();
			int service = account.getInt(account.getColumnIndexOrThrow("service"));
			account.deactivate();
			account.close();
			// Presence 5 on service 4 is refused with a dialog (the log line calls it invisible);
			// the session is not called and the account row is not changed.
			if(5 == argPresenceStatus && service == 4) {
				Log.d("IMService-sendPresence()", "XMPP does not support invisible status");
				showDialog(R.string.jabber_invisible_dialog_title,R.string.jabber_invisible_dialog);
			}else {
				// The stored presence and message are written only after the session call, and
				// only on this path.
				munduSession.sendPresence(argPresenceStatus, argMsg);
				ContentValues updateValues = new ContentValues();
				updateValues.put("presencecode", argPresenceStatus);
				updateValues.put("statusmsg", argMsg);
				Uri deleteUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, argRowid);
				contentResolver.update(deleteUri, updateValues, null, null);
				contentResolver.notifyChange(deleteUri, null);
			}
		}
	}
	
	public void acceptAdd(RosterValue argRosterValue) {
		MunduSession munduSession = mapSession.get(argRosterValue.accountrowid);
		// Accepting needs both a session and the network flag; the request is otherwise dropped
		// silently.
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			munduSession.acceptAdd(argRosterValue);
		}
	}

	public void denyAdd(RosterValue argRosterValue) {
		Log.d("IMService-denyAdd()", " argContact " + argRosterValue.contactjid);
		MunduSession munduSession = mapSession.get(argRosterValue.accountrowid);
		if(munduSession != null) {
			// The session is told first, then every local roster row matching the four identifying
			// columns is deleted, and the roster refresh is re-armed.
			munduSession.denyAdd(argRosterValue.contactjid, "",argRosterValue.contactservice);
			String where = "userid='" + escapeSql(argRosterValue.userid) + "' and " + 
 							"userservice=" + argRosterValue.userservice + " and " +
 							"contactservice=" + argRosterValue.contactservice + " and " +
				   			"contactjid='" + escapeSql(argRosterValue.contactjid) + "'";
			int recordDeleted = contentResolver.delete(DataProvider.Roster.CONTENT_URI, where, null);
			Log.d("IMService-denyAdd()", "no of records deleted " + recordDeleted);
			handler.removeMessages(updateRoster);
			handler.sendEmptyMessageDelayed(updateRoster, rosterUpdateInterval);
		}
	}
	
	public void contactActivity(RosterValue argRosterValue, int argAction) {
		// Dispatches a roster action: 1 block, 2 unblock, 3 add sent (which goes on to 4), 4 edit,
		// 5 add received, 6 removal notified (which goes on to 0), 0 delete. Nothing happens
		// without a live session.
		MunduSession munduSession = mapSession.get(argRosterValue.accountrowid);
		if(munduSession == null) {
			Log.d("IMService-contactActivity()","mundusession null hence returning from the function.");
		}else {
			Log.d("IMService-contactActivity()","mundusession"+munduSession+" argAction "+argAction);
			
			ContentValues contactRequestValues = new ContentValues();
			// Targets the row in argRosterValue.rosterRowId; case 3 redirects it to the row it
			// inserts.
			Uri deleteUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, argRosterValue.rosterRowId);
			Log.d("IMService-contactActivity()","ContactActivity : "+argRosterValue);
			switch(argAction) {
				case 1:
					Log.d(TAG,"B L O C K  C O N T A C T");
					// The blocked column uses 1 for blocked and 2 for not blocked, and other code
					// tests only for 1. Blocking also marks the contact offline with an empty
					// status.
					contactRequestValues.put("blocked", (byte) 1);
					contactRequestValues.put("presencecode", (byte) 127);
					contactRequestValues.put("statusmsg","");
					contentResolver.update(deleteUri, contactRequestValues, null, null);
					contentResolver.notifyChange(deleteUri, null);
					munduSession.blockContact(argRosterValue);
				break;
				
				case 2:
					Log.d(TAG,"U N B L O C K  C O N T A C T");
					// For unblock the session is called before the local row changes; for block
					// the order is the reverse.
					munduSession.unBlockContact(argRosterValue.contactGroup, argRosterValue.contactjid, argRosterValue.contactservice);
					contactRequestValues.put("blocked", (byte) 2);
					contentResolver.update(deleteUri, contactRequestValues, null, null);
					contentResolver.notifyChange(deleteUri, null);
				break;
				
				case 3:
					Log.d(TAG,"A D D  C O N T A C T  S E N T");
					// A contact with the same user, user service, contact service and jid stops
					// the add with a toast, and the return also skips the edit step.
					boolean isPresent = contactAlreadyExists(argRosterValue);
					if(! isPresent) {
						contactRequestValues.put("blocked", (byte) 2);
						contactRequestValues.put("chatstate", (byte) 127);
						contactRequestValues.put("conferencestate", (byte) 0);
						contactRequestValues.put("contactalias", argRosterValue.contactalias);
						contactRequestValues.put("contactjid", argRosterValue.contactjid);
						contactRequestValues.put("contactservice", argRosterValue.contactservice);
						// Sent requests are stored with state 2 and received requests (case 5)
						// with state 1; getSubscriptionType reads this column back as text.
						contactRequestValues.put("state", 2);
						contactRequestValues.put("groupname", argRosterValue.contactGroup);
						contactRequestValues.put("presencecode", (byte) 127);
						contactRequestValues.put("statusmsg", "");
						contactRequestValues.put("userid", argRosterValue.userid);
						contactRequestValues.put("userservice", argRosterValue.userservice);
	
						Uri insertUri = contentResolver.insert(DataProvider.Roster.CONTENT_URI, contactRequestValues);
						contentResolver.notifyChange(insertUri, null);
						// Takes path segment 1 of the returned URI as the row id, which assumes
						// one segment before the id: segments [table, 17] give 17.
						int rowId = Integer.parseInt(insertUri.getPathSegments().get(1));
						argRosterValue.rosterRowId = rowId;
	
						// Redirects deleteUri so the edit step in case 4 updates the newly
						// inserted row.
						deleteUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, rowId);
						munduSession.addContact(argRosterValue);
						showToast(getString(R.string.successfully_added_buddy) + " " + argRosterValue.contactjid);
					} else {
						showToast(getString(R.string.buddy) + " " + argRosterValue.contactjid + " " + getString(R.string.already_exists));
						return;
					}
					// falls through: the new contact is then edited like case 4
				case 4:
					Log.d(TAG,"E D I T  C O N T A C T");
					munduSession.editContact(argRosterValue);
					// The update also carries any values put by case 3, so a new contact is stored
					// again with its alias and group.
					contactRequestValues.put("contactalias", argRosterValue.contactalias);
					contactRequestValues.put("groupname", argRosterValue.contactGroup);
					contentResolver.update(deleteUri, contactRequestValues, null, null);
					contentResolver.notifyChange(DataProvider.Roster.CONTENT_URI, null);
				break;
				
				case 5:
					Log.d(TAG, "A D D  C O N T A C T  R E C D");
					contactRequestValues.put("blocked", (byte) 2);
					contactRequestValues.put("chatstate", (byte) 127);
					contactRequestValues.put("conferencestate", (byte) 0);
					contactRequestValues.put("contactalias", argRosterValue.contactalias);
					contactRequestValues.put("contactjid", argRosterValue.contactjid);
					contactRequestValues.put("contactservice", argRosterValue.contactservice);
					contactRequestValues.put("state", 1);
					contactRequestValues.put("groupname", argRosterValue.contactGroup);
					contactRequestValues.put("presencecode", (byte) 127);
					contactRequestValues.put("statusmsg", "");
					contactRequestValues.put("userid", argRosterValue.userid);
					contactRequestValues.put("userservice", argRosterValue.userservice);
					
					// A received request is inserted with no duplicate check and no session call.
					Uri insertUri = contentResolver.insert(DataProvider.Roster.CONTENT_URI, contactRequestValues);
					contentResolver.notifyChange(insertUri, null);
					int rowId = Integer.parseInt(insertUri.getPathSegments().get(1));
					argRosterValue.rosterRowId = rowId;
	
					Log.d("IMService-contactActivity()","add contact request received.......");
					Activity tempActy = IMServiceConnection.currentActivity;
					// Notifies unless the contacts list is in front, the same rule messageReceived
					// applies to MessageActivity; the key is the new row id followed by
					// ADDCONTACT.
					if((IMServiceConnection.onlineMunduMessenger) ||
						(tempActy == null)	 ||
						(tempActy != null &&  !(tempActy instanceof ContactsListActivity))) {
						String msgContact = argRosterValue.contactjid;
						Log.d("IMService-contactActivity()","============================>  msgConact "+msgContact);
						try {
							MunduIMNotificationManager.notifyAddContactRequest(msgContact,
								rowId+"ADDCONTACT",argRosterValue.accountrowid);
						} catch (NotificationManagerInitException e) {
							LogWriter.info(e.toString());
							e.printStackTrace();
						}
					}
				break;
				
				case 6:
					try {
						MunduIMNotificationManager.notifyRemoveReceivedFromContact
							(argRosterValue.userid, argRosterValue.contactjid);
					} catch (NotificationManagerInitException e) {
						e.printStackTrace();
					}
					// falls through: the contact is then deleted like case 0
				case 0:
					Log.d(TAG,"D E L E T E  C O N T A C T");
					// Deletes on the protocol side through the session, then removes the local
					// row.
					munduSession.deleteContact(argRosterValue.contactGroup, argRosterValue.contactjid,
							argRosterValue.contactservice);
					contentResolver.delete(deleteUri, null, null);
					contentResolver.notifyChange(deleteUri, null);
				break;
				
				default:
					Log.d(TAG,"contactActivity() SHOULD NOT REACH HERE!!!");
				break;
			}
		}	
	}
	
	private boolean contactAlreadyExists(RosterValue argRosterValue){
		boolean isPresent = false;
		// True when one or more roster rows match all four columns. The contactjid quotes are
		// doubled inline, with the same effect as escapeSql.
		String where = "userid='" + escapeSql(argRosterValue.userid) + "' and " + 
		   			"userservice=" + argRosterValue.userservice + " and " +
					"contactservice=" + argRosterValue.contactservice + " and " +
		   			"contactjid='" + argRosterValue.contactjid.replaceAll("'", "''") + "'";
		Cursor contactCursor =  contentResolver.query(
				DataProvider.Roster.CONTENT_URI,
				new String[] {"contactjid"},
				where,
				null,
				null
		);
		if(contactCursor.getCount() > 0) {
			Log.d("IMService-contactAlreadyExists()", "contact " + argRosterValue.contactjid + " already exists. Hence ignoring it.");
			isPresent =  true;
		}
		contactCursor.deactivate();
		contactCursor.close();
		Log.d("IMService-contactAlreadyExists()", "where " + where + " isPresent " + isPresent);
		return isPresent;
	}

	public String sendConferenceInvitation(int argAccountRowId, String[] argContact) {
		Log.d(TAG,"sendConferenceInvite() rowId : " + argAccountRowId);
		MunduSession munduSession = mapSession.get(argAccountRowId);
		// Needs a live session for the account, because the result is taken from it unchanged.
		return munduSession.sendConferenceInvitation(argContact);
	}

	public void sendConferenceType1(int argService, String argUser, String argConferenceID, int argAction) {
		Log.d(TAG,"sendConferenceType1()" + argUser + " " + argConferenceID + " " + argAction);
		// -1 is kept when no account matches argUser and argService, and no session is stored
		// under -1.
		int accountRowId = -1;
		// Values here are bound through ? arguments, so no quote escaping is needed.
		Cursor accountCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI, new String[] {"_id"},
				"userid = ? and service = ?", new String[] {argUser, String.valueOf(argService)}, null);
		if(accountCursor.moveToFirst()) {
			accountRowId = accountCursor.getInt(accountCursor.getColumnIndexOrThrow("_id"));
		}
		accountCursor.deactivate();
		accountCursor.close();
		MunduSession munduSession = mapSession.get(accountRowId); 
		// Action 0 accepts the conference and 1 leaves it; any other value is only logged.
		switch(argAction) {
			case 0:
				munduSession.acceptConferenceRequest(argConferenceID);
				break;
				
			case 1:
				munduSession.sendConferenceLogoff(argConferenceID);
				break;
			
			default:
				Log.d(TAG,"sendConferenceType1() SHOULD NOT REACH HERE!!!");
				break;
		}
	}

	public void sendAdditionalInvitation(int argAccountId, String argConferenceID, String[] argBuddy) {
		MunduSession munduSession = mapSession.get(argAccountId); 
		if(munduSession != null) {
			munduSession.sendAdditionalInvitation(argConferenceID, argBuddy);
		}
	}

	public int addRoster(ContentValues argContentValues) {
		Log.d("IMService-addRoster()", "adding buddy : " + argContentValues);
		// If a buddy pounce is stored for this service, account and jid, the new row starts with
		// buddypounce 1, which arms the online notification in updateRoster.
		Cursor buddyPounceCursor = contentResolver.query(
			DataProvider.BuddyPounce.CONTENT_URI,
			new String[] {"_id"},
			"service=" + argContentValues.getAsString("userservice") + " and " +
			"account='" + escapeSql(argContentValues.getAsString("userid")) + "' and " +
			"contactjid='" + escapeSql(argContentValues.getAsString("contactjid")) + "'",
			null,
			null
		);
		if(buddyPounceCursor.getCount() > 0) {
			argContentValues.put("buddypounce", 1);
		}
		buddyPounceCursor.deactivate();
		buddyPounceCursor.close();
		Uri insertUri = contentResolver.insert(DataProvider.Roster.CONTENT_URI, argContentValues);
		// Same URI parsing as contactActivity: segment 1 is the new row id, and that id is
		// returned.
		int rowId = Integer.parseInt(insertUri.getPathSegments().get(1));
		handler.removeMessages(updateRoster);
		handler.sendEmptyMessageDelayed(updateRoster, rosterUpdateInterval);
		return rowId;
	}
	
	public HashMap<String, Integer> addRoster(ArrayList<ContentValues> argContentValues) {
		// Inserts every row in one bulkInsert, then looks each one up again to return contactjid
		// mapped to row id; a jid that appears twice keeps the later id.
		Log.d("IMService-addRoster()", "addRoster Multiple : " + argContentValues.size());
		HashMap<String, Integer> rowIdMap = new HashMap<String, Integer>();
		ContentValues[] contentValues = new  ContentValues[argContentValues.size()];
		argContentValues.toArray(contentValues);
		int numberOfRecordsInserted = contentResolver.bulkInsert(DataProvider.Roster.CONTENT_URI, 
				argContentValues.toArray(new ContentValues[argContentValues.size()]));
		Log.d("IMService-addRoster()", "number of buddies inserted : " +numberOfRecordsInserted);
		for(ContentValues cv : argContentValues) {
			// When the network flag is off the lookups stop, and the map returned holds only the
			// rows found so far, possibly none.
			if(!NetworkBroadcastReceiver.isNetworkAvailable) {
				Log.d("IMService-addRoster()", "Network not available, Breaking the for loop");
				break;
			}
			String selectionString = "contactjid = '" + escapeSql(cv.getAsString("contactjid")) + "' and " +
			"contactservice = " + cv.getAsInteger("contactservice") + " and " +
			"userid = '" + escapeSql(cv.getAsString("userid")) + "' and " +
			"userservice = " + cv.getAsInteger("userservice");
			Cursor buddyCursor = contentResolver.query(DataProvider.Roster.CONTENT_URI, new String[] {"_id"}, 
						selectionString, null, null);
			// Each inserted row is expected to be found by its four columns, because the cursor is
			// read right after moveToFirst.
			buddyCursor.moveToFirst();
			int rowId = buddyCursor.getInt(buddyCursor.getColumnIndex("_id"));
			rowIdMap.put(cv.getAsString("contactjid"), rowId);
			buddyCursor.close();
			buddyCursor.deactivate();
		}
		return rowIdMap;
	}

	public int removeContact(int argRowid) {
		Uri updateUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, argRowid);
		// Returns the number of deleted rows, 0 when the id does not exist; the observers of that
		// row URI are notified either way.
		int recordDeleted = contentResolver.delete(updateUri, null, null);
		contentResolver.notifyChange(updateUri, null);
		return recordDeleted;
	}

	public void updateRoster(int argContactRowid, ContentValues argContentValues) {
		// Applies a roster change from a session. Presence changes pass a blocked check and drive
		// buddy pounce; location fields are routed to a notification or the open map; going
		// offline removes conference membership; then the row is written and the refresh re-armed.
		Log.d("IMService-updateRoster()", "updating buddy : " + argContentValues);
		// The row id is also written into the values, so the update below carries an _id column.
		argContentValues.put("_id", argContactRowid);
		Uri updateUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, argContactRowid);
		// Read before the containsKey test; presencecode must be stored as a Byte, or this cast
		// throws ClassCastException.
		Byte presenceCode = (Byte)argContentValues.get("presencecode");
		if(argContentValues.containsKey("presencecode")) {
			String where = "_id=" + argContactRowid;
			Cursor buddyCursor = contentResolver.query(
					updateUri, 
					new String[] {"buddypounce", "userid", "userservice"}, 
					where, 
					null, 
					null
			);
			buddyCursor.moveToFirst();
			// getInt gives a primitive that is boxed here, so pounceCode is never null and the
			// null test below only guards presenceCode.
			Integer pounceCode = buddyCursor.getInt(buddyCursor.getColumnIndexOrThrow("buddypounce"));
			String username = buddyCursor.getString(buddyCursor.getColumnIndex("userid"));
			String userService = buddyCursor.getString(buddyCursor.getColumnIndex("userservice"));
			buddyCursor.deactivate();
			buddyCursor.close();
			if(pounceCode != null && presenceCode != null) {
				Cursor tempCursor =  contentResolver.query(
						updateUri,
						new String[] {"blocked"},
						null,
						null,
						null
				);
				tempCursor.moveToFirst();
				// A blocked contact returns before any write, so every other field in this update
				// is dropped as well as the presence.
				if(tempCursor.getInt(tempCursor.getColumnIndexOrThrow("blocked")) == 1) {
					Log.d("IMService-updateRoster()", "contact is blocked... presence is ignored");
					tempCursor.deactivate();
					tempCursor.close();
					return;
				}
				tempCursor.deactivate();
				tempCursor.close();
				// buddy pounce: notify once when the buddy comes online, re-arm when it goes away
				if((1 == presenceCode.byteValue()) && (1 == pounceCode.intValue())) {
					try {
						String contact = argContentValues.getAsString("contactalias");
						if(contact == null || contact.length() == 0) {
							contact = argContentValues.getAsString("contactjid");
						}
						
						// Finds the owning account by userid and service so the notification can
						// point at it; that account row must exist.
						Cursor getAccountIdCursor = contentResolver.query(
								DataProvider.Accounts.CONTENT_URI, 
								new String[] {"_id" },
								"userid = '" + escapeSql(username) + "' and " +
								"service = '" + userService + "'",
								null,
								null
						);
						getAccountIdCursor.moveToFirst();
						int accountRowId = getAccountIdCursor.getInt(getAccountIdCursor.getColumnIndex("_id"));
						
						getAccountIdCursor.deactivate();
						getAccountIdCursor.close();
						MunduIMNotificationManager.notifyOnlineBuddyPounce(
								argContactRowid,
								accountRowId
						);
						// The new pounce value is saved by the final update at the end of the
						// method.
						argContentValues.put("buddypounce", 2);
					} catch (NotificationManagerInitException e) {
						e.printStackTrace();
					}
				}else if((2 == presenceCode.byteValue() || 3 == presenceCode.byteValue() ||
						127 == presenceCode.byteValue()) &&
						2 == pounceCode.intValue()) {
					argContentValues.put("buddypounce", 1);
				}
			}
		}
		// A location update needs both buddylatitude and buddylongitude, stored as Integer values.
		if(argContentValues.containsKey("buddylatitude")) {
			Log.d("IMService-updateRoster()", "started gps loop");
			Activity acty = IMServiceConnection.currentActivity;
			Cursor cur = contentResolver.query(
					updateUri,
					new String[] {"contactalias"},
					null,
					null,
					null
			);
			cur.moveToFirst();
			String contactAlias = cur.getString(cur.getColumnIndexOrThrow("contactalias"));
			cur.deactivate();
			cur.close();
			Log.d("IMService-updateRoster()","contactAlias : " + contactAlias);
			int latitude = (Integer)argContentValues.get("buddylatitude");
			int longitude = (Integer)argContentValues.get("buddylongitude");
			GPSLocationValue locationValue = new GPSLocationValue(
					contactAlias, 
					argContactRowid, 
					latitude, 
					longitude, 
					0, 
					""
			);
			Log.d("IMService-updateRoster()","locationValue : " + locationValue);
			// Location updates are acted on only when the location feature flag is set;
			// isLocUpdated is then set true, and sendMessage clears it.
			if(munduBuddyLocationEnable) {
				BuddyLocationActivity.isLocUpdated = true;
				// Notifies when onlineMunduMessenger is set, no activity is current, or the
				// current activity is not the buddy map.
				if((IMServiceConnection.onlineMunduMessenger) ||
						(acty == null)	 ||
						(acty != null &&  !(acty instanceof BuddyLocationActivity))) {
					Log.d("IMService-updateRoster()", "not in buddylistActivity");
					try {
						MunduIMNotificationManager.notifyBuddyLocationRecd(
								locationValue
						);
						Log.d("IMService-updateRoster()", "sent the notification");
					} catch (NotificationManagerInitException e) {
						LogWriter.info(e.toString());
						e.printStackTrace();
					}
				}else if(acty instanceof BuddyLocationActivity) {
					BuddyLocationActivity buddyLocationActivity =(BuddyLocationActivity)acty;
					String buddy = buddyLocationActivity.getContact();
					// The map screen is matched by alias: a different alias gets a notification,
					// while the same alias moves the marker in place.
					if(!contactAlias.equals(buddy)) {
						try {
							MunduIMNotificationManager.notifyBuddyLocationRecd(
									locationValue
							);
						} catch (NotificationManagerInitException e) {
							LogWriter.info(e.toString());
							e.printStackTrace();
						}
					}else {
						buddyLocationActivity.updateLocation(latitude, longitude);
					}
				}
			}
		}
		// Presence 127 removes the contact's ActiveConference rows for this user service, in every
		// conference.
		if(presenceCode != null && 
				127 == presenceCode.byteValue()) {
			String where = "contactjid=" +  
			"'" + escapeSql(argContentValues.getAsString("contactjid")) + "'" + " and " + 
			"userservice=" + argContentValues.get("userservice");
			Log.d("IMService-updateRoster()", "REMOVE FROM ACTIVE CONFERENCE ======> WHERE : " + where);
			contentResolver.delete(
					DataProvider.ActiveConference.CONTENT_URI, 
					where, 
					null
			);
		}
		// Each occurrence of the literal's character sequence is replaced by a single space before
		// the status message is stored.
		if(argContentValues.containsKey("statusmsg")){
			String statusMsg = (String)argContentValues.get("statusmsg");
			statusMsg = statusMsg.replaceAll("\u00e2\u2122\u00ab", " ");
			argContentValues.put("statusmsg", statusMsg);
		}
		// The update uses the row URI with no selection, so only this contact changes, and the
		// refresh is re-armed afterwards.
		contentResolver.update(updateUri, argContentValues, null, null);
		handler.removeMessages(updateRoster);
		handler.sendEmptyMessageDelayed(updateRoster, rosterUpdateInterval);
	}

	public boolean getShowcontacts() {
		// After onCreate the first call returns true and a second call false, until
		// resetShowcontacts sets the flag again.
		boolean existingValue = showContacts;
		if(showContacts) {
			showContacts = false;
		}
		return existingValue;
	}

	public void closeMessage(RosterValue argRosterValue) {
		
		// Delegates by jid only; without a live session the call is a no-op.
		MunduSession munduSession = mapSession.get(argRosterValue.accountrowid);
		if(munduSession != null) {
			munduSession.closeMessage(argRosterValue.contactjid);
			Log.d(TAG,"closeMessage "+argRosterValue);
		}
	}

	public void resetShowcontacts() {
		Log.d("IMService-resetShowcontacts() ", "");
		showContacts = true;
	}

	public Object getValueForChat() {
		return objForChat;
	}
	
	public void setValueForChat(Object argObject) {
		objForChat = argObject;
	}
	
	public void addActiveConference(ArrayList<ContentValues> argContentValues, int argUserRowID) {
		Log.d("IMService-addActiveConference()", "argContentValues " + argContentValues);
		// All conference handling in this class is gated on Config.isPurchased; without it nothing
		// is stored.
		if(Config.isPurchased){
			Uri insertUri = DataProvider.ActiveConference.CONTENT_URI;
			for(ContentValues cv : argContentValues) {
				Object status = cv.get("state");
				String contactJID = (String)cv.get("contactjid");
				String userJID = (String)cv.get("userid");
				String confereneceID = (String)cv.get("conferenceid");
				String rowidStr = confereneceID + "CONFINV";
				Activity acty = IMServiceConnection.currentActivity;
				if(userJID != null && contactJID != null) {
					if(status !=null){
						// a pending invitation also gets a row for the user itself
						if(((Byte)status).byteValue() == 3){
							ContentValues contentValue = new ContentValues();
							contentValue.put("conferenceid", confereneceID);
							contentValue.put("userid", userJID);
							contentValue.put("userservice", cv.getAsByte("userservice"));
							contentValue.put("state", (byte) 3);
							
							// The user's own row is added ahead of the contact's row, which the
							// insert after these checks adds in every case.
							contentResolver.insert(insertUri, contentValue);
							
							if((acty == null)	 ||
									!(acty instanceof ActiveChatListActivity)) {
								Log.d("IMService-addActiveConference()", "not ActiveChatListActivity ");
								try {
									// The invitation notifies only when MSNSBSession.confIDList is
									// empty. The list is then cleared, but only when the chat list
									// is not in front; so a list with one id suppresses one
									// notification, and the next invitation notifies.
									if(MSNSBSession.confIDList.size() == 0){
										MunduIMNotificationManager.notifyConferenceInvitation(contactJID, rowidStr,argUserRowID);
									}
									MSNSBSession.confIDList.clear();
								} catch (NotificationManagerInitException e) {
									LogWriter.info(e.toString());
									e.printStackTrace();								
								}
							}
						}
					}
				}
				// Every entry is inserted, whether or not it passed the checks above; one
				// notifyChange follows the loop.
				contentResolver.insert(insertUri, cv);
			}
			contentResolver.notifyChange(insertUri, null);
			
		}
	}

	/**
	 * Returns the jids stored for the conference, leaving out null, empty and argUsername itself.
	 * A jid stored in several rows appears once per row.
	 */
	public ArrayList<String> getActiveConferenceContacts(String argConferenceId, String argUsername) {
		ArrayList<String> contacts = new ArrayList<String>();
		Cursor activeConferenceCursor = contentResolver.query(
				DataProvider.ActiveConference.CONTENT_URI,
				new String[] {"contactjid"},
				"conferenceid='" + escapeSql(argConferenceId) + "'",
				null,
				null
		);
		activeConferenceCursor.moveToFirst();
		Log.d("IMService-getActiveConference()", "cursor length : " + activeConferenceCursor.getCount());
		// The loop is bounded by getCount and moves with moveToNext, so an empty cursor gives an
		// empty list.
		for(int i = 0; i < activeConferenceCursor.getCount(); i++) {
			String temp = activeConferenceCursor.getString(activeConferenceCursor.getColumnIndexOrThrow("contactjid"));
			if(temp != null && (temp.length() > 0) && (! argUsername.equals(temp))) {
				contacts.add(temp);
			}
			activeConferenceCursor.moveToNext();
		}
		activeConferenceCursor.deactivate();
		activeConferenceCursor.close();
		return contacts;
	}
	
	public void updateActiveConference(ContentValues argContentValue, String argWhere) {
		// The where clause is used exactly as the caller wrote it.
		contentResolver.update(DataProvider.ActiveConference.CONTENT_URI, argContentValue, argWhere, null);
	}
	
	public String getContactGroup(int argRowId) {
		Uri updateUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, argRowId);
		Cursor groupCursor = contentResolver.query(updateUri, new String[] {"groupname"}, null, null, null);
		groupCursor.moveToFirst();
		String group = groupCursor.getString(groupCursor.getColumnIndexOrThrow("groupname"));
		groupCursor.deactivate();
		groupCursor.close();
		return group;
	}
	
	public String getLastRosterChangeTimeForMSN(String p_username) {
		// Returns contacttime from the first roster row of this user on service 2, and null when
		// there are no rows or any exception occurs.
		try {
			Log.d("IMService.getLastRosterChangeTimeForMSN","getLastRosterChangeTimeForMSN        " + p_username);
			Cursor cursor = contentResolver.query(
					DataProvider.Roster.CONTENT_URI,
					null,
					"userid = '" + escapeSql(p_username) + "' and " + 
					"userservice = '2'",
					null,
					null
			);
			Log.d("IMService.getLastRosterChangeTimeForMSN", "cursor " + cursor);
			String contTime = null;
			if( null != cursor && 0 != cursor.getCount()) {
				cursor.moveToFirst();
				contTime = cursor.getString(cursor.getColumnIndexOrThrow("contacttime"));
			}
			if(null != cursor) {
				cursor.deactivate();
				cursor.close();
			}
			return contTime;
		} catch (Exception e) {
			Log.d("IMService.getLastRosterChangeTimeForMSN", "Exception  =" + e);
			e.printStackTrace();
			return null;
		}
	}
	
	public String getLastMemberShipChangeTimeForMSN(String p_username) {
		// Returns the first non-null membershiptime among this user's service 2 roster rows, so
		// rows [null, null, "t"] give "t". It is null when there are no rows, no value, or an
		// exception.
		try {
			Cursor cursorMT = contentResolver.query(
					DataProvider.Roster.CONTENT_URI,
					null,
					"userid = '" + escapeSql(p_username) + "' and " + 
					"userservice = '2'",
					null,
					null
			);
			String temp =null;
			if( null != cursorMT && 0 != cursorMT.getCount()) {
				cursorMT.moveToFirst();
				// Scans in order until a row has a non-null membershiptime or the rows run out.
				while(temp == null && !cursorMT.isAfterLast()) {
					temp = cursorMT.getString(cursorMT.getColumnIndexOrThrow("membershiptime"));
					cursorMT.moveToNext();
				}
			 	cursorMT.deactivate();
			}
			if(null != cursorMT) {
				cursorMT.close();
			}
			return temp;
		} catch (Exception e) {
			Log.d("IMService.getLastMemberShipChangeTimeForMSN", "Exception  =" + e);
			e.printStackTrace();
			return null;
		}
		
	}
	
	public String getSubscriptionType(int argRowId) {
		// Returns the state column as text, e.g. "2" for a contact added through contactActivity
		// case 3 and "1" for case 5.
		Uri updateUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, argRowId);
		Cursor groupCursor = contentResolver.query(updateUri, new String[] {"state"}, null, null, null);
		groupCursor.moveToFirst();
		String type = groupCursor.getString(groupCursor.getColumnIndexOrThrow("state"));
		groupCursor.deactivate();
		groupCursor.close();
		return type;
	}

	public void sendConferenceMessage(int argAccountRowId, String argConferenceID, String argMessage) {
		MunduSession munduSession = mapSession.get(argAccountRowId); 
		if(munduSession != null) {
			munduSession.sendConferenceMessage(argConferenceID, argMessage);
		}
	}
	
	public void conferenceMessageReceived(ContentValues argContentValue, int argUserRowID) {
		// Messages are stored only for conferences that have at least one ActiveConference row;
		// anything else is dropped with a log line.
		if(Config.isPurchased){
			String conferenceId = (String)argContentValue.get("conferenceid");
			String contact = (String)argContentValue.get("contactjid");
			Cursor cur1 = contentResolver.query(
					DataProvider.ActiveConference.CONTENT_URI,
					new String[] {"conferenceid"},
					"conferenceid='" + escapeSql(conferenceId) + "'",
					null,
					null
			);
			if(cur1.getCount() == 0) {
				Log.d("IMService-conferenceMessageReceived()", "user is not in this conference...");
				cur1.deactivate();
				cur1.close();
			}else {
				cur1.deactivate();
				cur1.close();
				Uri insertUri = contentResolver.insert(DataProvider.ConferenceMessage.CONTENT_URI, argContentValue);
				contentResolver.notifyChange(insertUri, null);
				Log.d("IMService-conferenceMessageReceived()", "");
				if(contact != null) {
					String msg = (String)argContentValue.get("messagebody");
					// The key is the conference id followed by CONFIM. Unlike one-to-one messages,
					// onlineMunduMessenger is not checked here.
					String rowidStr = conferenceId + "CONFIM";
					Log.d("IMService-conferenceMessageReceived()", "contact " + contact + " msg " + msg + " rowidStr " + rowidStr);
					Activity acty = IMServiceConnection.currentActivity;
					Log.d("IMService-conferenceMessageReceived()", "activity " + acty);
					if(acty != null && acty instanceof ConferenceActivity) {
						ConferenceActivity conferenceActivity = (ConferenceActivity)acty;
						String activityConferenceId = conferenceActivity.conferenceValue.conferenceid;
						Log.d("IMService-messageReceived()","============================> [conferenceId]"+ conferenceId + 
								" [activityConferenceId]" + activityConferenceId);
						// An open ConferenceActivity suppresses the notification only for its own
						// conference.
						if(! conferenceId.equals(activityConferenceId)) {
							try {
								MunduIMNotificationManager.notifyReceivedMessage(msg, contact, rowidStr,argUserRowID);
							} catch (NotificationManagerInitException e) {
								e.printStackTrace();
							}
						}
					}else {
						try {
							MunduIMNotificationManager.notifyReceivedMessage(msg, contact, rowidStr,argUserRowID);
						} catch (NotificationManagerInitException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	public void removeFromActiveConference(String argWhere) {
		if(Config.isPurchased){
			// Runs the same argWhere twice: first to clear each matched conference's pending
			// invitation notification, keyed id + CONFINV as in addActiveConference, then to
			// delete the rows.
			Cursor activeConfCursor = getContentResolver().query(DataProvider.ActiveConference.CONTENT_URI, 
					new String[] {"conferenceid"},
					argWhere, null, null);
			while(activeConfCursor.moveToNext()){
				String confid = activeConfCursor.getString(activeConfCursor.getColumnIndex("conferenceid"));
				Log.d("IMService-removeFromActiveConference()", "activeconference rowid "+confid);
				String strconfid = confid + "CONFINV";
				try {
					MunduIMNotificationManager.clearResetPendingNotifications(strconfid);
				} catch (NotificationManagerInitException e) {
					e.printStackTrace();
				}
			}
			activeConfCursor.deactivate();
			activeConfCursor.close();
			contentResolver.delete(DataProvider.ActiveConference.CONTENT_URI, argWhere, null);
		}
	}

	public void leaveConference(int argAccountRowId, String argConferenceId) {
		// Leaving, accepting and denying all need the purchase flag and a live session; otherwise
		// nothing is done.
		if(Config.isPurchased){
			MunduSession munduSession = mapSession.get(argAccountRowId);
			if(munduSession != null) {
				munduSession.sendConferenceLogoff(argConferenceId);
			}
		}
	}

	public void acceptConference(int argAccountRowId, String argConferenceId) {
		if(Config.isPurchased){
			MunduSession munduSession = mapSession.get(argAccountRowId);
			if(munduSession != null) {
				munduSession.acceptConferenceRequest(argConferenceId);
			}
		}
	}

	public void denyConference(int argAccountRowId, String argConferenceId, String argContacts) {
		Log.d("IMService-denyConference()", "argConferenceId " + argConferenceId);
		if(Config.isPurchased){
			MunduSession munduSession = mapSession.get(argAccountRowId);
			if(munduSession != null) {
				munduSession.denyConferenceRequest(argConferenceId, argContacts);
			}
		}
	}
	
	public void setRosterValueForAdd(RosterValue argRosterValue) {
		rosterValueForAdd = argRosterValue;
	}
	
	public RosterValue getRosterValueForAdd() {
		return rosterValueForAdd;
	}

	public void getConferenceContacts(int argAccountRowId, String argConferenceId) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			munduSession.getConferenceContacts(argConferenceId);
		}
	}
	
	public void contactDeclinedAddRequest(int argRowId) {
		try {
			// The notification is posted before the local roster row is deleted.
			MunduIMNotificationManager.notifyDeclineAddReceived(argRowId);
		} catch (NotificationManagerInitException e) {
			e.printStackTrace();
		}
		removeContact(argRowId);
	}
	
	public void processLocationRequestReceived(int argAccountRowId, int buddyRowId, String argFromContact, byte argBuddyService) {
		// Both preference flags default to false. With send on and ask on, a notification asks the
		// user; with send on and ask off, the location is sent at once; with send off, nothing
		// happens.
		if(Config.isPurchased){
			MunduSession munduSession = mapSession.get(argAccountRowId);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean sendLocation = prefs.getBoolean(getString(R.string.send_my_location), false);
			boolean askMe = prefs.getBoolean(getString(R.string.ask_before_sending), false);
			if(munduSession != null) {
				if(sendLocation) {
					if(askMe) {
						try {
							MunduIMNotificationManager.notifyLocationRequestRecd(argAccountRowId,buddyRowId,argFromContact, argBuddyService);
						} catch (NotificationManagerInitException e) {
							e.printStackTrace();
						}
					} else {
						sendLocation(argAccountRowId, argFromContact, argBuddyService);
					}
				}
			}
		}
	}

	public void sendLocation(int argAccountRowId, String argFromContact, byte argBuddyService) {
		// Sends the location only with the purchase flag and a live session for the account.
		if(Config.isPurchased){
			MunduSession munduSession = mapSession.get(argAccountRowId);
			if(munduSession != null) {
				munduSession.sendLocation(argFromContact, argBuddyService);
			}
		}
	} 
	
	public void getLatestTweetsPeriodically(int argAccountRowId) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		// This and the other Twitter delegates cast the session to TwitterSession, so the row id
		// must belong to a service 7 account.
		if(munduSession != null) {
			((TwitterSession)munduSession).getMostRecentTweetsAfterLastTweet();
		}
	}
	
	public void insertTweets(ContentValues argContentValues) {
		Uri insertUri = DataProvider.Tweets.CONTENT_URI;
		// The values must hold tweetercode as an Integer, because of this cast and the unboxing
		// below.
		Integer argTwitterCode = (Integer)argContentValues.get("tweetercode");
		String argBuddyScreenName = (String)argContentValues.get("buddyscreenname");
		Uri uri = contentResolver.insert(insertUri, argContentValues);
		
		Log.d("IMService-insertTweets()", "INSERT : " + uri);
		
		// keep only the latest tweet of each follower / followed buddy
		if(argTwitterCode.intValue() == 3){
			Cursor followerCursor = contentResolver.query(DataProvider.Tweets.CONTENT_URI,
					null,
					"buddyscreenname = '" + escapeSql(argBuddyScreenName) + "' and " +
					"tweetercode = " + argTwitterCode,
					null,
					"date");
			
			// Sorted by date, the last row is the newest; for ids 5, 9 and 12 in date order, 12 is
			// kept and 5 and 9 are deleted. The same steps follow for code 2.
			followerCursor.moveToLast();
			String followerLastTweetID = followerCursor.getString(followerCursor.getColumnIndex("_id"));
			
			if(followerCursor.getCount() > 1) {
				int deletedFollowers = contentResolver.delete(DataProvider.Tweets.CONTENT_URI, 
						"buddyscreenname = '" + escapeSql(argBuddyScreenName) + "' and "  + 
						"tweetercode = '" + argTwitterCode + "' and " +  
						"_id != '" + followerLastTweetID +"'",
						null);
				Log.d("IMService-insertTweets()","Tweet of follower is updated, deletedFollowers = " + deletedFollowers);
			}
			followerCursor.deactivate();
			followerCursor.close();
		} else if(argTwitterCode.intValue() == 2){
			Cursor followingCursor = contentResolver.query(DataProvider.Tweets.CONTENT_URI,
					null,
					"buddyscreenname = '" + escapeSql(argBuddyScreenName) + "' and " +
					"tweetercode = " + argTwitterCode,
					null,
					"date");
			
			followingCursor.moveToLast();
			String followerLastTweetID = followingCursor.getString(followingCursor.getColumnIndex("_id"));
			
			if(followingCursor.getCount() > 1) {
				int deletedFollowing = contentResolver.delete(DataProvider.Tweets.CONTENT_URI, 
						"buddyscreenname = '" + escapeSql(argBuddyScreenName) + "' and "  + 
						"tweetercode = '" + argTwitterCode + "' and " +  
						"_id != '" + followerLastTweetID +"'",
						null);
				Log.d("IMService-insertTweets()","Tweet of following is updated, deletedFollowing = " + deletedFollowing);
			}
			followingCursor.deactivate();
			followingCursor.close();
		}
		
		// Observers are notified only when the insert returned a URI, even if rows were deleted.
		if(uri != null) {
			contentResolver.notifyChange(insertUri, null);
		}
	}
	
	public void refreshFollowingFollowers(int argAccountRowId, int argOptionSelected) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			// Option 2 refreshes following and option 3 followers, matching tweetercodes 2 and 3;
			// other values do nothing.
			if(argOptionSelected == 2){
				((TwitterSession)munduSession).refreshFollowing();
			}else if(argOptionSelected == 3){
				((TwitterSession)munduSession).refreshFollowers();
			}
		}
	}
	
	public int getFollowingCount(String argUsername) {
		// Counts the locally cached rows with tweetercode 2 for the user; no network call is made.
		Cursor getFollowingCountCursor = contentResolver.query(DataProvider.Tweets.CONTENT_URI, 
				null,
				"userid = '" + escapeSql(argUsername) + "' and " +
				"tweetercode = '2'", 
				null, 
				null);
		int followingCount = getFollowingCountCursor.getCount();
		getFollowingCountCursor.deactivate();
		getFollowingCountCursor.close();
		return followingCount;
	}
	
	public int getFollowersCount(String argUsername) {
		// Counts the locally cached rows with tweetercode 3 for the user.
		Cursor getFollowersCountCursor = contentResolver.query(DataProvider.Tweets.CONTENT_URI,
				null,
				"userid = '" + escapeSql(argUsername) + "' and " 
				+ "tweetercode = '3'", 
				null, 
				null);
		int getFollowersCount = getFollowersCountCursor.getCount();
		getFollowersCountCursor.deactivate();
		getFollowersCountCursor.close();
		return getFollowersCount;
	}
	
	public void addMyTweet(int argAccountRowId, String argMyTweet) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			((TwitterSession)munduSession).updateStatus(argMyTweet, 1);
		}
	}
	
	public int getFollowers(int argAccountRowId, String argUsername) {
		// Uses the local row count when there is one and fetches from the session only when it is
		// 0; returns 0 without a session or network.
		int followersCount = 0;
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			Cursor followersCursor = contentResolver.query(DataProvider.Tweets.CONTENT_URI,
					null,
					"tweetercode = 3 and userid = '" + escapeSql(argUsername) + "'",
					null,
					null);
			
			if(followersCursor.getCount() == 0){
				followersCount = ((TwitterSession)munduSession).getFollowers();
			} else {
				followersCount = followersCursor.getCount();
			}
			
			followersCursor.deactivate();
			followersCursor.close();
		}
		return followersCount;
	}
	
	public int getFollowing(int argAccountRowId, String argUsername) {
		// Same as getFollowers, for tweetercode 2.
		int followingCount = 0;
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			Cursor followingCursor = contentResolver.query(DataProvider.Tweets.CONTENT_URI,
					null,
					"tweetercode = 2 and userid = '" + escapeSql(argUsername) + "'",
					null,
					null);
			
			if(followingCursor.getCount() == 0){
				followingCount = ((TwitterSession)munduSession).getFollowing();
			} else {
				followingCount = followingCursor.getCount();
			}
			
			followingCursor.deactivate();
			followingCursor.close();
		}
		return followingCount;
	}
	
	public String getProfileImage(Integer argAccountRowId) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		// Returns null when the account has no live session.
		return (munduSession != null) ? munduSession.getProfileImage() : null;
	}
	
	public void getNextSetOfLatestTweets(Integer argAccountRowId, Integer argPageNum) {
		// This and the paging delegates below pass the page number straight to the session; a
		// TwitterException is only logged.
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			try {
				((TwitterSession)munduSession).getLatestTweetsByPageNumber(argPageNum);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
	}

	public void getNextSetOfFollowers(Integer argAccountRowId) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			((TwitterSession)munduSession).getFollowers();
		}
	}

	public void getNextSetOfFollowing(Integer argAccountRowId) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			((TwitterSession)munduSession).getFollowing();
		}
	}

	public void getNextSetOfDirectMessages(Integer argAccountRowId, Integer argPageNum) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			((TwitterSession)munduSession).getDirectMessages(argPageNum);
		}
	}

	public void getNextSetOfSentDirectMessages(Integer argAccountRowId, Integer argPageNum) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			((TwitterSession)munduSession).getSentDirectMessages(argPageNum);
		}
	}

	public void getNextSetOfMentions(Integer argAccountRowId, Integer argPageNum) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			((TwitterSession)munduSession).getMentions(argPageNum);
		}
	}

	public void getNextSetOfFavoriteTweets(Integer argAccountRowId, Integer argPageNum) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			((TwitterSession)munduSession).getFavoriteTweets(argPageNum);
		}
	}
	
	public void getNextSetOfMyTweets(Integer argAccountRowId, Integer argPageNum) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			((TwitterSession)munduSession).getMyTweets(argPageNum);
		}
	}
	
	public void blockFollower(Integer argAccountRowId, String argFollowerScreenName) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			((TwitterSession)munduSession).blockFollower(argFollowerScreenName);
		}
	}

	public void notifyTwitterRequestComplete(int argRowid, String argUsername) {
		Log.d("IMService - notifyTwitterRequestComplete","Changing presence to Available");
		ContentValues contentValues = new ContentValues();
		// The presence is raised to 1 unless the account's row already holds 127, so an account
		// taken offline meanwhile stays offline. The lookup is by user name, not argRowid.
		if (getPresenceStateOfTwitterAccount(argUsername) != 127) {
			contentValues.put("presencecode", (byte) 1);
			Uri updateUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, argRowid);
			contentResolver.update(updateUri, contentValues, null, null);
			contentResolver.notifyChange(updateUri, null);
		}
	}
	
	public byte  getPresenceStateOfTwitterAccount(String argUsername) {
		// Reads presencecode from the first service 7 row for the user, so such a row must exist;
		// the value is narrowed to byte, and 127 fits.
		Cursor userPresenceStateCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI, null, 
				"userid = '" + escapeSql(argUsername) + "' and " +
				"service = 7",
				null,
				null);
		byte presenceState = 0;
		if(userPresenceStateCursor != null) {
			userPresenceStateCursor.moveToFirst();
			presenceState = (byte) userPresenceStateCursor.getInt(userPresenceStateCursor.getColumnIndex("presencecode"));
		}
		userPresenceStateCursor.deactivate();
		userPresenceStateCursor.close();
		return presenceState;
	}
	
	public int getMytweets(Integer argAccountRowId, String argUsername) {
		// Own tweets are the tweetercode 1 rows; they are counted locally, and fetchMyTweets is
		// called only when there are none.
		int myTweetsCount = 0;
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			Cursor myTweetsCursor = contentResolver.query(DataProvider.Tweets.CONTENT_URI,
					null,
					"tweetercode = 1 and userid = '" + escapeSql(argUsername) + "'",
					null,
					null);
			
			if(myTweetsCursor.getCount() == 0){
				myTweetsCount = ((TwitterSession)munduSession).fetchMyTweets();
			} else {
				myTweetsCount = myTweetsCursor.getCount();
			}
			
			myTweetsCursor.deactivate();
			myTweetsCursor.close();
		}
		return myTweetsCount;
	}
	
	public int getDirectMessage(int argAccountRowId, String argUsername) {
		// -1 means no session or no network; otherwise the count is whatever the session returns
		// for page 1. Sent messages and mentions below use the same -1 convention.
		int directMsgCount = -1;
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			directMsgCount = ((TwitterSession)munduSession).getDirectMessages(1);
		}
		return directMsgCount;
	}
	
	public int getSentDirectMessage(int argAccountRowId, String argUsername) {
		int sentDirectMsgCount = -1;
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			sentDirectMsgCount = ((TwitterSession)munduSession).getSentDirectMessages(1);
		}
		return sentDirectMsgCount;
	}
	
	public int getMentions(int argAccountRowId, String argUsername) {
		int mentionsCount = -1;
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			mentionsCount = ((TwitterSession)munduSession).getMentions(1);
		}
		return mentionsCount;
	}
	
	public int getFavoriteTweets(int argAccountRowId, String argUsername) {
		// Unlike the three methods above, this one returns 0, not -1, when there is no session or
		// network.
		int favoriteTweetsCount = 0;
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			favoriteTweetsCount = ((TwitterSession)munduSession).getFavoriteTweets(1);
		}
		return favoriteTweetsCount;
	}
	
	public void markTweetFavorite(int argAccountRowId, long argTweetId) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			try {
				((TwitterSession)munduSession).markTweetFavorite(argTweetId);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			ContentValues initialValues = new ContentValues();
			// The local isfavorite flag is set even when the session call threw.
			initialValues.put("isfavorite", 1);
			contentResolver.update(DataProvider.Tweets.CONTENT_URI, initialValues, "twitterid = " + argTweetId, null);
			contentResolver.notifyChange(DataProvider.Tweets.CONTENT_URI, null);
		}
	}
	
	public void unmarkTweetFavorite(int argAccountRowId, long argTweetId) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			try {
				((TwitterSession)munduSession).unmarkTweetFavorite(argTweetId);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			ContentValues initialValues = new ContentValues();
			// Unfavoriting also deletes the tweetercode 6 copy of the tweet, as
			// removeDuplicateFavoriteTweet does.
			initialValues.put("isfavorite", 0);
			contentResolver.update(DataProvider.Tweets.CONTENT_URI, initialValues, "twitterid = " + argTweetId, null);
			contentResolver.delete(DataProvider.Tweets.CONTENT_URI, 
					"twitterid = " + argTweetId + " and " +
					"tweetercode = 6",null);
			contentResolver.notifyChange(DataProvider.Tweets.CONTENT_URI, null);
		}
	}
	
	public void deleteMyTweet(int argAccountRowId, long argTweetId) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			try {
				((TwitterSession)munduSession).deleteMyTweet(argTweetId);
			} catch (TwitterException e) {
				e.printStackTrace();
				// If the deletion fails at the session, the method returns here and the local
				// tweet is kept; deleteDirectMessage below deletes the local row either way.
				return;
			}
			contentResolver.delete(DataProvider.Tweets.CONTENT_URI, "twitterid = " + argTweetId, null);
			contentResolver.notifyChange(DataProvider.Tweets.CONTENT_URI, null);
		}
	}
	
	public void deleteDuplicateTwitterAccount(int argAccountRowId, String argUsername) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			// The service 7 condition limits the delete to Twitter rows, even if the id matched
			// some other row.
			contentResolver.delete(DataProvider.Accounts.CONTENT_URI, "_id = " + argAccountRowId 
					+ " and service = 7", null);
			contentResolver.notifyChange(DataProvider.Accounts.CONTENT_URI, null);
		}
	}
	
	public void deleteDirectMessage(int argAccountRowId, long argTweetId) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			try {
				((TwitterSession)munduSession).deleteDirectMessage(argTweetId);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			contentResolver.delete(DataProvider.Tweets.CONTENT_URI, "twitterid = " + argTweetId, null);
			contentResolver.notifyChange(DataProvider.Tweets.CONTENT_URI, null);
		}
	}				
	
	public void updateMyTweet(int argAccountRowId, long argTweetId, String newTweetText) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			ContentValues initialValues = new ContentValues();
			// Stamps the tweet id onto every own tweet whose text equals newTweetText, so two
			// identical texts get the same id.
			initialValues.put("twitterid", argTweetId);
			contentResolver.update(DataProvider.Tweets.CONTENT_URI, initialValues, 
					"tweetercode = 1 and " +
					"tweettext = '" + escapeSql(newTweetText) + "'", null);
			contentResolver.notifyChange(DataProvider.Tweets.CONTENT_URI, null);
		}
	}

	public void updateTwitterAccount(int argAccountRowId, String argOauthToken, String argOauthTokenSecret, String argUsername) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null && NetworkBroadcastReceiver.isNetworkAvailable) {
			ContentValues initialValues = new ContentValues();
			
			// token and secret are stored together in the server column
			if(argOauthToken != null && argOauthTokenSecret != null){
				// Token and secret are joined with "@@", so token T and secret S are stored as
				// "T@@S"; the getters below split on "@@" again.
				String combinedAccessToken = argOauthToken.concat("@@").concat(argOauthTokenSecret);
				initialValues.put("server", combinedAccessToken);
				initialValues.put("password", "");
			}
			
			if(argUsername != null) {
				initialValues.put("userid", argUsername);
				MunduIMContentProvider.twitterUserMap.put(argAccountRowId, argUsername);
				Cursor aliasCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI, null, 
						"_id = '" + argAccountRowId +  "' and " +
						"service = '7'",
						null,
						null);
				// The alias is set to the user name only when exactly one row matches and its
				// alias is empty; the stored alias must not be null.
				if(aliasCursor.getCount() == 1) {
					aliasCursor.moveToFirst();
					String alias = aliasCursor.getString(aliasCursor.getColumnIndex("alias"));
					Log.d("IMService-updateTwitterAccount()", "**** alias length = " + alias.length());
					if(alias.length() == 0) {
						initialValues.put("alias", argUsername);
					}
				}
				aliasCursor.deactivate();
				aliasCursor.close();
			}
			
			contentResolver.update(DataProvider.Accounts.CONTENT_URI, initialValues, 
					"_id = " + argAccountRowId + " and " +
					"service = '7'", null);
			contentResolver.notifyChange(DataProvider.Accounts.CONTENT_URI, null);
		}
	}
	
	/**
	 * Matches the userid column, so every roster row stored under that account id is deleted,
	 * whatever its userservice; no notifyChange follows.
	 */
	@Override
	public void deleteRosterforMSN(String contactJId) {
		Log.d("IMService.deleteRosterforMSN","Delete Roster for Buddy " + contactJId);
		contentResolver.delete(
				DataProvider.Roster.CONTENT_URI, 
				"userid = '" + escapeSql(contactJId) + "'", 
				null 
		);
	}
	
	/**
	 * Sets presence 127 on every roster row whose userid matches, without notifying observers.
	 */
	@Override
	public void setPresenceOfflineforMSN(String contactJId) {
		ContentValues presenceData = new ContentValues();
		presenceData.put(
			"presencecode", 
			(byte) 127
		);
		contentResolver.update(
				DataProvider.Roster.CONTENT_URI, 
				presenceData, 
				"userid = '" + escapeSql(contactJId) + "'", 
				null
		);
	}
	
	public Hashtable<String, ArrayList<String>> getBuddyInfoForMSN(String contactJID) {
		// Maps contactjid to a two-item list of type then listtype. Rows with a null jid or type
		// are skipped, and a repeated jid keeps the later row.
		Hashtable<String, ArrayList<String>> buddyInfo = new Hashtable<String, ArrayList<String>>();
		Cursor buddyInfoCursor = contentResolver.query(DataProvider.Roster.CONTENT_URI, null, 
				"userid = '" + escapeSql(contactJID) + "'",
				null,
				null);
		buddyInfoCursor.moveToFirst();
		while(!buddyInfoCursor.isAfterLast()) {
			String contactName = buddyInfoCursor.getString(buddyInfoCursor.getColumnIndex("contactjid"));
			String contactType = buddyInfoCursor.getString(buddyInfoCursor.getColumnIndex("type"));
			String listType = buddyInfoCursor.getString(buddyInfoCursor.getColumnIndex("listtype"));
			ArrayList<String> contactData = new ArrayList<String>();
			contactData.add(0, contactType);
			contactData.add(1, listType);
			// Hashtable rejects null keys, so this check keeps a row without a jid from throwing;
			// a null listtype is allowed because it sits inside the list.
			if(contactName != null && contactType != null) {
				buddyInfo.put(contactName, contactData);
			}
			buddyInfoCursor.moveToNext();
		}
		buddyInfoCursor.deactivate();
		buddyInfoCursor.close();
		return buddyInfo;
	}
	
	public Hashtable<String, String> getBuddyListForMSN(String contactJID) {
		// Maps row id text to contactjid; both must be non-null, because Hashtable accepts neither
		// null keys nor null values.
		Hashtable<String, String> buddyInfo = new Hashtable<String, String>();
		Cursor buddyInfoCursor = contentResolver.query(DataProvider.Roster.CONTENT_URI, null, 
				"userid = '" + escapeSql(contactJID) + "'",
				null,
				null);
		buddyInfoCursor.moveToFirst();
		while(!buddyInfoCursor.isAfterLast()) {
			String rowid = buddyInfoCursor.getString(buddyInfoCursor.getColumnIndex("_id"));
			String contactName = buddyInfoCursor.getString(buddyInfoCursor.getColumnIndex("contactjid"));
			
			if(contactName != null && rowid != null) {
				buddyInfo.put(rowid, contactName);
			}
			buddyInfoCursor.moveToNext();
		}
		buddyInfoCursor.deactivate();
		buddyInfoCursor.close();
		return buddyInfo;
	}
	
	public int getTweetWithSameTweetId(long argTweetId) {
		Cursor favoriteCursor = contentResolver.query(DataProvider.Tweets.CONTENT_URI, null, 
				"twitterid = " + argTweetId,
				null,
				null);
		// The count of all cached rows with that tweet id, across every tweetercode.
		int favoriteCount = favoriteCursor.getCount();
		favoriteCursor.deactivate();
		favoriteCursor.close();
		return favoriteCount;
	}

	public String getBuddyAlias(String contactJid, String username, int argService){
		// Falls back to the jid unless exactly one roster row matches; zero or several matches
		// both return contactJid.
		String buddyAlias = contactJid;
		Cursor buddyCursor = contentResolver.query(DataProvider.Roster.CONTENT_URI, null,
				"contactjid = '" + escapeSql(contactJid) + "' and " +
				"userid= '" + escapeSql(username) + "' and " +
				"contactservice = '" + argService + "'", 
				null,
				null);
		if(buddyCursor.getCount() == 1){
			buddyCursor.moveToFirst();
			buddyAlias = buddyCursor.getString(buddyCursor.getColumnIndex("contactalias"));
		}
		buddyCursor.deactivate();
		buddyCursor.close();
		return buddyAlias;
	}
	
	public String getTwitterOauthToken(int rowId, String username, int argService){
		String oauthToken = "";
		Cursor oauthTokenCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI, null, 
				"_id = '" + rowId + "' and " +  
				"userid= '" + escapeSql(username) + "' and " +
				"service = '" + argService + "'",
				null,
				null);
		if(oauthTokenCursor.getCount() == 1){
			oauthTokenCursor.moveToFirst();
			// Part 0 of the server column split on "@@" is the token; "" is returned unless
			// exactly one row matches.
			oauthToken = oauthTokenCursor.getString(oauthTokenCursor.getColumnIndex("server")).split("@@")[0];
		}
		oauthTokenCursor.deactivate();
		oauthTokenCursor.close();
		return oauthToken;
	}
	
	public String getTwitterOauthTokenSecret(int rowId, String username, int argService){
		String oauthTokenSecret = "";
		Cursor oauthTokenCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI, null, 
				"_id = '" + rowId + "' and " +   
				"userid= '" + escapeSql(username) + "' and " +
				"service = '" + argService + "'",
				null,
				null);
		if(oauthTokenCursor.getCount() == 1){
			oauthTokenCursor.moveToFirst();
			// Part 1 is the secret, so the stored value must contain "@@", as updateTwitterAccount
			// writes it.
			String[] accessTokenParts = oauthTokenCursor.getString(oauthTokenCursor.getColumnIndex("server")).split("@@");
			oauthTokenSecret = accessTokenParts[1];
		}
		oauthTokenCursor.deactivate();
		oauthTokenCursor.close();
		return oauthTokenSecret;
	}
	
	public String getTwitterAccountInfofromDB(int rowId, String username, int argService, String fieldToget){
		String accountInfo = "";
		Cursor twitterPINCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI, null, 
				"_id = '" + rowId + "' and " +    
						"userid= '" + escapeSql(username) + "' and " +
						"service = '" + argService +"'",
						null,
						null);
		if(twitterPINCursor.getCount() == 1){
			twitterPINCursor.moveToFirst();
			// Reads any column named by fieldToget from the single matching account row, else
			// returns "".
			accountInfo = twitterPINCursor.getString(twitterPINCursor.getColumnIndex(fieldToget));
		}
		twitterPINCursor.deactivate();
		twitterPINCursor.close();
		return accountInfo;
	}
	
	public boolean checkForDuplicateAccount(String username, int argService){
		boolean flag;
		Cursor duplicateAccountCursor = contentResolver.query(DataProvider.Accounts.CONTENT_URI, null, 
				"userid= '" + escapeSql(username) + "' and " +
				"service = '" + argService +"'",
				null,
				null);
		int cursorCount = duplicateAccountCursor.getCount();
		duplicateAccountCursor.deactivate();
		duplicateAccountCursor.close();
		// Exactly one matching account gives true; zero gives false, and two or more also give
		// false.
		if(cursorCount == 1){
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}
	
	public String getBuddyGroup(String contactJid, String username, int argService){
		// Returns "" unless exactly one roster row matches jid, user and contact service.
		String buddyGroupName = "";
		Cursor buddyGroupCursor = contentResolver.query(DataProvider.Roster.CONTENT_URI, null, 
				"contactjid = '" + escapeSql(contactJid) + "' and " +           
				"userid= '" + escapeSql(username) + "' and " +
				"contactservice = '" + argService + "'",
				null,
				null);
		if(buddyGroupCursor.getCount() == 1){
			buddyGroupCursor.moveToFirst();
			buddyGroupName = buddyGroupCursor.getString(buddyGroupCursor.getColumnIndex("groupname"));
		}
		buddyGroupCursor.deactivate();
		buddyGroupCursor.close();
		return buddyGroupName;
	}
	
	public void removeDuplicateFavoriteTweet(long argTweetId){
		// Removes only the tweetercode 6 copies, leaving other rows with the same id.
		contentResolver.delete(DataProvider.Tweets.CONTENT_URI, "twitterid = " + argTweetId + 
				" and tweetercode = 6", 
				null);
	}
	
	public void sendDirectMessage(int argAccountRowId, RosterValue argDirectMessage) {
		MunduSession munduSession = mapSession.get(argAccountRowId);
		if(munduSession != null) {
			((TwitterSession)munduSession).sendDirectMessage(argDirectMessage);
		}
	}
	
	public void deleteRosterForAccount(String argUsername, int argService) {
		Log.d("IMService-deleteRosterForAccount()", "Deleting Rosters of account - " + argUsername); 
		// Deletes only the rows of this user on this service, then notifies the whole Roster URI
		// at once, not through the debounce.
		contentResolver.delete(
				DataProvider.Roster.CONTENT_URI, 
				"userid = '" + escapeSql(argUsername) + "' and " +
				"userservice = " + argService, 
				null
		);
		contentResolver.notifyChange(DataProvider.Roster.CONTENT_URI, null);
	}
	
	public void deleteTweetsForAccount(String argUsername) {
		Log.d("IMService-deleteRosterForAccount()", "Deleting Tweets of account - " + argUsername); 
		// Deletes every cached tweet row for the user, whatever its tweetercode.
		contentResolver.delete(DataProvider.Tweets.CONTENT_URI, "userid = '" + escapeSql(argUsername) + "'", null);
		contentResolver.notifyChange(DataProvider.Tweets.CONTENT_URI, null);
	}
	
	public RosterValue getBuddyDetails(int argContactRowId) {
		Uri rowUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, argContactRowId);
		Cursor rosterCursor = getContentResolver().query(rowUri, null, null, null, null);
		// The roster row must exist, because it is read right after moveToFirst.
		rosterCursor.moveToFirst();
		RosterValue rosterValue = new RosterValue();
		rosterValue.populateRosterValue(rosterCursor);
		rosterCursor.deactivate();
		rosterCursor.close();
		return rosterValue;
	}
	
	public void showDialog(final int argTitle, final int argMessage) {
		// The dialog is built on the handler's thread and uses IMServiceConnection.currentActivity
		// as its context, so an activity must be current when the Runnable runs; OK only dismisses
		// it.
		handler.post(new Runnable(){
			public void run(){
				new AlertDialog.Builder(IMServiceConnection.currentActivity)
				.setTitle(argTitle)
				.setMessage(argMessage)
				.setIcon(R.drawable.alert_dialog_icon)
			    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {}
			    })
			    .create().show();
			}
		});
	}
}
