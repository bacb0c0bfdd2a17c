/*
 * Drives a chat session against Facebook's web endpoints through one HttpClient, whose cookie
 * store carries the login from step to step. startLogin runs start on a worker thread, which walks
 * a chain of page requests: login page, credential post, home page, then chat settings. Along the
 * way it takes the user id from the c_user cookie and the post_form_id and fb_dtsg tokens from the
 * login response, then calls the reconnect endpoint to learn the channel host. Only if that
 * succeeds does it load the buddy list and start two threads: one long-polls the channel for
 * messages and typing events, the other refetches the buddy list every minute. Both loops run
 * while the volatile loginStatus is true, and rosterMap is shared between them under its own lock.
 */
package com.raltelin.androidim.freelite.protocol.facebook;

import android.content.ContentValues;

import com.raltelin.androidim.freelite.controller.IMServiceCallback;
import com.raltelin.androidim.freelite.protocol.MunduSession;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.MunduLocationParser;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session for one account, keyed by the row id passed to the base class. Of the overrides,
 * startLogin, logout and sendMessage do work; the rest return at once or return null.
 */
public class FacebookSession extends MunduSession {
	private String username = "";
	private String password = "";
	/**
	 * Read by both worker threads on every loop turn. It is volatile, so a false written by logout
	 * or by a network failure on another thread ends both loops.
	 */
	private volatile boolean loginStatus = false;
	private HttpClient myHttpClient = null;
	/**
	 * Login name; username gets the same value. jid is also the userid stored with roster rows and
	 * received messages.
	 */
	private String jid = null;
	/**
	 * Numeric account id taken from the c_user cookie after the credential post. It is sent as
	 * user and is part of every poll URL.
	 */
	private String uid = null;
	/**
	 * Host label used in the poll URL. It is replaced by the host returned from the reconnect
	 * endpoint.
	 */
	private String channel = "channel47";
	/**
	 * Scraped from the login response as 32 characters. It is sent with the settings, reconnect,
	 * buddy list and send requests.
	 */
	private String post_form_id = null;
	/**
	 * Five characters scraped from the login response; only the buddy list request sends it.
	 */
	private String fb_dtsg = null;
	/**
	 * Sequence number of the next poll. It goes up after each msg reply and is overwritten by the
	 * seq of a refresh or fullReload reply.
	 */
	private long seq = 0;
	/**
	 * Path segment of the poll URL, post-incremented on each getMessageRequestingUrl call so
	 * consecutive URLs differ.
	 */
	private long requestValue = 1015223477;
	private Thread msgRequester;
	private Thread buddyListRequester;
	/**
	 * Sent as the availability flag in the poll URL; set true once login succeeds and false on
	 * logout.
	 */
	private boolean isAvailable = false;
	/**
	 * Contact id to roster row id for contacts stored through serviceCallback.addRoster. The poll
	 * thread reads it under the map's own lock, and updateBuddyList adds and removes entries under
	 * the same lock.
	 */
	private HashMap<String, Integer> rosterMap = new HashMap<String, Integer>();
	/**
	 * Group key to group name, filled from flData. It is seeded with Default so contacts without a
	 * group list still resolve to a name.
	 */
	private HashMap<String, String> groupMap = new HashMap<String, String>();

	/**
	 * ERROR also serves as the zero error code that marks a successful reconnect reply.
	 */
	private static final int SUCCESS = 1;
	private static final int ERROR = 0;

	private MunduLocationParser locationParser;

	/**
	 * Only stores the credentials; no network I/O happens until startLogin.
	 */
	public FacebookSession(int argRowid, String argUserName, String argPassword, IMServiceCallback argCallback, byte argPresenceCode,
						   String argStatusMsg) throws Exception {
		super(argRowid, argCallback, argPresenceCode, argStatusMsg);
		this.jid = argUserName;
		this.username = this.jid;
		this.password = argPassword;
		locationParser = new MunduLocationParser();
		groupMap.put("Default", "Default");
	}

	/**
	 * Runs the whole login on the calling thread; startLogin calls it from a new thread. Each step
	 * of the login chain catches its own failures, so sendReconnect's result alone decides whether
	 * the session comes up. On false, no roster is fetched and no thread starts.
	 */
	public void start(String argPassword) {

		// Every request of the session goes through this client, and its cookie store carries the
		// login between steps.
		myHttpClient = FacebookUtils.initialise();
		try {
			loginGetLoginPage();
			// Needs uid and post_form_id from the login chain. It sets channel before the poll
			// thread builds its first URL.
			if(sendReconnect()) {
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.RETRIEVING_ROSTER);
				getBuddyList();

				// Set only after the first buddy list fetch and before the threads start, because
				// both loops exit as soon as this is false.
				loginStatus = true;
				isAvailable = true;

				serviceCallback.setLoginState(rowid, ProtocolConstants.PresenceState.AVAILABLE_STR);
				// Long-poll loop: each keepRequesting blocks on one GET. Exceptions that
				// keepRequesting lets through are printed, and the loop polls again at once.
				msgRequester = new Thread(new Runnable(){
					public void run(){
						while(loginStatus){
							try {
								keepRequesting();
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				msgRequester.start();

				// Sleeps first, since the buddy list was just fetched above. An interrupt from
				// stopThread lands in the catch, and the loop then exits because logout has
				// already cleared loginStatus.
				buddyListRequester = new Thread(new Runnable(){
					public void run(){
						Log.d("FacebookSession.start(...).new Runnable() {...}-run()", "requesting buddylist");
						while(loginStatus){
							try {
								Thread.sleep(60000);
								getBuddyList();
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				buddyListRequester.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last step of the login chain: posts visibility true with the scraped post_form_id. The
	 * response is only logged, and a failure is only logged.
	 */
	private void loginPostSettings() {
		try {
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("post_form_id_source", "AsyncRequest"));
			nameValuePairs.add(new BasicNameValuePair("__a", "1"));
			nameValuePairs.add(new BasicNameValuePair("post_form_id", post_form_id));
			nameValuePairs.add(new BasicNameValuePair("visibility", "true"));

			final String responseStr = FacebookUtils.httpPost(myHttpClient, "https://www.facebook.com/ajax/chat/settings.php", nameValuePairs);
			Log.d("FacebookSession-loginPostSettings()", "response : " + responseStr);
		} catch (Exception e) {
			if (serviceCallback != null) {
				Log.d("FacebookSession-loginPostSettings()", "exception!! " + e.getMessage());
			}
		}
	}
	/**
	 * Asks the reconnect endpoint for the channel host and returns true only when
	 * reconnectResponseParser accepts the reply. The poll thread also calls it on refresh and
	 * fullReload replies. A transport exception reports NETWORK_FAILURE; a null or unparsable
	 * reply returns false without touching the login state.
	 */
	private boolean sendReconnect() {

		try {
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("__a", "1"));
			nameValuePairs.add(new BasicNameValuePair("iframeloaded", "false"));
			nameValuePairs.add(new BasicNameValuePair("post_form_id_source", "AsyncRequest"));
			nameValuePairs.add(new BasicNameValuePair("post_form_id", post_form_id));
			nameValuePairs.add(new BasicNameValuePair("reason", "0"));
			nameValuePairs.add(new BasicNameValuePair("user", uid));

			String refreshUrl = "https://www.facebook.com/ajax/presence/reconnect.php";
			String responseString = FacebookUtils.httpPost(myHttpClient, refreshUrl, nameValuePairs);
			if(responseString != null) {
				try {
					return reconnectResponseParser(responseString);
				} catch (JSONException ejson) {
					Log.d("FacebookSession-sendReconnect()", "jsonexception : " + ejson.getMessage());
					ejson.printStackTrace();
				}
			} else {
				Log.d("FacebookSession-sendReconnect()", "ERROR : Got no response..");
			}
		} catch (Exception e) {
			if (serviceCallback != null) {
				Log.d("FacebookSession-sendReconnect()", "exception!! " + e.getMessage());
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
			}
		}

		return false;
	}
	/*
	 * Step 1;
	 */
	private void loginGetLoginPage() {
		// The page body is only logged; the call then chains into loginPostLoginPage. A failure
		// here skips the rest of the chain, but start still goes on to sendReconnect.
		try {
			final String response = FacebookUtils.httpGet(myHttpClient, "https://www.facebook.com/login.php");
			Log.d("FacebookSession-loginGetLoginPage()", "response : " + response);
			loginPostLoginPage();
		} catch (Exception e) {
			if (serviceCallback != null) {
				Log.d("FacebookSession-loginGetLoginPage()", "exception!! " + e.getMessage());
			}
		}
	}

	/*
	 * Step 2: Logging in
	 */
	private void loginPostLoginPage() {
		// Posts email and pass. getUserDetails then fills uid, post_form_id and fb_dtsg from the
		// body and the cookies, and loginGetHomePage continues the chain. A null body ends the
		// chain with only a log line.
		try {
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.AUTHENTICATING);
			
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("email", username));
			nameValuePairs.add(new BasicNameValuePair("pass", password));

			final String responseStr = FacebookUtils.httpPost(myHttpClient, "https://www.facebook.com/login.php", nameValuePairs);
			Log.d("FacebookSession-loginPost()", "POST LOGON COOKIES : ");
			// The cast needs FacebookUtils.initialise to have returned a DefaultHttpClient;
			// otherwise the ClassCastException ends the chain in the catch below.
			final List<Cookie> cookies = ((DefaultHttpClient) myHttpClient).getCookieStore().getCookies();
			if (responseStr != null) {
				getUserDetails(responseStr, cookies);
				loginGetHomePage();
			} else {
				Log.d("FacebookSession-loginPostLoginPage()", "ERROR : Got no response");
			}

		} catch (Exception e) {
			if (serviceCallback != null)
				Log.d("FacebookSession-loginPostLoginPage()", "exception!! " + e.getMessage());
		}
	}


	/*
	 * Step 3: Home page and chat settings
	 */
	private void loginGetHomePage() {
		try {
			// Body is only logged; loginPostSettings follows.
			final String response = FacebookUtils.httpGet(myHttpClient, "https://www.facebook.com/home.php");
			Log.d("FacebookSession-loginGetHomePage()", "response : " + response);
			loginPostSettings();
		} catch (Exception e) {
			if (serviceCallback != null) {
				Log.d("FacebookSession-loginGetHomePage()", "exception!! " + e.getMessage());
			}
		}
	}

	/**
	 * Scrapes the session fields and returns ERROR at the first one it cannot find; fields found
	 * before that stay set. With several c_user cookies, the last one wins.
	 */
	private int getUserDetails(String argResponse, List<Cookie> argCookies) {
		if (!argCookies.isEmpty()) {
			for (int i = 0; i < argCookies.size(); i++) {
				if (argCookies.get(i).getName().equals("c_user")) {
					uid = argCookies.get(i).getValue();
					Log.d("FacebookSession-getUserDetails()", "c_user : " + uid);
				}
			}
		} else {
			Log.d("FacebookTest-getUserDetails()", "NO COOKIES");
			return ERROR;
		}

		// Get post_form_id
		final String postFormIDPrefix = "<input type=\"hidden\" id=\"post_form_id\" name=\"post_form_id\" value=\"";
		// indexOf gives -1 when the prefix is absent, so begin becomes prefix length minus one,
		// and the check below catches that. When the prefix is found at index p, begin is p plus
		// the prefix length.
		final int formIdBeginPos = argResponse.indexOf(postFormIDPrefix) + postFormIDPrefix.length();

		if (formIdBeginPos < postFormIDPrefix.length()) {
			Log.d("FacebookTest-getUserDetails()", "Error : Can't find post_form_id");
			return ERROR;
		}
		// Takes exactly 32 characters after the prefix. If the body ends sooner, substring throws
		// StringIndexOutOfBoundsException, which loginPostLoginPage's catch handles.
		post_form_id = argResponse.substring(formIdBeginPos, formIdBeginPos + 32);

		Log.d("FacebookTest-getUserDetails()", "post_form_id : " + post_form_id);

		// Get fb_dtsg
		final String fb_dtsgPrefix = "fb_dtsg:\"";
		// Same check as above: fb_dtsg:" is 9 characters, so a miss gives 8, which is below 9.
		final int fb_dtsgBeginPos = argResponse.indexOf(fb_dtsgPrefix) + fb_dtsgPrefix.length();
		if (fb_dtsgBeginPos < fb_dtsgPrefix.length()) {
			Log.d("FacebookSession-getUserDetails()", "Error : Can't find fb_dtsg");
			return ERROR;
		}
		// Takes a fixed five characters after the prefix.
		fb_dtsg = argResponse.substring(fb_dtsgBeginPos, fb_dtsgBeginPos + 5);
		Log.d("FacebookSession-getUserDetails()", "fb_dtsg : " + fb_dtsg);
        
		return SUCCESS;
	}

	/**
	 * Called once by start and then every 60 seconds by buddyListRequester. Posts uid and both
	 * tokens and hands the body to buddylistParser. On any failure it only logs, and the stored
	 * roster stays as it is.
	 */
	public void getBuddyList() {
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("user", uid));
		nvps.add(new BasicNameValuePair("popped_out", "true"));
		nvps.add(new BasicNameValuePair("force_render", "true"));
		nvps.add(new BasicNameValuePair("buddy_list", "1"));
		nvps.add(new BasicNameValuePair("__a", "1"));
		nvps.add(new BasicNameValuePair("post_form_id_source", "ASyncRequest"));
		nvps.add(new BasicNameValuePair("post_form_id", post_form_id));
        nvps.add(new BasicNameValuePair("fb_dtsg", fb_dtsg));
		try {
			final String responseStr = FacebookUtils.httpPost(myHttpClient, "https://www.facebook.com/ajax/chat/buddy_list.php", nvps);
			Log.d("FacebookTest-getBuddyList()", "responseStr : " + responseStr);
            if(responseStr != null) {
				buddylistParser(responseStr);
            } else {
                Log.d("FacebookSession-getBuddyList()", "ERROR : Got no response");
            }
		} catch (Exception e) {
            Log.d("FacebookSession-getBuddyList()", "exception!! " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Messages addressed to the user's own uid are dropped, and a null text is sent as empty.
	 * msg_id is a random value in 0..999999998 and client_time is the current epoch milliseconds.
	 * The reply is discarded; a transport failure reports NETWORK_FAILURE but leaves loginStatus
	 * and the threads running.
	 */
	public void postMessage(String argContactUid, String argMsg) throws JSONException {
		try{
			if(!argContactUid.equals(uid)) {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("msg_text", (argMsg==null) ? "" : argMsg));
				nvps.add(new BasicNameValuePair("msg_id", String.valueOf(new Random().nextInt(999999999))));
				nvps.add(new BasicNameValuePair("client_time", String.valueOf(new Date().getTime())));
				nvps.add(new BasicNameValuePair("to", argContactUid));
				nvps.add(new BasicNameValuePair("post_form_id", post_form_id));

				FacebookUtils.httpPost(myHttpClient, "https://www.facebook.com/ajax/chat/send.php", nvps);
			}
		}catch (Exception e) {
			if (serviceCallback != null) {
				Log.d("FacebookSession-postMessage()", "exception!! " + e.getMessage());
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
			}
		}
	}

	private String getMessageRequestingUrl(long argSeq, boolean argIsAvailable) {
		final String url = "http://0."+channel+".facebook.com/x/" + requestValue++ + "/" + argIsAvailable + "/p_" + uid + "=" + argSeq;
        Log.d("FacebookSession-getMessageRequestingUrl()", "request:" + url);
		return url;
	}

	/**
	 * One poll round. UnknownHostException and SocketException report NETWORK_FAILURE and clear
	 * loginStatus, which ends both loops. A JSONException is printed, and if it happened before
	 * seq changed, the next poll asks for the same seq. Other exceptions go up to the loop in
	 * start.
	 */
	private void keepRequesting() throws Exception {
		try{
            Log.d("FacebookSession-keepRequesting()", "seq : " + seq);
            final String msgResponseBody = FacebookUtils.httpGet(myHttpClient, getMessageRequestingUrl(seq, isAvailable));
            Log.d("FacebookSession-keepRequesting()", "msgResponseBody : " + msgResponseBody);
            messageRequestResultParser(msgResponseBody);
		} catch(JSONException e) {
			e.printStackTrace();
		} catch(UnknownHostException unknownHost) {
			unknownHost.printStackTrace();
			if(serviceCallback != null) {
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
				loginStatus = false;
			}
		} catch(SocketException socketException) {
			socketException.printStackTrace();
			if(serviceCallback != null) {
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
				loginStatus = false;
			}
		}
	}

	private void buddylistParser(String argResponse) throws JSONException {
        if (argResponse == null)
            return;

        // Replies begin with this loop statement; it is cut off so the rest parses as a JSON
        // object.
        String prefixToBeRemoved = "for (;;);";
        if (argResponse.startsWith(prefixToBeRemoved))
        	argResponse = argResponse.substring(prefixToBeRemoved.length());

        final JSONObject respObjs = new JSONObject(argResponse);

        if(respObjs.get("error") == null)
        	return;

        // Only an error code of 0 carries a buddy list
        if(respObjs.getInt("error") != 0)
        	return;
        
        JSONObject payload, buddyList;
        try {
    		// A payload or buddy_list of another JSON type fails the cast and is printed, and the
    		// roster is left unchanged.
    		payload = (JSONObject) respObjs.get("payload");
    		if(payload == null) {
    			return;
    		} else {
    			buddyList = (JSONObject) payload.get("buddy_list");
    			if(buddyList != null) {
    				updateBuddyList(buddyList);
                }
    		}
        } catch(ClassCastException cce) {
        	cce.printStackTrace();
        }
        
	}

	/**
	 * Returns true only when error is 0 and the payload has a host, which becomes channel. A
	 * non-zero error counts as the session being refused. In a running session, the user is told
	 * they logged in from elsewhere. During the first login, loginStatus is still false, so the
	 * session logs out with INVALID_USERNAME_PASSWORD.
	 */
	private boolean reconnectResponseParser(String argResponse) throws JSONException {
        if (argResponse == null)
            return false;

        String prefixToBeRemoved = "for (;;);";
        if (argResponse.startsWith(prefixToBeRemoved))
        	argResponse = argResponse.substring(prefixToBeRemoved.length());

        final JSONObject respObjs = new JSONObject(argResponse);

        if(respObjs.get("error") == null) {
        	return false;
        }
        
        JSONObject payload;
        try {
        	if(respObjs.getInt("error") == ERROR) {
        		payload = (JSONObject) respObjs.get("payload");
        		if(payload != null && payload.getString("host") != null) {
        			channel = payload.getString("host");
                	Log.d("FacebookSession-reconnectResponseParser()", "channel : " + channel);
            		return true;
        		}
        	} else {
        		if(loginStatus) {
        			serviceCallback.userLogout(rowid, jid, jid + " " + ProtocolConstants.LoginStateString.LOGGED_IN_FROM_ANOTHER_SERVICE);
        		} else {
        			logout(ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD);
        		}
        	}
        } catch(ClassCastException cce) {
        	cce.printStackTrace();
        }
	return false;
	}

	/**
	 * Dispatches on the reply's t field. msg carries events; refresh and fullReload move seq and
	 * renew the channel through sendReconnect; continue changes nothing, so the next poll repeats
	 * the seq. Returns early once loginStatus is false, so a reply that arrives after logout is
	 * dropped.
	 */
	public void messageRequestResultParser(String response) throws JSONException {
        if (response == null || !loginStatus) {
        	Log.d("FacebookSession-messageRequestResultParser()", "no response or not logged in");
        	return;
        }

        String prefixToBeRemoved = "for (;;);";
        if (response.startsWith(prefixToBeRemoved))
        	response = response.substring(prefixToBeRemoved.length());

        final JSONObject respObjs = new JSONObject(response);

        if(respObjs.get("t") != null) {
        	if(((String)respObjs.get("t")).equals("msg")) {
        		JSONArray ms = (JSONArray) respObjs.get("ms");
        		for(int index=0; index<ms.length(); index++) {
            		final JSONObject msg = ms.getJSONObject(index);
            		Log.d("FacebookSession-messageRequestResultParser()", "msg : " + msg);
                	if(msg.has("from")) {
                		final String sender = msg.getString("from");
                		// Skips events from the user's own uid, which echo the user's sent
                		// messages, and events from ids missing in rosterMap.
                		if(!sender.equals(uid)) {
                    		final Integer contactRowIdObj;
                    		synchronized(rosterMap) {
                    			contactRowIdObj = rosterMap.get(sender);
                    		}
                    		if(contactRowIdObj == null) {
                    			Log.d("FacebookSession-messageRequestResultParser()", "unknown sender : " + sender);
                    			continue;
                    		}
                    		int contactRowId = contactRowIdObj;
                			// st 0 and 1 set typingstatus to 0 and 1. Any other st leaves
                			// typingValue empty, and it is still passed to updateRoster.
                			if(msg.get("type").equals("typ")) { // Someone is typing
                				final int typingStatus = msg.getInt("st");
                            	ContentValues typingValue = new ContentValues();
                            	switch(typingStatus) {
                            	case 0: //Not typing anymore
                            		typingValue.put("typingstatus", (byte) 0);
                            		break;
                            	case 1: // Is typing..
                            		typingValue.put("typingstatus", (byte) 1);
                            		break;
                            	default: break;
                            	}
                            	serviceCallback.updateRoster(contactRowId, typingValue);
                			} else if(msg.get("type").equals("msg")) {
    	            			Log.d("FacebookSession-messageRequestResultParser()", "rowId : " + rowid);
    	            			// The text comes from msg.text. It is stored with isbyuser false,
    	            			// the local receive time and the same service code that
    	            			// updateBuddyList writes.
    	            			final JSONObject msgContent = (JSONObject) msg.get("msg");
                            	final String message = (String)msgContent.get("text");
                    			final ContentValues messageValues = new ContentValues();
                    			messageValues.put("userid", jid);
                    			messageValues.put("isbyuser", false);
                    			messageValues.put("messagebody", message);
                    			messageValues.put("contactjid", sender);
                    			messageValues.put("time", System.currentTimeMillis());
                    			messageValues.put("userservice", (byte) 8);
                    			serviceCallback.messageReceived(contactRowId, messageValues, rowid);
                			}
                		} else {
                			Log.d("FacebookSession-messageRequestResultParser()", "response after sending message. IGNORING!");
                		}
                	} else {
                		Log.d("FacebookSession-messageRequestResultParser()", "no from.. some other message type..");
                	}
        		}
            	// seq moves by one per msg reply, not per event: a reply carrying three events
            	// takes seq from 5 to 6.
            	seq++;
        	} else if(((String)respObjs.get("t")).equals("refresh")) {
        		Log.d("FacebookSession-messageRequestResultParser()", "REFRESH");
        		if(respObjs.has("seq")) {
        			Log.d("FacebookSession-messageRequestResultParser()", "new seq : " + respObjs.get("seq"));
        			// The server's seq replaces the local one before reconnecting, so the next
        			// poll starts from it on the renewed channel host.
        			seq = respObjs.getInt("seq");
        		}
        		sendReconnect();
        	} else if(((String)respObjs.get("t")).equals("continue")) {
        		// Nothing changes here; the next poll reuses the same seq.
        		Log.d("FacebookSession-messageRequestResultParser()", "CONTINUE");
        		
        	} else if(((String)respObjs.get("t")).equals("fullReload")) {
        		Log.d("FacebookSession-messageRequestResultParser()", "fullReload");
        		if(respObjs.has("seq")) {
        			Log.d("FacebookSession-messageRequestResultParser()", "new seq : " + respObjs.get("seq"));
        			seq = respObjs.getInt("seq");
        		}
        		sendReconnect();
        		
        	} else {
        		Log.d("FacebookSession-messageRequestResultParser()", "ERROR : Unknown type : " + (String)respObjs.get("t"));
        	}
        }
	}

	@Override
	public void acceptAdd(RosterValue argRosterValue) {
		
	}

	@Override
	public void acceptConferenceRequest(String argConferenceID) {
		return;// no conference
		
	}

	@Override
	public void addContact(RosterValue argRosterValue) {
		
	}

	@Override
	public void blockContact(RosterValue argRosterValue) {
		
	}

	@Override
	public void closeMessage(String argContact) {
		
	}

	@Override
	public void deleteContact(String argGroup, String argContact, int argNetwork) {
		
	}

	@Override
	public void denyAdd(String argContact, String argReason, int argNetwork) {
		
	}

	@Override
	public void denyConferenceRequest(String argConferenceID, String argContacts) {
		return;// no conference
		
	}

	@Override
	public void editContact(RosterValue argRosterValue) {
		
	}

	@Override
	public void getConferenceContacts(String argConferenceId) {
		return;// no conference
		
	}

	@Override
	public void logout(String argLoginState) {
		// The flags are cleared before stopThread interrupts the threads, so the buddy thread,
		// woken from its sleep, reads false and exits.
		loginStatus = false;
		isAvailable = false;
		serviceCallback.setLoginState(rowid, argLoginState);
		stopThread();
	}

	@Override
	public void sendAdditionalInvitation(String argConferenceID,
			String[] argAdditionalContactsInvited) {
		return;// no conference
		
	}

	@Override
	public String sendConferenceInvitation(String[] argContact) {
		return null;// no conference
	}

	@Override
	public void sendConferenceLogoff(String argConferenceID) {
		return;// no conference
		
	}

	@Override
	public void sendConferenceMessage(String argConferenceID, String argMessage) {
		return;// no conference
		
	}

	@Override
	public void sendLocation(String argToContact, byte argBuddyService) {
		return; // unsupported		
	}

	@Override
	public void sendMessage(RosterValue argRosterValue, String argMsg) {
        // contactjid holds the Facebook user id, because updateBuddyList stores each
        // nowAvailableList key there.
        Log.d("FacebookSession-sendMessage()", "argRosterValue : " + argRosterValue);
		try {
			postMessage(argRosterValue.contactjid, argMsg);
		} catch (Exception e) {
            Log.d("FacebookSession-sendMessage()", "exception!! " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void sendPresence(int argPresenceStatus, String argStrMsg) {
		
	}

	@Override
	public void sendTypingNotification(RosterValue argRosterValue,
			int argTypingStatus) {
		
	}

	@Override
	public void startLogin() throws Exception {
		// Removes the stored roster rows for this account, then runs start on a new thread so the
		// caller returns before any network I/O.
		serviceCallback.deleteRosterForAccount(jid, 8);
		final Thread loginThread = new Thread(new Runnable() {
			public void run() {
				start(password);
			}
		});
		loginThread.start();
	}

	@Override
	public void unBlockContact(String argGroup, String argContact, int argNetwork) {
		
	}

	@Override
	public String getProfileImage() {
		return null;
	}

	private void stopThread() {
		// The interrupt cuts the buddy thread's 60 second sleep short. Both loops actually stop on
		// loginStatus, which logout clears before calling this. Nulling the fields makes a second
		// call do nothing.
		Log.d("YSession-stopThread()", "Finished");
		if(msgRequester != null) {
			msgRequester.interrupt();
			msgRequester = null;
		}
		if(buddyListRequester != null) {
			buddyListRequester.interrupt();
			buddyListRequester = null;
		}
	}
	
	/**
	 * Rebuilds the roster from one buddy_list object, keeping only users in nowAvailableList. New
	 * ones are stored through addRoster, and every rosterMap entry missing from this list is
	 * removed. A contact who goes offline is therefore deleted from the roster until a later fetch
	 * lists them again.
	 */
	public void updateBuddyList(JSONObject argBuddyList) throws JSONException {
		final ArrayList<String> newBuddies = new ArrayList<String>();
		final ArrayList<ContentValues> contentValueList = new ArrayList<ContentValues>();
		final HashMap<String, Integer> tempRosterMap = new HashMap<String, Integer>();

		// Group - name map
		JSONObject flData = (JSONObject) argBuddyList.get("flData");
		Iterator<String> flDataIterator = flData.keys();
		while(flDataIterator.hasNext()){
			String key = flDataIterator.next();
			JSONObject group = (JSONObject) flData.get(key);
			final String groupName = group.getString("n");
			groupMap.put(key, groupName);
		}
		
		JSONObject nowAvailableList = (JSONObject) argBuddyList.get("nowAvailableList");
		JSONObject userInfos = (JSONObject) argBuddyList.get("userInfos");
		if(nowAvailableList != null) {
			Iterator<String> it = nowAvailableList.keys();
			while(it.hasNext()){
				String key = it.next();
				Log.d("FacebookSession-updateBuddyList()", "userID : " + key);
				JSONObject groupUser = (JSONObject) nowAvailableList.get(key);
				String groupUserName = "Default";
				if(groupUser.has("fl")) {
					final String groupsUserIsIn = groupUser.getString("fl");
					Log.d("FacebookSession-updateBuddyList()", "groupsUserIsIn : " + groupsUserIsIn);
					// For fl ["12","34"] the first comma is at 5, so substring(2, 4) gives 12. For
					// ["12"] the length is 6, and substring(2, 4) gives 12 as well.
					if(groupsUserIsIn.contains(",")) {
						groupUserName = groupsUserIsIn.substring(2, groupsUserIsIn.indexOf(",") - 1);
					} else {
						groupUserName = groupsUserIsIn.substring(2, groupsUserIsIn.length() - 2);
					}
				}
				Log.d("FacebookSession-updateBuddyList()", "groupUserName : " + groupUserName);
				JSONObject user = (JSONObject) userInfos.get(key);
				Log.d("FacebookSession-updateBuddyList()", "user : " + user);
				final String alias = user.getString("name");
				final String contactName = key;
				newBuddies.add(contactName);
				final int contactService = 8;
	            final ContentValues values = new ContentValues();
	            values.put("contactjid", contactName);
	            values.put("contactalias", alias);
	            values.put("contactservice", contactService);
	            values.put("state", 127);
	            values.put("blocked", (byte) 2);
	            values.put("presencecode", (byte) 1);
	            values.put("statusmsg", ProtocolConstants.PresenceState.AVAILABLE_STR);
	            values.put("userid", jid);
	            values.put("userservice", (byte) 8);
	            // Looks up the group key parsed from fl; a contact without fl gets Default.
	            values.put("groupname", groupMap.get(groupUserName));
	            values.put("chatstate", (byte) 127);
	            values.put("conferencestate", (byte) 0);
	            values.put("md5image", "");
	            values.put("typingstatus", (byte) 0);

	            // tempRosterMap skips an id that appears twice in one reply. Contacts already in
	            // rosterMap are not added again and keep their row ids.
	            if(!rosterMap.containsKey(contactName) && !tempRosterMap.containsKey(contactName)) {
		            contentValueList.add(values);
		            tempRosterMap.put(contactName, 0);
	            }
			}
            // addRoster returns the contact id to row id pairs for the rows just stored. They are
            // merged under the lock so the poll thread finds new contacts at once.
            final HashMap<String, Integer> addRosterRowIds = serviceCallback.addRoster(contentValueList);
            synchronized(rosterMap) {
            rosterMap.putAll(addRosterRowIds);
            
            Iterator<String> iterator = rosterMap.keySet().iterator();
            while (iterator.hasNext()) {
            	final String currentContact = iterator.next();
            	if (!newBuddies.contains(currentContact)) {
            		// This local rowid is the contact's row id from rosterMap, not the session's
            		// rowid field. Removing through the iterator keeps the keySet iteration valid.
            		final int rowid = rosterMap.get(currentContact);
            		iterator.remove();
                    serviceCallback.removeContact(rowid);
                }
        	}
            }
		}
	}
}
