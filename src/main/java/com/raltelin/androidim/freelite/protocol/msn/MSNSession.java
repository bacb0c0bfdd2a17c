/*
 * Logs one MSN account in over plain TCP: startLogin connects, sends the VER/CVR/USR handshake and
 * starts a reader thread, which an XFR redirect can move to another notification server. The
 * reader splits incoming text into commands for handlePacket. handlePacket handles login (a
 * Passport ticket fetched over HTTPS, then SYN, which starts a ping thread) and afterwards roster,
 * presence, challenge and switchboard commands. Shared maps hold group ids, per-contact list bit
 * masks, pending group placements and roster row ids. Chats run in MSNSBSession objects, each
 * parked under its XFR SB transaction id until the reply says where to connect.
 */
package com.raltelin.androidim.freelite.protocol.msn;

import android.content.ContentValues;

import com.raltelin.androidim.freelite.controller.IMServiceCallback;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.protocol.MunduSession;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.ConvertString;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.MD5Digest;
import com.raltelin.androidim.freelite.util.MunduLocationLocator;
import com.raltelin.androidim.freelite.util.MunduLocationParser;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Each instance is both the session and the Runnable of its reader threads. run() is executed by
 * whichever Thread is stored in the thread field. startLogin starts one such thread, and the
 * notification-server redirect starts another.
 */
public class MSNSession extends MunduSession implements Runnable
{
	/**
	 * Size of the RC4 permutation. Every index into engineState is masked with 0xff, so it stays
	 * within 0..255.
	 */
	private static final int	STATE_LENGTH	= 256;
	/**
	 * Transaction-id counter shared by every MSNSession in the process. Each command builder
	 * appends the current value and then increments it, so on a fresh start the handshake is
	 * numbered VER 0, CVR 1, USR 2.
	 */
	public static int	iTrID;

	static
	{
		iTrID = 0;
	}

	private InputStream			inputStream;
	private OutputStream		outputStream;
	private Socket				socket;
	public String				username				= "";
	private String				password				= "";
	/**
	 * Chooses which command set handlePacket accepts, and becomes false only when SYN arrives.
	 * Until then an end of stream is not turned into a logout.
	 */
	private boolean				loginInProgress			= true;
	/**
	 * Tells the first USR reply, which carries the authentication challenge, apart from the second
	 * one. It is cleared as soon as the first reply arrives.
	 */
	private boolean				requestAuthentication	= true;
	/**
	 * Set by the notification-server XFR redirect so that the next reader thread connects to
	 * notificationServerIP first. It also stops handleDataWithMSN from reporting the synthetic 000
	 * error when the old connection closes.
	 */
	private boolean				connectNotification		= false;
	private String				notificationServerIP;
	private int					notificationServerPort;
	/**
	 * True only between the SYN reply and stopThread or end of stream. The ping loop runs while it
	 * is true, and run() reports a network failure only when it is set.
	 */
	private boolean				loginStatus				= false;
	/**
	 * Shared TLS context. The static block installs its socket factory as the HttpsURLConnection
	 * default, which getTicket's connections use.
	 */
	public static SSLContext	sc						= null;
	/**
	 * Switchboard sessions. sendMessage, closeMessage, sendTypingNotification and sendLocation
	 * look entries up by contact id, while new sessions are stored under their toString(). The map
	 * is also handed to each MSNSBSession.
	 */
	public HashMap<String, MSNSBSession>		msnSBSessionMap			= new HashMap<String, MSNSBSession>();
	/**
	 * Maps a conference id to the transaction id of the XFR SB command that requested its
	 * switchboard. That transaction id is the key of the session in msnSBTrnSession.
	 */
	public HashMap<String, String>				msnConfID2SBSessionIDMap= new HashMap<String, String>();
	// key: group id, value: group name.
	private HashMap<String, String>				grpcontactID			= new HashMap<String, String>();
	// key: group name, value: group id (GID).
	private HashMap<String, String>				grpcontactName			= new HashMap<String, String>();
	// key: contact id, value: bit mask of the lists the contact belongs to.
	private HashMap<String, Integer>				contactState			= new HashMap<String, Integer>();
	// key: contact id, value: group name the contact is requested to be added in.
	private HashMap<String, String>				contactNeedToBeAddedInGroup= new HashMap<String, String>();
	// key: sessionID sent along with the XFR command, value: the MSNSBSession waiting for the SB server.
	public HashMap<String, MSNSBSession>		msnSBTrnSession			= new HashMap<String, MSNSBSession>();
	/**
	 * Contact id to local roster row id, filled from LST replies and from addContact. It is a
	 * synchronized map because both the reader thread and callers such as addContact use it.
	 * Messages and presence for contacts missing here are dropped or only logged.
	 */
	public Map<String, Integer> rosterMap = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Created anew on every login. extractPacket passes each chunk of received text through it and
	 * handles the commands it returns.
	 */
	private MSNPacketValidator	msnPacketValidator;
	/**
	 * Most recent switchboard session used by sendMessage, sendLocation or
	 * sendConferenceInvitation; stopThread closes it. Several methods declare a local variable of
	 * the same name instead.
	 */
	private MSNSBSession		msnSBsession			= null;
	/**
	 * Presence code and status text chosen at construction. They are sent through the IM service
	 * once SYN completes login.
	 */
	byte						initialPresence			= 1;
	String						initialPresenceStatus	= "";
	Thread						thread					= null;
	Thread						threadPing				= null;
	public IMServiceCallback	callBack;
	public HashMap<String, String> m_mapUserID2SessionID;
	private MunduLocationParser locationParser;

	/* to control ping thread */
	private boolean	sendingData	= true;

	static
	{
		try
		{
			// If anything in this block throws, the exception is only logged and HTTPS connections
			// keep the platform default socket factory.
			sc = SSLContext.getInstance("TLS");
			/* platform default trust managers */
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			// Process-wide static setting, so the Passport requests in getTicket follow redirects.
			HttpsURLConnection.setFollowRedirects(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogWriter.info("MSNSession-checkServerTrusted() 2 " + e);
		}
	}

	/**
	 * Builds a TLS context whose trust managers come from the given keystore stream and replaces
	 * sc with it. Only the sc field changes; the HttpsURLConnection default factory keeps what the
	 * static block installed. Any failure (wrong type, wrong password, unreadable stream) is
	 * thrown to the caller, and sc is left as it was because it is assigned last.
	 */
	public static void loadSSLContext(InputStream argInputStream) throws Exception
	{
		// The stream must be a JCEKS keystore protected by this fixed password, otherwise load
		// throws.
		char[] password = "changeit".toCharArray();
		SSLContext clientInstance = SSLContext.getInstance("TLS");

		Log.d("MSNSession-loadSSLContext()", " KeyStore.getDefaultType() " + KeyStore.getDefaultType());
		KeyStore trustks = KeyStore.getInstance("JCEKS");
		trustks.load(argInputStream, password);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(trustks);

		clientInstance.init(null, tmf.getTrustManagers(), null);

		sc = clientInstance;
	}

	/** RC4 state */
	private static byte[]	engineState	= null;
	/**
	 * Keystream indexes. setKey resets both to zero, and rc4Encode advances them once per data
	 * byte.
	 */
	private static int		rc4I		= 0;
	private static int		rc4J		= 0;
	/**
	 * Copy of the key for the current call. rc4Encode sets it to null, together with engineState,
	 * before returning.
	 */
	private static byte[]	workingKey	= null;

	/**
	 * No profile image is offered for this protocol; callers always get null.
	 */
	@Override
	public String getProfileImage(){
		return null;
	}
	/*
	 * @return the byte[] string as the result for rc4 algorthm based on the input values.
	 */
	public static byte[] rc4Encode(byte[] data, byte[] salt)
	{
		// Keys the shared static RC4 state with a copy of salt and XORs data with the resulting
		// keystream, returning a new array of the same length. Because the transform is an XOR,
		// running the output through again with the same salt gives the input back. salt must be
		// non-empty, since setKey reads keyBytes[0] first. Empty data yields an empty array.
		workingKey = new byte[salt.length];

		System.arraycopy(salt, 0, workingKey, 0, salt.length);

		setKey(workingKey);

		int len = data.length;
		byte[] out = new byte[len];
		byte tmp;

		for (int i = 0; i < len; i++)
		{
			// Keystream step. engineState bytes are signed, so sums are masked with 0xff: a state
			// byte of -1 (0xff) plus rc4J 0 gives index 255, not -1.
			rc4I = (rc4I + 1) & 0xff;
			rc4J = (engineState[rc4I] + rc4J) & 0xff;
			tmp = engineState[rc4I];
			engineState[rc4I] = engineState[rc4J];
			engineState[rc4J] = tmp;
			// Each output byte is the data byte XORed with the state entry found at the masked sum
			// of the two entries just swapped.
			out[i] = (byte) (data[i] ^ engineState[(engineState[rc4I] + engineState[rc4J]) & 0xff]);
		}

		// Clearing engineState makes the next setKey allocate a fresh array, so no keystream
		// carries over between calls.
		workingKey = null;
		engineState = null;

		return out;
	}

	/** Set the key to be used in generating the keystream and initialize the cipher.
	 * 
	 * @param keyBytes the key */
	private static void setKey(byte[] keyBytes)
	{
		// Key schedule. It fills engineState with the identity permutation 0..255, then walks it
		// once, swapping each entry with the one chosen by the running sum of state and key bytes.
		int i1 = 0;
		int i2 = 0;
		byte tmp;

		workingKey = keyBytes;

		rc4I = 0;
		rc4J = 0;

		if (engineState == null)
		{
			engineState = new byte[STATE_LENGTH];
		}

		for (int i = 0; i < STATE_LENGTH; i++)
			engineState[i] = (byte) i;

		for (int i = 0; i < STATE_LENGTH; i++)
		{
			// The key byte is masked to 0..255 while the state byte stays signed, and the final &
			// 0xff brings the sum back into range. Example: key 0x80 (128) + state -2 + i2 10 =
			// 136.
			i2 = ((keyBytes[i1] & 0xff) + engineState[i] + i2) & 0xff;
			tmp = engineState[i];
			engineState[i] = engineState[i2];
			engineState[i2] = tmp;
			// Key bytes are reused cyclically: a 5-byte key is read at positions 0,1,2,3,4,0,1,...
			// across the 256 steps.
			i1 = (i1 + 1) % keyBytes.length;
		}
		byte[] bs = (byte[]) null;
	}

	/**
	 * Only stores the credentials and presence choices and creates the location parser. No network
	 * activity happens until startLogin.
	 */
	public MSNSession(int argRowid, String argUsername, String argPassword, IMServiceCallback argCallback,
			byte argPresenceCode, String argStatusMsg) throws Exception
	{
		super(argRowid, argCallback, argPresenceCode, argStatusMsg);
		username = argUsername;
		password = argPassword;
		callBack = argCallback;
		initialPresence = argPresenceCode;
		initialPresenceStatus = argStatusMsg;
		locationParser = new MunduLocationParser();
		sessionVersion = "msn11";
	}

	public boolean isLoginStatus()
	{
		return loginStatus;
	}

	/**
	 * Opens the first connection and sends the three-line handshake in one write; the reply is
	 * read later by the reader thread. If the connection itself fails, the IOException is only
	 * logged and inputStream stays null. The reader thread that startLogin still starts then
	 * reports NETWORK_FAILURE through the synthetic 000 packet.
	 */
	private void login()
	{
		try
		{
			msnPacketValidator = new MSNPacketValidator();
			connect("messenger.hotmail.com", 1863);
			Log.d("MSNSession-login()", "connection Established");
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.AUTHENTICATING);
			sendData(requestNotficationServerIP());
		}
		catch (IOException e)
		{
			LogWriter.info(strRowId + "MSNSession-login() Invalid Username or password");
		}
	}

	@Override
	public void startLogin()
	{
		// The stored roster for this account is cleared first, so the LST replies after SYN
		// rebuild it from the server's lists.
		try
		{
			/* delete roster of this account before logging in. */
			serviceCallback.deleteRosterForAccount(username, 2);
			login();
		}
		catch (Exception e)
		{
			// Reached only for unchecked exceptions or failures of deleteRosterForAccount, since
			// login() handles its own IOException. In that case the reader thread is not started.
			serviceCallback.setLoginState(rowid,
					ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD);
			e.printStackTrace();
			return;
		}
		// The new thread runs run(), which takes the handleDataWithMSN path because
		// connectNotification is false at this point.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Synchronized like sendData, so it cannot close the stream in the middle of a write.
	 * loginStatus is cleared first so the ping loop stops. Then switchboard sessions are closed,
	 * the socket and streams are closed, and the session maps are set to null. When no socket
	 * exists, for example on a second call, nothing beyond the first line runs.
	 */
	private synchronized void stopThread()
	{
		loginStatus = false;

		if (socket != null){
			if (threadPing != null)
				threadPing.interrupt();
			
			Log.d("MSNSession-stopThread()", "msnsbsession " + msnSBsession);
			if (msnSBsession != null){
				msnSBsession.close();
				msnSBsession = null;
			}
			
			connectNotification = false;
			try{
				// Close errors are only printed, and the fields below are nulled regardless.
				// Setting thread to null makes a running reader loop exit after its current read.
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
				inputStream.close();
				outputStream.flush();
				outputStream.close();
				thread.interrupt();
			}
			catch (Exception e){
				e.printStackTrace();
			}
			
			inputStream = null;
			outputStream = null;
			socket = null;
			thread = null;
			
			if (msnSBSessionMap != null){
				// Sessions are copied to an array before closing, so close() never runs while the
				// live map is being iterated. Each MSNSBSession holds a reference to
				// msnSBSessionMap.
				MSNSBSession[] session = new MSNSBSession[msnSBSessionMap.values().size()];
				msnSBSessionMap.values().toArray(session);
				MSNSBSession msnSBSession;
				
				for (int i=0; i<session.length; i++){
					msnSBSession = session[i];
					if (msnSBSession != null)
						msnSBSession.close();
				}
				msnSBSessionMap.clear();
				
				// Sessions still waiting for their XFR reply are closed the same way, including
				// conference sessions kept in msnSBTrnSession.
				session = new MSNSBSession[msnSBTrnSession.values().size()];
				msnSBTrnSession.values().toArray(session);
						
				for (int i=0; i<session.length; i++){
					msnSBSession = session[i];
					if (msnSBSession != null)
						msnSBSession.close();
				}
				msnSBTrnSession.clear();				
			}

			// These maps are assigned only in their field initializers, so from here on they stay
			// null for the rest of this object's life.
			msnSBSessionMap = null;
			msnConfID2SBSessionIDMap = null;
			grpcontactID = null;
			grpcontactName = null;
			contactState = null;
			contactNeedToBeAddedInGroup = null;
			msnSBTrnSession = null;
			rosterMap = null;
			m_mapUserID2SessionID = null;
		}
		Log.d("MSNSession-stopThread()", "Finished thread of the msnSession.");
	}

	/**
	 * Plain blocking TCP connection: the Socket constructor waits for the connect to finish or
	 * throw. The streams stored here are the ones the reader loop and sendData use.
	 */
	private void connect(String argHost, int argPort) throws IOException
	{
		socket = new Socket(argHost, argPort);
		LogWriter.info(strRowId + "MSNSession-connect() " + socket);
		
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}

	private synchronized void sendData(String argData) throws IOException
	{
		sendingData = true;

		try{
			// getBytes() uses the platform default charset. A failed write propagates to the
			// caller after sendingData has been cleared.
			outputStream.write(argData.getBytes());
			Log.d("MSNSession-sendData()", " argData  " + argData + " outputStream " + outputStream
					+ " outputStream " + outputStream);
		}
		finally{
			sendingData = false;
		}
	}

	/**
	 * Builds the handshake: a protocol version offer, a client version report and the first USR
	 * with the account name. It uses three transaction ids, so with iTrID at 0 it produces VER 0,
	 * CVR 1 and USR 2 lines. After a redirect the same text is sent to the new server with new
	 * numbers.
	 */
	private String requestNotficationServerIP()
	{
		/* Sends connection request to MSN notification server. */
		StringBuffer dataToSend = new StringBuffer();
		dataToSend.append("VER").append(" ").append(iTrID++).append(
				" ").append("MSNP11 MSNP10 CVR0").append("\r\n");

		dataToSend.append("CVR").append(" ").append(iTrID++).
				append(" 0x0409 winnt 5.0 i386 MSNMSGR 8.5.1302 MSMSGS ").append(username).
				append("\r\n");
		/* 1st stage in NS Server. */
		dataToSend.append("USR").append(" ").append(iTrID++).append(
				" ").append("TWN").append(" ").append('I')
				.append(" ").append(username).append(
						"\r\n");

		return dataToSend.toString();
	}

	/**
	 * Sends PNG every 10 seconds while loginStatus stays true, skipping a round when sendData
	 * reports a write in progress. An interrupt from stopThread ends the sleep with
	 * InterruptedException, and a failed write ends the loop the same way; both are only logged.
	 */
	private void startPing()
	{
		threadPing = new Thread(new Runnable(){

			@Override
			public void run()	{
				try{
					while (loginStatus){
						if (!sendingData)
							sendData("PNG\r\n");

						Thread.sleep(10000);
					}
				}
				catch (Exception e){
					Log.d("run", "-run() PING stopped");
					e.printStackTrace();
				}
			}
		});
		threadPing.start();
	}

	/**
	 * Entry point of every reader thread. A redirected session first connects to the stored
	 * notification host. Any exception ends the thread, and it is reported as NETWORK_FAILURE only
	 * when the account was already logged in.
	 */
	@Override
	public void run()
	{
		try
		{
			if (connectNotification)
				handleDataWithNotification();
			else
				handleDataWithMSN();
		}
		catch (Exception e)
		{
			LogWriter.info(strRowId + "MSNSession-process failed due to network/connectivity issues");
			if (loginStatus)
			{
				logout(ProtocolConstants.LoginStateString.NETWORK_FAILURE);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Read loop shared by both connections. It decodes UTF-8 in chunks of up to 512 chars and
	 * passes each chunk to extractPacket. End of stream, or having no stream at all, clears
	 * loginStatus and ends the loop.
	 */
	private void handleDataWithMSN() throws Exception
	{
		// One reader decodes the stream, so a character split across reads stays whole.
		InputStreamReader reader = null;
		// The loop runs only while this thread is the current reader. A redirect replaces thread
		// and stopThread sets it to null, so an older reader stops after its current read.
		while (Thread.currentThread() == thread)
		{
			char[] arrChar = null;
			int iDataRead = -1;
			
			if (inputStream != null)
			{
				// The reader is bound to the stream present when it is created. A redirected
				// connection gets a new thread and therefore a new reader.
				if (reader == null)
					reader = new InputStreamReader(inputStream, "UTF-8");
				arrChar = new char[512];
				iDataRead = reader.read(arrChar);
			}

			// Also taken when inputStream is null, for example when the first connect failed.
			if (iDataRead == -1)
			{
				loginStatus = false;

				// While still logging in, the synthetic 000 packet reaches handlePacket's
				// three-digit branch and sets NETWORK_FAILURE. It is skipped once a redirect has
				// set connectNotification, which covers the old connection being closed on
				// purpose.
				if (!connectNotification)
					handlePacket("000");

				// Only a session past SYN is logged out here, which also runs stopThread.
				if (!loginInProgress)
					logout(ProtocolConstants.PresenceState.OFFLINE_STR);

				Log.d("MSNSession-handleDataWithMSN()", "Terminating the connection " + System.currentTimeMillis());
				break;
			}
			else if (iDataRead > 0)
			{
				Log.d("MSNSession-handleDataWithMSN()", " dataread " + iDataRead);
				extractPacket(new String(arrChar, 0, iDataRead));
			}
			else
			{
				Log.d("MSNSession-handleDataWithMSN()", "waiting to readData");
			}
		}
	}

	/**
	 * Used by the thread started after a redirect. It connects to the host and port parsed from
	 * the XFR reply, repeats the handshake there with new transaction ids, then reads as usual. A
	 * connect failure throws into run().
	 */
	private void handleDataWithNotification() throws Exception
	{
		connect(notificationServerIP, notificationServerPort);
		Log.d("MSNSession-onReceiveXFRForNotifServer()", " notification server connection Established");
		sendData(requestNotficationServerIP());

		handleDataWithMSN();
	}

	/**
	 * The validator turns a chunk of received text into a list of commands, each handled in order.
	 * An exception from one command skips the rest of the chunk.
	 */
	private void extractPacket(String argString) throws Exception
	{
		ArrayList<String> packetList = msnPacketValidator.validatePacket(argString);
		for (String packet : packetList)
			handlePacket(packet);
	}

	/**
	 * Parses the redirect reply, closes the current connection and starts a new reader thread for
	 * the new host. Example: "XFR 2 NS host:1863 0" gives host "host" (from three characters past
	 * "NS" up to the colon) and port 1863. The port is read as exactly the four characters after
	 * the colon. Close errors are only printed.
	 */
	private void onReceiveXFRForNotifServer(String argCommand) throws Exception
	{
		int t_idx1 = argCommand.indexOf("NS");
		int t_idx2 = argCommand.indexOf(":");
		this.notificationServerIP = argCommand.substring(t_idx1 + 3, t_idx2);
		notificationServerPort = Integer.parseInt(argCommand.substring(t_idx2 + 1, t_idx2 + 5));

		try
		{
			if (socket != null){
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
				inputStream.close();
				outputStream.flush();
				outputStream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.d("MSNSession-onReceiveXFRForNotifServer()", " notificationHost " + notificationServerIP + ":"
				+ notificationServerPort + " " + System.currentTimeMillis());

		// Setting connectNotification before the new thread starts makes its run() take the
		// notification path. The current reader sees thread replaced and leaves its loop.
		connectNotification = true;
		thread = new Thread(this);
		thread.start();
	}

	/* Answers the authentication challenge with the Passport ticket */
	private void onReceiveUSRFirstCommand(String argCommand) throws Exception
	{
		// The challenge is the last space-separated token without its two trailing CR LF
		// characters, so "USR 2 TWN S abc,def\r\n" gives "abc,def". When getTicket returns null
		// nothing is sent and login stays pending. getTicket itself sets INVALID_USERNAME_PASSWORD
		// for a name without a dot or a missing ticket header.
		Log.d("MSNSession-onReceiveUSRFirstCommand()", "argCommand " + argCommand);
		
		String challenge = argCommand.substring(argCommand.lastIndexOf(' ') + 1, argCommand.length()
				- 2);
		String ticket = getTicket(username, password, challenge);
		StringBuffer buffer = new StringBuffer();

		if (ticket != null)
		{
			buffer.append("USR").append(" ").append(iTrID++).append(
					" ").append("TWN").append(" ").append('S')
					.append(" ").append(ticket).append("\r\n");

			sendData(buffer.toString());
		}
	}

	/*
	 * After successful login for the user, to receive information about all his contacts .
	 */
	private void onReceiveUSRSecondCommand(String argCommand) throws Exception
	{
		// Any reply containing OK counts as success. It then requests the contact lists with SYN,
		// whose reply completes login in handlePacket. Without OK nothing is sent and login stays
		// in progress.
		String[] arrString = argCommand.split("OK");
		if (arrString.length > 1)
		{
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("SYN").append(" ").append(iTrID++).append(
					" ").append("0").append(" ").append("0").append("\r\n");
			sendData(stringBuffer.toString());
		}
	}

	/**
	 * Reads "LSG name id": the URL-encoded group name is decoded and stored in both directions.
	 * Example: "LSG Close%20Friends 7c1e" records id 7c1e as Close Friends and Close Friends as
	 * 7c1e. Trimming first removes the trailing CR LF from the id.
	 */
	private void onReceiveLSGCommand(String argCommand)
	{
		/* when ever the contact group is added this command comes with all the details. */
		String[] arrStr = argCommand.trim().split(" ");
		arrStr[1] = URLDecoder.decode(arrStr[1]);
		grpcontactID.put(arrStr[2], arrStr[1]);
		grpcontactName.put(arrStr[1], arrStr[2]);
		Log.d("MSNSession-onReceiveLSGCommand()", " GROUPNAME grpContacTNAme added : " + arrStr[1]
				+ " groupString " + arrStr[2]);
	}

	private void onReceiveLSTCommand(String argCommand)
	{
		Log.d("MSNSession-onReceiveLSTCommand()", "argCommand " + argCommand);
		String[] arrStr= argCommand.trim().split(" ");

		if (arrStr.length == 3)	{
			Log.d("MSNSession-onReceiveLSTCommand()", "THIS CONDITION SHOULD NOT COME");
		}
		else if (arrStr.length == 6){
			/* the contact may be in multiple groups; only the first group is used */
			int i = 0;
			String[] multipleBuddyGroups = arrStr[5].split(",");
			if (i < multipleBuddyGroups.length){
				arrStr[5] = multipleBuddyGroups[i];				
				handleBuddyInMultipleGroup(arrStr);
			}
		}
		else{
			Log.d("MSNSession-onReceiveLSTCommand()", "this is not under any grp 2 ");
			handleBuddyInMultipleGroup(arrStr);
		}
	}

	/**
	 * Turns one LST contact into a roster row. It records the contact's C= token, derives the list
	 * mask, maps the mask to a state value, inserts the row through addRoster and stores the
	 * returned row id. Tokens used: [1] N=id, [2] F=alias, [3] C=token, then the mask and, with
	 * six tokens, a group id.
	 */
	private void handleBuddyInMultipleGroup(String[] arrStr)
	{
		int i=0;
		
		String[] arrContactinfo = new String[6];
		arrContactinfo[i++] = "1";
		arrContactinfo[i++] = arrStr[1].split("=")[1];
		arrContactinfo[i++] = arrStr[2];
		if (arrStr.length == 6){
			arrContactinfo[i++] = grpcontactID.get(arrStr[5]);
		}
		else{
			/* it does not belong to any group */
			arrContactinfo[i++] = ProtocolConstants.DefaultGroupsMessages.MSN;
		}
		Log.d("MSNSession-onReceiveLSTCommand()", " grpContacTNAme added : " + arrContactinfo[1] + " "
				+ arrContactinfo[2] + " " + arrContactinfo[3]);
		grpcontactID.put(arrContactinfo[3], arrContactinfo[1]);
		// grpcontactName also holds contact id to C= token entries. removeBuddyFromForwardList and
		// sendNewNickNameWithGroup read them back and take the part after '='.
		grpcontactName.put(arrContactinfo[1], arrStr[3]);
		Log.d("MSNSession-onReceiveLSTCommand()", " grpcontactID added : " + arrContactinfo[3] + " "
				+ arrContactinfo[1]);
		Log.d("MSNSession-onReceiveLSTCommand()", " grpcontactName added : " + arrContactinfo[1] + " "
				+ arrStr[3]);

		ContentValues values = new ContentValues();
		values.put("userservice", (byte) 2);
		values.put("userid", username);
		values.put("contactjid", arrStr[1].split("=")[1]);
		values.put("contactservice", (byte) 2);

		// The alias drops the two-character F= prefix and is URL-decoded, so "F=Al%20B" becomes
		// "Al B".
		values.put("contactalias", URLDecoder.decode(arrStr[2].substring(2)));
		String contactName = arrStr[1].split("=")[1];
		Log.d("MSNSession-handleBuddyInMultipleGroup()", " contactName " + contactName);

		// The mask is the last token unless that token is longer than two characters, which marks
		// it as a group id and puts the mask just before it. Example: "... C=9f 11 7c1e-ab" uses
		// 11, while "... C=9f 3" uses 3. contactState is keyed here by the whole N= token.
		if (arrStr[arrStr.length - 1].length() > 2){
			contactState.put(arrStr[1], Integer.parseInt(arrStr[arrStr.length - 2]));
		}
		else
			contactState.put(arrStr[1], Integer.parseInt(arrStr[arrStr.length - 1]));

		// Mask bits as this class uses them: 0x01 set by an FL reply, 0x02 by AL, 0x04 blocked,
		// 0x08 by RL, 0x10 pending. Worked cases: 3 gives state 2; 11 (adds 0x08) gives 127; 17
		// (0x10|0x01) gives 2; 20 (0x10|0x04) gives 1 and later blocked 2; 5 (0x04|0x01) gives
		// state 2 with blocked 1.
		if ((contactState.get(arrStr[1]).intValue() & 0x10) == 0x10){
			/* contact is in the pending list */
			if ((contactState.get(arrStr[1]).intValue() & 0x01) == 0x01)
				values.put("state", 2);
			else if ((contactState.get(arrStr[1]).intValue() & 0x08) == 0x08)
				values.put("state", 1);
			else
				values.put("state", 1);
		}
		else if ((contactState.get(arrStr[1]).intValue() & 0x04) == 0x04){
			Log.d("MSNSession-handleBuddyInMultipleGroup()", "contact is blocked");
			values.put("blocked", (byte) 1);
			if ((contactState.get(arrStr[1]).intValue() & 0x01) == 0x01)
				values.put("state", 2);
			else if ((contactState.get(arrStr[1]).intValue() & 0x08) == 0x08)
				values.put("state", 1);
			else
				values.put("state", 127);
		}
		else if (((contactState.get(arrStr[1]).intValue() & 0x01) == 0x01)
				&& ((contactState.get(arrStr[1]).intValue() & 0x02) == 0x02))
		{
			if ((contactState.get(arrStr[1]).intValue() & 0x08) != 0x08)
				values.put("state", 2);
			else
				values.put("state", 127);
		}
		else
			values.put("state", 127);
		// With six tokens the group name is looked up from the group id. It is null if no LSG for
		// that id came first.
		if (arrStr.length == 6)
			values.put("groupname", grpcontactID.get(arrStr[5]));
		else
			values.put("groupname", ProtocolConstants.DefaultGroupsMessages.MSN);
		values.put("presencecode", (byte) 127);
		values.put("statusmsg", "");
		values.put("chatstate", (byte) 127);
		values.put("conferencestate", (byte) 0);
		values.put("md5image", "");
		// Rows not marked blocked above get blocked 2, so every row carries one of the two values.
		if (values.get("blocked") == null){
			Log.d("MSNSession-handleBuddyInMultipleGroup()", "adding unblock");
			values.put("blocked", (byte) 2);
		}
		// rosterMap is keyed by the bare contact id, the form the presence and message handlers
		// receive.
		int rowId = serviceCallback.addRoster(values);
		rosterMap.put(contactName, rowId);
		Log.d("MSNSession-handleBuddyInMultipleGroup()", "rosterMap " + rosterMap);
	}

	/**
	 * Handles a switchboard reply, "XFR trid SB host:port CKI cookie". Token 1 is the transaction
	 * id used by sendMessage or sendConferenceInvitation, token 3 is the address and token 5 is
	 * the cookie, trimmed of its CR LF. The waiting session is connected with them; an unknown
	 * transaction id is only logged.
	 */
	private void onReceiveXFRForSBServer(String argCommand)
	{
		Log.d("MSNSession-onReceiveXFRForSBServer()", " argCommand " + argCommand);
		String[] arrStr = argCommand.split(" ");
		Log.d("MSNSession-onReceiveXFRForSBServer()", " arrStr[1] " + arrStr[1] + " arrStr[3] "
				+ arrStr[3] + " arrStr[5] " + arrStr[5]);
		// A transaction id that belongs to a conference stays in msnSBTrnSession, because
		// sendConferenceMessage and sendAdditionalInvitation look the session up there later. A
		// one-to-one entry is removed once used.
		MSNSBSession msnSBsession = msnConfID2SBSessionIDMap.containsValue(arrStr[1])
				? msnSBTrnSession.get(arrStr[1]) : msnSBTrnSession.remove(arrStr[1]);

		if (msnSBsession == null)
			Log.d("MSNSession-onReceiveXFRForSBServer()", "this is not expected " + arrStr[1]);
		else{
			Log.d("MSNSession-onReceiveXFRForSBServer()", " connectiong to the SBSession "
					+ msnSBsession);

			/* connect to the SB server. */
			msnSBsession.connect(arrStr[3], arrStr[5].trim());
		}
	}

	/* Fetches the Passport login ticket for the given challenge */
	private String getTicket(String argUsername, String argPassword, String argChallenge) throws Exception 
	{
		// Picks the login URL, sends the credentials and challenge in an Authorization header and
		// returns the quoted part of the authentication-info response header. It returns null
		// after setting INVALID_USERNAME_PASSWORD when the name has no dot or no ticket header
		// comes back. It returns null without a state change when the DALogin entry has no slash.
		// Network errors are thrown.
		String ticket = null;
		String challengeServerURL = "https://msnia.login.live.com/login2.srf/?lc=1033";
		Log.d("MSNSession-getTicket()", "argUsername " + argUsername);
		

		if (argUsername.lastIndexOf('.') == -1){
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD);
			return ticket;
		}

		if (!argUsername.substring(argUsername.indexOf('@') + 1, argUsername.lastIndexOf('.')).equals("msn")){
			// attempt to query the custom SSO server
			URL url = new URL("https://nexus.passport.com/rdr/pprdr.asp");
			HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
			httpsCon.connect();
			String hdr = httpsCon.getHeaderField("passporturls");
			if(hdr != null)
			{
				Log.d("MSNSession-getTicket()", "hdr = "+hdr);
				String[] parts = hdr.split(",");
				for(int i = 0; i < parts.length; i++)
				{
					if(parts[i].startsWith("DALogin="))
					{
						challengeServerURL = parts[i].substring("DALogin=".length());
						Log.d("MSNSession-getTicket()", " challengeServerURL - "+challengeServerURL);

						if(challengeServerURL.indexOf('/') == -1)
							return ticket;
						
						// add the protocol
						challengeServerURL = "https://"+challengeServerURL;
						break;
					}
				}
			}
		}

		URL url = new URL(challengeServerURL);
		HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
		
		// The Passport1.4 header carries the URL-encoded account name and password, followed by
		// the server's challenge string unchanged.
		httpsCon.setRequestProperty(
				"Authorization","Passport1.4 "
				+ "OrgVerb=GET,OrgURL=http%3A%2F%2Fmessenger%2Emsn%2Ecom," + "sign-in="
				+ URLEncoder.encode(username) + ",pwd=" + URLEncoder.encode(password) + ","
				+ argChallenge);

		httpsCon.connect();		ticket = httpsCon.getHeaderField("authentication-info");

		Log.d("MSNSession-getTicket()", "ticket received " + (ticket != null));

		if (ticket == null)
		{
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD);
			ticket = null;
		}
		else
		{
			// The ticket is taken between the first and last single quote, so x='abc' gives abc.
			// With no quote, or nothing between the quotes, the header is returned unchanged.
			int idx = ticket.indexOf('\'');
			int lastidx = ticket.lastIndexOf('\'');
			if (idx < 0 || lastidx < 0 || ((lastidx - idx) < 2))
				return ticket;
			ticket = ticket.substring(idx + 1, lastidx);
			Log.d("MSNSession-getTicket()", "ticket extracted");
		}

		return ticket;
	}

	/**
	 * Two separate writes: addContact sends ADC FL, then sendAddResponse sends ADC AL for the same
	 * id.
	 */
	@Override
	public void acceptAdd(RosterValue argRosterValue)
	{
		Log.d("MSNSession-acceptAdd()", "argRosterValue " + argRosterValue);

		try
		{
			addContact(argRosterValue);
			sendAddResponse(argRosterValue.contactjid, "Accept", "");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/* Denies the contact add request */
	@Override
	public void denyAdd(String argContact, String argReason, int argNetwork)
	{
		// Sends REM AL, REM PL and ADC BL for the contact in one write; argReason is only logged.
		Log.d("MSNSession-denyAdd()", " argContact " + argContact + " argReason " + argReason);
		try
		{
			sendAddResponse(argContact, "Deny", "");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps the response word to a request id: AcceptandAdd is 15 (only logged), Accept is 16 and
	 * Deny is 17. Any other word sends nothing. The group name matters only for AcceptandAdd.
	 */
	private void sendAddResponse(String argContactName, String argResponse, String argGrpName)
			throws IOException
	{
		Log.d("MSNSession-sendAddResponse()", " contact " + argContactName + " response "
				+ argResponse + " groupName " + argGrpName);

		if (argResponse.equals("AcceptandAdd"))
			sendRequest(15, argContactName + ":" + argGrpName);
		else if (argResponse.equals("Accept"))
			sendRequest(16, argContactName);
		else if (argResponse.equals("Deny"))
			sendRequest(17, argContactName);
	}

	/**
	 * Failures, including write errors, are printed and not reported to the caller.
	 */
	private void sendRequest(int argCommandID, String argCommandInfo)
	{
		try
		{
			switch (argCommandID)
			{
			case 15:
				Log.d("MSNSession-sendRequest()", "case not handled ." );
				break;
			case 16:
				Log.d("MSNSession-sendRequest()",	"MSNDefinitions.ACCEPT_CONTACT: ");
				sendData(addUserToList(argCommandInfo, 2));
				break;
			case 17:
				Log.d("MSNSession-sendRequest()", "MSNDefinitions.DENY_CONTACT: ");
				sendData(removeBuddyFromAllowList(argCommandInfo).append(removeBuddyFromPendingList(argCommandInfo))
						.append(addUserToList(argCommandInfo, 4)).toString());
				break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private String addUserToList(String argUsername, int argList)
	{
		Log.d("MSNSession-addUserToList()", "p_Username " + argUsername + " p_List " + argList);
		StringBuffer m_sbCommand = null;
		String t_ListType = null;
		int t_idx = -1;
		m_sbCommand = new StringBuffer();

		switch (argList){
		    case 1:
		    {
		    	t_idx = argUsername.indexOf("@");
		    	m_sbCommand.append("ADC").append(" ").append(iTrID).append(" ").append("FL").
		    			append(" ").append("N=").append(argUsername).
		    			append(" ").append("F=").append(argUsername.substring(0, t_idx)).
		    			append("\r\n");
		    	break;
		    }
		    case 2:
		    {
			    t_ListType = "AL";
			    break;
		    }
		    case 3:
		    	t_ListType = "RL";
		    	break;
		    case 4:
			    t_ListType = "BL";
			    break;
		}
		if (argList != 1)
			m_sbCommand.append("ADC").append(" ").append(iTrID).append(
					" ").append(t_ListType).append(" ")
					.append("N=").append(argUsername).append("\r\n");

		iTrID++;
		Log.d("MSNSession-addUserToList()", "m_sbCommand.toString() " + m_sbCommand.toString());

		return m_sbCommand.toString();
	}

	/**
	 * Reuses the switchboard session stored for the contact, or else creates one. A new session is
	 * parked in msnSBTrnSession under a new transaction id, and XFR SB is sent;
	 * onReceiveXFRForSBServer uses the reply to connect it. The message is handed to the session
	 * in both cases, for a new session before any reply has arrived. Exceptions are logged.
	 */
	@Override
	public void sendMessage(RosterValue argRosterValue, String argMsg)
	{
		/*
		 * this method will be called for one-one chat, even if the conferenceid is != null. for
		 * conference, sendConferenceMessage() will be called.
		 */
		Log.d("MSNSession-sendMessage()", " argMsg " + argMsg + " rosterValue " + argRosterValue);

		try
		{
			msnSBsession = (MSNSBSession) msnSBSessionMap.get(argRosterValue.contactjid);
			if (msnSBsession == null){
				/*
				 * if connection doesnot exists
				 */
				String sessionid = iTrID++ + "";
				String data = "XFR " + sessionid + " " + " SB" + "\r\n";
				msnSBsession = new MSNSBSession(username, argRosterValue.contactjid, null, msnSBSessionMap, this);
				Log.d("MSNSession-sendMessage() ", " new MSNBSession created msnSBsession "+ msnSBsession);
				msnSBsession.setChatInitiator(username);

				/* This guy is the chat initiator. connection is left pending */
				msnSBTrnSession.put(sessionid, msnSBsession);
				msnSBSessionMap.put(msnSBsession.toString(), msnSBsession);
				sendData(data);
				Log.d("MSNSession-sendMessage()", " SB doesnot exists message sent data " + data);						
			}
			else
				Log.d("MSNSession-sendMessage()", "SBSession already exists hence sending the message thro msnSBsession " + msnSBsession);

			msnSBsession.sendMessage(argMsg);
		}
		catch (Exception e){
			e.printStackTrace();
			LogWriter.info(strRowId + "MSNSession-sendMessage() " + e);
		}
	}

	/**
	 * Called with text from a switchboard session. A ":joined the chat." notice with a session id
	 * maps that session to a conference id. Other text from a contact in rosterMap is either a
	 * location payload or a chat message, and text from any other sender is dropped.
	 */
	public void onReceiveMessage(String argContact, String p_strResponse, String argSessionId)
	{
		Log.d("MSNSession-onReceiveMessage()", " message received from argContact "
				+ argContact + " message " + p_strResponse
				+ " rosterMap " + rosterMap);

		Integer rowid = (Integer) rosterMap.get(argContact);
		
		if (p_strResponse.contains(":joined the chat.") && argSessionId != null)
		{
			/*
			 * This is a conference. check if the contact joined a conference of this session
			 * or a new one.
			 */
			Log.d("MSNSession-onReceiveMessage()", ":joined the chat. message received for session id = " + argSessionId);
			
			Object[] finalKeyArr = MSNSBSession.finalConferenceList.keySet().toArray();
			Object[] finalValueArr = MSNSBSession.finalConferenceList.values().toArray();
			String tempConfId = null;
			String[] recMsgArr = p_strResponse.split(" ");
			
			int i;
			for (i = 0; i < finalKeyArr.length; i++)
				if (finalKeyArr[i].toString().split(" ")[1].trim().equals(argSessionId)){
					Log.d("MSNSession-onReceiveMessage()", "Mundu IM is Third person in conference");
					tempConfId = (String)finalValueArr[i];
					break;
				}

			// No key matched, so this is a new conference for this session. A random id is
			// created, and the sender is recorded in it first.
			if (i == finalKeyArr.length){
				int conferenceID = getRandomNumber();
				tempConfId = String.valueOf(conferenceID);
				MSNSBSession.confIDList.add(tempConfId);
				MSNSBSession.finalConferenceList.put(argContact + " " + argSessionId, tempConfId);
				Log.d("MSNSession-onReceiveMessage()", "Mundu IM is second person in conference," +
						" Hence argContact " + argContact + " is also added in finalConferenceList");				
			}

			// The joining contact is taken as the first space-separated word of the notice and
			// keyed with the same session id.
			MSNSBSession.finalConferenceList.put(recMsgArr[0].trim() + " " + argSessionId, tempConfId);
			Log.d("MSNSession-onReceiveMessage()", " finalConferenceList is updated " + MSNSBSession.finalConferenceList);
			
		}
		else if (rowid != null){
			// Text starting with <mundu is parsed as a location message instead of being stored as
			// chat.
			if (p_strResponse.startsWith("<mundu")){
				/* Location message */
				processLocationMessage(p_strResponse, argContact, (byte) 2);
			}
			else{
				/* its a chat message */
				ContentValues messageValue = new ContentValues();
				messageValue.put("contactjid", argContact);
				messageValue.put("isbyuser", false);
				messageValue.put("messagebody", p_strResponse);
				messageValue.put("time", System.currentTimeMillis());
				messageValue.put("userid", username);
				messageValue.put("userservice", (byte) 2);

				serviceCallback.messageReceived(rowid, messageValue, rowid);
			}
		}
	}

	/**
	 * A "result" payload carries coordinates, which are written to the sender's roster row. A
	 * "get" payload is a request, passed to the IM service with this account's and the contact's
	 * row ids. Other types are ignored.
	 */
	private void processLocationMessage(String argMessage, String argContact, byte argBuddyService)
	{
		Integer buddyRowId = (Integer) rosterMap.get(argContact);
		Log.d("MSNSession-processLocationMessage()", "LOCATION : " + argMessage);
		LogWriter.info("RECD LOC : " + argMessage);

		locationParser.parse(argMessage);

		if ("result".equals(locationParser.getType()))
		{
			ContentValues values = new ContentValues();
			values.put("buddylatitude", locationParser.getLatitude());
			values.put("buddylongitude", locationParser.getLongitude());

			serviceCallback.updateRoster(buddyRowId, values);
		}
		else if ("get".equals(locationParser.getType()))
		{
			IMServiceConnection.getIMService().processLocationRequestReceived(rowid,
					buddyRowId, argContact, argBuddyService);
		}
	}

	/**
	 * Looks the session up by contact id and closes it. After stopThread the map is null and
	 * nothing happens.
	 */
	@Override
	public void closeMessage(String argContact)
	{
		Log.d("MSNSession-closeMessage()", " argContact " + argContact);
		if (msnSBSessionMap != null){
			MSNSBSession msnSBsession = (MSNSBSession) msnSBSessionMap.get(argContact);
			if (msnSBsession != null)
				msnSBsession.close();
		}
	}

	/**
	 * Sends two commands: CHG with the mapped presence, then UUX with the status text. A failure
	 * in either is only logged, including a null message, which throws before setCustomStatusMsg's
	 * own try.
	 */
	@Override
	public void sendPresence(int argPresenceStatus, String argMsg)
	{
		Log.d("MSNSession-sendPresence()", "");
		try
		{
			setPresenceStatus(argPresenceStatus);
			setCustomStatusMsg(argMsg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogWriter.info(strRowId + "MSNSession-sendPresence() " + e);
		}
	}

	/* Sends custom message to the user */
	private void setCustomStatusMsg(String p_strCustomMsg) throws IOException
	{
		StringBuffer stringBuffer = new StringBuffer();
		// Need to replace the '<' and '>' with '&lt;' and '&gt;' resp to
		// process the status report for msn
		String t_strFinalCustomMsg = p_strCustomMsg.replace("<", "&lt;");
		t_strFinalCustomMsg = t_strFinalCustomMsg.replace(">", "&gt;");
		try
		{
			String t_strCustomMsg = new String(t_strFinalCustomMsg.getBytes("UTF-8"));
			String t_strMsgBody = "<Data><PSM>";
			t_strCustomMsg = t_strMsgBody.concat(t_strCustomMsg);
			String t_strTail = "</PSM><CurrentMedia/><MachineGuid/></Data>";
			t_strCustomMsg = t_strCustomMsg.concat(t_strTail);
			// The UUX length counts UTF-8 bytes, not characters: a PSM of "café" adds five bytes
			// to the payload, not four.
			byte[] p_byteCustomMsg = t_strCustomMsg.getBytes("UTF-8");

			stringBuffer.append("UUX").append(" ").append(iTrID++).append(
					" ").append(p_byteCustomMsg.length).append(
					"\r\n").append(t_strCustomMsg);
			sendData(stringBuffer.toString());
		}
		catch(Exception e)
		{
			Log.d("MSNSession-setCustomStatusMsg()", "EXCEPTION!!! : " + e.getMessage());
		}
		
	}

	/**
	 * Records the contact's row id at once, then sends ADC FL. With a group it also sends ADG when
	 * the group is unknown. It remembers the group in contactNeedToBeAddedInGroup under "N="+id,
	 * so onReceiveADCCommand can place the contact in it after the server confirms the add. All
	 * commands go out in one write.
	 */
	@Override
	public void addContact(RosterValue argRosterValue)
	{
		Log.d("MSNSession-addContact()", " argRosterValue " + argRosterValue);
		try
		{
			rosterMap.put(argRosterValue.contactjid,argRosterValue.rosterRowId); 
			StringBuffer stringBuffer = new StringBuffer();
			if (argRosterValue.contactGroup != null && !argRosterValue.contactGroup.equals(""))
			{
				// ADG is written before ADC, so the server's ADG reply, which records the new
				// group id, can be handled before the ADC reply that looks that id up.
				if (grpcontactName.get(argRosterValue.contactGroup) == null)/* Group doesnot exist */
				{
					stringBuffer.append("ADG").append(" ").append(iTrID++).append(" ")
						.append(URLEncoder.encode(argRosterValue.contactGroup)).append("\r\n");
					Log.d("MSNSession-addContact()","else  group name doesnt exist so need to create group");
				}
				stringBuffer.append("ADC").append(" ").append(iTrID++).append(" ").append("FL")
						.append(" ").append("N="+argRosterValue.contactjid).append(" ")
						.append("F="+argRosterValue.contactalias).append("\r\n");
				/*
				 * add the person to the specified group once the server confirms the add
				 */
				contactNeedToBeAddedInGroup.put("N="+argRosterValue.contactjid, URLEncoder.encode(argRosterValue.contactGroup));
			}
			else
			{
				stringBuffer.append("ADC").append(" ").append(iTrID++).append(" ").append(
					"FL").append(" ").append("N="+argRosterValue.contactjid).append(" ").
					append("F="+argRosterValue.contactalias).append("\r\n");
				Log.d("MSNSession-addContact()","if true group == null ");
			}

			sendData(stringBuffer.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogWriter.info(strRowId + "MSNSession-addContact() " + e);
		}
	}
	
	/**
	 * Sends REM AL and the two REM FL lines from removeBuddyFromForwardList in one write, then
	 * drops the contact's list mask.
	 */
	@Override
	public void deleteContact(String argGroup, String argContact, int argNetwork)
	{
		try{
			Log.d("MSNSession-deleteContact()", " argBuddy : "+argContact);
			sendData(removeBuddyFromAllowList(argContact).append(removeBuddyFromForwardList(argContact)).toString());
			contactState.remove(argContact);
		}
		catch (Exception e)		{
			e.printStackTrace();
			LogWriter.info(strRowId + "MSNSession-deleteContact() " + e);
		}
	}

	/* Will be used when contact is to be blocked */
	@Override
	public void blockContact(RosterValue argRosterValue)
	{
		// Moves the contact from the allow list to the block list in one write and sets its mask
		// to 4, the blocked bit alone.
		try{
			Log.d("MSNSession-blockContact()", " blocking -> Contact : " +argRosterValue.contactjid +
					" User : " + argRosterValue.userid);
			sendData(removeBuddyFromAllowList(argRosterValue.contactjid).append(addBuddyToBlockList(argRosterValue.contactjid)).toString());
			contactState.remove(argRosterValue.contactjid);
			contactState.put(argRosterValue.contactjid,4);
		}
		catch (Exception e)		{
			e.printStackTrace();
			LogWriter.info(strRowId + "MSNSession-blockContact() " + e);
		}
	}

	/**
	 * Reverses blockContact: REM BL, then ADC AL. The mask becomes 3 (0x01 forward plus 0x02
	 * allow).
	 */
	@Override
	public void unBlockContact(String argUsername,String argContact, int argNetwork)
	{
		try{
			Log.d("MSNSession-unBlockContact()", "unblocking -> Contact : " + argContact +" User : " + argUsername);
			sendData(removeBuddyFromBlockList(argContact).append(addBuddyToAllowList(argContact)).toString());
			contactState.remove(argContact);
			contactState.put(argContact,3);
		}
		catch (Exception e)		{
			e.printStackTrace();
			LogWriter.info(strRowId + "MSNSession-unBlockContact() " + e);
		}
	}

	/* Denies the contact. i.e. removes the contact from Allowed list and Pending List */
	public void denyContact(String argUsername)
	{
		// Unlike denyAdd, this does not add the contact to the block list.
		try
		{
			sendData(removeBuddyFromAllowList(argUsername).append(
					removeBuddyFromPendingList(argUsername)).toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/* builds the command adding the contact to the block list */
	private StringBuffer addBuddyToBlockList(String argUsername)
	{
		Log.d("MSNSession-addBuddyToBlockList()", " argUsername " + argUsername);
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("ADC").append(" ").append(iTrID++).append(
				" ").append("BL").append(" ").append(
				"N=" + argUsername).append("\r\n");

		return stringBuffer;
	}

	/* builds the commands removing the contact from the forward list */
	private StringBuffer removeBuddyFromForwardList(String argUsername)
	{
		// Builds two REM FL lines from the contact's stored C= token. The first names only the id;
		// the second adds the id of the group in the contact's local roster row. Example: stored
		// "C=9f" and group id 7c1e give "REM n FL 9f" and "REM n+1 FL 9f 7c1e". With no stored
		// token an empty id is sent. The stored token is forgotten afterwards.
		Log.d("MSNSession-removeBuddyFromForwardList()", " argUsername " + argUsername
				 + " groupID " + (String) grpcontactName.get(argUsername));
		StringBuffer stringBuffer = new StringBuffer();
		String groupName = (String) grpcontactName.get(argUsername);
		Log.d("MSNSession-removeBuddyFromForwardList()", " groupID 1 " + groupName);
		if (groupName == null)
			groupName = "";
		else
			groupName = groupName.split("=")[1];
		Log.d("MSNSession-removeBuddyFromForwardList()", "groupID 2 " + groupName);

		// The group name comes from the local roster and is turned into an id through
		// grpcontactName.
		String existingGrpName = serviceCallback.getBuddyGroup(argUsername, username, 2);
		String existingGrpId = (String) grpcontactName.get(existingGrpName);

		stringBuffer.append("REM").append(" ").append(iTrID++).append(
				" ").append("FL").append(" ").append(
				groupName).append("\r\n");

		stringBuffer.append("REM").append(" ").append(iTrID++).append(
				" ").append("FL").append(" ").append(
				groupName).append(" ").append(existingGrpId)
				.append("\r\n");

		grpcontactName.remove(argUsername);

		return stringBuffer;
	}

	private StringBuffer addBuddyToAllowList(String argUserName)
	{
		Log.d("MSNSession-addBuddyToAllowList()", " argUserName " + argUserName);
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("ADC").append(" ").append(iTrID++).append(
				" ").append("AL").append(" ").append(
				"N=" + argUserName).append("\r\n");

		return stringBuffer;
	}

	private StringBuffer removeBuddyFromAllowList(String argUsername)
	{
		Log.d("MSNSession-removeBuddyFromAllowList()", "argUsername " + argUsername);
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("REM").append(" ").append(iTrID++).append(
				" ").append("AL").append(" ").append(
				argUsername).append("\r\n");

		return stringBuffer;
	}

	private StringBuffer removeBuddyFromPendingList(String argUsername)
	{
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("REM").append(" ").append(iTrID++).append(
				" ").append("PL").append(" ").append(
				argUsername).append("\r\n");

		return stringBuffer;
	}

	private StringBuffer removeBuddyFromBlockList(String argUsername)
	{
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("REM").append(" ").append(iTrID++).append(
				" ").append("BL").append(" ").append(
				argUsername).append("\r\n");

		return stringBuffer;
	}

	private void onReceiveADGCommand(String argPacket)
	{
		/*
		 * response to adding a group. it carries the GID (the unique id of the group) used to
		 * identify which group the contacts belong to.
		 */
		String[] arrStr = argPacket.trim().split(" ");
		// Example: "ADG 10 Work 7c1e" stores 7c1e as Work and Work as 7c1e. addContact's later
		// group placement and sendNewNickNameWithGroup then find the id by name.
		arrStr[2] = URLDecoder.decode(arrStr[2]);
		grpcontactID.put(arrStr[3], arrStr[2]);// key: GID
		grpcontactName.put(arrStr[2], arrStr[3]);// key: group name
		Log.d("MSNSession-onReceiveADGCommand()", " grpContactName added : " + arrStr[2] + " "
				+ arrStr[3]);
	}

	/**
	 * Handles the server's confirmation of an ADC. For FL with an N= token it marks the contact as
	 * on the forward list, sends any pending group placement, stores the C= token and adds the
	 * contact to the allow list. An AL reply adds bit 0x02. An RL reply for a contact not yet
	 * allowed is an add request, passed to the IM service. BL needs nothing. Everything built is
	 * sent at the end, possibly as an empty string.
	 */
	private void onReceiveADCCommand(String argPacket) throws Exception
	{
		Log.d("MSNSession-onReceiveADCCommand()", " argPacket " + argPacket);
		String contactJID = "";
		String contactAlias = "";
		String[] arrStr = argPacket.trim().split(" ");
		// Only replies with at least five tokens carry both N= and F=. A malformed token leaves
		// both values empty.
		if (arrStr.length > 4){
			try{
				contactJID = arrStr[3].split("=")[1];
				contactAlias = arrStr[4].split("=")[1];
				Log.d("MSNSession-onReceiveADCCommand()", " contactjid "+contactJID+" alias "+
						contactAlias);
			}
			catch (Exception e){
				contactJID = "";
				contactAlias = "";
			}
		}
		
		// The raw fourth token is kept to test for a C= prefix, which marks a reply to a group
		// placement rather than a new contact.
		String alongWithEqual = arrStr[3];
		arrStr[3] = arrStr[3].split("=")[1];
		
		StringBuffer stringBuffer = new StringBuffer();
		if ("FL".equals(arrStr[2])){
			if (alongWithEqual.charAt(0) != 'C'){
				Log.d("MSNSession-onReceiveADCCommand()", "alongWithEqual.charAt( 0 ) != 'C'  ");
				// A contact that already has bit 0x01 is not added again.
				if (contactState.get(arrStr[3]) != null && (contactState.get(arrStr[3]).intValue() & 0x01) == 0x01){
					/*
					 * its the response to adding the contact to the group. ignore it.
					 */
					Log.d("MSNSession-onReceiveADCCommand()", "Its a response to adding into group so ignore it");
				}
				else{
					Log.d("MSNSession-onReceiveADCCommand()", "contact is in not there in FL");
					// added the contact into forward list.
					contactState.put(arrStr[3], 1);
					String groupName = (String) contactNeedToBeAddedInGroup.remove("N="+arrStr[3]);
					if (groupName != null)	{
						groupName = URLDecoder.decode(groupName);
						Log.d("MSNSession-onReceiveADCCommand()", " groupname " + groupName);
						stringBuffer.append("ADC").append(" ").append(iTrID++).
							append(" ").append("FL").append(" ").
							append(arrStr[5]).append(" ").append(
							(String) grpcontactName.get(groupName)).append("\r\n");
					}
					grpcontactName.put(arrStr[3], arrStr[5]);
					Log.d("MSNSession-onReceiveADCCommand()", "  Added to grpContactName : KEY : "		+ arrStr[3] + " VALUE : " + arrStr[5]);
					
					stringBuffer.append("ADC").append(" ").append(iTrID++).	append(" ")
							.append("AL").append(" ").append("N=" + arrStr[3])
							.append("\r\n");
				}
			}
			else
				Log.d("MSNSession-onReceiveADCCommand()", " This condition should not come");
		}
		else if ("AL".equals(arrStr[2])) {
			Log.d("MSNSession-onReceiveADCCommand()", " adding the contact in AL "+arrStr[3]);
			// Adds 2 only when the bit is clear, so a repeated AL reply leaves the mask unchanged.
			// The contact must already have an entry.
			if ((contactState.get(arrStr[3]).intValue() & 0x02) != 0x02)
				contactState.put(arrStr[3],contactState.get(arrStr[3]).intValue()+2);
			
			String[] ss = {"4", arrStr[3], "0"};
		}
		else if ("RL".equals(arrStr[2]))
		{
			if (contactState.get(arrStr[3]) != null && ((contactState.get(arrStr[3]).intValue() & 0x02) == 0x02)){
				/*
				 * the person is in reverse list and allowed list. hence its just an acknowledgement
				 * of allowed list add so ignore it.
				 */
			}
			else
			{
				Log.d("MSNSession-onReceiveADCCommand()", "got a addrequest being added in reverse list ");
				RosterValue rosterValue = new RosterValue();
				rosterValue.accountrowid = rowid;
				rosterValue.userid = username;
				rosterValue.contactjid = contactJID;
				rosterValue.userservice = 2;
				rosterValue.contactservice = 2;
				rosterValue.contactGroup = "";
				rosterValue.contactalias = contactAlias;
				rosterValue.subscription = 1;

				// Request code 5 goes to contactActivity with the requester's id and alias. The
				// mask is then set to 8, the reverse-list bit alone.
				IMServiceConnection.getIMService().contactActivity(rosterValue, 5);
				
				contactState.put(contactJID, 8);
			}
		}
		else if ("BL".equals(arrStr[2]))
		{
			Log.d("MSNSession-onReceiveADCCommand()", "adding to block list ");
			String[] ss = {"4", arrStr[3], "1"};
		}
		sendData(stringBuffer.toString());
	}

	/*
	 * step to set the presence status for the MSN. set to be available once the connection is
	 * established.
	 */
	private void setPresenceStatus(int pStatus) throws Exception
	{
		Log.d("MSNSession-setPresenceStatus()", " p_status " + pStatus);
		StringBuffer stringBuffer = new StringBuffer();
		// Any code other than 1, 2 or 5 is sent as NLN, so the 6 passed after SYN announces the
		// account as available.
		String currentStatusInString = getPresenceStatusParam(pStatus);

		stringBuffer.append("CHG").append(" ").append(iTrID++).append(
				" ").append(currentStatusInString).append(
				" ").append("1985855532").append("\r\n");
		sendData(stringBuffer.toString());
	}

	private void onReceiveCHLCommand(String argCommand) throws Exception
	{
		// answers the server's challenge with a hash built from the challenge and the product key,
		// sent with the QRY command.

		String t_challengeString = argCommand.substring(argCommand.lastIndexOf(" ") + 1, argCommand
				.length()- 2);
		final String PRODUCT_KEY = "PRODUCT_KEY_PLACEHOLDER";
		final String PRODUCT_ID = "PRODUCT_ID_PLACEHOLDER";

		String digest = t_challengeString + PRODUCT_KEY;
		Log.d("1 MSNSession-onReceiveCHLCommand()", " digest " + digest);
		String t_md5Digest = createChallengeResponse(t_challengeString, PRODUCT_KEY, PRODUCT_ID);
		Log
				.d("2 MSNSession-onReceiveCHLCommand()", " " + " md5digest "
						+ t_md5Digest);
		StringBuffer stringBuffer = new StringBuffer();

		// QRY declares a 32-byte payload, and the hash follows the CR LF with nothing after it.
		// createChallengeResponse always returns 32 hex characters, so the length is exact.
		stringBuffer.append("QRY").append(" ").append(iTrID++).append(
				" ").append(PRODUCT_ID).append(" ")
				.append(32).append("\r\n").append(t_md5Digest);
		sendData(stringBuffer.toString());
	}

	public void updateActiveConference(ContentValues argContentValue, String argWhere)
	{
		Log.d("MSNSession-updateActiveConference()", "argContentValue " + argContentValue
				+ " where " + argWhere);
		serviceCallback.updateActiveConference(argContentValue, argWhere);
	}

	public void removeFromActiveConference(String argWhere)
	{
		Log.d("MSNSession-removeFromActiveConference()", " where " + argWhere);
		serviceCallback.removeFromActiveConference(argWhere);
	}

	/**
	 * The contact must be in rosterMap; a missing entry throws NullPointerException when the row
	 * id is unboxed.
	 */
	public void updateRoster(String argContact, ContentValues argContentValue)
	{
		Log.d("MSNSession-updateRoster()", " argContact " + argContact
				+ " argContentValue " + argContentValue);
		int contactRowId = ((Integer) rosterMap.get(argContact)).intValue();
		serviceCallback.updateRoster(contactRowId, argContentValue);
	}

	private void onReceiveILNCommand(String argCommand,boolean argBoolean)
	{
		Log.d("MSNSession-onReceiveILNCommand()", " PRESENCE argCommand " + argCommand
				+ " argBoolean " + argBoolean);

		byte pStatus;
		String[] arrContact;
		// FORMAT: ILN trid status user_id user_name msn_client_cap
		// FORMAT: FLN user_id

		String[] arrStr = argCommand.split(" ");

		if (argBoolean){
			pStatus = getPresenceStatus(arrStr[2]);
			arrContact = new String[]{arrStr[3]};
		}
		else{
			pStatus = getPresenceStatus("");
			if (arrStr.length == 2)
				arrContact = new String[]{arrStr[1].substring(0, arrStr[1].length() - 2)};
			else
				arrContact = new String[]{arrStr[1]};
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("presencecode", pStatus);

		// For ILN, the server's friendly name (token 4, URL-decoded) is used only while the stored
		// alias still equals the contact id. Otherwise the stored alias is written back unchanged.
		if (arrStr.length > 3){
			String buddyAlias = serviceCallback.getBuddyAlias(arrStr[3], username, 2);
			// set buddy alias from server only if not set previously (assuming buddy alias returned
			// is the same as the buddy if no user set buddy alias is set)
			if (!buddyAlias.equals(arrStr[3]))
				contentValues.put("contactalias", buddyAlias);
			else
				if (arrStr.length > 4)
					contentValues.put("contactalias", URLDecoder
							.decode(arrStr[4]));
		}

		Log.d("MSNSession-onReceiveILNCommand()", " updating PRSENCE " + pStatus
				+ "  of the contact " + arrContact[0] + " ROSTERMAP " + rosterMap);

		if (rosterMap.get(arrContact[0]) == null){
			LogWriter.info(strRowId + "MSNSession-onReceiveILNCommand() updating PRSENCE " + pStatus
					+ "  of the contact " + arrContact[0] + " ROSTERMAP " + rosterMap);
		}
		else
			serviceCallback.updateRoster(rosterMap.get(arrContact[0]), contentValues);
	}

	/**
	 * NLN carries no transaction id: token 1 is the status, 2 the contact and 3 the URL-encoded
	 * friendly name. The friendly name is used only while the stored alias equals the contact id.
	 */
	private void onReceiveNLNCommand(String argCommand)
	{
		// FORMAT: NLN status user_id user_name msn_client_cap
		String[] arrStr = argCommand.split(" ");

		byte pStatus = getPresenceStatus(arrStr[1]);
		String[] arrContact = new String[]{arrStr[2]};
		ContentValues contentValues = new ContentValues();
		contentValues.put("presencecode", pStatus);

		String filtredAlias = URLDecoder.decode(arrStr[3]);
		String buddyAlias = serviceCallback.getBuddyAlias(arrContact[0], username, 2);
		if (buddyAlias.equals(arrContact[0])){
			Log.d("MSNSession-onReceiveNLNCommand()", "setting buddy alias from server");
			contentValues.put("contactalias", filtredAlias);
		}

		Log.d("MSNSession-onReceiveNLNCommand()", " updating PRESENCE " + pStatus
				+ "  of the contact " + arrContact[0]);
		serviceCallback.updateRoster(rosterMap.get(arrContact[0]), contentValues);
	}

	/**
	 * Every OUT packet is reported the same way, as the account being signed in from another
	 * service.
	 */
	private void onRecevieOUTCommand(String argCommand){
		serviceCallback.userLogout(rowid, username, username + " " + ProtocolConstants.LoginStateString.LOGGED_IN_FROM_ANOTHER_SERVICE);
	}

	/**
	 * Maps a status token to the app's presence code: NLN gives 1; BSY or PHN gives 2; BRB, AWY,
	 * LUN or IDL gives 3; anything else gives 127. The match is exact, so the empty string from
	 * FLN, or a token with CR LF attached, gives 127.
	 */
	private static byte getPresenceStatus(String argMSNPresence){
		byte CONST_PRESENCE;
		if (argMSNPresence.equals("NLN"))
			CONST_PRESENCE = 1;
		else if (argMSNPresence.equals("BSY") || argMSNPresence.equals("PHN"))
			CONST_PRESENCE = 2;
		else if (argMSNPresence.equals("BRB") || argMSNPresence.equals("AWY")
				|| argMSNPresence.equals("LUN") || argMSNPresence.equals("IDL"))
			CONST_PRESENCE = 3;
		else
			CONST_PRESENCE = 127;

		return CONST_PRESENCE;
	}

	/**
	 * Returns the MD5 of the text's default-charset bytes as lowercase hex, or null if the digest
	 * fails. BigInteger drops leading zeros, so a digest starting with byte 0x0f is rendered in
	 * fewer than 32 characters.
	 */
	public String getMd5(String argString)
	{
		String s = null;
		try
		{
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			messagedigest.update(argString.getBytes());
			byte[] digest = messagedigest.digest();
			s = new BigInteger(1, digest).toString(16);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogWriter.info(strRowId + "MSNSession-getMd5() " + e);
		}

		return s;
	}

	/**
	 * Dispatches on the first three characters, so a packet shorter than three throws into run().
	 * Before SYN, only VER, CVR, XFR, USR, SYN and three-digit errors are acted on. After SYN, the
	 * roster, presence, challenge and switchboard commands are handled. Anything else is ignored.
	 */
	private void handlePacket(String argPacket) throws Exception
	{
		Log.d("MSNSession-handlePacket() ", " Received " + argPacket);
		LogWriter.info("MSNSesion-handlePacket, Received packet = " + argPacket);
		String msnCommand = argPacket.substring(0, 3);
		
		if (loginInProgress){
			if (msnCommand.equals("VER") || msnCommand.equals("CVR")){
				/* Version and Client validation done */
			}
			else if (msnCommand.equals("XFR")){
				/* Server sent us an XFR asking us to redirect to another host */
				onReceiveXFRForNotifServer(argPacket);
			}
			else if (requestAuthentication && msnCommand.equals("USR"))	{
				// Cleared before handling, so the server's second USR reply goes to
				// onReceiveUSRSecondCommand even if this one fails.
				requestAuthentication = false;
				onReceiveUSRFirstCommand(argPacket);
			}
			else if ((!requestAuthentication) && msnCommand.equals("USR"))	{
				Log.d("MSNSession-handlePacket()", "Authentication is success ");
				onReceiveUSRSecondCommand(argPacket);
			}
			else if (msnCommand.equals("SYN")){
				// Login completes here: presence, the ping thread and the reported state follow.
				// From now on handlePacket uses the online branch, where the LSG and LST replies
				// build the roster.
				loginInProgress = false;
				loginStatus = true;
				Log.d("MSNSession-handlePacket()", " handle SYN command ");

				setPresenceStatus(6);
				startPing();
				serviceCallback.setLoginState(rowid,ProtocolConstants.PresenceState.AVAILABLE_STR);
				IMServiceConnection.getIMService().sendPresence(rowid, initialPresence, initialPresenceStatus);
			}
			else if (Character.isDigit(msnCommand.charAt(0)) && Character.isDigit(msnCommand.charAt(1)) && Character.isDigit(msnCommand.charAt(2))){
				int t_ErrorCode = Integer.parseInt(msnCommand);
				Log.d("MSNSession-handlePacket()", "Error while login " + t_ErrorCode);

				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
			}
		}
		else{
			/* During ONLINE time */
			if (msnCommand.equals("QNG"))
			{
				// response to PING
			}
			else if (msnCommand.equals("XFR")){
				// Once online, every XFR is handled as a switchboard reply; the notification
				// redirect is only handled in the login branch.
				Log.d("MSNSession-handlePacket()", " need implementation for XFR ");
				onReceiveXFRForSBServer(argPacket);
			}
			else if (msnCommand.equals("LSG")){
				onReceiveLSGCommand(argPacket);
				sendData("PNG\r\n");
			}
			else if (msnCommand.equals("LST")){
				/*
				 * contact with its nick name, list membership and groups
				 */
				onReceiveLSTCommand(argPacket);
			}
			else if (msnCommand.equals("CHL")){
				onReceiveCHLCommand(argPacket);
			}
			else if (msnCommand.equals("ILN")){
				Log.d("MSNSession-handlePacket()", "ILN - presence ");
				onReceiveILNCommand(argPacket, true);
			}
			else if (msnCommand.equals("FLN"))	{
				onReceiveILNCommand(argPacket,false);
			}
			else if (msnCommand.equals("NLN"))	{
				onReceiveNLNCommand(argPacket);
			}
			else if (msnCommand.equals("SBP")){
				// ignored
			}
			else if (msnCommand.equals("OUT")){
				Log.d("MSNSession-handlePacket()", "logged in from other source");
				onRecevieOUTCommand(argPacket);
			}
			else if (msnCommand.equals("UBX")){
				onReceiveUBXCommand(argPacket);
			}
			else if (msnCommand.equals( "ADC")){
				onReceiveADCCommand(argPacket);
			}
			else if (msnCommand.equals( "ADG")){
				onReceiveADGCommand(argPacket);
			}
			else if (msnCommand.equals( "REM")){
				// ignored
			}
			else if (Character.isDigit(msnCommand.charAt(0)) && Character.isDigit(msnCommand.charAt(1)) &&	Character.isDigit(msnCommand.charAt(2))){
				Integer.parseInt(msnCommand);
			}
			else if (msnCommand.equals( "RNG")){
				onReceiveRNGCommand(argPacket);
			}

		}
	}

	/*
	 * Updates the status message of a contact. FORMAT: UBX user_id payload_len payload
	 */
	private void onReceiveUBXCommand(String p_strCommand)
	{
		try
		{
			int t_idx1 = p_strCommand.indexOf(" ", 5);
			String t_User = p_strCommand.substring(4, t_idx1);
			t_idx1 = p_strCommand.lastIndexOf("<PSM>") + 5;
			int t_idx2 = p_strCommand.indexOf("</PSM>");
			String t_StatusMessage = "";
			if (t_idx1 != t_idx2 && t_idx2 > 0)
				t_StatusMessage = ConvertString.convertRecvdString(p_strCommand.substring(t_idx1,t_idx2));
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("statusmsg", t_StatusMessage);
			serviceCallback.updateRoster(rosterMap.get(t_User), contentValues);
		}
		catch (Exception e)
		{
			Log.d("MSNSession-onReceiveUBXCommand()", "exception in onReceiveUBXCommand() e"+e.getMessage());
		}
	}

	/*
	 * RNG <SessionID> <SB Address> <Auth type> <Cookie> <Account> <Friendly name>
	 */
	private void onReceiveRNGCommand(String argPacket)	{
		String[] arrStr = argPacket.split(" ");
		Log.d("MSNSession-onReceiveRNGCommand()", " argPacket " + argPacket + " arrStr.length "+ arrStr.length);
		MSNSBSession msnSBsession = new MSNSBSession(username,arrStr[5].trim(), arrStr[1].trim(), msnSBSessionMap, this);
		msnSBsession.connect(arrStr[2], arrStr[4]);
		msnSBSessionMap.put(msnSBsession.toString(), msnSBsession);

		msnSBsession.setChatInitiator(arrStr[5].trim());
		msnSBsession.addMemmeberAlias(arrStr[5].trim(), arrStr[6].trim());
	}

	/**
	 * stopThread runs first, so the state is reported only after the connection has been torn
	 * down.
	 */
	@Override
	public void logout(String argLoginState)
	{
		stopThread();
		serviceCallback.setLoginState(rowid, argLoginState);
	}

	private static String getPresenceStatusParam(int p_StatusCode)
	{
		String t_Str = "";

		switch (p_StatusCode)
		{
		case 1:
			t_Str = "NLN";
			break;
		case 2:
			t_Str = "BSY";
			break;
		case 5:
			t_Str = "HDN";
			break;
		default:
			Log.d("MSNSession-sendPresence()",	" CUSTOM STATUS IS NOT SUPPORTED BY MSN. WE ARE SETTING IT TO AVAILABLE");
			t_Str = "NLN";
			break;
		}

		return t_Str;
	}

	private static String getPresenceString(int preseceCode)
	{
		String statusmsg = "";

		return statusmsg;
	}

	/**
	 * Builds the 32-hex-character answer to a server challenge in four stages. First, the MD5 of
	 * challenge plus client code is split into four 31-bit words. Next, challenge plus client id
	 * is zero-padded and read as 32-bit little-endian words. A pairwise mixing loop then produces
	 * a 64-bit key, and that key is XORed into both halves of the MD5. Both strings must use
	 * single-byte characters, since each character is written as two hex digits.
	 */
	public static String createChallengeResponse(String p_ChallengeData, String p_ClientCode,
			String p_ClientID)
	{
		String t_Hash1 = p_ChallengeData + p_ClientCode;
		byte[] t_HashArr = t_Hash1.getBytes();
		MD5Digest md5 = new MD5Digest();
		md5.update(t_HashArr, 0, t_HashArr.length);
		byte[] newArray = new byte[16];
		md5.doFinal(newArray, 0);
		String sInitHash = MD5Digest.toHex(newArray);
		t_HashArr = newArray;

		long MODULUS = 0x7fffffffL;
		long[] t_ArrHash = new long[4];
		for (int i = 0; i < t_ArrHash.length; i++){
			// Each 8-digit hex slice is byte-reversed before parsing, so "01020304" is read as
			// 0x04030201, and the result is masked to 31 bits.
			String t_Swapped = HexSwap(sInitHash.substring(0, 8));
			t_ArrHash[i] = Long.parseLong(t_Swapped.toUpperCase(), 16);
			t_ArrHash[i] &= MODULUS;
			sInitHash = sInitHash.substring(8);
		}
		// MSNP11 hashing
		StringBuffer t_ChlString1 = new StringBuffer();
		t_ChlString1.append(p_ChallengeData).append(p_ClientID);
		// Pads with '0' to a multiple of 8. A length already divisible by 8 still gets eight
		// zeros: 30 characters become 32, and 32 become 40.
		int t_PaddingLen = 8 - (t_ChlString1.length() % 8);
		for (int i = 0; i < t_PaddingLen; i++)
			t_ChlString1.append('0');

		String t_ChlString = t_ChlString1.toString();
		// The padded length is a multiple of 8, so the word count is even and the pairwise loop
		// below never reads past the end.
		long[] iChlArr = new long[t_ChlString.length() / 4];
		int i, j;
		for (i = 0; i < iChlArr.length; i++){
			// Four characters become one word: "abcd" gives hex 61626364, which is reversed to
			// 64636261.
			String sNum = t_ChlString.substring(i * 4, (i * 4) + 4);
			StringBuffer sNumHex = new StringBuffer();
			for (j = 0; j < sNum.length(); j++){
				int c = sNum.charAt(j);
				sNumHex.append(toHex(c));
			}

			String t_sNumHex = HexSwap(sNumHex.toString());
			iChlArr[i] = Long.parseLong(t_sNumHex, 16);
		}

		long MSNP11_MAGIC_NUM = 0x0e79a9c1L;
		long t_High = 0L;
		long t_Low = 0L;
		// Each step consumes two words. Every operand is reduced below 2^31 first, so the products
		// (under 2^32 times 2^31, or 2^31 times 2^31) fit in a signed long. t_Low is summed
		// without reduction until after the loop.
		for (i = 0; i < iChlArr.length; i += 2){
			long temp = iChlArr[i];
			temp = (temp * MSNP11_MAGIC_NUM) % MODULUS;
			long temp1 = t_High + temp;
			temp1 = temp1 * t_ArrHash[0];
			long temp2 = temp1 + t_ArrHash[1];
			temp2 = temp2 % MODULUS;
			long t_High1 = iChlArr[i + 1];
			t_High1 = (t_High1 + temp2) % MODULUS;
			t_High1 *= t_ArrHash[2];
			t_High = t_High1 + t_ArrHash[3];
			t_High = t_High % MODULUS;
			t_Low = t_Low + t_High + temp2;
		}

		// Final words: the high value adds hash word 1 and the low value adds hash word 3, each
		// reduced modulo 0x7fffffff.
		long t_High1 = t_ArrHash[1] + t_High;
		t_High1 = t_High1 % MODULUS;

		i = 3;
		long t_Low1 = t_ArrHash[i] + t_Low;
		t_Low1 = t_Low1 % MODULUS;

		// Both halves are byte-reversed, so 0x11223344 becomes 0x44332211, and then joined as the
		// high and low 32 bits of the key.
		t_High1 = swapWordBytes(t_High1);

		t_Low1 = swapWordBytes(t_Low1);

		long key = (t_High1 << 32) + t_Low1;
		// xorHashWithKey always returns two 16-digit halves, so the padding loop below never
		// appends anything.
		StringBuffer sFinalHashBuffer = new StringBuffer(xorHashWithKey(key, t_HashArr));
		// STRING buffer used to build the final Hash String
		while (sFinalHashBuffer.length() < 32)
			sFinalHashBuffer.append("0");

		return sFinalHashBuffer.toString();
	}

	/**
	 * Writes all 8 bytes of value, most significant first, as two lowercase hex digits each, so
	 * 258 gives 0000000000000102.
	 */
	private static String toHex16(long value){
		StringBuffer t_Stringbuffer = new StringBuffer(16);
		for (int j = 0; j < 8; j++){
			int i = (int) (value >>> ((7 - j) * 8) & 0xff);
			if (i < 16)
				t_Stringbuffer.append('0');
			t_Stringbuffer.append(Integer.toHexString(i));
		}
		return t_Stringbuffer.toString().toLowerCase();
	}

	/**
	 * Reads hash bytes 0-7 and 8-15 as two big-endian longs and XORs the same key into each.
	 * hashBytes needs at least 16 entries.
	 */
	private static String xorHashWithKey(long p_Key, byte[] hashBytes)
	{
		long left, right;
		left = 0L;
		for (int i = 0; i < 8; i++)
			left |= ((long) (hashBytes[i] & 0xff)) << ((7 - i) * 8);
		right = 0L;
		for (int j = 0; j < 8; j++)
			right |= ((long) (hashBytes[j + 8] & 0xff)) << ((7 - j) * 8);

		left = left ^ p_Key;
		right = right ^ p_Key;
		String s = "" + toHex16(left);
		s += toHex16(right);
		return s;
	}

	/**
	 * Reverses the four low bytes of word and ignores anything above bit 31. Example: 0x11223344
	 * gives 0x44332211.
	 */
	private static long swapWordBytes(long word)
	{
		long result = 0L;
		for (int i = 0; i < 4; i++){
			if (i > 0)
				word >>= 8;
			result |= ((word & 0xff)) << ((3 - i) * 8);
		}
		return result;
	}

	/**
	 * Reverses the order of two-digit pairs, first left-padding an odd-length string with 0.
	 * "12345678" gives "78563412"; "abc" is taken as "0abc" and gives "bc0a"; an empty string
	 * gives an empty string.
	 */
	private static String HexSwap(String p_InputString)
	{
		// Reverse 2 bytes at a time
		String sSwapped = "";
		if ((p_InputString.length() % 2) > 0)
			p_InputString = "0" + p_InputString;

		String tmpStr;
		while (p_InputString.length() > 0){
			int startIndex = p_InputString.length() - 2;
			int endIndex = startIndex + 2;
			sSwapped += p_InputString.substring(startIndex, endIndex);

			try{
				tmpStr = p_InputString;
				int p_len = tmpStr.length();
				if (p_len <= 0)
					break;

				tmpStr = tmpStr.substring(0, startIndex);
				p_InputString = tmpStr;
			}
			catch (Exception e){
				sSwapped = "";
				break;
			}
		}

		return sSwapped;
	}

	/*
	 * Converts int to a hexadecimal string of at least two digits.
	 */
	public static String toHex(int p_intData)
	{
		// Pads only to two digits: 10 gives 0a, 255 gives ff, 4096 gives 1000.
		String t_stringData = Integer.toHexString(p_intData);
		if (t_stringData.length() < 2)
			t_stringData = "0" + t_stringData;
		return t_stringData;
	}

	/**
	 * Seeds a new Random with the current time and returns Math.abs of its first int. Conference
	 * ids are made from this value.
	 */
	public static int getRandomNumber()
	{
		Random r = new Random(System.currentTimeMillis());
		int randomNumber = r.nextInt();
		return Math.abs(randomNumber);
	}

	/**
	 * Starts a conference. It closes any one-to-one sessions stored under the invitees' ids,
	 * creates a session carrying the invite list and a random conference id, and requests its
	 * switchboard with XFR SB. Mapping the conference id to the transaction id keeps the session
	 * in msnSBTrnSession after the reply. It then records a joined message and active-conference
	 * rows (the account, plus one row per invitee with state 1). It returns the id, or null if
	 * anything throws.
	 */
	@Override
	public String sendConferenceInvitation(String[] argContact)
	{
		Log.d("MSNSession-sendConferenceInvitation()", " argContact " + argContact);

		try{	
			Log.d("MSNSession-sendConferenceInvitation()", " msnSBSessionMap  "+ msnSBSessionMap);
			/* close existing chat sessions with the invited contacts */
			for (int i = 0; i < argContact.length; i++){
				Log.d("MSNSession-sendConferenceInvitation()", "contact " + argContact[i]);
				MSNSBSession msnSBsession = msnSBSessionMap.remove(argContact[i]);
				
				if (msnSBsession != null){
					Log.d("MSNSession-sendConferenceInvitation()", " already existing chat session with contact " + argContact[i] +
							" hence closing that session.");
					msnSBsession.close(); // close that session.
				}
			}
				
			Log.d("MSNSession-sendConferenceInvitation()", "no conference yet ");

			/* unique confId generated for all conferences. */
			int conferenceID = getRandomNumber();
			String confID = String.valueOf(conferenceID);
				
			String sessionid = iTrID++ + "";
			String data = "XFR " + sessionid + " " + " SB" + "\r\n";
			msnSBsession = new MSNSBSession(username, null, argContact, this, msnSBSessionMap);
			msnSBsession.setChatInitiator(username);
			msnSBsession.setConferenceID(confID);
			Log.d("MSNSession-sendMessage() ", " new MSNBSession created msnSBsession "+ msnSBsession);
			
			msnSBTrnSession.put(sessionid, msnSBsession);
			msnSBSessionMap.put(msnSBsession.toString(), msnSBsession);
			msnConfID2SBSessionIDMap.put(confID, sessionid);
			Log.d("MSNSession-sendConferenceInvitation()"," new Conference conFID "+ 
					confID + " sessionID " + sessionid);

			sendData(data);

			Log.d("MSNSession-sendConferenceInvitation()", " ConfD " + confID);	
			ContentValues values = new ContentValues();
			values.put("userservice", (byte) 2);
			values.put("messagebody", "Me " + ProtocolConstants.CONFERENCE_JOINED_MSG);
			values.put("time", System.currentTimeMillis());
			values.put("conferenceid", confID);
			serviceCallback.conferenceMessageReceived(values, rowid);

			ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();
			values = new ContentValues();
			values.put("conferenceid", confID);
			values.put("userid", username);
			values.put("userservice", (byte) 2);
			arrContentValues.add(values);
			Log.d("MSNSession-sendConferenceInvitation()", " user jid " + username + " added for the activeconference table");

			for (String tempCopy : argContact){
				values = new ContentValues();
				values.put("conferenceid", confID);
				values.put("userid", username);
				values.put("userservice", (byte) 2);
				values.put("contactjid", tempCopy);
				values.put("state", (byte) 1);
				arrContentValues.add(values);
				Log.d("MSNSession-sendConferenceInvitation()", "contact  " + tempCopy + " added as inviter for the activeconference table");
			}

			// insert values into the active conference table
			serviceCallback.addActiveConference(arrContentValues, rowid);
			return confID;
		}
		catch (Exception e){
			e.printStackTrace();
			LogWriter.info(strRowId + "MSNSession-sendConferenceInvitation() " + e);	
		}

		return null;
	}

	/**
	 * Forgets a conference. It removes every finalConferenceList entry whose value is this id,
	 * then its conference-to-transaction mapping, and through the returned transaction id, its
	 * waiting-session entry.
	 */
	@Override
	public void sendConferenceLogoff(String argConferenceID){
		Log.d("MSNSession-sendConferenceLogoff()", " argConferenceID  " + argConferenceID);

		Object[] confIdFromList = MSNSBSession.finalConferenceList.values().toArray();
		Object[] keysFromList = MSNSBSession.finalConferenceList.keySet().toArray();

		for (int j = 0; j < confIdFromList.length; j++){
			if (argConferenceID.equals(confIdFromList[j])){
				MSNSBSession.finalConferenceList.remove(keysFromList[j]);
				Log.d("MSNSBSession-handlePacket()","contact " + keysFromList[j] + 
						" deleted from final conf list since active chat was closed");
			}
		}
		// For an unknown conference the inner remove returns null, and
		// msnSBTrnSession.remove(null) then removes nothing.
		msnSBTrnSession.remove(msnConfID2SBSessionIDMap.remove(argConferenceID));
	}
	
	public void leaveConference(String argConfID, String argConfUser){
		Log.d("MSNSession-leaveConference()", "argConfID " + argConfID + 
				" argConfUser " + argConfUser);
	}
	
	/**
	 * Only conferences started by sendConferenceInvitation are in msnConfID2SBSessionIDMap; for
	 * any other id nothing is sent.
	 */
	@Override
	public void sendConferenceMessage(String argConferenceID, String argMessage){
		Log.d("inside sendConferenceMessage() "," map " + msnConfID2SBSessionIDMap +
				" argConfID " + argConferenceID + " msg " + argMessage);
		if (msnConfID2SBSessionIDMap.containsKey(argConferenceID)){
			String sessionID = msnConfID2SBSessionIDMap.get(argConferenceID).toString();
			Log.d("MSNSession-sendConferenceMessage() sending the message to ", "session ID " + sessionID);
			try{
				msnSBTrnSession.get(sessionID).sendMessage(argMessage);
			}
			catch(Exception e){
				e.printStackTrace();
				LogWriter.info(strRowId + "MSNSession-sendConferenceMessage() "+e);
			}
		}
	}

	@Override
	public void acceptConferenceRequest(String argConferenceID){
	}

	@Override
	public void denyConferenceRequest(String argConferenceID,String argContacts){
	}

	/**
	 * Invites more contacts into an existing conference's session. It records them as
	 * active-conference rows with state 1, preceded by a row for the account itself. An unknown
	 * conference id fails on the null session, and the exception is only printed.
	 */
	@Override
	public void sendAdditionalInvitation(String argConferenceID, String[] argAdditionalContactsInvited){
		Log.d("MSNSession-sendAdditionalInvitation() ",	argConferenceID + " argConferenceID "
				+ argConferenceID
				+ " argAdditionalContactsInvited " + argAdditionalContactsInvited);
		try{	
			String sessionID = (String)msnConfID2SBSessionIDMap.get(argConferenceID);
			MSNSBSession msnSBsession = (MSNSBSession) msnSBTrnSession.get(sessionID);
					
			Log.d("MSNSession-sendAdditionalInvitation()", 
					" sessionID " + sessionID + " conference already there." + argConferenceID
							+ " msnSBsession " + msnSBsession);
		
			msnSBsession.setConferenceID(argConferenceID);
			msnSBsession.sendCALCommand(argAdditionalContactsInvited);
		
			Log.d("MSNSession-sendAdditionalInvitation()", " ConfD " + argConferenceID);
		
			ContentValues values = new ContentValues();
			ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();
			values = new ContentValues();
			values.put("conferenceid", argConferenceID);
			values.put("userid", username);
			values.put("userservice", (byte) 2);
			arrContentValues.add(values);
			Log.d("MSNSession-sendAdditionalInvitation()", " user jid " + username + 
					" added for the activeconference table");

			for (String tempCopy : argAdditionalContactsInvited){
				values = new ContentValues();
				values.put("conferenceid", argConferenceID);
				values.put("userid", username);
				values.put("userservice", (byte) 2);
				values.put("contactjid", tempCopy);
				values.put("state", (byte) 1);
				arrContentValues.add(values);
				Log.d("MSNSession-sendAdditionalInvitation()", "contact  " + tempCopy + 
						" added as inviter for the activeconference table");
			}
			// insert values into the active conference table
			serviceCallback.addActiveConference(arrContentValues, rowid);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void onReceiveConferenceMessaaage(ContentValues argValues)
	{
		Log.d("MSNSession-onReceiveConferenceMessaaage()", "argValues" + argValues);
		serviceCallback.conferenceMessageReceived(argValues, rowid);
	}

	/**
	 * The id and alias are joined with ':' and split again at the first ':', so an alias may
	 * contain colons: alias "Bob:Jr" yields the nickname "Bob:Jr". The contact id itself must not
	 * contain ':'.
	 */
	@Override
	public void editContact(RosterValue argRosterValue){
		Log.d("MSNSession-editContact()", "argContact " + argRosterValue.contactjid+
				" alias " + argRosterValue.contactalias+ "  argGroup  "+argRosterValue.contactGroup);
		StringBuffer strBuffer = new StringBuffer().append(argRosterValue.contactjid).append(":").
				append(argRosterValue.contactalias);
		int t_idx = strBuffer.toString().indexOf(":");

		sendNewNickNameWithGroup(strBuffer.toString().substring(0, t_idx), strBuffer.toString().substring(t_idx+1), argRosterValue.contactGroup);
	}

	/**
	 * Acts only for contacts with a stored C= token. A blank nickname falls back to the contact id
	 * before URL encoding. It sends SBP with MFN to rename the contact. When the requested group
	 * differs from the one in the local roster, it also sends an ADC into the new group followed
	 * by a REM from the old one.
	 */
	private void sendNewNickNameWithGroup(String p_jid, String p_nickname,String grpName){
		Log.d("MSNSession-sendNewNickNameWithGroup()",
				" p_jid " + p_jid + " nickName " + p_nickname + " grpName = " + grpName );
		int t_len = p_nickname.trim().length();
		if (t_len == 0)
			p_nickname = p_jid;
		
		p_nickname = URLEncoder.encode(p_nickname);
		Log.d("MSNSession-sendNewNickNameWithGroup()", "p_nickName " + p_nickname);

		StringBuffer sb = new StringBuffer();
		if (grpcontactName.get(p_jid) != null){
			if (grpcontactName.get(grpName) == null){
				Log.d("MSNSession-sendNewNickNameWithGroup()","Group does not exist hence Creating new group");
				StringBuffer addGroupStringBuffer = new StringBuffer();
				addGroupStringBuffer.append("ADG").append(" ").append(iTrID++).append(
						" ").append(URLEncoder.encode(grpName)).append("\r\n");
				try	{
					sendData(addGroupStringBuffer.toString());	
					// The 1.5 s pause lets the reader thread handle the ADG reply and store the
					// new group's id, which the ADC below reads from grpcontactName. ADG and the
					// later commands go out as separate writes.
					Thread.sleep(1500);				
				}
				catch (Exception e)	{
					e.printStackTrace();
					LogWriter.info("MSNSession-sendNewNickNameWithGroup() : Exception Occured while adding a new group");
				}
			}
			Log.d("MSNSession-setNickName()", " p_jid " + p_jid + " and his UID "
					+ grpcontactName.get(p_jid).split("=")[1]);
			// split("=")[1] turns the stored "C=9f" into "9f".
			sb.append("SBP").append(" ").append(iTrID++).append(" ").
			append(grpcontactName.get(p_jid).split("=")[1]).append(" ").
			append("MFN").append(" ").append(p_nickname).append("\r\n");
			
			String buddyGroupName = serviceCallback.getBuddyGroup(p_jid, username, 2);
			if (!buddyGroupName.equals(grpName)){
				sb.append("ADC").append(" ").append(iTrID++).append(" ").append("FL")
						.append(" ").append("C="+grpcontactName.get(p_jid).split("=")[1]).append(" ")
						.append(grpcontactName.get(grpName)).append("\r\n");
				sb.append("REM").append(" ").append(iTrID++).append(" ").append("FL").
						append(" ").append(grpcontactName.get(p_jid).split("=")[1])
						.append(" ").append(grpcontactName.get(buddyGroupName)).append("\r\n");
			}
			try
			{
				sendData(sb.toString());
			}
			catch (IOException e){
				e.printStackTrace();
				LogWriter.info("MSNSession-sendNewNickNameWithGroup() : Exception Occured");
			}
		}
	}

	@Override
	public void getConferenceContacts(String argConferenceId)
	{
	}

	/**
	 * Uses an existing switchboard session only. No session is requested for a typing notice, and
	 * nothing happens after logout.
	 */
	@Override
	public void sendTypingNotification(RosterValue argRosterValue, int argTypingStatus)
	{
		Log.d("MSNSession-sendTypingNotification()", "argRosterValue " + argRosterValue 
				+" argTypingStatus " + argTypingStatus);		
		MSNSBSession msnSBsession = (msnSBSessionMap == null) ? null : msnSBSessionMap.get(argRosterValue.contactjid);
		if (msnSBsession != null){
			try{
				msnSBsession.sendTypingNotification(username);
			}
			catch (IOException e)	{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unknown contacts, and calls after logout when rosterMap is null, are ignored. typingstatus
	 * is 1 while the contact is typing and 0 otherwise.
	 */
	public void onReceiveTypingNotification(String argContactName, boolean isTyping){
		Integer rowId;
		Log.d("MSNSession-onReceiveTypingNotification()", "contact " + argContactName +
				" isTyping " + isTyping + " rosterMap " + rosterMap);
		
		if (rosterMap != null && rosterMap.get(argContactName) != null){
			rowId = (Integer) rosterMap.get(argContactName);
		}
		else{
			return;
		}
		
		ContentValues values = new ContentValues();
		if (isTyping){
			Log.d("MSNSession-receiveTypingNotification()","received typing......");
			values.put("typingstatus", (byte) 1);
			serviceCallback.updateRoster(rowId, values);
		}
		else{
			Log.d("MSNSession-receiveTypingNotification()","contact stopped typing....");
			values.put("typingstatus", (byte) 0);
			serviceCallback.updateRoster(rowId, values);
		}
	}
	
	/**
	 * Records a received invitation. The last entry of conferenceList gets a row with state 3.
	 * Then every entry except this account's own id, the last one included, gets a row with state
	 * 2. conferenceList must be non-empty.
	 */
	public void onReceiveConferenceInvitation(String conferenceID,
		ArrayList<String> conferenceList, String argUseid){
		
		Log.d("MSNSession-onReceiveConferenceInvitation()", "conferenceID= " + conferenceID
				+ " conferenceList= " + conferenceList + " argUserid= " + argUseid);
		
		ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();
		ContentValues values = new ContentValues();
		values.put("conferenceid", conferenceID);
		values.put("userservice", (byte) 2);
		values.put("userid", argUseid);
		values.put("contactjid", conferenceList.get(conferenceList.size() - 1));
		values.put("state", (byte) 3);
		arrContentValues.add(values);

		for (String tempCopy : conferenceList) {
			if (!tempCopy.equals(username)) {
				 ContentValues contactValues = new ContentValues();
				contactValues.put("conferenceid",conferenceID);
				contactValues.put("userservice", (byte) 2);
				contactValues.put("userid", argUseid);
				contactValues.put("contactjid", tempCopy);
				contactValues.put("state", (byte) 2);
				arrContentValues.add(contactValues);
			}
		}

		// insert values into the active conference table
		serviceCallback.addActiveConference(arrContentValues, rowid);
	}

	/**
	 * Sends the current location message only through an existing session for the contact. No
	 * session is requested if none exists, and a send error is only printed.
	 */
	@Override
	public void sendLocation(String argToContact, byte argBuddyService){
		msnSBsession = (MSNSBSession) msnSBSessionMap.get(argToContact);
		
		if (msnSBsession != null){
			String locMsg = MunduLocationLocator.getLocationMessage();
			try{
				msnSBsession.sendMessage(locMsg);
			}
			catch (Exception e){
				/* error sending */
				e.printStackTrace();
			}
		}
	}
}
