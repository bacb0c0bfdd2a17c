/*
 * Runs one chat account over a binary key/value packet protocol on a TCP socket. It also makes
 * plain HTTP calls to an address-book host to read and write contact aliases. startLogin moves
 * login to a background thread, which authenticates, handles the first two replies itself, and
 * then starts a reader thread (run) and a ping thread. The reader passes each packet to
 * handlePackets, whose handlers turn packet keys into ContentValues for IMServiceCallback. Public
 * methods build bodies and write them through sendPacket. rosterMap, pendingOutList, sessionid and
 * flagStart are shared between the reader thread and calling threads.
 */
package com.raltelin.androidim.freelite.protocol.yahoo;

import android.content.ContentValues;

import com.raltelin.androidim.freelite.controller.IMServiceCallback;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.protocol.MunduSession;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.HttpsConnect;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.MunduLocationLocator;
import com.raltelin.androidim.freelite.util.MunduLocationParser;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class YSession extends MunduSession implements Runnable {
	/**
	 * login tries host, host_a, host_c, host_d and host_f in this order, all on port 5050. It
	 * moves to the next host only when the previous connection attempt throws an IOException.
	 */
	private static String host = "scs.msg.yahoo.com";
	private static String host_a = "scsa.msg.yahoo.com";
	private static String host_c = "scsc.msg.yahoo.com";
	private static String host_d = "scsd.msg.yahoo.com";
	private static String host_f = "scsf.msg.yahoo.com";

	/**
	 * These constants are used only by retrieveContactAlias (the GET line) and sendContactAlias
	 * (the POST line). Each header line ends with YAHOO_END, and one more YAHOO_END on its own
	 * closes the header block before any body.
	 */
	private static final String YAHOO_HOST = "address.yahoo.com";
	private static final int YAHOO_PORT = 80;
	private static final String YAHOO_HTTP_REQUEST = "GET /yab/us?v=XM&prog=ymsgr&.intl=us&diffs=1&t=0&tags=short&rt=0&prog-ver=7,0,0,437& HTTP/1.1\r\n";
	private static final String YAHOO_HTTP_POST = "POST /yab/us?v=XM&prog=ymsgr&.intl=us&sync=1&tags=short&noclear=1& HTTP/1.1\r\n";
	private static final String YAHOO_BODY_AGENT = "User-Agent: Mozilla/4.01 [en] (Win95; I)\r\n";
	private static final String CLIENT_VERSION = "9.0.0.922";
	private static final String YAHOO_BODY_HOST = "Host: address.yahoo.com\r\n";
	private static final String YAHOO_BODY_CACHE = "Cache-Control: no-cache\r\n";
	private static final String YAHOO_END = "\r\n";
	
	/**
	 * Service codes go into the service field of each frame written by sendPacket and are matched
	 * in handlePackets. SERVICE_AUTH and SERVICE_AUTHRESP are exchanged only inside login, before
	 * the reader thread exists.
	 */
	private static final int SERVICE_AUTH = 0x57;
	private static final int SERVICE_AUTHRESP = 0x54;
	private static final int SERVICE_LOGON = 1;
	private static final int SERVICE_LOGOFF = 2;
	private static final int SERVICE_LIST = 0x55;
	private static final int SERVICE_FRIENDADD = 0x83;
	private static final int SERVICE_FRIENDREMOVE = 0x84;
	private static final int SERVICE_PING = 0x12;
	private static final int SERVICE_ROSTER = 0xD6;
	private static final int SERVICE_NOTIFY_TYPING = 0x4B;
	private static final int SERVICE_PRESENCEREC = 0xC6;
	private static final int SERVICE_PRESENCERECOFFLINE = 0xc5;
	private static final int SERVICE_STEALTHSESSION = 0xba;
	private static final int SERVICE_PRESENCE = 0xF0;
	private static final int SERVICE_BUDDYLIST = 0xF1;
	private static final int SERVICE_MESSAGE = 6;
	private static final int SERVICE_CONTACTIGNORE = 0x85;
	private static final int SERVICE_CONFINVITE = 24;
	private static final int SERVICE_CONFADDINVITE = 28;
	private static final int SERVICE_CONFMSG = 29;
	private static final int SERVICE_CONFLOGON = 25;
	private static final int SERVICE_CONFDECLINE = 26;
	private static final int SERVICE_CONFLOGOFF = 27;
	private static final int SERVICE_CHANGE_GROUP = 0xE7;
	
	
	/**
	 * getPresenceStatus maps the caller's presence codes onto these values, and sendPresence sends
	 * the result under key 10. STATUS_OFFLINE is put in the frame's status field by sendMessage
	 * when the contact's presence code is 127.
	 */
	private static final int STATUS_BRB = 1;
	private static final int STATUS_BUSY = 2;
	private static final int STATUS_CUSTOM = 99;
	private static final int STATUS_NOTINOFFICE = 5;
	private static final int STATUS_NOT_AT_DESK = 4;
	private static final int STATUS_ON_THE_PHONE = 6;
	private static final int STATUS_STEPPED_OUT = 9;
	private static final int STATUS_NOTIFY = 22;
	private static final int STATUS_AVAILABLE = 0;
	private static final int STATUS_OFFLINE = 0x5a55aa56;
  
	private static final int STATUS_MSN_OFFLINE = -1;

    /**
     * These fixed eight bytes open every frame that sendPacket writes. The length, service, status
     * and session id follow them.
     */
    private static final byte[] header = {'Y', 'M', 'S', 'G', 0, 0x10, 0, 0 };
    
	private Thread thread = null;
	/**
	 * flagStart is the loop condition of both the reader thread and the Ping thread. stopThread
	 * clears it, and startThread sets it again before a new reader is started.
	 */
	private boolean flagStart = true;
    /**
     * The cookies are first set in login from the HTTPS result and can be replaced by
     * updateUserInfo. They are sent in the login packet and in both raw HTTP requests.
     */
    private String COOKIE_T;
    private String COOKIE_Y;
	
    /**
     * loginStatus becomes true only after the server answers the auth response with a SERVICE_LIST
     * packet. startThread, populateBuddy, run's error path and sendPacket's error path all test
     * it.
     */
    private boolean loginStatus = false;
    private YMSG9InputStream ins = null;
    private Socket socket = null;
    private String username = null;
    private String jid = null;
    private String FIRST_NAME;
    private String LAST_NAME;
    /**
     * sessionid is overwritten from every incoming packet in handlePackets and echoed in every
     * outgoing frame. login sends 0 because no packet has arrived yet.
     */
    private long sessionid;
    private DataOutputStream dos = null;
    /**
     * pendingOutList holds contact ids whose add request has not been settled yet. rosterUpdate
     * consults it to choose between auto-accepting, accepting and handling a denial. It is
     * synchronized because both the reader thread and calling threads change it.
     */
    private List<String> pendingOutList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * rosterMap maps a contact id to its roster row id. populateBuddy fills it from the rows that
     * addRoster creates, and addContact fills it before sending. Every incoming handler uses it to
     * find the row to update.
     */
    private Map<String, Integer> rosterMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    private String password;
    /**
     * rosterAliasId maps a contact id to the address-book entry id. parseXML fills it, and
     * sendContactAlias reads it into the id attribute of the alias update.
     */
    private HashMap<String, Integer> rosterAliasId = new HashMap<String, Integer>();
    /**
     * prevPresenceStatus records the last status passed to sendPresence, so that sendPresence can
     * tell when the session is entering or leaving status 5.
     */
    private int prevPresenceStatus; 
    private MunduLocationParser locationParser;
    
    /**
     * initialPresence and initialPresenceStatus are sent through the IM service once login has
     * started the reader thread.
     */
    byte initialPresence = 1;
    String initialPresenceStatus = "";
    private String denyMessage = "No, thank you.";
    private String inviteMessage = "Join My Conference...";
    
    /**
     * rosterList collects buddy-list packet bodies until populateBuddy gets the last packet of the
     * list. It is then reset to an empty array.
     */
    String[] rosterList = new String[0];
	
	@SuppressWarnings("static-access")
	public YSession(int argRowid, String argUserName, String argPassword, IMServiceCallback argCallback, byte argPresenceCode, String argStatusMsg) throws Exception{
		// The superclass keeps the row id, callback and starting presence. This constructor only
		// stores credentials and creates the location parser; no network work happens until
		// startLogin.
		super(argRowid, argCallback, argPresenceCode, argStatusMsg);
		initialPresence = argPresenceCode;
		initialPresenceStatus = argStatusMsg;
		this.jid = argUserName;
		prevPresenceStatus = 0;
		// When the id contains the substring tested here, username keeps only the part before the
		// first '@'. Otherwise the full id is used both as jid and as username.
		if(argUserName.indexOf("@yahoo") != -1){
			this.username = argUserName.split("@")[0];
		}else{
			username = jid;
		}
		
		this.password = argPassword;
		locationParser = new MunduLocationParser();
	}
	
	
	@Override
	public void startLogin() {
		// Delete rosters for this account
		serviceCallback.deleteRosterForAccount(jid, 1);
		// login does blocking socket and HTTPS work, so it runs on its own thread and startLogin
		// returns at once. Progress and failures are reported only through setLoginState.
		Thread loginThread = new Thread(	new Runnable() {
												public void run() {
													login(password);
												}
											});
		loginThread.start();
	}

	
	
	public void run() {
		try {
			// Clears any pending interrupt flag. The loop ends when flagStart is false or
			// readPacket throws; an exception while still logged in logs out with NETWORK_FAILURE.
			Thread.interrupted();
			while (flagStart) {
				// readPacket blocks until a packet arrives. When stopThread shuts down the socket,
				// this call throws, and that exception is what ends the loop.
				YMSG9Packet packet = ins.readPacket();
	
				if (packet == null) {
					continue;
				} else {
					handlePackets(packet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.info(strRowId+"Ysession-run() Logout-Network Failure");
			// If stopThread caused the exception, loginStatus is already false, so logout is not
			// run a second time.
			if(loginStatus) logout(ProtocolConstants.LoginStateString.NETWORK_FAILURE);
		}
		
	}
	
	/**
	 * This does nothing unless login has set loginStatus. Both threads it starts share flagStart,
	 * so one stopThread call ends both.
	 */
	public void startThread() throws UnknownHostException, IOException 	{
		if(loginStatus == true){
			thread = new Thread(this);
			flagStart = true;
            thread.start();
            Thread threadPing = new Thread(new Ping());
            threadPing.start();
        }
	}

	/**
	 * Sends an empty SERVICE_PING frame every 30 seconds with the latest sessionid. While logged
	 * in, a write failure makes sendPacket rethrow, which ends this loop. When not logged in,
	 * sendPacket drops the error and the loop runs until flagStart is false.
	 */
	class Ping implements Runnable {
		public void run() {
			try {
				while (flagStart) {
					PacketBodyBuffer body = new PacketBodyBuffer();
					sendPacket(body, SERVICE_PING, 0, sessionid, dos);
					Thread.sleep(30000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("YSession-Ping", "Thread Stop. Connection Close");
		}
	}

	public void stopThread(){ 
	// The flags are cleared before the socket closes. That way the reader's resulting exception
	// skips logout, and Ping leaves its loop after its next sleep.
	flagStart=false;
	loginStatus = false;
		if(socket!=null)
		{
			try {
				// Shutting down input unblocks the reader thread's pending readPacket.
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
				ins.close();
				dos.flush();
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        Log.d("YSession-stopThread()","Finished");            
        // Destroy the object
        thread= null;
	}
	
	public void sendTypingNotification(RosterValue argRosterValue, int argTypingStatus){
		// Both branches build the same body and differ only in key 13, which is "1" for typing
		// started and "0" for typing stopped.
		if(argTypingStatus == 1){
			PacketBodyBuffer body = new PacketBodyBuffer();
			body.addElement("49", "TYPING");
			body.addElement("1", username);
			body.addElement("14", " ");
			body.addElement("13", "1");
			body.addElement("5", argRosterValue.contactjid);
			if(argRosterValue.contactservice == 2){
				body.addElement("241", "2");
			}
			try {
				sendPacket(body, SERVICE_NOTIFY_TYPING, STATUS_NOTIFY, sessionid, dos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			PacketBodyBuffer body = new PacketBodyBuffer();
			body.addElement("49", "TYPING");
			body.addElement("1", username);
			body.addElement("14", " ");
			body.addElement("13", "0");
			body.addElement("5", argRosterValue.contactjid);
			if(argRosterValue.contactservice == 2){
				body.addElement("241", "2");
			}
			try {
				sendPacket(body, SERVICE_NOTIFY_TYPING, STATUS_NOTIFY, sessionid, dos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * The message goes out as SERVICE_MESSAGE. Afterwards a typing-stopped notification is always
	 * sent. Any failure, including one from the notification, is logged and swallowed.
	 */
	public void sendMessage(RosterValue argRosterValue, String argMsg) {
		Log.d("YSession-sendMessage()",argRosterValue.contactjid+" message "+argMsg);
        try {
        	PacketBodyBuffer body = new PacketBodyBuffer();
            body.addElement("1", username);
            body.addElement("5", argRosterValue.contactjid);
            body.addElement("14", argMsg);
            long status = 0;
            if(argRosterValue.contactservice == 2){
            	body.addElement("241", "2");
            }
            // 127 is the presence code that populateBuddy and contactLogout store for offline
            // contacts. For such a contact, extra keys are added and the frame status becomes
            // STATUS_OFFLINE instead of 0.
            if(argRosterValue.contactPresencecode == 127){
	    		body.addElement("97", "1");
	    		body.addElement("63", ";0");
	    		body.addElement("64", "0");
	    		body.addElement("206", "0");
	    		status = STATUS_OFFLINE;
            }
			sendPacket(body, SERVICE_MESSAGE, status, sessionid, dos);
			sendTypingNotification(argRosterValue, 0);
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.info("YSession-sendMessage() "+e);

		}
	}

	public void closeMessage(String argContact) {
		
	}
	
	/**
	 * This method sends status changes with an extra step when entering or leaving status 5.
	 * Example: from status 1 to 5, two frames go out (SERVICE_PRESENCERECOFFLINE with 13=2, then
	 * SERVICE_STEALTHSESSION) and no status frame follows. From 5 to 2 with an empty message, a
	 * frame with 13=1 goes out, then a SERVICE_PRESENCEREC frame with key 10 =
	 * getPresenceStatus(2) = 2.
	 */
	public void sendPresence(int argPresenceStatus, String argStrMsg){
		Log.d("YSession-sendPresence()", "strmsg : "+argStrMsg+" presencestatus : "+argPresenceStatus);
		if(prevPresenceStatus != STATUS_NOTINOFFICE && argPresenceStatus == STATUS_NOTINOFFICE){
			Log.d("YSession-sendPresence()", "this should set from some other state 2 invisible state");
			PacketBodyBuffer body = new PacketBodyBuffer();
			PacketBodyBuffer bodyOffline = new PacketBodyBuffer();
			body.addElement("13","2");
			bodyOffline.addElement("1",username);
			bodyOffline.addElement("31", "3");
			bodyOffline.addElement("13", "1");
			try {
				sendPacket(body, SERVICE_PRESENCERECOFFLINE, 0, sessionid, dos);
				sendPacket(bodyOffline, SERVICE_STEALTHSESSION, 0, sessionid, dos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else if(prevPresenceStatus == STATUS_NOTINOFFICE && argPresenceStatus != STATUS_NOTINOFFICE){
			Log.d("YSession-sendPresence()", "this should go from invisible state 2 some other state");
			PacketBodyBuffer bodyOnline = new PacketBodyBuffer();
			bodyOnline.addElement("13","1");
			try {
				sendPacket(bodyOnline, SERVICE_PRESENCERECOFFLINE, 0, sessionid, dos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Status 5 never sends a SERVICE_PRESENCEREC frame, so getPresenceStatus is not reached
		// with 5 from here.
		if(argPresenceStatus != STATUS_NOTINOFFICE){
			try {
				PacketBodyBuffer body = new PacketBodyBuffer();
				// A non-empty message always uses code "99" in key 10, with the text in key 19.
				// Key 47 is "1" only for statuses 2 and 3.
				if(argStrMsg != null && argStrMsg.length() != 0){
					body.addElement("10", "99");
					body.addElement("19", argStrMsg);
					if(argPresenceStatus == 3 || argPresenceStatus == 2){
						body.addElement("47", "1");
					}else{
						body.addElement("47", "0");
					}
					body.addElement("187", "0");
				}else{
					body.addElement("10", String.valueOf(getPresenceStatus(argPresenceStatus)));
				}
				body.addElement("97", "1");
				sendPacket(body, SERVICE_PRESENCEREC, 0, sessionid, dos);
			} catch (Exception e) {
				e.printStackTrace();
				LogWriter.info("YSession-sendPresence() "+e);
	
			}
		}
		// This is updated even when a send failed, so the next call compares against the status
		// that was requested.
		prevPresenceStatus = argPresenceStatus;
	}
	
	/**
	 * The contact is recorded as pending and mapped before the packet goes out, since the reader
	 * thread may get the answer before the alias request is written.
	 */
	public void addContact(RosterValue argRosterValue){
        try {
			pendingOutList.add(argRosterValue.contactjid);
			rosterMap.put(argRosterValue.contactjid, argRosterValue.rosterRowId);
        	PacketBodyBuffer body = new PacketBodyBuffer();
            body.addElement("14", "Add Me");
            body.addElement("65", argRosterValue.contactGroup);
            body.addElement("97", "1");
            // FIRST_NAME and LAST_NAME come from the last SERVICE_LIST packet, through
            // updateUserInfo.
            body.addElement("216",FIRST_NAME);
            body.addElement("254",LAST_NAME);
            body.addElement("1", username);
            body.addElement("302", "319");
            body.addElement("300", "319");                  
            body.addElement("7", argRosterValue.contactjid);
            if(argRosterValue.contactservice == 2){
            	body.addElement("241","2");
            }
            body.addElement("301", "319");
            body.addElement("303", "319");
            sendPacket(body, SERVICE_FRIENDADD, 0, sessionid, dos);
            // The alias is posted over a separate HTTP connection after the add frame. If it
            // throws, the contact stays pending and mapped, and the add frame has already been
            // sent.
            sendContactAlias(argRosterValue.contactjid, argRosterValue.contactalias);
            
			Log.d("YSession-addContact()", "[PENDING-LIST] "+pendingOutList);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.info("YSession-addContact() "+e);

		}
	}
	
	public void deleteContact(String argGroup, String argContact, int argNetwork){ 
        try {
        	// The contact is unmapped first, so incoming presence or typing packets for it no
        	// longer find a roster row.
        	rosterMap.remove(argContact);
  	  
        	PacketBodyBuffer ignoreBody = new PacketBodyBuffer();
        	ignoreBody.addElement("1", username);
        	ignoreBody.addElement("13", "2");
    		ignoreBody.addElement("302", "319");
    		ignoreBody.addElement("300", "319");                  
    		ignoreBody.addElement("7", argContact);
    		if(argNetwork == 2){
            	ignoreBody.addElement("241","2");
            }
    		ignoreBody.addElement("301", "319");
    		ignoreBody.addElement("303", "319");
    		// An ignore frame with key 13 "2" goes out before the removal frame, which also
    		// carries the group name.
    		sendPacket(ignoreBody, SERVICE_CONTACTIGNORE, 0, sessionid, dos);
    		
        	PacketBodyBuffer body = new PacketBodyBuffer();
        	body.addElement("65", argGroup);
			body.addElement("1", username);
			body.addElement("7", argContact);
			if(argNetwork == 2){
            	body.addElement("241","2");
            }
			Log.d("YSession-deleteContact()", "body : "+body);
			sendPacket(body, SERVICE_FRIENDREMOVE, 0, sessionid, dos);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.info("YSession-deleteContact() "+e);

		}
	}
	
	
	/**
	 * Every incoming packet is dispatched here. Service codes without a case are dropped without
	 * any action.
	 */
	public void handlePackets(YMSG9Packet packet){
		// Taking sessionid from every packet keeps outgoing frames on the session id the server
		// used most recently.
		sessionid = packet.sessionId;
		Log.d("YSession-handlePackets()", "service "+packet.service);
		switch(packet.service) {
		case SERVICE_AUTH :
			break;
		case SERVICE_AUTHRESP :
			break;
		case SERVICE_LOGON :
			updatePresence(packet);
			break;
		case SERVICE_LOGOFF :
			contactLogout(packet);
			break;
		case SERVICE_LIST :
			updateUserInfo(packet);
			break;
		case SERVICE_PING :
			break;
		case SERVICE_ROSTER : 
			rosterUpdate(packet);
			break;
		case SERVICE_NOTIFY_TYPING :
			receiveTypingNotification(packet);
			break;
		case SERVICE_PRESENCEREC : 
			updatePresence(packet);
			break;
		case SERVICE_MESSAGE : 
			messageReceived(packet);
			break;
		case SERVICE_PRESENCE : 
			initialPresenceReceived(packet);
			break;
		case SERVICE_BUDDYLIST : 
			populateBuddy(packet);
			break;
		case SERVICE_CONFINVITE :
			receivedConferenceInvitation(packet);
			break;
		case SERVICE_CONFADDINVITE :
			conferenceAdditionalInvitationReceived(packet);
			break;
		case SERVICE_CONFLOGON :
			acceptConference(packet);
			break;
		case SERVICE_CONFMSG :
			conferenceMessageReceived(packet);
			break;
		case SERVICE_CONFLOGOFF :
			leaveConference(packet);
			break;
		case SERVICE_CONFDECLINE :
			conferenceDeclineReceived(packet);
		}
	}
	
	private void receiveTypingNotification(YMSG9Packet argPacket){
		// The handler acts only when key 5 names this user and the sender in key 4 is in
		// rosterMap. Key 13 must parse as an integer: 1 stores typingstatus 1, and any other value
		// stores 0.
		if(username.equals(argPacket.getValue("5")) == true){
			String contactName = argPacket.getValue("4");
			if(rosterMap.containsKey(contactName)){
				int typingStatus = Integer.valueOf(argPacket.getValue("13"));
				int contactRowId = rosterMap.get(contactName);
				ContentValues values = new ContentValues();
				if(typingStatus == 1){ 
					Log.d("YSession-receiveTypingNotification()", "received typing from  "+contactName+"......");
					values.put("typingstatus", Byte.valueOf((byte)1));
					serviceCallback.updateRoster(contactRowId, values);
				}else {
					Log.d("YSession-receiveTypingNotification()", "contact "+contactName+"stopped typing....");
					values.put("typingstatus", Byte.valueOf((byte)0));
					serviceCallback.updateRoster(contactRowId, values);
				}
			}
		}
	}
	
	private void conferenceDeclineReceived(YMSG9Packet argPacket){
		// Only packets whose key 1 equals username are used. A notice naming the decliner (key 54)
		// is posted into the conference (key 57), and then that contact's row for the conference
		// is removed.
		if(username.equals(argPacket.getValue("1")) == true){
			String contact = argPacket.getValue("54");
			String conferenceID = argPacket.getValue("57");
			
			ContentValues values = new ContentValues();      
			values.put("userservice", Byte.valueOf((byte)1));
			values.put("messagebody", contact +ProtocolConstants.CONFERENCE_DENIED_MSG);
			values.put("time", Long.valueOf(System.currentTimeMillis()));
			values.put("conferenceid", conferenceID);
			serviceCallback.conferenceMessageReceived(values, rowid);
			
			values = new ContentValues();
			// Quotes are doubled so that the values stay inside their SQL literals
			String where = "contactjid='"+String.valueOf(contact).replace("'", "''")+"' AND "+"CONFERENCEID='"+String.valueOf(conferenceID).replace("'", "''")+"'";
			serviceCallback.removeFromActiveConference(where);
		}
	}
	
	private void conferenceMessageReceived(YMSG9Packet argPacket){
		// Packets addressed to this user are posted as incoming conference messages from the
		// sender in key 3. The text in key 14 is passed through parseMessageFormatting first.
		if(username.equals(argPacket.getValue("1")) == true){
			String conferenceID = argPacket.getValue("57");
			String contact = argPacket.getValue("3");
			String msg = argPacket.getValue("14");
			String finalMessage = parseMessageFormatting(msg);
				
			ContentValues values = new ContentValues();
			values.put("userservice", Byte.valueOf((byte)1));
			values.put("userid",jid );
			values.put("isbyuser", Boolean.valueOf(false));
			values.put("contactjid", contact);
			values.put("messagebody", finalMessage);
			values.put("time", Long.valueOf(System.currentTimeMillis()));
			values.put("conferenceid", conferenceID);
			
			serviceCallback.conferenceMessageReceived(values, rowid);
		}
	}
	
	private void receivedConferenceInvitation(YMSG9Packet argPacket){
		// When key 50 (the inviter) equals username, the packet is the server echoing an
		// invitation this user sent, and it is ignored. Otherwise one row with state 3 is recorded
		// for the inviter and one for each key 52 name other than this user.
		if(username.equals(argPacket.getValue("1"))){
			String inviter = argPacket.getValue("50");
			if(!username.equals(inviter)) {
				ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();
				String conferenceID = argPacket.getValue("57");
				/**Extract contacts already invited from the packet */
				String[] contacts = argPacket.getValues("52");
				
				
				/** Add the inviter to the list */
				ContentValues values = new ContentValues();
				values.put("conferenceid", conferenceID);
				values.put("userservice", Byte.valueOf((byte)1));
				values.put("userid", jid);
				values.put("contactjid", inviter);
				values.put("state", Byte.valueOf((byte)3));
				arrContentValues.add(values);
				
				/** Add the other invited contacts to the list */
				for(String tempCopy : contacts)	{
					if(!tempCopy.equals(username))	{
						ContentValues contactValues = new ContentValues();
						contactValues.put("conferenceid", conferenceID);
						contactValues.put("userservice", Byte.valueOf((byte)1));
						contactValues.put("contactjid", tempCopy);
						contactValues.put("state", Byte.valueOf((byte)3));
						arrContentValues.add(contactValues);
					}
				}
				serviceCallback.addActiveConference(arrContentValues, rowid);						
			} else	{
				Log.d("YSession-conferenceAdditionalInvitationReceived()", "RESPONSE FROM SERVER AFTER CREATING CONFERENCE... IGNORING");
			}
		}
	}
	
	
	/**
	 * This handler builds the same inviter row with state 3 as receivedConferenceInvitation, but
	 * reads existing members from key 53. New invitees come from key 52 and are added without
	 * filtering out this user.
	 */
	private void conferenceAdditionalInvitationReceived(YMSG9Packet argPacket){	
		if(username.equals(argPacket.getValue("1"))){
			String inviter = argPacket.getValue("50");
			if(!username.equals(inviter)) {
				String conferenceID = argPacket.getValue("57");
				/**Extract contacts already invited from the packet */
				String[] contacts = argPacket.getValues("53");	
				/** Add the inviter to the list */
				ContentValues values = new ContentValues();
				values.put("conferenceid", conferenceID);
				values.put("userservice", Byte.valueOf((byte)1));
				values.put("userid", jid);
				values.put("contactjid", inviter);
				values.put("state", Byte.valueOf((byte)3));
				ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();
				arrContentValues.add(values);
				for(String tempCopy : contacts)	{
					if(!tempCopy.equals(username))	{
						ContentValues contactValues = new ContentValues();
						contactValues.put("conferenceid", conferenceID);
						contactValues.put("userservice", Byte.valueOf((byte)1));
						contactValues.put("contactjid", tempCopy);
						contactValues.put("state", Byte.valueOf((byte)3));
						arrContentValues.add(contactValues);
					}
				}
				/**Extract additional contacts to be invited from the packet */
				String[] newInvites = argPacket.getValues("52");
				for(String tempNew : newInvites)	{
						ContentValues contactValues = new ContentValues();
						contactValues.put("conferenceid", conferenceID);
						contactValues.put("userservice", Byte.valueOf((byte)1));
						contactValues.put("contactjid", tempNew);
						contactValues.put("state", Byte.valueOf((byte)3));
						arrContentValues.add(contactValues);				
				}
				serviceCallback.addActiveConference(arrContentValues, rowid);		
				} else	{
					Log.d("YSession-conferenceAdditionalInvitationReceived()", "RESPONSE FROM SERVER AFTER CREATING CONFERENCE... IGNORING");
				}
		}
	}
	
	private void acceptConference(YMSG9Packet argPacket){
		if(username.equals(argPacket.getValue("1"))){
			String conferenceID = argPacket.getValue("57");
			// Key 53 names the member who joined. Rows whose contactjid matches are set to state
			// 2, and a joined notice is posted into the conference from key 57.
			String joiner = argPacket.getValue("53");
			ContentValues values = new ContentValues();
			Log.d("JabberSession-processConferencePresence()", "Accepted conference invitation : "+joiner);
			values = new ContentValues();
			values.put("state", Byte.valueOf((byte)2));
			// Single quotes are doubled so that the contact id stays inside its SQL literal.
			String where = "contactjid='"+String.valueOf(joiner).replace("'", "''")+"'";  	
			serviceCallback.updateActiveConference(values, where);	
			
			/** send user Joined msg */
			ContentValues values1 = new ContentValues();
			values1.put("userservice", Byte.valueOf((byte)1));
			values1.put("messagebody", joiner+ProtocolConstants.CONFERENCE_JOINED_MSG);
			values1.put("time", Long.valueOf(System.currentTimeMillis()));
			values1.put("conferenceid", conferenceID);
			serviceCallback.conferenceMessageReceived(values1, rowid);	
		}
	}
	
	private void leaveConference(YMSG9Packet argPacket){
		if(username.equals(argPacket.getValue("1"))){
			String conferenceID = argPacket.getValue("57");
	
			// Key 56 names the member who left. A left notice is posted first, and then only that
			// member's row for this conference is removed.
			String leaver = argPacket.getValue("56");
			ContentValues values = new ContentValues();
			values = new ContentValues();
			/** send user left msg */
			ContentValues values1 = new ContentValues();
			values1.put("userservice", Byte.valueOf((byte)1));
			values1.put("messagebody", leaver+ProtocolConstants.CONFERENCE_LEFT_MSG);
			values1.put("time", Long.valueOf(System.currentTimeMillis()));
			values1.put("conferenceid", conferenceID);
			serviceCallback.conferenceMessageReceived(values1, rowid);
			
			/** remove the leaver from the conference */
			values = new ContentValues();
			String where = "contactjid='"+String.valueOf(leaver).replace("'", "''")+"' AND conferenceid='"+String.valueOf(conferenceID).replace("'", "''")+"'";  	
			serviceCallback.removeFromActiveConference(where);
		}
	}
	
	/**
	 * This creates a conference, sends the invitation, and records it locally. The first row
	 * recorded has no contactjid, and each invitee gets a row with state 1 and a key 52 entry. The
	 * id is returned on success; null is returned if building, sending or recording throws.
	 */
	public String sendConferenceInvitation(String[] argContact){
		try {
			// The id joins username, "-", a value from ResourceUtils and a non-negative random int
			// from getRandomNumber.
			String conferenceId = username+"-"+ResourceUtils.generateConferenceId()+getRandomNumber();
			ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();
			ContentValues values = new ContentValues();
			values.put("conferenceid", conferenceId);
			values.put("userid", jid);
			values.put("userservice", Byte.valueOf((byte)1));
			arrContentValues.add(values);
	  
			PacketBodyBuffer body = new PacketBodyBuffer();
			
			/** Add self to list */
			body.addElement("1", username);
			body.addElement("50", username);
			body.addElement("57", conferenceId);
			body.addElement("58", inviteMessage);
			body.addElement("97", "1");
		   
			for(String tempCopy : argContact) 
			{  
				values = new ContentValues();
				values.put("conferenceid", conferenceId);
				values.put("userid", jid);
				values.put("userservice", Byte.valueOf((byte)1));
				values.put("contactjid", tempCopy);
				values.put("state", Byte.valueOf((byte)1));
				arrContentValues.add(values);
				body.addElement("52", tempCopy);
				Log.d("YSession-sendConferenceInvitation()", "Sending conferencerequest from user "+username+" to contact "+tempCopy);
			}
			body.addElement("13", "0");
			sendPacket(body, SERVICE_CONFINVITE, 0, sessionid, dos);
		
			
			// Rows are recorded only after sendPacket returns. A failure that sendPacket rethrows
			// skips this step and returns null.
			serviceCallback.addActiveConference(arrContentValues, rowid);
			return conferenceId;
		} catch (Exception e) {
			e.printStackTrace();
		    LogWriter.info("YSession-sendConferenceInvitation() "+e); 
		}
		return null;
	}
	
	/**
	 * New invitees go under key 51 and get state 1 rows. Current members, read from the callback,
	 * go under key 53. The conference id is sent under both key 57 and key 234.
	 */
	public void sendAdditionalInvitation(String argConferenceID, String[] argAdditionalContactsInvited){
		ArrayList<String> contacts = serviceCallback.getActiveConferenceContacts(argConferenceID, username);
		Log.d("YSession-sendAdditionalInvitation()", "inviting "+argAdditionalContactsInvited +" to conference : "+argConferenceID);
		ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();
		ContentValues values = new ContentValues();
		PacketBodyBuffer body = new PacketBodyBuffer();
		body.addElement("1", username);
		body.addElement("57", argConferenceID);
		for(String temp : argAdditionalContactsInvited) {
			values = new ContentValues();
			values.put("conferenceid", argConferenceID);
			values.put("userid", jid);
			values.put("userservice", Byte.valueOf((byte)1));
			values.put("contactjid", temp);
			values.put("state", Byte.valueOf((byte)1));
			arrContentValues.add(values);
			body.addElement("51", temp);
		}
		for( String temp : contacts) {
			body.addElement("53", temp);
		}
		body.addElement("58", inviteMessage);             
		body.addElement("234", argConferenceID);
		body.addElement("97", "1");
		body.addElement("13", "0");
		try {
			sendPacket(body, SERVICE_CONFADDINVITE, 0, sessionid, dos);
			Log.d("YSession-sendAdditionalInvitation()", "sent additional invite to conference"+argConferenceID);
		} catch (IOException e) {
			e.printStackTrace();
		}	
		// The rows are recorded even when sending failed, because the IOException is caught just
		// above.
		serviceCallback.addActiveConference(arrContentValues, rowid);
	}
	
	/**
	 * Each current member from the callback is listed under key 3 so the leave notice reaches
	 * them. Local conference rows are not changed here.
	 */
	public void sendConferenceLogoff(String argConferenceID){
		ArrayList<String> conferenceContacts = serviceCallback.getActiveConferenceContacts(argConferenceID, username);
		
		PacketBodyBuffer body = new PacketBodyBuffer();
		/** Add self to list */
		body.addElement("1", username);
		body.addElement("57", argConferenceID);
		for(String buddy : conferenceContacts) {
			body.addElement("3", buddy);
		}
		try {
			sendPacket(body, SERVICE_CONFLOGOFF, 0, sessionid, dos);
			Log.d("YSession-sendConferenceLogoff()", "user : "+username+" conference : "+argConferenceID);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Current members are listed under key 53 next to the text in key 14. The message is not
	 * stored locally by this method.
	 */
	public void sendConferenceMessage(String argConferenceID, String argMessage){
		ArrayList<String> contactsInConference = serviceCallback.getActiveConferenceContacts(argConferenceID, username);
		PacketBodyBuffer body = new PacketBodyBuffer();
		body.addElement("1", username);
		body.addElement("57", argConferenceID);
		body.addElement("14", argMessage);
		for(String buddy : contactsInConference) {
			body.addElement("53", buddy);
		}
		try {
			Log.d("YSession-sendConferenceMessage()","message : "+argMessage+" username : "+username+" conference : "+argConferenceID);
			sendPacket(body, SERVICE_CONFMSG, 0, sessionid, dos);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This sends SERVICE_CONFLOGON with the known members under key 3. The local row state is left
	 * as it is.
	 */
	public void acceptConferenceRequest(String argConferenceID){
		PacketBodyBuffer body = new PacketBodyBuffer();
		ArrayList<String> contacts = serviceCallback.getActiveConferenceContacts(argConferenceID, username);
		body.addElement("1", username);
		body.addElement("57", argConferenceID);
		for(String buddy : contacts) {
			body.addElement("3", buddy);
		}
		try {
			sendPacket(body, SERVICE_CONFLOGON, 0, sessionid, dos);
			Log.d("YSession-acceptConferenceRequest()", "username : "+username+" conference : "+argConferenceID);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Two frames go out in order: a decline carrying denyMessage, then a logoff with the same
	 * member list. After both, every local row for the conference is removed, even if a send
	 * failed.
	 */
	public void denyConferenceRequest(String argConferenceID, String argContacts){
		PacketBodyBuffer body = new PacketBodyBuffer();
		ArrayList<String> contacts = serviceCallback.getActiveConferenceContacts(argConferenceID, username);
		body.addElement("1", username);
		body.addElement("57", argConferenceID);
		body.addElement("14", denyMessage);
		body.addElement("97", "1");
		for(String temp : contacts) {
			body.addElement("3", temp);
		}
		try {
			sendPacket(body, SERVICE_CONFDECLINE, 0, sessionid, dos);
			Log.d("YSession-denyConferenceRequest()", "username : "+username+" conference : "+argConferenceID);
		} catch (IOException e) {
			e.printStackTrace();
		}
		/**Now to logoff from the conference */
		body = new PacketBodyBuffer();
		body.addElement("1", username);
		body.addElement("57", argConferenceID);
		for(String temp : contacts) {
			body.addElement("3", temp);
		}
		try {
			sendPacket(body, SERVICE_CONFLOGOFF, 0, sessionid, dos);
			Log.d("YSession-denyConferenceRequest()", "logging out of conference"+argConferenceID);
		} catch (IOException e) {
			e.printStackTrace();
		}
		serviceCallback.removeFromActiveConference("conferenceid='"+String.valueOf(argConferenceID).replace("'", "''")+"'");
	}
	/**
	 * This tells the server the request is refused: a SERVICE_ROSTER frame with key 13 "2" and the
	 * reason in key 14. The contact is then dropped from the pending list and rosterMap.
	 */
	public void denyAdd(String argContact, String argReason, int argNetwork) {
		try {
			PacketBodyBuffer body = new PacketBodyBuffer();
			body.addElement("1",username);
			body.addElement("5",argContact);
			body.addElement("13","2");
			body.addElement("14",argReason);
			if(argNetwork == 2){
            	body.addElement("241","2");
            }
			Log.d("YSession-denyAdd()", "Denied ADD request [1] "+username+" [5] "+argContact+" 241 "+argNetwork+"[PENDING-LIST] "+pendingOutList);
			sendPacket(body, SERVICE_ROSTER, 0, sessionid, dos);
			
			pendingOutList.remove(argContact);
			rosterMap.remove(argContact);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.info("YSession-denyAdd() "+e);

		}
	}

	/**
	 * The request is accepted with a SERVICE_ROSTER frame whose key 13 is "1".
	 */
	public void acceptAdd(RosterValue argRosterValue) {
		try {
			PacketBodyBuffer body = new PacketBodyBuffer();
			body.addElement("1", username);
			body.addElement("5", argRosterValue.contactjid);
			body.addElement("13", "1");
			if(argRosterValue.contactservice == 2){
            	body.addElement("241","2");
            }
			sendPacket(body, SERVICE_ROSTER, 0, sessionid, dos);
 
			pendingOutList.remove(argRosterValue.contactjid);
			Log.d("YSession-acceptAdd()", "Accepted ADD request [1] "+username+" [5] "+argRosterValue.contactjid+"[PENDING-LIST] "+pendingOutList);
			// addContact puts the contact back on pendingOutList and into rosterMap and sends this
			// user's own add request. A later status-3 roster packet from the same contact is
			// therefore accepted automatically by rosterUpdate.
			addContact(argRosterValue);
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.info("YSession.java-sendMessage() "+e);
	
		}
	}

	
	/**
	 * Roster events are sorted by the frame status and key 13. Status 3 for a pending contact gets
	 * an automatic accept and state 127. Status 1 with key 13 "1" clears pending and sets state
	 * 127. Status 1 with key 13 "2" for a pending contact deletes it and returns. Status 3 from an
	 * unknown contact is passed on as a new request and returns. Any other combination updates the
	 * row with empty values.
	 */
	private void rosterUpdate (YMSG9Packet argPacket){		
		ContentValues values = new ContentValues();
		String contact = argPacket.getValue("4");
		String user = argPacket.getValue("5");
		String acceptDeny = argPacket.getValue("13");
		byte network = 1;
		// network becomes 2 only when key 241 is exactly "2". Every reply built below copies it
		// back as key 241.
		if(argPacket.getValue("241") != null && "2".equals(argPacket.getValue("241"))){
			network = 2;
		}
		long status = argPacket.status;
		Log.d("YSession-rosterUpdate()", "contact ["+contact+"] user ["+user+"] key-13 ["+acceptDeny+"] status -> "+status);
		Log.d("YSession-rosterUpdate()", "Before [PENDING-LIST] "+pendingOutList);
		
		// Status 3 from a contact this user is already adding is answered with an accept at once,
		// without asking the user.
		if( status == 3 && pendingOutList.contains(contact)){
			PacketBodyBuffer body = new PacketBodyBuffer();
			body.addElement("1", username);
			body.addElement("5", contact);
			body.addElement("13", "1");
			if(network == 2){
            	body.addElement("241","2");
            }
			try {
				sendPacket(body, SERVICE_ROSTER, 0, sessionid, dos);
			} catch (IOException e) {
				e.printStackTrace();
			}
			values.put("state", Integer.valueOf(127));
		}else if(status == 1 && "1".equals(acceptDeny)){
			pendingOutList.remove(contact);
			Log.d("YSession-rosterUpdate()", "removed from pending out");
			values.put("state", Integer.valueOf(127));
		}else if(status == 1 && pendingOutList.contains(contact) && "2".equals(acceptDeny)){ //Remote contact denied the add request
			
			String reason = argPacket.getValue("14");
			Log.d("YSession-rosterUpdate()", "[Contact] "+contact+" Denied add request to [user] "+user+" reason : "+reason);
			String[] ss = {"3", contact, reason};
			pendingOutList.remove(contact);
			// This contact was put into rosterMap by addContact, so its row id is used to find the
			// group for deleteContact and to report the refusal.
			int contactRowId = rosterMap.get(contact);
			String removeGroup = serviceCallback.getContactGroup(contactRowId);
			deleteContact(removeGroup, contact, network);
			serviceCallback.contactDeclinedAddRequest(contactRowId);
			return;
		}else if(status == 3){
			values.put("state", Integer.valueOf(1));
			if(!rosterMap.containsKey(contact)){
				RosterValue rosterValue = new RosterValue();
				rosterValue.accountrowid = rowid;
				rosterValue.userid = jid;
				rosterValue.contactjid = contact;
				rosterValue.userservice = 1;
				rosterValue.contactservice = network;
				rosterValue.contactalias = contact;
				rosterValue.subscription = 0;
				IMServiceConnection.getIMService().contactActivity(rosterValue, 5);
				return;
			}else{
				PacketBodyBuffer body = new PacketBodyBuffer();
				body.addElement("1", username);
				body.addElement("5", contact);
				body.addElement("13", "1");
				if(network == 2){
	            	body.addElement("241","2");
	            }
				try {
					sendPacket(body, SERVICE_ROSTER, 0, sessionid, dos);
				} catch (IOException e) {
					e.printStackTrace();
				}
				values.put("state", Integer.valueOf(127));
				}
		}
		Log.d("YSession-rosterUpdate()", "After [PENDING-LIST] "+pendingOutList);
		Log.d("YSession-rosterUpdate()", "rostermap key: "+rosterMap.containsKey(contact));
		Log.d("YSession-rosterUpdate()", "rostermap value: "+rosterMap.get(contact));
		// The contact's current row id is looked up again here. Entries removed earlier in this
		// call, such as by denyAdd, would no longer be found.
		serviceCallback.updateRoster(rosterMap.get(contact), values);
	}
	
	
	
	/**
	 * Names are taken from keys 216 and 254, and cookies from the key 59 values. For each value
	 * starting with Y or T, the text before the first ';' is kept with its first two characters
	 * dropped.
	 */
	private void updateUserInfo(YMSG9Packet argPacket){
		String[] tValue = argPacket.getValues("59");
		String firstname = argPacket.getValue("216");
		String lastname = argPacket.getValue("254");
        FIRST_NAME = firstname;
		LAST_NAME = lastname;
        for (String i : tValue){
        	if (i.startsWith("Y"))
        	{
        		// Example: the value "Y\tabc;x" splits to "Y\tabc", and substring(2) gives "abc".
        		// This matches the "Y\t" prefix that login puts in front of each cookie.
        		COOKIE_Y = i.split(";")[0].substring(2);
        		Log.d("YSession-updateUserInfo()", "y cookie updated");
        	}
        	else
        	{	if (i.startsWith("T"))
        		{
              		COOKIE_T = i.split(";")[0].substring(2);
              		Log.d("YSession-updateUserInfo()", "t cookie updated");
        		}
        	}
        }

	}
	
	/**
	 * Each contact listed under key 7 is marked offline (presence 127) with an empty status
	 * message. Without key 7 entries, key 66 equal to "42" makes the callback log this account out
	 * with the "logged in from another service" text.
	 */
	private void contactLogout(YMSG9Packet packet){
		String[] contacts = packet.getValues("7");
		String userlogsout = packet.getValue("66");
		if(contacts.length > 0){
			for(int i =0;i<contacts.length;i++){
				ContentValues values = new ContentValues();
				values.put("presencecode", Byte.valueOf((byte)127));
				values.put("statusmsg", "");
				serviceCallback.updateRoster(rosterMap.get(contacts[i]), values);
			}
		}else if("42".equals(userlogsout)){ 
			serviceCallback.userLogout(rowid, jid,jid+" "+ProtocolConstants.LoginStateString.LOGGED_IN_FROM_ANOTHER_SERVICE);
		}
	}
	
	/**
	 * Only the first contact in key 7 and the first key 10 value are used. Key 10 is parsed as an
	 * integer unconditionally, so a packet without a numeric key 10 throws out of handlePackets
	 * into run's catch.
	 */
	private void updatePresence(YMSG9Packet packet){
		String[] contacts = packet.getValues("7");
		//10-Presence Code
		String[] presenceStatus = packet.getValues("10");
		
		//19-Presence Message
		String[] presenceMsg = new String[1];
		presenceMsg[0] = "";
		
		//47-Presence Message Type
		boolean[] customIcon = new boolean[1];
		
		if(Integer.parseInt(packet.getValue("10")) == 99){	//Presence message
			presenceMsg[0] = packet.getValue("19");
			if((packet.getValue("47") != null) && Integer.parseInt(packet.getValue("47")) == 1)		//Presence Message Type = 1
				customIcon[0] = true;
			else																	//Presence Message Type = 0
				customIcon[0] = false;
				
		}
		
		ContentValues values = new ContentValues();	
			
		// This test compares references. presenceMsg[0] still holds the literal set above only
		// when key 10 was not 99, so any value read from key 19 takes the first branch.
		if(presenceMsg[0] != "")	//Presence Message Specified 
		{
			if (customIcon[0])
				values.put("presencecode", Byte.valueOf((byte)2));
			else
				values.put("presencecode", Byte.valueOf((byte)1));
		}
		else			//No Presence Message Specified
		{
			// With no message, the code in key 10 picks the stored presence and sometimes a fixed
			// text. Example: key 10 = "6" stores presencecode 2 and "On the phone". An unlisted
			// code such as 3 falls to the default and stores presencecode 1.
			switch(Integer.valueOf(presenceStatus[0])) {
				case -1:			//OFFLINE
					values.put("presencecode", Byte.valueOf((byte)127));
					break;
				case 0:				//ONLINE
					values.put("presencecode", Byte.valueOf((byte)1));
					break;
				case 1:				//BRB
					values.put("presencecode", Byte.valueOf((byte)3));
					presenceMsg[0] = "Be right back";
					break;
				case 2:				//BUSY
					values.put("presencecode", Byte.valueOf((byte)2));
					break;
				case 6:				//BUSY
					values.put("presencecode", Byte.valueOf((byte)2));
					presenceMsg[0] = "On the phone";
					break;
				case 4:				//AWAY
					values.put("presencecode", Byte.valueOf((byte)3));
					presenceMsg[0] = "Not at desk";
					break;
				case 9:				//AWAY
					values.put("presencecode", Byte.valueOf((byte)3));
					presenceMsg[0] = "Stepped out";
					break;
				// Here presenceMsg[0] is still empty, so this case adds no presencecode. Only the
				// empty statusmsg is stored.
				case 99:			//AWAY
					if("Away".equals(presenceMsg[0]))
						values.put("presencecode", Byte.valueOf((byte)3));
					break;	
				default:			//ONLINE
					values.put("presencecode", Byte.valueOf((byte)1));
					break;
			}
		}
		
		values.put("statusmsg", presenceMsg[0]); 
		serviceCallback.updateRoster(rosterMap.get(contacts[0]), values);
	}
	
	
	
	private String parseMessageFormatting(String argMessage){
		Pattern sFont = null;
		Pattern eFont = null;
		Pattern sFade = null;
		Pattern eFade = null;
		Pattern sAlt = null;
		Pattern eAlt = null;
		Matcher mstart = null;
		Matcher mend = null;
		Matcher m7start = null;
		Matcher m7end = null;
		Matcher mvstart =null;
		Matcher mvend = null;
		String s;
		if(argMessage == null){
			s = "";
		}else{
			s = argMessage;
		}
		String finalMessage;
		
		sFont = Pattern.compile("\\<font.*?\\>",Pattern.CASE_INSENSITIVE);
		eFont = Pattern.compile("\\</font.*?\\>",Pattern.CASE_INSENSITIVE);
		sFade = Pattern.compile("\\<FADE.*?\\>",Pattern.CASE_INSENSITIVE);
		eFade = Pattern.compile("\\</FADE.*?\\>",Pattern.CASE_INSENSITIVE);
		sAlt = Pattern.compile("\\<ALT.*?\\>",Pattern.CASE_INSENSITIVE);
		eAlt = Pattern.compile("\\</ALT.*?\\>",Pattern.CASE_INSENSITIVE);
		
		//Yahoo Messages contain the escape sequence \u001b..
		if(s.contains("\u001b")){
			finalMessage = s.replaceAll("(\u001b\\[#*[\\w&&[^m]]*m)", "");
		}else{
			finalMessage = s;
		}
		
		finalMessage = finalMessage.replaceAll("<ding>", "BUZZ!!!");
		mstart = sFont.matcher(finalMessage);
		finalMessage = mstart.replaceAll("");
		mend = eFont.matcher(finalMessage);
		finalMessage = mend.replaceAll("");
		 
		m7start = sFade.matcher(finalMessage);
		finalMessage = m7start.replaceAll("");
		m7end = eFade.matcher(finalMessage);
		finalMessage = m7end.replaceAll("");
		
		mvstart = sAlt.matcher(finalMessage);
		finalMessage = mvstart.replaceAll("");
		mvend = eAlt.matcher(finalMessage);
		finalMessage = mvend.replaceAll("");
	 	
	 	return finalMessage;
	}
	
	 private void messageReceived(YMSG9Packet packet){
         String contact;
         String msg;
         byte buddyNetwork = 1;
         // Status 2 or 4 marks a server response and is ignored. Status 5 carries a batch in which
         // key 4 may appear many times. Any other status is read as a single message.
         if(packet.status == 2 || packet.status == 4){
              Log.d("YSession-messageReceived()", "this is a response from server... ignoring");
         }else if(packet.status == 5){
              String[] packetBody = packet.body; 
              // The body is walked as key/value pairs. Example:
              // ["4","amy","14","hi","4","bob","14","yo"] gives "hi" from amy and "yo" from bob. A
              // contact with no key 14 before the next key 4 gets an empty text.
              for(int i = 0; i + 1 < packetBody.length; i += 2){
            	  if("4".equals(packetBody[i])){
                     contact = packetBody[i+1];
                     Integer rosterRowid = rosterMap.get(contact);
                     // The text is the value of the first key 14 before the next key 4. Senders
                     // not in rosterMap are dropped.
                     String fullMessage = null; // 4 - Contact Name  14 - message
                     for(int j = i + 2; j + 1 < packetBody.length && !"4".equals(packetBody[j]); j += 2){
                         if("14".equals(packetBody[j])){
                             fullMessage = packetBody[j+1];
                             break;
                         }
                     }
                     String finalMessage = parseMessageFormatting(fullMessage);
                     if(rosterRowid != null){
                         ContentValues offlineValues = new ContentValues();
                         offlineValues.put("userid", jid);
                         offlineValues.put("isbyuser", Boolean.valueOf(false));
                         offlineValues.put("messagebody", finalMessage);
                         offlineValues.put("contactjid", contact);
                         offlineValues.put("time", Long.valueOf(System.currentTimeMillis()));
                         offlineValues.put("userservice", Byte.valueOf((byte)1));
                         serviceCallback.messageReceived(rosterRowid, offlineValues, rowid);
                         Log.d("YSession-messageReceived()", "added : "+packetBody[i+1] +" message "+fullMessage);
                         }
                   }
            	}
            }else{
            	// A single message must carry key 14, because startsWith is called on it directly.
            	contact = packet.getValue("4");
            	msg = packet.getValue("14");
            	if(packet.getValue("241") != null && "2".equals(packet.getValue("241"))){
            		buddyNetwork = 2;
            	}
            	// Text starting with this tag is a location message and goes to
            	// processLocationMessage, not to the chat. Plain messages from senders outside
            	// rosterMap are dropped.
            	if(msg.startsWith("<mundu")){
            		processLocationMessage(msg, contact, buddyNetwork);
            	}else{
            		 String finalMessage = parseMessageFormatting(msg);
            		 if(contact != null){
            			 Log.d("YSession-messageReceived()", "contact "+contact+" msg "+msg+" network "+buddyNetwork);
            			 Integer rosterRowid = rosterMap.get(contact);
            			 if(rosterRowid != null){
		                         ContentValues messageValue = new ContentValues();
		                         messageValue.put("contactjid", contact);
		                         messageValue.put("isbyuser", Boolean.valueOf(false));
		                         
		                         messageValue.put("messagebody", finalMessage);
		                         messageValue.put("time", Long.valueOf(System.currentTimeMillis()));
		                         messageValue.put("userid", jid);
		                         messageValue.put("userservice", Byte.valueOf((byte)1));
		                         serviceCallback.messageReceived(rosterRowid, messageValue, rowid);
            			 }
            		 }else{
            			 Log.d("YSession-messageReceived()", "UNEXPECTED");
            		 }
            	}
            }
	}

	/**
	 * The parser's type decides the action. "result" stores the contact's latitude and longitude
	 * on its roster row, "get" hands a location request to the IM service, and any other type is
	 * ignored.
	 */
	private void processLocationMessage(String argMessage, String argContact, byte argBuddyService){
		Integer buddyRowId = rosterMap.get(argContact);
		Log.d("YSession-processLocationMessage()", "LOCATION : "+argMessage);
		LogWriter.info("RECD LOC : "+argMessage);
		locationParser.parse(argMessage);
		if("result".equals(locationParser.getType())){
			ContentValues values = new ContentValues();
			values.put("buddylatitude", Integer.valueOf(locationParser.getLatitude()));
			values.put("buddylongitude", Integer.valueOf(locationParser.getLongitude()));
			serviceCallback.updateRoster(buddyRowId, values);
		}else if("get".equals(locationParser.getType())){
			IMServiceConnection
					.getIMService()
					.processLocationRequestReceived(rowid, buddyRowId,
							argContact, argBuddyService);
		}
	}
	
	/**
	 * This applies the first presence list after login to the roster, then fetches aliases over
	 * HTTP. Alias errors are logged only, so the presence updates already made stay in place.
	 */
	private void initialPresenceReceived(YMSG9Packet packet){
		//Ignore packet if it is not sent for target user
		if(packet.getValue("0") != null && !(packet.getValue("1") != null && username.equals(packet.getValue("1")))){
			return;
		}
		int contactsCount = 0;
		String[] contacts = packet.getValues("7");
		ArrayList<String> arrayList = new ArrayList<String>();
		// Repeated ids in key 7 are dropped and the first-seen order is kept. The lists below are
		// indexed by this deduplicated position.
		for(String currentContact : contacts){
			if(!arrayList.contains(currentContact)){
				arrayList.add(currentContact);
			}
		}
		contacts = arrayList.toArray(new String[arrayList.size()]);
		// presenceStatus
		String[] presenceStatus = packet.getValues("10");
		// presenceMsg
		YMSG9PacketToken[] temp = packet.getToken("7");
		String[] customMsg = new String[temp.length];
		boolean[] customIcon = new boolean[temp.length];
		// Each token that has key 10 fills the next slot in order; tokens without key 10 leave no
		// slot. Code 99 takes the text from key 19 ("" if absent) and the icon flag from key 47 ==
		// 1. Any other code gets "" and false.
		for(int i = 0; i < temp.length; i++){
			if(temp[i].getValue("10") != null && Integer.parseInt(temp[i].getValue("10")) == 99){
				customMsg[contactsCount] = temp[i].getValue("19");
				if(customMsg[contactsCount] == null)
					customMsg[contactsCount] = "";
				if((temp[i].getValue("47") != null) && Integer.parseInt(temp[i].getValue("47")) == 1)		//Presence Message Type = 1
					customIcon[contactsCount] = true;
				else																	//Presence Message Type = 0
					customIcon[contactsCount] = false;
				contactsCount++;
			}else if(temp[i].getValue("10") != null && Integer.parseInt(temp[i].getValue("10")) != 99){
				customMsg[contactsCount] = "";
				customIcon[contactsCount] = false;
				contactsCount++;
			}
		}
		// Example: amy has 10=99, 19="Lunch", 47=1, and bob has 10=0. amy gets presencecode 2 and
		// "Lunch". bob's empty text goes to the switch, where presenceStatus[1] = "0" gives
		// presencecode 1.
		for (int rosterCount = 0; rosterCount < contacts.length; rosterCount++) {
			ContentValues values = new ContentValues();
		
			if(customMsg[rosterCount] != "")	//Presence Message Specified 
			{
				if (customIcon[rosterCount])
					values.put("presencecode", Byte.valueOf((byte)2));
				else
					values.put("presencecode", Byte.valueOf((byte)1));
			}
			else			//No Presence Message Specified
			{
				switch(Integer.valueOf(presenceStatus[rosterCount])) {
					case -1:			//OFFLINE
						values.put("presencecode", Byte.valueOf((byte)127));
						break;
					case 0:				//ONLINE
						values.put("presencecode", Byte.valueOf((byte)1));
						break;
					case 1:				//BRB
						values.put("presencecode", Byte.valueOf((byte)3));
						customMsg[rosterCount] = "Be right back";
						break;
					case 2:				//BUSY
						values.put("presencecode", Byte.valueOf((byte)2));
						break;
					case 6:				//BUSY
						values.put("presencecode", Byte.valueOf((byte)2));
						customMsg[rosterCount] = "On the phone";
						break;
					case 4:				//AWAY
						values.put("presencecode", Byte.valueOf((byte)3));
						customMsg[rosterCount] = "Not at desk";
						break;
					case 9:				//AWAY
						values.put("presencecode", Byte.valueOf((byte)3));
						customMsg[rosterCount] = "Stepped out";
						break;
					// Unlike updatePresence, code 99 without text gets presencecode 1 here, unless
					// the text is "Away", which gives 3.
					case 99:			//AWAY
						if("Away".equals(customMsg[rosterCount]))
							values.put("presencecode", Byte.valueOf((byte)3));
						else
							values.put("presencecode", Byte.valueOf((byte)1));
						break;
					default:			//ONLINE
						values.put("presencecode", Byte.valueOf((byte)1));
						break;
				}
			}	
			values.put("statusmsg", customMsg[rosterCount]); 
			serviceCallback.updateRoster(rosterMap.get(contacts[rosterCount]), values);
		}
		try {
			// This runs after every presence row has been written, so parseXML finds the rows that
			// populateBuddy mapped.
			retrieveContactAlias();
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.info("YSession-initialPresenceReceived() "+e);
		}
	}
	
	/**
	 * Buddy-list packets are joined until a packet's status is not 9. Example: two packets with
	 * status 9 and 10 tokens each, then one with 6 tokens, are processed together as 26 tokens.
	 * New contacts are inserted with addRoster, rosterMap gets their row ids, and the login state
	 * becomes available.
	 */
	private void populateBuddy(YMSG9Packet packet){
		String[] body = new String[rosterList.length + packet.body.length];		//rosterlist now contains all the packet bodys
		System.arraycopy(rosterList, 0, body, 0, rosterList.length);
		System.arraycopy(packet.body, 0, body, rosterList.length, packet.body.length);
		
		rosterList = body;
		ArrayList<ContentValues> contentValueList = new ArrayList<ContentValues>();
		HashMap<String, Integer> tempRosterMap = new HashMap<String, Integer>(); 
		if(packet.status != 9){
			Log.d("YSession-populateBuddy()", "finished processing the rosterList");
			rosterList = new String[0];
            String jidvalue;
            String buddyName;
            String buddyState;
            String groupName = "";
            for(int i = 0; i < body.length; i++){
            	buddyState = "";
            	// A group name stays in force for every following key 7 until the next key 65.
            	// Contacts before any key 65 get the group "".
            	if("65".equals(body[i])){//Found the group
            		groupName = body[i+1];
            	}
            	if("7".equals(body[i])){
            		jidvalue = body[i+1];
            		if(jidvalue.contains("@"))
            			buddyName = jidvalue.substring(0, jidvalue.indexOf('@'));
            		else
            			buddyName = jidvalue;
            		// Only the pair right after the contact id is checked. So one contact can be
            		// marked blocked (301/320), on service 2 (241/2) or pending (223/1), but only
            		// the first of these that appears.
            		if(i+3 < body.length && "301".equals(body[i+2]) && "320".equals(body[i+3])){
            			buddyState = "B";	//Ignored contact
            		}
            		ContentValues values = new ContentValues();
                    values.put("userservice", Byte.valueOf((byte)1));
                    values.put("userid", jid);
                    values.put("contactjid", jidvalue);
                    if(i+3 < body.length && "241".equals(body[i+2]) && "2".equals(body[i+3]))
                    	values.put("contactservice", Byte.valueOf((byte)2));
                    else
                    	values.put("contactservice", Byte.valueOf((byte)1));
                    values.put("contactalias", buddyName);
                    // A contact marked pending is stored with state 2 and added to pendingOutList.
                    // rosterUpdate can then accept that contact's request automatically.
                    if(i+3 < body.length && "223".equals(body[i+2]) && "1".equals(body[i+3])){
                    	values.put("state", Integer.valueOf(2));
        				pendingOutList.add(jidvalue);
                    }
                    else{
                    	values.put("state", Integer.valueOf(127));
                    }
                    values.put("groupname", groupName);
                    values.put("presencecode", Byte.valueOf((byte)127));
                    values.put("statusmsg", "");
                    if("B".equals(buddyState)){
                    	values.put("blocked", Byte.valueOf((byte)1));
                    }else{
                    	values.put("blocked", Byte.valueOf((byte)2));
                    }
                    values.put("chatstate", Byte.valueOf((byte)127));
                    values.put("conferencestate", Byte.valueOf((byte)0));
                    values.put("md5image", "");
                    values.put("typingstatus", Byte.valueOf((byte)0));
            		// Ids already in rosterMap, or already seen in this batch, are skipped. So a
            		// repeated list or a duplicate entry does not insert a second row.
            		if(!rosterMap.containsKey(jidvalue) && tempRosterMap.containsKey(jidvalue) == false){
            			contentValueList.add(values);
            			tempRosterMap.put(jidvalue, 0);
            		}else{
            			Log.d("YSession-populateBuddy()", "already inserted... ignoring this entry");
            		}
					// If login has not finished, the first contact found ends processing. The
					// state is set to offline and nothing is inserted; rosterList has already been
					// cleared.
					if (!loginStatus) {
						serviceCallback.setLoginState(rowid, ProtocolConstants.PresenceState.OFFLINE_STR);
						return;
					}
            		
            	}
            }
            // addRoster returns the new row id for each id, and these become the rosterMap entries
            // that every later handler uses.
            HashMap<String, Integer> addRosterRowIds = serviceCallback.addRoster(contentValueList);
            rosterMap.putAll(addRosterRowIds);
            serviceCallback.setLoginState(rowid, ProtocolConstants.PresenceState.AVAILABLE_STR);
            
		}
	}
	
	
	/**
	 * This runs the whole login on the login thread. Any failure ends in setLoginState, and this
	 * method never throws.
	 */
	private void login(String argPassword) {
		try  		{
 			 try {
 				LogWriter.info(strRowId+"YSession-login() Trying with 1st host");
 				Log.d("YSession-login()", "Trying with 1st host");
				// Each new Socket call blocks until it connects or fails. Only the last host's
				// failure reaches the outer catch.
				socket = new Socket(host, 5050);
				LogWriter.info(strRowId+" 1 Socket "+socket);
			} catch (IOException e) {
				LogWriter.info(strRowId+" connection refused with 1st host. Trying with second host");
				Log.d("YSession-login()","connection refused with 1st host. Trying with second host");
				try {
					socket = new Socket(host_a, 5050);
					LogWriter.info(strRowId+" 2 Socket "+socket);
				}catch (IOException e1) {
					LogWriter.info(strRowId+" connection refused with second host. Trying with third host");
					Log.d("YSession-login()", "connection refused with second host. Trying with third host");
						try {
							socket = new Socket(host_c, 5050);
							LogWriter.info(strRowId+" 3 Socket "+socket);
						} catch (IOException e2) {
							LogWriter.info(strRowId+" connection refused with third host. Trying with fourth host");
							Log.d("YSession-login()", "connection refused with third host. Trying with fourth host");
							try {
								socket = new Socket(host_d, 5050);
							} catch (IOException e3) {
								LogWriter.info(strRowId+" connection refused with fourth host. Trying with fifth host");
								Log.d("YSession-login()", "connection refused with fourth host. Trying with fifth host");
								socket = new Socket(host_f, 5050);
							}
						}
				}
			}    



 			// These streams are created once per login. Every later send, including the ones from
 			// Ping, goes through this one dos.
 			dos = new DataOutputStream(socket.getOutputStream());
            ins = new YMSG9InputStream(socket.getInputStream());
            try{

                // Send AUTH packet
            	PacketBodyBuffer  body = new PacketBodyBuffer();
                body.addElement("1", username);
                sendPacket(body, SERVICE_AUTH, 0, 0, dos);
                // The challenge is read inline because the reader thread does not exist yet, so no
                // other thread can take this reply.
                YMSG9Packet packet = ins.readPacket();

                // Get response
                String challenge = packet.getValue("94");    
                Log.d("YSession-loginAlternate()","STEP 1 challenge "+challenge);
                
                serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.AUTHENTICATING);
                // HttpsConnect gets username, password and challenge. "FAILED" in slot 0 means
                // rejection. Otherwise slots 0 to 3 hold the B cookie, T cookie, Y cookie and the
                // challenge response, in the order read below.
                String[] httpsResult = HttpsConnect.httpsConnection(username, argPassword, challenge);
                if(httpsResult[0].equals("FAILED")){
                	serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD);
                	socket.close();
                	return;
                }
                
                String cookie_B = httpsResult[0];
                COOKIE_T = httpsResult[1];
                COOKIE_Y = httpsResult[2];
                String response = httpsResult[3];
                
             	// The same buffer is cleared and reused for the auth response. The three cookies
             	// go as key 59 values in the "X\t" form that updateUserInfo parses back.
             	body.reset();
            	body.addElement("1", username);
            	body.addElement("0", username);
            	body.addElement("277", COOKIE_Y);
            	body.addElement("278", COOKIE_T);
            	body.addElement("307", response);
            	body.addElement("244", "2097087");
            	body.addElement("2", username);
            	body.addElement("2", "1");
            	body.addElement("98", "us");
            	body.addElement("135", CLIENT_VERSION);
            	body.addElement("148", "-330");
            	body.addElement("59", "B\t" + cookie_B);
            	body.addElement("59", "Y\t" + COOKIE_Y); 
            	body.addElement("59", "T\t" + COOKIE_T);
            	
            	sendPacket(body, SERVICE_AUTHRESP, 0, 0, dos);
            	packet = new YMSG9Packet();
            	packet = ins.readPacket();
            	
            	// Only a SERVICE_LIST reply counts as success. Any other service is reported as
            	// invalid username or password, and the socket is closed.
            	if(packet.service == SERVICE_LIST){ 
                	serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.RETRIEVING_ROSTER);
            		// loginStatus is set before the two packets are handled. Otherwise
            		// populateBuddy would stop with an offline state and startThread would start
            		// nothing.
            		loginStatus = true;
            		handlePackets(packet);
            		// The second reply is also read inline. It is processed completely before the
            		// reader thread starts taking packets.
            		packet = ins.readPacket();
            		handlePackets(packet);
            		// The initial presence goes out only after the reader and ping threads are
            		// running.
            		startThread();
            		if(IMServiceConnection.getIMService() != null){
            			IMServiceConnection.getIMService().sendPresence(rowid, initialPresence, initialPresenceStatus);
            		}
                } else{	
                	serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD);
                	socket.close();
                }
            } catch(Exception e) {
                // A failure after the connection, such as a read error or a bad challenge reply,
                // reports offline rather than network failure.
                e.printStackTrace();  
                LogWriter.info(strRowId+" Login process interrupted. Aborting...");
                Log.d("YSession-login()","Login process interrupted. Aborting...");
                if(serviceCallback != null){
                	serviceCallback.setLoginState(rowid, ProtocolConstants.PresenceState.OFFLINE_STR);
                }
            }  
		}catch (Exception e) {
			// Reached when every host refuses the connection or the socket streams cannot be
			// opened. The login state becomes network failure.
			Log.d("YSession-login()","" + e);
			LogWriter.info(strRowId+" connection refused with fifth host. Aborting...");
			Log.d("YSession-login()", "connection refused with fifth host. Aborting...");
			if(serviceCallback != null){
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * The state is reported before stopThread, and stopThread clears loginStatus. So the reader
	 * exception that follows does not call logout again.
	 */
	public void logout(String argLoginState) {
		serviceCallback.setLoginState(rowid, argLoginState);
		stopThread(); 		
	}
	
	/**
	 * The whole frame is built in memory and written with one write call while holding the lock on
	 * ops. Frames from the Ping thread and from callers therefore never interleave. The local dos
	 * here writes into bos; the field of the same name is passed in as ops.
	 */
	private void sendPacket(PacketBodyBuffer  body, int service, long status, long sessionId, DataOutputStream ops) throws IOException {
		try{
			byte[] b = body.getBuffer();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			synchronized (ops) 
			{
				dos.write(header, 0, 8);
				// The length field counts only the body, not the 20-byte header. Example: a
				// 12-byte ping body gives a length of 12 and a frame of 8 + 2 + 2 + 4 + 4 + 12 =
				// 32 bytes. A body over 65535 bytes keeps only the low 16 bits.
				dos.writeShort(b.length & 0xFFFF);
				dos.writeShort(0xFFFF & service);
				// 0xFFFFFFFF is the int -1, widened to a long with every bit set. So the mask
				// keeps status unchanged, and the cast writes its low 32 bits. STATUS_OFFLINE is
				// written as given.
				dos.writeInt((int) (0xFFFFFFFF & status));
				dos.writeInt((int) (0xFFFFFFFF & sessionId));
				dos.write(b, 0, b.length);
				ops.write(bos.toByteArray());
				ops.flush();
			} 
		}catch(IOException e){
			// A write failure while logged in sets network failure and is rethrown to the caller.
			// Before login completes, or after logout, it is dropped without any report.
			if(loginStatus){
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
				throw e;
			}
		}
	}
	
	/**
	 * This sends a raw HTTP GET with the session cookies, reads the reply as XML, and applies the
	 * aliases through parseXML. The socket is closed in every case, including failures.
	 */
	private void retrieveContactAlias() throws Exception{
		Socket socket = new Socket(YAHOO_HOST, YAHOO_PORT);
		try {
		String httpRequest = "";
		httpRequest += YAHOO_HTTP_REQUEST;
		httpRequest += YAHOO_BODY_AGENT;
		httpRequest += "Cookie: Y=" +COOKIE_Y + "; T="+COOKIE_T+YAHOO_END;
		httpRequest += YAHOO_BODY_HOST;
		httpRequest += YAHOO_BODY_CACHE;
		httpRequest += "Connection: close" + YAHOO_END;
		httpRequest += YAHOO_END;
		Log.d("YSession-retrieveContactAlias()", "requesting contact aliases");
		socket.getOutputStream().write(httpRequest.getBytes());
		InputStream inputStream = socket.getInputStream();
		// The skip loop below consumes the first '<' (byte 60), so the text starts with "<" to put
		// it back. If the stream ends first, the parser gets a lone "<".
		String xmlData = "<";
		int ch = 0;
		// Skip the response headers up to the first '<' or the end of the stream
		while(true){
			ch = inputStream.read();
			if(ch == 60 || ch == -1){
				break;
			}
		}
		// After the first '<', the rest of the stream is read in 1024-byte chunks. The request
		// asked for "Connection: close", so the server ends the stream after the reply.
		byte[] arrByte = new byte[1024];
		ch = inputStream.read(arrByte);
		while(ch != -1){
			xmlData += new String(arrByte, 0, ch);
			ch = inputStream.read(arrByte);
		}
		// Only contacts already in rosterMap are updated. Each match also records its entry id in
		// rosterAliasId.
		parseXML(xmlData, rosterMap); 
		} finally {
			socket.close();
		}
	}
	
	/**
	 * This posts one contact's new alias as an XML address-book entry. The request is written and
	 * the socket closed at once; no reply is read, so failures on the server side are not seen.
	 */
	private void sendContactAlias(String argContactJid, String argContactAlias) throws Exception{
		Log.d("YSession-sendContactAlias()", "argContactAlias : "+argContactAlias);
		// '&' is replaced first so that the entities added afterwards are not escaped again.
		// Example: "Tom & 'Jo'" becomes "Tom &amp; &apos;Jo&apos;".
		String newAlias = argContactAlias.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;");
		Log.d("YSession-sendContactAlias()", "newAlias : "+newAlias);
		Socket socket = new Socket(YAHOO_HOST, YAHOO_PORT);
		String httpRequest = "";
		String body = "";
		body += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		body += "<ab k=\""+jid+"\" cc=\"1\">\n";
		body += "<ct e=\"1\" yi='"+argContactJid+"'";
		// The entry id comes from rosterAliasId, which parseXML fills. A contact added in this
		// session has no entry there yet.
		body += " id='"+rosterAliasId.get(argContactJid) + "'";
		body += " nn='"+newAlias + "'";
		body += " pr='0' />\n</ab>";
		body += YAHOO_END;
		
		httpRequest += YAHOO_HTTP_POST;
		httpRequest += YAHOO_BODY_AGENT;
		httpRequest += "Cookie: Y="+COOKIE_Y+"; T="+COOKIE_T+";\r\n";
		httpRequest += YAHOO_BODY_HOST;
		// Content-Length is the UTF-8 byte count of the body, matching the UTF-8 encoding used
		// when the request is written below.
		httpRequest += "Content-Length: "+body.getBytes("UTF-8").length+YAHOO_END;
		httpRequest += YAHOO_BODY_CACHE;
		httpRequest += YAHOO_END;
		httpRequest += body;
		try {
			socket.getOutputStream().write(httpRequest.getBytes("UTF-8"));
		} finally {
			socket.close();
		}
	}
	/**
	 * Alias lookup for each ct tag: the id comes from yi, or imm if yi is missing. The alias is nn
	 * if non-empty, else first and last name trimmed, else whichever of the two is non-empty, else
	 * the id. Example: fn="Ann", ln="" gives "Ann".
	 */
	private void parseXML(String argXML, Map<String, Integer> argRosterMap) throws XmlPullParserException, IOException{
		XmlPullParserFactory factory = XmlPullParserFactory .newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(argXML));
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if(xpp.getName().equals("ct")){
					String contactId = xpp.getAttributeValue(null, "yi");
					if(contactId == null){
						contactId = xpp.getAttributeValue(null, "imm");
					}
					if(argRosterMap.containsKey(contactId)){
						int contactRowId = argRosterMap.get(contactId);
						ContentValues contentValues =  new ContentValues();
						String contactAlias = xpp.getAttributeValue(null, "nn");
						if(contactAlias == null || contactAlias.length() == 0){
							String firstName = xpp.getAttributeValue(null, "fn");
							String lastName = xpp.getAttributeValue(null, "ln");
							if((firstName == null || firstName.length() == 0) && (lastName == null || lastName.length() == 0)){
								contactAlias = contactId;
							}else{
								if(firstName != null && firstName.length() != 0){
									if(lastName != null && lastName.length() != 0){
										contactAlias = (firstName + " " + lastName).trim();
									}else{
										contactAlias = firstName.trim();
									}
								}else{
									contactAlias = lastName.trim();
								}
							}
						}
						contentValues.put("contactalias", contactAlias);
						serviceCallback.updateRoster(contactRowId, contentValues);
						// The id attribute is parsed as an integer. sendContactAlias later sends
						// it back so that the server updates this entry rather than another.
						rosterAliasId.put(contactId, Integer.valueOf(xpp.getAttributeValue(null, "id")));
					}
				} 
			}
			eventType = xpp.next();
		}
	}
	
	/**
	 * Maps the caller's codes to protocol statuses: 1→0, 2→2, 3→1, 4→99, 5→2. Any other code is
	 * logged and sent as available (0).
	 */
	private static int getPresenceStatus(int which) { 
		int mStatusCode;
		switch (which) { 
			case 1: 
				mStatusCode = STATUS_AVAILABLE;  
				break;
			case 2: 
				mStatusCode = STATUS_BUSY;  
				break;
			case 3: 
				mStatusCode = STATUS_BRB;  
				break;
			case 4: 
				mStatusCode = STATUS_CUSTOM;  
				break;
			case 5: 
				mStatusCode = STATUS_BUSY;  
				break;
			default:
				Log.d("YSession-getPresenceStatus()", "this should not come");
				mStatusCode = STATUS_AVAILABLE;
				break;
		} 
		return mStatusCode;
	}
	
	/**
	 * The contact is removed from its group, and then an ignore frame with key 13 "1" follows. The
	 * caller's thread sleeps 500 ms between the two frames, so the removal goes out first.
	 */
	public void blockContact(RosterValue argRosterValue) {
		//Blocking in Yahoo
		PacketBodyBuffer ignoreBody = new PacketBodyBuffer();				
		PacketBodyBuffer removeBody = new PacketBodyBuffer();	
		
		removeBody.addElement("1", username );
		removeBody.addElement("7", argRosterValue.contactjid );		
		removeBody.addElement("65", argRosterValue.contactGroup );
		
		ignoreBody.addElement("1", username);
		ignoreBody.addElement("13", "1");
		ignoreBody.addElement("302", "319");
		ignoreBody.addElement("300", "319");                  
		ignoreBody.addElement("7", argRosterValue.contactjid);
		if(argRosterValue.contactservice == 2){
			removeBody.addElement("241","2");
        	ignoreBody.addElement("241","2");
        }
		ignoreBody.addElement("301", "319");
		ignoreBody.addElement("303", "319");
		
		try {
			sendPacket(removeBody, SERVICE_FRIENDREMOVE, 0, sessionid, dos);
			Thread.sleep(500);
			sendPacket(ignoreBody, SERVICE_CONTACTIGNORE, 0, sessionid, dos);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * This is the reverse of blockContact. The ignore frame with key 13 "2" goes first, then after
	 * 500 ms an add frame to the given group. The contact is then put on pendingOutList even if
	 * sending failed.
	 */
	public void unBlockContact(String argGroup, String argContact, int argNetwork) {
		//unBlocking in Yahoo
		PacketBodyBuffer ignoreBody = new PacketBodyBuffer();
		PacketBodyBuffer addBody = new PacketBodyBuffer();	
		ignoreBody.addElement("1", username);
    	ignoreBody.addElement("13", "2");
		ignoreBody.addElement("302", "319");
		ignoreBody.addElement("300", "319");                  
		ignoreBody.addElement("7", argContact);

		addBody.addElement("14", "");
    	addBody.addElement("97", "1");
    	addBody.addElement("65", argGroup);
    	addBody.addElement("1", username);
    	addBody.addElement("302", "319");
    	addBody.addElement("300", "319");
    	addBody.addElement("7", argContact);

		if(argNetwork == 2){
        	ignoreBody.addElement("241","2");
        	addBody.addElement("241","2");
        }
		ignoreBody.addElement("301", "319");
		ignoreBody.addElement("303", "319");
		
    	addBody.addElement("301", "319");
    	addBody.addElement("303", "319");

    	try {
			sendPacket(ignoreBody, SERVICE_CONTACTIGNORE, 0, sessionid, dos);
			Thread.sleep(500);
			sendPacket(addBody, SERVICE_FRIENDADD, 0, sessionid, dos);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		pendingOutList.add(argContact);
	}
	
	/**
	 * This can change the alias, the group, or both. An empty alias or group means that part is
	 * left unchanged. The group frame names the old group, read from the callback by rosterRowId,
	 * next to the new one.
	 */
	public void editContact(RosterValue argRosterValue){
		if(!argRosterValue.contactalias.equals("")){
			try {
				sendContactAlias(argRosterValue.contactjid, argRosterValue.contactalias);			
			} catch (Exception e) {
				e.printStackTrace();
				LogWriter.info("YSession-editContact() "+e);

			}
		}
		if(!argRosterValue.contactGroup.equals("")){
			String oldGroup = serviceCallback.getContactGroup(argRosterValue.rosterRowId);
			Log.d("YSession-editContact()", "oldGroup  : "+oldGroup);
			PacketBodyBuffer packet = new PacketBodyBuffer();
			packet.addElement("1",username);
			packet.addElement("302","240");
			packet.addElement("300","240");
			packet.addElement("7",argRosterValue.contactjid);
			if(argRosterValue.contactservice == 2){
	        	packet.addElement("241","2");
	        }
	        packet.addElement("224", oldGroup);
	        packet.addElement("264", argRosterValue.contactGroup);// new group
	        packet.addElement("301","240");
	        packet.addElement("303","240");
			try {
				sendPacket(packet, SERVICE_CHANGE_GROUP, 0 , sessionid, dos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A new Random is seeded from the clock on each call, and the absolute value of its first int
	 * is returned.
	 */
	private static int getRandomNumber(){
		Random r = new Random(System.currentTimeMillis());
		int randomNumber = r.nextInt();
		return (Math.abs(randomNumber)); 
	}
	
	public void getConferenceContacts(String argConferenceId) {
	}


	/**
	 * The location is sent only when MunduLocationLocator.location has a value. It goes as an
	 * ordinary SERVICE_MESSAGE whose text is the location message, which the receiver detects by
	 * its leading tag in messageReceived.
	 */
	@Override
	public void sendLocation(String argContact, byte argBuddyService) {
		if(MunduLocationLocator.location != null){
			try {
				String locMsg = MunduLocationLocator.getLocationMessage();
				PacketBodyBuffer body = new PacketBodyBuffer();
				body.addElement("1", username);
	            body.addElement("5", argContact);
	            body.addElement("14", locMsg);
	            int status = 0;
				if(argBuddyService == 2){
	            	body.addElement("241","2");
	            }
				sendPacket(body, SERVICE_MESSAGE, status, sessionid, dos);
			} catch (Exception e) {
				e.printStackTrace();
				LogWriter.info("YSession-sendlocation() "+e);
			}
		}
	}

	public String getProfileImage()	{
		return null;
	}
}
