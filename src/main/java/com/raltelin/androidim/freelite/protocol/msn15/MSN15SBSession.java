package com.raltelin.androidim.freelite.protocol.msn15;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.protocol.msn.ByteBlock;
import com.raltelin.androidim.freelite.protocol.msn.MessagePacketValidator;
import com.raltelin.androidim.freelite.util.Base64;
import com.raltelin.androidim.freelite.util.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class handles one switchboard connection. Its own thread reads packets and routes chat,
 * conference, typing and leave events to the owning MSN15Session.
 */
public class MSN15SBSession implements Runnable{
    /**
     * This transaction counter is shared by every instance of this class and is separate from
     * MSN15Session's counter.
     */
    private static int iTrID=1;

    private static synchronized int nextTrID() {
        return iTrID++;
    }

	private static int completeUtf8Length(byte[] p_bytes) {
		int i = p_bytes.length - 1;
		while (i >= 0 && p_bytes.length - i <= 3 && (p_bytes[i] & 0xC0) == 0x80) {
			i--;
		}
		if (i < 0) {
			return p_bytes.length;
		}
		int lead = p_bytes[i] & 0xFF;
		int need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
		return (p_bytes.length - i < need) ? i : p_bytes.length;
	}
	
    private MessagePacketValidator messagePacketValidator=new MessagePacketValidator();;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    
	/**
	 * "<buddy name> <session id>" mapped to the conference id
	 */
	public static HashMap<String, String> finalConferenceList = new HashMap<String, String>();
    /*
     * conf ID list
     */
    public static ArrayList<String> confIDList = new ArrayList<String>();
    
    /**
	 * Messages held until the switchboard session is joined
	 */
	
	private ArrayList<String> msgList=new ArrayList<String>();
	private byte[] pendingBytes = new byte[0];
	private String SBServer;
	private String challenge, username, contact;
	private boolean connected=false;
	private boolean joined=false;
	/**
     * This is used for synchronisation purpose.
     */
    private Object mutexObject = new Object();
	private MSN15Session msnSession = null;
	private HashMap<String, MSN15SBSession> msnSBSessionMap;
	private String sessionid;
	private String[] contactsInvited;
	/**
	 * contactID , with UserName
	 */
	public HashMap<String, String> membersAliasList=new HashMap<String, String>();
	/**
	 * This will mention whether it is conference or not
	 */
	private boolean m_isConference = false;
	private boolean m_isJOIRecd = false;
	/**
	 * Variable to store temp IRO conference contact without leaving the conference by my side
	 */
	private HashMap<String, String> tempConferenceList =new HashMap<String, String>();
	
	/**
	 * Contact who initiates the Chat Window
	 */
	private String chatInitiator;
	
	/**
	 * MSN Group conference session id
	 */
	private String m_confSessionID;
	
	/**
	 * Own user name when the session was started by an RNG
	 */
	private String m_chatParticipant;
	
	
	@Override
	public String toString() {
		String strToRet;
		if(null==contact){
			System.out.println("MSNSBSession-toString() contact is null as its conference ");
			strToRet = m_confSessionID;
		}else{
			strToRet = contact;
		}
		return strToRet;
	}


	/**
	 * @param argMSNSession 
	 * 
	 */
	public MSN15SBSession(MSN15Session argMSNSession) {
		this.msnSession = argMSNSession;
		Log.d("MSNSBSession-MSNSBSession()", "in constructor 1 msnSession "+msnSession+" rosterMap "+msnSession.rosterMap);
	}
	




	/*
	 * In case of single contact invited
	 */

	public MSN15SBSession(String argUsername,String argcontact,String argSessionID,
			HashMap<String, MSN15SBSession> argMsnSBSessionMap, MSN15Session argMSNSession) {
		this.username = argUsername;
		this.contact = argcontact;
		this.sessionid = argSessionID;
		this.msnSBSessionMap = argMsnSBSessionMap;
		this.msnSession = argMSNSession;
		Log.d("MSNSBSession-MSNSBSession()", "in constructor 0 msnSession "+msnSession+" rosterMap "+msnSession.rosterMap);
	}
	/*
	 *In case of multiple  contacts 
	 */
	public MSN15SBSession(String argUsername, String argSessionID, String[] argContacts,
			MSN15Session argMSNSession, HashMap<String, MSN15SBSession> argMsnSBSessionMap) {
		this.username = argUsername;
		this.sessionid = argSessionID;
		this.contactsInvited = argContacts;
		this.msnSBSessionMap = argMsnSBSessionMap;
		this.msnSession = argMSNSession;
		Log.d("MSNSBSession-MSNSBSession()", "in constructor 2 msnSession "+msnSession+" rosterMap "+msnSession.rosterMap);
	}




	/**
	 * ADds memebers into the list for Group chat messages
	 * @param argConContactJID
	 * @param argContactAlias
	 */
	public void addMemmeberAlias(String argConContactJID,String argContactAlias) {
		membersAliasList.put(argConContactJID, argContactAlias);
		
	}
	/**
	 * Sends the message on the ChatScreen
	 * 
	 * @param argMsg
	 * @throws Exception
	 */
	public void sendMessage(String argMsg) throws Exception {
		// The joined check and the enqueue happen under the same lock that processMsg holds while
		// flipping joined and draining. A message therefore either lands in the queue before the
		// drain or is sent directly, never both.
		synchronized (mutexObject) {
			if(!joined){
				Log.d("MSNSBSession-sendMessage()", "adding in list");
				msgList.add(argMsg);
				return;
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(makeMessage(argMsg, false, false, false, null));
		sendData(sb.toString());
	}
	private String makeMessage(String p_strMessage, boolean p_isBold,
			boolean p_isItalic, boolean p_isUnderLine, String p_Color) {
		String fontName = "arial";
		String color = "000000";


		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("MIME-Version: 1.0\r\n");
		strBuffer.append("Content-Type: text/plain; charset=UTF-8");
		strBuffer.append("\r\nX-MMS-IM-Format: ");
		strBuffer.append("FN=" + fontName);
		strBuffer.append("; EF=" + "");
		strBuffer.append("; CO=" + color);
		// Character set
		int index = 0;
		strBuffer.append("; CS=" + index + ";");
		strBuffer.append("PF=");
		strBuffer.append("22");

		strBuffer.append("\r\n\r\n");
		strBuffer.append(p_strMessage);

		int t_msgBufferBytesLength=0;
		try{
			t_msgBufferBytesLength = strBuffer.toString().getBytes("UTF-8").length;
			Log.d("MSN15SBSession-makeMessage()", "t_msgBufferBytesLength = "+t_msgBufferBytesLength);
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuffer strMsgToSend = new StringBuffer();
		// The length field counts the payload's UTF-8 bytes, not its characters, because the
		// receiver reads exactly that many bytes after the CRLF. For example, "é" is one character
		// but two bytes. The static counter supplies the transaction id and is bumped once per
		// message.
		strMsgToSend.append("MSG").append(" ").append(nextTrID()).append(" ").append('N').append(" ")
		.append(t_msgBufferBytesLength).append("\r\n").append(strBuffer.toString());

		return strMsgToSend.toString();
	}

	private void processMsg() throws Exception {
		Log.d("MSNSBSession-processMsg()", " ");
		synchronized (mutexObject) {
			joined=true;
			// joined is set before the queue is replayed. Each replayed sendMessage then goes
			// straight to the socket instead of appending to msgList while this loop iterates over
			// it. The monitor is reentrant, so the nested synchronized in sendMessage does not
			// block.
			for (String msg : msgList) {
				
				sendMessage(msg);
			}
			// The queue is cleared after the loop, not inside it, so the iteration sees every
			// queued message once.
			msgList.clear();

		}
	}

	/**
	 * @param argSBServer
	 * @param argChallenge
	 */
	public void connect(String argSBServer, String argChallenge) {
		this.SBServer = argSBServer;
		this.challenge = argChallenge;
		thread = new Thread(this);
		thread.start();
	}
	Thread thread = null;
	@Override
	public void run() {
		// SBServer must be "host:port". Without a port, the index lookup throws and the catch
		// below tears the session down.
		String[] address = SBServer.split(":");
		try {
			socket = new Socket(address[0], Integer.parseInt(address[1]));
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			StringBuffer sb = new StringBuffer();
			// A null session id means this side opens the switchboard with USR. Otherwise it
			// answers an invitation with ANS plus the session id received in the RNG.
			if (sessionid == null) {
				sb.append("USR").append(" ").append(nextTrID()).append(" ").append(username).append(" ").append(
						challenge).append("\r\n");
			} else {
				sb.append("ANS").append(" ").append(nextTrID()).append(" ").append(username).append(" ").append(
						challenge).append(" ").append(sessionid).append("\r\n");
			}
			sendData(sb.toString());
			handleDataWithSB();
		} catch (Exception ex) {
			stopThread();
			ex.printStackTrace();
		}
	}
	private void stopThread() {
		// The map key is toString(), which is the contact for a one-to-one chat or the conference
		// id otherwise. It has to match the key the session was stored under.
		if (msnSBSessionMap != null)
			msnSBSessionMap.remove(toString());
		joined=false;
		connected=false;
		if (socket != null) {
			try {
				try {
					socket.shutdownInput();
					socket.shutdownOutput();
				} catch (Exception e) {
					e.printStackTrace();
				}
				socket.close();
				inputStream.close();
				outputStream.flush();
				outputStream.close();
				inputStream = null;
				outputStream = null;
				socket = null;
				if(thread!=null){
					thread.stop();
					thread=null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		Log.d("MSNSBSession-stopThread()", "Finished");
	}
	/**
	 * @param argData
	 * @throws IOException
	 */
	private synchronized void sendData(String argData) throws IOException {
		// Before the socket is open, data is logged but not written.
		if(outputStream!=null){
		outputStream.write(argData.getBytes());
	}
	
		Log.d("MSNSBSession-sendData()", ""+argData);
	}
	/**
	 * @throws Exception
	 */
	private void handleDataWithSB() throws Exception {

		while (true) {
			// Each read of up to 512 bytes is decoded, less any incomplete trailing UTF-8 character
			// that waits for the next read, and handed to the validator, which returns
			// the packets to handle from it.
			byte[] temp = new byte[512];
			int read = inputStream.read(temp);
			/**
			 * If we read EOF
			 */
			if (read == -1) {
				stopThread();
				Log.d("MSNSBSession-run()", "Terminating the connection "+System.currentTimeMillis());
				break;
			} else {
				if (read > 0) {
					byte[] use = new byte[pendingBytes.length + read];
					System.arraycopy(pendingBytes, 0, use, 0, pendingBytes.length);
					System.arraycopy(temp, 0, use, pendingBytes.length, read);
					int complete = completeUtf8Length(use);
					pendingBytes = new byte[use.length - complete];
					System.arraycopy(use, complete, pendingBytes, 0, pendingBytes.length);
					String strValue = new String(use, 0, complete, "UTF-8");
					if (complete > 0)
						extractPacket(strValue);
					temp = null;
					use = null;
				} else {
					Log.d("MSNSBSession-run()", "waiting to readData");
				}
			}
		}
	
	}
	/**
	 * This will validate the packet.
	 * 
	 * @param argString
	 * @throws Exception
	 */
	private void extractPacket(String argString) throws Exception {
		Log.d("MSNSBSession-extractPacket()", "argString "+argString+" argString length "+argString.length()+" argString.getBytes().length) "+argString.getBytes().length);
		ArrayList<String> packetList = messagePacketValidator.validatePacket(argString);
		for (String packet : packetList) {
			Log.d("MSNSBSession-extractPacket()", " packet to handle "+packet);
			handlePacket(packet);
		}

	}
	private void handlePacket(String argPacket) throws Exception {
		Log.d("MSNSBSession-handlePacket()", "argPacket "+argPacket);
		ByteBlock byteBlock = new ByteBlock();
		byteBlock.putBytes(argPacket.getBytes());
		Log.d("MSNSBSession-handlePacket()", "byeBlock length "+byteBlock.getSize());
		// Commands are dispatched on their first three characters, and packets shorter than that
		// are ignored. Numeric replies are matched by prefix.
		if (byteBlock.getSize() >= 3) {
			String msnCommand = byteBlock.getUTFString(0, 3);
			Log.d("MSNSBSession-handlePacket()", " argPacket "+argPacket+" msnCommand "+msnCommand);
			if (msnCommand.equals("USR")) {
				onReceiveUSRCommand(argPacket);
			} else if (msnCommand.equals("CAL")) {
				Log.d("MSNSBSession-handlePacket()", "Ringing " + contactsInvited);
					onReceiveCALCommand(argPacket);
			} else if (msnCommand.equals("JOI")) {
				Log.d("MSNSBSession-handlePacket()", "GOT the JOI Command ");
				m_isJOIRecd = true;
				onReceiveJOICommand(argPacket);
			} else if (msnCommand.equals("MSG")) {
				onReceiveMessage(argPacket);
			}else if(msnCommand.equals("IRO")){
				String[] arrStr = argPacket.split(" ");
				Log.d("MSNSBSession-handlePacket()", "GOT the IRO Command " +
						"TrID "+arrStr[1]+
						" command no= "+arrStr[2]+
						" total no of commands= "+arrStr[3]+
						" email id= "+arrStr[4]+
						" aliasName= "+arrStr[5]
				);
				/**
				 * updated the conference list for other cases, if the total commands value is 1, means it 
				 * is simple chat only with one buddy 
				 */
				if(!arrStr[3].equals("1")){
					tempConferenceList.put(arrStr[4], arrStr[1]);
				}
				
			}else if (msnCommand.equals("ANS")) {
				processMsg();
				Log.d("MSNSBSession-handlePacket()", "GOT the ANS Command ");
				String[] lastANS =  argPacket.split(" ");

				// ANS is matched to the roster by transaction id. Each IRO line stored its TrID as
				// the value, so an ANS with the same TrID closes a roster of more than one buddy.
				if(tempConferenceList.containsValue(lastANS[1])){
					/**
					 * Generate a randam numbers for conference unique ID 
					 */
					int conferenceID = MSN15Session.getRandomNumber();
					String confID = String.valueOf(conferenceID);
					/**
					 * add the newly generated conference id to the list, checked when
					 * a message for the conference is received
					 */
					confIDList.add(confID); 
					Object[] tempUsernameArr=tempConferenceList.keySet().toArray();
					for(int i=0;i<tempUsernameArr.length;i++){
						/**
						 * concatenating the session id to username so that this will be unique key for map
						 */
						String buddynameAndSessionId = tempUsernameArr[i].toString().concat(" "+sessionid);
						if(!finalConferenceList.containsKey(buddynameAndSessionId)){
							finalConferenceList.put(buddynameAndSessionId, confID);
						Log.d("MSNSBSession-handlePacket()", " Final conferenceList updated now it is = "+finalConferenceList);
						}
					}	
					// Cleared so the next roster starts from an empty list.
					tempConferenceList.clear();
				}
			}
			
			else if (msnCommand.equals("BYE")) {
				onBYEForSBRecvd(argPacket);
			}
			else if (msnCommand.startsWith("217"))
			{
				// A reply starting with "217" triggers sending the offline message that msnSession
				// holds.
				sendOfflineMessage();
			}
		}
	}

	private void sendOfflineMessage()
	{
	    try
	    {
		String from=msnSession.getOfflineMessageSenderName(); 
		String to=msnSession.getOfflineMessageReceiverName();
		String message=msnSession.getOfflineMessage();
		String token=msnSession.getSecurityTokenforOIM();
		Log.d("MSN15SBSession.sendOfflineMessage","OIM token "+(token != null ? "present" : "null"));
		String payLoad=getRequestforSendOfflineMessage(from,to,message,token);;
		Log.d("MSN15SBSession.sendOfflineMessage","payload length    "+payLoad.length());
		StringBuilder httpData = new StringBuilder(); 
		httpData.append("POST /OimWS/oim.asmx HTTP/1.1\r\n"); 
		httpData.append("Accept: */*\r\n"); 
		httpData.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; Messenger (BETA) 8.0.0328)\r\n"); 
		httpData.append("SoapAction: http://messenger.msn.com/ws/2004/09/oim/Store\r\n"); 
		httpData.append("Content-Type: text/xml; charset=utf-8\r\n"); 
		httpData.append("Host: ows.messenger.msn.com\r\n"); 
		// Content-Length is a character count. It equals the byte count only while the whole
		// payload stays ASCII.
		httpData.append("Content-Length: "+payLoad.length()+"\r\n"); 
		httpData.append("Connection: close\r\n"); 
		httpData.append("\r\n"); 
		httpData.append(payLoad); 

			final javax.net.ssl.SSLContext context = SSLContext.getInstance( "TLS" );//$NON-NLS-1$
			// Passing nulls makes the TLS context use the default key managers, trust managers and
			// random source.
			context.init( null, null, null );
			SSLSocketFactory socketFactory = context.getSocketFactory(); 
			SSLSocket socket = (SSLSocket) socketFactory.createSocket("ows.messenger.msn.com", 443);
			try {
			socket.getInputStream();
			socket.getOutputStream();
			OutputStream out = socket.getOutputStream();
			out.write(httpData.toString().getBytes());
			InputStream inputStream=socket.getInputStream();
			StringBuilder serverResponse=new StringBuilder();
			// The response is read one byte at a time until the server closes the connection.
			int a=inputStream.read();
			while(a!=-1)
			{
				serverResponse.append((char)a);
				a=inputStream.read();
			}
			Log.d("MSN15Session.onReceiveOfflineMessage","serverResponse   "+serverResponse.toString());
			LogWriter.info("serverResponse   ****Alex offlineMessage****   "+serverResponse);
			} finally {
				socket.close();
			}
			
		
		
	    }
	    catch(Exception e)
	    {
		Log.d("MSN15SBSession.sendOfflineMessage"," Exception "+e);
		e.printStackTrace();
	    }
	}	
	
	private String getRequestforSendOfflineMessage(String from,String to,String message,String token)
	{
	    // The body is Base64 to match the declared Content-Transfer-Encoding. The sender name goes
	    // in friendlyName as a MIME encoded-word ("=?utf-8?B?...?=").
	    String message1=new String(Base64.encode(message.getBytes()));
	    Log.d("MSN15SBSession.getRequestforSendOfflineMessage"," message "+message1);
	    return("<?xml version='1.0' encoding='utf-8'?>" +
		    "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
		    "<soap:Header>" +
		    "<From memberName='"+from+"' friendlyName='=?utf-8?B?"+new String(Base64.encode(from.getBytes()))+"?=' xml:lang='nl-nl' proxy='MSNMSGR' " +
		    "xmlns='http://messenger.msn.com/ws/2004/09/oim/' msnpVer='MSNP15' buildVer='8.0.0328'/>" +
		    "<To memberName='"+to+"' xmlns='http://messenger.msn.com/ws/2004/09/oim/'/>" +
		    "<Ticket passport='"+token+"' appid='YOUR_APP_ID' lockkey='' " +
		    "xmlns='http://messenger.msn.com/ws/2004/09/oim/'/>" +

		    "<Sequence xmlns='http://schemas.xmlsoap.org/ws/2003/03/rm'>" +
		    "<Identifier xmlns='http://schemas.xmlsoap.org/ws/2002/07/utility'>" +
		    "http://messenger.msn.com" +
		    "</Identifier>" +
		    "<MessageNumber>1</MessageNumber>" +
		    "</Sequence>" +
		    "</soap:Header>" +
		    "<soap:Body>" +
		    "<MessageType xmlns='http://messenger.msn.com/ws/2004/09/oim/'>text</MessageType>" +
		    "<Content xmlns='http://messenger.msn.com/ws/2004/09/oim/'>" +
		    "MIME-Version: 1.0\r\n" +
		    "Content-Type: text/plain; charset=UTF-8\r\n" +
		    "Content-Transfer-Encoding: base64\r\n" +
		    "X-OIM-Message-Type: OfflineMessage\r\n" +
		    "X-OIM-Run-Id: {3A3BE82C-684D-4F4F-8005-CBE8D4F82BAD}\r\n" +
		    "X-OIM-Sequence-Num: 1\r\n\r\n"+
		    message1 +
		    "</Content>" +
		    "</soap:Body>" +
		    "</soap:Envelope>");  
	}
	
	/**
	 * When contact leave the chat window
	 * This captures the BYE response from the associated sessionid
	 * When a user leaves the session
	 * 
	 * @param p_strResponse
	 */
	private void onBYEForSBRecvd(String p_strResponse) {
		Log.d("MSNSBSession-onBYEForSBRecvd()", " p_strResponse "+p_strResponse+ " membersAliasList.size() "+membersAliasList.size());
		String[] byeArr = p_strResponse.split(" ");
		// With a single space ("BYE alice"), the user is everything after index 3. Otherwise it is
		// the text between "BYE " and the last space, so "BYE alice 1" yields "alice".
		int t_idx=p_strResponse.lastIndexOf(" ");
		String t_User;
		if(t_idx==3) {
			t_User = p_strResponse.substring(t_idx+1).trim();
		}
		else{
			t_User = p_strResponse.substring(4, t_idx).trim();
		}
		if (m_isConference) {
			//MSN GROUP CHAT
			//Show meesage on ChatScreen
			ContentValues valueForConference = new ContentValues();
			valueForConference.put("userservice", (byte) 2);
			valueForConference.put("messagebody",t_User+ProtocolConstants.CONFERENCE_LEFT_MSG);
			valueForConference.put("time",System.currentTimeMillis());
			valueForConference.put("conferenceid", m_confSessionID);
			msnSession.onReceiveConferenceMessaaage(valueForConference);
			//changing the state of group chat 
			ContentValues valueRoster = new ContentValues();
			valueRoster.put("conferencestate", (byte) 0);
			msnSession.updateRoster(t_User.trim(), valueRoster);
			//Remove conference state from the db
			ContentValues valueForActiveConference = new ContentValues();
			// Single quotes in the user name are doubled so the name can sit inside the SQL string
			// literal.
			String where = "contactjid='" + t_User.replace("'", "''") + "' AND "
					+ "conferenceid='" + m_confSessionID + "'";
			msnSession.removeFromActiveConference(where);
		}
		// this is added to handle the conference cases of legal buddies
		else if(finalConferenceList.containsKey(byeArr[1].trim()+" "+sessionid)){
			String tempConfID = finalConferenceList.get(byeArr[1].trim()+" "+sessionid);
			//show message
			ContentValues valueForConference = new ContentValues();
			valueForConference.put("userservice", (byte) 2);
			valueForConference.put("messagebody",t_User+ProtocolConstants.CONFERENCE_LEFT_MSG);
			valueForConference.put("time",System.currentTimeMillis());
			valueForConference.put("conferenceid", tempConfID);
			msnSession.onReceiveConferenceMessaaage(valueForConference);
			//changing the state of group chat 
			ContentValues valueRoster = new ContentValues();
			valueRoster.put("conferencestate", (byte) 0);
			msnSession.updateRoster(t_User.trim(), valueRoster);
			//Remove conference state from the db
			String where = "contactjid='" + t_User.replace("'", "''") + "' AND "
					+ "conferenceid='" + tempConfID + "'";
			msnSession.removeFromActiveConference(where);
			/**
			 * When the contact leaves the chat then remove him from the conf. list
			 */
			finalConferenceList.remove(byeArr[1].trim()+" "+sessionid);
				Log.d("MSNSBSession-onBYEForSBRecvd()", 
						"contact "+byeArr[1]+" is deleted from final COnfrence List bcoz he left the chat");
		}	         
		else{
		//MSN Normal Chat
		//Normal MSN chat with one buddy
		if (membersAliasList.size() == 1) {
			Log.d("MSNSBSession-onBYEForSBRecvd()",
			"else part Left membersAliasList.size() == 1 "+t_User+" chatinitiator "+chatInitiator);
			msnSession.onReceiveMessage(t_User, ProtocolConstants.DefaultGroupsMessages.MSN_LEFT_THE_CONVERSATION,
					null);
		}
		// Chat with more than one buddy
		else if (membersAliasList.size() > 1) {
			Log.d("MSNSBSession-onBYEForSBRecvd()",
			"else part Left membersAliasList.size()> 1  "+t_User+" chatinitiator "+chatInitiator);
			// chatInitiator must already be set once more than one member is present, or this call
			// throws.
			if (chatInitiator.trim().equals(t_User.trim())) {
				msnSession.onReceiveMessage(chatInitiator,
						ProtocolConstants.DefaultGroupsMessages.MSN_LEFT_THE_CONVERSATION, null);
			} else {
				msnSession.onReceiveMessage(t_User,
						ProtocolConstants.DefaultGroupsMessages.MSN_LEFT_THE_CONVERSATION, null);
			}
		}
		}
		// The alias is removed only after the branches above, because the normal-chat branch
		// decides between the one-buddy and multi-buddy wording from the pre-removal size.
		membersAliasList.remove(t_User);

		Log.d("MSNSBSession-onBYEForSBRecvd()", "membersAliasListSize " + membersAliasList.size());
		if (membersAliasList.size() == 0) {
			Log
			.d("MSNSBSession-onBYEForSBRecvd()",
			"There is no one in the chat session, hence terminating the session thread.");
		}

	}

	/**
	 * To handle incoming messages.
	 * 
	 * @param argResponse
	 */
	private void onReceiveMessage(String argResponse) {
		try {
			Log.d("MSNSBSession-onReceiveMessage()", "MESSAGEEE. received "+argResponse+" memebers size "+membersAliasList.size() );
			String[] recMsgArr = argResponse.split(" ");
			// The sender is the token after "MSG ", for example "alice" from "MSG alice Alice
			// 120". Searching from index 5 requires the name to be at least one character long.
			int t_idx1 = argResponse.indexOf(" ", 5);
			String tContact = argResponse.substring(4, t_idx1);
			String tMessage = "";
			String t_RTF;
			// for color
			String t_Color;
			// when the contact is typing
			if (argResponse.indexOf("TypingUser") != -1) {
				msnSession.onReceiveTypingNotification(tContact.trim(), true);
				
			} else if (argResponse.trim().endsWith("ID: 1")) {
				msnSession.onReceiveTypingNotification(tContact.trim(), false);
				tMessage = "BUZZ!!!";
				Log.d("MSNSBSession-onReceiveMessage()", "MESSAGE if msg is a buzz " );
			} else {
				msnSession.onReceiveTypingNotification(tContact.trim(), false);
				// A message without an X-MMS-IM-Format header is dropped.
				int t_idx11 = argResponse.indexOf("X-MMS");
				if (t_idx11 == -1)
					return;
				int t_idx2 = argResponse.indexOf(";", t_idx11);
				t_idx11 = argResponse.indexOf(";", t_idx2 + 1);
				// RTF
				t_RTF = argResponse.substring(t_idx2 + 5, t_idx11);
				t_idx2 = argResponse.indexOf(";", t_idx11 + 1);
				// Color
				t_Color = argResponse.substring(t_idx11 + 5, t_idx2);
				t_Color = setIMColor(t_Color);
				
				// The body starts after the CRLF that ends the format header line, and trim
				// removes the blank separator line. An empty body is never delivered.
				tMessage = argResponse.substring(argResponse.indexOf("\r\n", t_idx2 + 1) + 2).trim();
		
				for (int i = 0; i < t_RTF.length(); i++) {
					if ((t_RTF.charAt(i) == 'B')) {
			
					}
					if ((t_RTF.charAt(i) == 'I')) {
						
					}
					if ((t_RTF.charAt(i) != 'U')) {

					}
				}
				
			}

			if (tMessage.length() > 0) {
				Log.d("MSNSBSession-onReceiveMessage()", " MESSAGE received, this can be message of conference "+tMessage);
				
				/*
				 * get one conferenceID from the sessionId, same for both conference 
				 * and interopConference
				 * 
				 */
				String confID = finalConferenceList.get(recMsgArr[1]+" "+sessionid);//this will return the same conferenceID where the participant is
				
				/*
				 * we will check first that the conferenceId for  
				 * the same session has been already created, as same SB session can be used by buddy for 
				 * two conference, so chances are that the conference table may contain the other conferenceId against the same 
				 * sessionID .
				 */
				Cursor sessionIdCursor = IMService.contentResolver.query(DataProvider.ConferenceMessage.CONTENT_URI, null,
						"conferenceid='" + confID + "'",null, null);
				Log.d("MSNSBSession-onReceiveMessage()", " session id cursor count = "+sessionIdCursor.getCount());
				boolean t_hasStoredMessages = sessionIdCursor.getCount()>0;
				sessionIdCursor.close();
				// The message goes to the conference only if this sender and session have a
				// conference id, and that id either already has stored messages or is listed in
				// confIDList.
				if(finalConferenceList.containsKey(recMsgArr[1]+" "+sessionid) && 
						(t_hasStoredMessages || confIDList.contains(confID))){
					/*
					 * this conference has been already created so proceed for storing message
					 * 
					 */
					
					ArrayList<String> conferenceList = new ArrayList<String>();
					Object[] finalKeyArr=finalConferenceList.keySet().toArray();
					/**
					 *  adding contact to list who is attending the conference along with me, 1st string is buddy name 
					 *  and 2nd is the conference session id which in In this method we want only buddy name
					 */
					for(int i=0;i<finalKeyArr.length;i++){
						// Names are taken only from keys in the shared map that belong to this conference.
						// Splitting at the first space drops the session id.
						if(confID.equals(finalConferenceList.get(finalKeyArr[i])))
							conferenceList.add(finalKeyArr[i].toString().split(" ")[0]);
					}
					if(confIDList.contains(confID)){
						Log.d("MSNSBSession-onReceiveMessage()", " first msg received for conference = "+confID+
								"  and trIDlist updated now it is = "+confIDList);
						msnSession.onReceiveConferenceInvitation(confID, conferenceList, username);	
					}
					
					/**
					 * Add session object to map for sending the message in session case
					 */
					setConferenceID(confID);
					// Registering the session under both its session id and the conference id lets
					// outgoing conference messages find this connection.
					msnSession.msnSBTrnSession.put(sessionid, this);
					msnSession.msnConfID2SBSessionIDMap.put(confID, sessionid);

					ContentValues valueForConference = new ContentValues();
					valueForConference.put("userservice", (byte) 2);
					valueForConference.put("userid", username);
					valueForConference.put("isbyuser", false); //received
					valueForConference.put("contactjid", tContact);
					valueForConference.put("messagebody", tMessage);
					valueForConference.put("time",System.currentTimeMillis());
					valueForConference.put("conferenceid", confID);
					msnSession.onReceiveConferenceMessaaage(valueForConference);
				}
				else{
					/*
					 * this MESSAGE for normal chat with one or more buddy or with the MSN chat
					 * held in this sb session; the size of the membersAliasList of this session
					 * tells them apart.
					 * 
					 */
					Log.d("MSNSBSession-onReceiveMessage()", " MESSAGE tMessage, "+tMessage+" m_isConference "+m_isConference+
							" membersAliasList.size() "+membersAliasList.size());
					// Outside a conference, routing depends on member count. One member goes to
					// that buddy's window. Several members go to the initiator's window, prefixed
					// with the sender unless the sender is the initiator. Zero members means the
					// message is dropped.
					if(!m_isConference && membersAliasList.size()==1) {
						Log.d("MSNSBSession-onReceiveMessage()", "normal  chat mesage with one buddy ");
						//for normal chat
						msnSession.onReceiveMessage(tContact, tMessage, null);
					}
					/*
					 * chat with more than one buddy
					 */
					else if (!m_isConference && membersAliasList.size()>1) {
						Log.d("MSNSBSession-onReceiveMessage()", "normal  chat mesage with more than one buddy " +
								"msnSession "+msnSession+" msnSession.rosterMap "+msnSession.rosterMap);
						if (chatInitiator.trim().equals(tContact.trim())) {
							msnSession.onReceiveMessage(chatInitiator, tMessage, null);
						} else {
							msnSession.onReceiveMessage(chatInitiator, tContact + ": " + tMessage, null);
						}
					} else if (!m_isConference && membersAliasList.size()==0) {
						Log.d("MSNSBSession-onReceiveMessage()", "no conference and no chat also ");
					}
					
					
					else {
						/**
						 * Otherwise the message is stored as a conference message
						 */
						Log.d("MSNSBSession-onReceiveMessage()", "**** conference message");
						ContentValues valueForConference = new ContentValues();
						valueForConference.put("userservice", (byte) 2);
						valueForConference.put("userid", username);
						valueForConference.put("isbyuser", false); //received
						valueForConference.put("contactjid", tContact);
						valueForConference.put("messagebody", tMessage);
						valueForConference.put("time",System.currentTimeMillis());
						valueForConference.put("conferenceid", m_confSessionID);
						msnSession.onReceiveConferenceMessaaage(valueForConference);
					
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pads the colour to six hex digits and swaps its first and last two digits.
	 * 
	 * @param p_Color
	 * @return
	 */
	private String setIMColor(String p_Color) {

		if (p_Color == null)
			p_Color = "000000";
		p_Color = p_Color.toLowerCase();
		try {
			// Only lengths 1, 2 and 4 are padded to six digits. A 3-digit value makes substring
			// throw, which is swallowed, so the lower-cased input comes back unswapped. The three
			// two-digit pairs are then reversed. For example, "ff" becomes "0000ff", which becomes
			// "ff0000", and "a1b2c3" becomes "c3b2a1".
			if(p_Color.length()==1)
				p_Color = "00000"+p_Color;
			else if(p_Color.length()==2)
				p_Color = "0000"+p_Color;
			else if(p_Color.length()==4)
				p_Color = "00"+p_Color;
			String t_First2ColorBits = p_Color.substring(0, 2);
			String t_Middle2ColorBits = p_Color.substring(2, 4);
			String t_Last2ColorBits = p_Color.substring(4, 6);
			p_Color = t_Last2ColorBits + t_Middle2ColorBits
					+ t_First2ColorBits;
		} catch (IndexOutOfBoundsException IOOBException) {
		}
		return p_Color;

	}


	/**
	 * If there is a JOI command, show in the Status Message;
	 * Send cached messages to the server.
	 * CONFERENCE ChatView
	 * 
	 */
	public void onReceiveJOICommand(String p_strResponse) throws Exception {
		String[] arrString = p_strResponse.split(" ");
		Log.d("MSNSBSession-onReceiveJOICommand()", "p_strResponse "+p_strResponse+" memeberAliasListszie  "+membersAliasList.size());
		// The JOI line is "JOI <contact> <alias> ...". The contact becomes the key and the alias
		// the value.
		membersAliasList.put(arrString[1].trim(), arrString[2].trim());
		if (m_isConference)
		{
			//MSN GROUP CHAT
			//update the Roster with state Conference
			ContentValues valueRoster = new ContentValues();
			valueRoster.put("conferencestate", (byte) 2);
			msnSession.updateRoster(arrString[1].trim(), valueRoster);
			//Update state of contact in db 
			ContentValues valueForActiveConference = new ContentValues();
			valueForActiveConference.put("state", (byte) 2);
			String where = "contactjid='" + arrString[1].trim().replace("'", "''") + "'";
			msnSession.updateActiveConference(valueForActiveConference, where);
			//show the joined joined view
			ContentValues valueForConference = new ContentValues();
			valueForConference.put("userservice", (byte) 2);
			valueForConference.put("messagebody",arrString[1].trim()
					+ProtocolConstants.CONFERENCE_JOINED_MSG);
			valueForConference.put("time",System.currentTimeMillis());
			valueForConference.put("conferenceid", m_confSessionID);
			msnSession.onReceiveConferenceMessaaage(valueForConference);
		}
		else if(membersAliasList.size()>1){
				msnSession.onReceiveMessage(chatInitiator, arrString[1].trim()
						+ " :joined the chat.", sessionid);
				Log.d("MSNSBSession-onReceiveJOICommand()", " contact "+arrString[1].trim()+"   has joined the chat initiated by some one else ");
		}
		// A join is what opens the queue, so messages sent before anyone joined go out only from
		// here.
		processMsg();
	}
	
	/**
	 * Method to handle CAL command.
	 * 
	 * @param argPacket
	 */
	private void onReceiveCALCommand(String argPacket) {
		String[] arrString = argPacket.split(" ");
		// The fourth token carries the switchboard session id, and the substring keeps it whole.
		// m_confSessionID may still be null at this point.
		sessionid = arrString[3].substring(0, arrString[3].length());
		{// to handle multiple conference 
		Log.d("MSNSBSession-onReceiveCALCommand()", " msnSession "+msnSession);
		msnSession.msnSBTrnSession.put(sessionid, this);
		msnSession.msnConfID2SBSessionIDMap.put(m_confSessionID, sessionid);
		}
		Log.d("MSNSBSession-onReceiveCALCommand()", " SET THE SESSIONID AND MSNSBSESION sessionid "+sessionid);
		

	}
	
	/**
	 * @param p_addUsersVec
	 */
	public void sendCALCommand(String[] p_addUsersVec) throws IOException {

		StringBuffer stringBuffer = new StringBuffer();
		int t_len = p_addUsersVec.length;
		for (int i = 0; i < t_len; i++) {
			// Unlike the other commands in this class, CAL here takes its transaction id from
			// MSN15Session's counter.
			stringBuffer.append("CAL").append(" ").append(MSN15Session.iTrID++).append(" ")
					.append(p_addUsersVec[i]).append("\r\n");
		}
		sendData(stringBuffer.toString());
	}

	/**
	 * Save the chat Initiator.
	 * 
	 * @param p_ChatInitiator
	 */
	public void setChatInitiator(String p_ChatInitiator) {
		this.chatInitiator = p_ChatInitiator;
	}


	private void onReceiveUSRCommand(String argPacket) throws Exception {
		Log.d("MSNSBSession-onReceiveUSRCommand()", " argPacket "+argPacket);
		// The third token of the USR reply is checked for "OK". On failure, stopThread nulls the
		// output stream, so sendData skips writing the CAL lines below.
		if ("OK".equals(argPacket.split(" ")[2])) {
			connected = true;
		} else {
			stopThread();
		}
		Log.d("MSNSBSession-onReceiveUSRCommand()", " contactsInvited "+contactsInvited);
		// With a contact list, one CAL line is sent per invitee. Otherwise the single contact from
		// the one-contact constructor is called.
		if (contactsInvited != null) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < contactsInvited.length; i++) {
				buffer.append("CAL").append(" ").append(nextTrID()).append(" ").append(contactsInvited[i])
						.append("\r\n");
			}
			sendData(buffer.toString());
		} else {
			StringBuffer buffer = new StringBuffer();
			buffer.append("CAL").append(" ").append(nextTrID()).append(" ").append(contact)
			.append("\r\n");
			sendData(buffer.toString());
		}

	}

	/**
	 * This is called on Closing the chat screen.
	 */
	public void close() {
		Log.d("MSNSBSession-close()", "");
		stopThread();
	}

	

	public void onReceiveRNGCommand(String argResponse) {
		argResponse.split(" ");
		m_chatParticipant = msnSession.username;
		if (username == null) {
			username = m_chatParticipant;
		}
		// An RNG line is parsed as "RNG <session> <host>:<port> CKI <auth> <initiator> [<alias>]".
		// For example, "RNG 42 host:1863 CKI abc alice Alice" gives session "42", host "host",
		// port 1863, auth "abc" and initiator "alice".
		int t_idx1 = 4;
		int t_idx2 = argResponse.indexOf(" ", t_idx1);
		sessionid = argResponse.substring(t_idx1, t_idx2);
		t_idx1 = argResponse.indexOf(":", t_idx2);
		String t_SBServerIP = argResponse.substring(t_idx2 + 1, t_idx1);
		t_idx2 = argResponse.indexOf(" ", t_idx1);
		int t_SBServerPort = Integer.parseInt(argResponse.substring(t_idx1 + 1, t_idx2));
		// The five characters skipped are the space, "CKI" and the following space, which lands on
		// the first character of the auth string.
		t_idx2 += 5;// to skip, CKI<space>
		t_idx1 = argResponse.indexOf(" ", t_idx2);
		String t_authenticationString = argResponse.substring(t_idx2, t_idx1);
		t_idx2 = argResponse.lastIndexOf(" ");
		// When there is no alias field, the last space is the one before the initiator, so the
		// rest of the line is the initiator.
		if (t_idx2 == t_idx1)
			chatInitiator = argResponse.substring(t_idx1 + 1);
		else
			chatInitiator = argResponse.substring(t_idx1 + 1, t_idx2);
		msnSession.m_mapUserID2SessionID.put(chatInitiator, sessionid);
		// adding the SBSession MAP with key to be chat persons uid which is
		// present in chatInitiator instance of this class
		msnSession.msnSBSessionMap.put(chatInitiator, this);
		// to handle multiple conference logic
		msnSession.msnSBTrnSession.put(sessionid, this);
		msnSession.msnConfID2SBSessionIDMap.put(m_confSessionID, sessionid);
		
		Log.d("MSNSBSession-onReceiveRNGCommand()", "SET THE SESSIONID AND MSNSBSESION");
		
		// Connects to the user using the information received
		StringBuffer sb = new StringBuffer();
		// This ANS reuses the session-wide MSN15Session counter without incrementing it.
		sb.append("ANS").append(" ").append(MSN15Session.iTrID).append(" ").append(m_chatParticipant).append(" ")
				.append(t_authenticationString).append(" ").append(sessionid).append("\r\n");
		connect(t_SBServerIP + ":" + t_SBServerPort, t_authenticationString);
		try {
			sendData(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Setting a conference id also marks the session as a conference, which switches JOI, BYE and
	 * message handling to the conference paths.
	 */
	public void setConferenceID(String p_InterOpConfID){
		Log.d("MSNSBSession-setConferenceID()", "setting the conference session to true ");
		m_confSessionID = p_InterOpConfID;
		m_isConference = true;
	}

/**
 * Sends the notification that the user is typing.
 * @param p_buddyID
 * @throws IOException
 */
	public void sendTypingNotification(String p_buddyID) throws IOException{
		// Typing notices go out only when we started the chat and someone has joined, or when we
		// answered an RNG as m_chatParticipant.
		if((chatInitiator != null && chatInitiator.equals(msnSession.username)&& m_isJOIRecd) || 
				(m_chatParticipant != null && m_chatParticipant.equals(msnSession.username))){
			StringBuffer sb = new StringBuffer();
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append("MIME-Version: 1.0\r\n");
			strBuffer.append("Content-Type: text/x-msmsgscontrol\r\n");
			strBuffer.append("TypingUser: " + p_buddyID +"\r\n");
			strBuffer.append("\r\n");
			String t_msgBuffer = strBuffer.toString();
			sb.append("MSG").append(" ").append(MSN15Session.iTrID).append(" ").append('U').append(" ").append(t_msgBuffer.length()).
			append("\r\n").append(t_msgBuffer);
			sendData(sb.toString());
		}
	}
}
