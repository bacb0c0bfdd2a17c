/*
 * Runs one chat conversation over its own socket to a switchboard server and passes what arrives
 * back to the owning MSNSession. connect() stores the host:port and key and starts a thread whose
 * run() logs in with USR or ANS, then reads text, lets the validator cut it into packets and
 * dispatches each packet by its three-letter command. Text from sendMessage is queued until a JOI,
 * or the reply to an ANS, arrives, and is then flushed in order. Incoming MSG, JOI and BYE packets
 * become one-to-one or conference messages, depending on m_isConference and on the static
 * finalConferenceList and confIDList that every instance shares. stopThread unregisters the
 * session and closes the socket.
 */
package com.raltelin.androidim.freelite.protocol.msn;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One connection to a switchboard server, read on its own thread started by connect(). Outgoing
 * text is held in msgList until joined. A JOI or an ANS sets joined and flushes the queue.
 */
public class MSNSBSession implements Runnable {

    private Socket socket;
    private String SBServer;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String challenge;
    private String username;
    private String sessionid;
    private String contact;
    /**
     * Owner's map that stopThread removes this session from under toString(); it stays null with
     * the one-argument constructor.
     */
    private HashMap<String, MSNSBSession> msnSBSessionMap;
    /**
     * Transaction counter shared by every instance of this class, advanced only through nextTrID.
     */
    private static int iTrID = 1;

    /**
     * Returns the current value and then increments it, so the first caller gets 1 and the next
     * gets 2. It is synchronized on the class, so sessions calling it from different threads do
     * not receive the same number.
     */
    private static synchronized int nextTrID() {
        return iTrID++;
    }
    private String[] contactsInvited;
    private MessagePacketValidator messagePacketValidator = new MessagePacketValidator();
    /**
     * Messages queued by sendMessage while joined is false; the list is read and cleared only
     * while mutexObject is held.
     */
    private ArrayList<String> msgList = new ArrayList<String>();
    /**
     * Set by an OK reply to USR and cleared by stopThread.
     */
    private boolean connected = false;
    /**
     * Guarded by mutexObject; once true, sendMessage writes directly instead of queuing.
     */
    private boolean joined = false;
    /**
     * Lock for joined and msgList. A message from another thread cannot slip in between
     * processMsg's flush and its clear and be lost, because sendMessage checks joined under the
     * same lock.
     */
    private Object mutexObject = new Object();
    private MSNSession msnSession = null;
    // to keep track about various buddies who have joined in the chat
    public HashMap<String, String> membersAliasList = new HashMap<String, String>();
    // member variables for conference management
    private boolean m_isConference = false;
    /**
     * Conference id given by setConferenceID; it is stamped on conference rows and returned by
     * toString when contact is null.
     */
    private String m_confSessionID;
    /**
     * use to make a conference from individual active chat.
     */
    public static HashMap<String, String> finalConferenceList = new HashMap<String, String>();
    /**
     * use to keep a track about all the conference ID
     */
    public static ArrayList<String> confIDList = new ArrayList<String>();
    /**
     * whether a JOI packet has been received
     */
    private boolean m_isJOIRecd = false;
    /**
     * use to make a conference from individual active chat. this constant holds
     * the initial coference list if there are more then one buddies during an
     * active chat and then store into the finalConferenceList with the
     * conference ID
     */
    private HashMap<String, String> tempConferenceList = new HashMap<String, String>();

    /**
     * Set to the local user's name by onReceiveRNGCommand. A non-null value marks a session joined
     * on invitation, which stopThread and sendTypingNotification test.
     */
    private String m_chatParticipant;
    Thread thread = null;
    /**
     * Address of whoever started the chat. In a chat with several people, received text is filed
     * under this contact's conversation.
     */
    private String chatInitiator = null;

    @Override
    public String toString() {
        // Key under which stopThread removes this session from msnSBSessionMap: the contact for a
        // one-to-one chat, otherwise the conference id.
        return contact == null ? m_confSessionID : contact;
    }

    /**
     * Builds a session holding only the owning MSNSession. msnSBSessionMap stays null, so
     * stopThread takes its chatInitiator branch; username, session id and server come later from
     * onReceiveRNGCommand.
     */
    public MSNSBSession(MSNSession argMSNSession) {
        msnSession = argMSNSession;
        Log.d("MSNSBSession-MSNSBSession()", "in constructor 1 msnSession "
                + msnSession + " rosterMap " + msnSession.rosterMap);

    }

    /**
     * One-to-one session with argcontact. With a null argSessionID, run() logs in with USR and
     * onReceiveUSRCommand then calls the contact; with a non-null one, run() answers with ANS.
     */
    public MSNSBSession(String argUsername, String argcontact, String argSessionID,
            HashMap<String, MSNSBSession> argMsnSBSessionMap,
            MSNSession argMSNSession) {
        username = argUsername;
        contact = argcontact;
        sessionid = argSessionID;
        msnSBSessionMap = argMsnSBSessionMap;
        msnSession = argMSNSession;
        Log.d("MSNSBSession-MSNSBSession()", "in constructor 0 msnSession "
                + msnSession + " rosterMap " + msnSession.rosterMap);
    }

    /**
     * Session that, after login, sends one CAL per address in argContacts instead of calling a
     * single contact.
     */
    public MSNSBSession(String argUsername, String argSessionID,
            String[] argContacts, MSNSession argMSNSession,
            HashMap<String, MSNSBSession> argMsnSBSessionMap) {
        username = argUsername;
        sessionid = argSessionID;
        contactsInvited = argContacts;
        msnSBSessionMap = argMsnSBSessionMap;
        msnSession = argMSNSession;

        Log.d("MSNSBSession-MSNSBSession()", "in constructor 2 msnSession "
                + msnSession + " rosterMap " + msnSession.rosterMap);
    }

    /**
     * Replaces the alias if the address is already present; the member count drives how
     * onReceiveMessage and onBYEForSBRecvd route text.
     */
    public void addMemmeberAlias(String argConContactJID,
            String argContactAlias) {
        membersAliasList.put(argConContactJID, argContactAlias);
    }

    /**
     * Before joined is set, the text is queued and sent later by processMsg; afterwards it is
     * framed by makeMessage and written at once. The joined check holds mutexObject but the write
     * does not, so concurrent writes are ordered only by sendData's own lock.
     */
    public void sendMessage(String argMsg) throws Exception {
        synchronized (mutexObject) {
            if (!joined) {
                // adding the msg in the list. when the JOI message will be
                // received
                // then this msg will be sent to sb
                Log.d("MSNSBSession-sendMessage()", "adding in list");
                msgList.add(argMsg);
                return;
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(makeMessage(argMsg, false, false, false, null));

        String s = buffer.toString();
        sendData(s);
    }

    /**
     * Builds a plain-text MSG from a fixed format header and p_strMessage; only p_strMessage goes
     * into the result. The length field counts UTF-8 bytes of header plus body, so a body of "hé"
     * adds three bytes, not two.
     */
    private String makeMessage(String p_strMessage, boolean p_isBold,
            boolean p_isItalic, boolean p_isUnderLine, String p_Color) {

        String t_msgBuffer = new StringBuffer()
                .append("MIME-Version: 1.0\r\n")
                .append("Content-Type: text/plain; charset=UTF-8\r\n")
                .append("X-MMS-IM-Format: FN=arial; EF=")
                .append("; CO=").append("000000")
                .append("; CS=0;")
                .append("PF=22").append("\r\n").append("\r\n").append(
                        p_strMessage).toString();
        int t_msgBufferBytesLength = 0;
        try {
            t_msgBufferBytesLength = t_msgBuffer.toString()
                    .getBytes("UTF-8").length;
            Log.d("MSNSBSession-makeMessage()",
                    "t_msgBufferBytesLength = " + t_msgBufferBytesLength);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The command line is "MSG <TrID> N <bytes>" plus CRLF, followed by the payload; for
        // example, TrID 7 with a 120-byte payload gives "MSG 7 N 120".
        String t_MsgToSend = new StringBuffer().append(
                "MSG").append(" ").append(
                nextTrID()).append(" ").append('N').append(" ").append(
                t_msgBufferBytesLength).append("\r\n")
                .append(t_msgBuffer).toString();
        return t_MsgToSend;
    }

    /**
     * Runs on the reader thread when a JOI or an ANS reply arrives. joined is set first, so each
     * reentrant sendMessage call sends at once instead of adding to the list being iterated. If a
     * send throws, the list is not cleared and the exception goes up to run().
     */
    private void processMsg() throws Exception {
        Log.d("MSNSBSession-processMsg()", " ");
        synchronized (mutexObject) {
            joined = true;
            for (String msg : msgList) {
                this.sendMessage(msg);
            }
            msgList.clear();
        }
    }

    /**
     * Stores where to connect and with which key, then starts the reader thread. It returns before
     * the socket is open, so a sendData right after it may find outputStream still null.
     */
    public void connect(String argSBServer, String argChallenge) {
        SBServer = argSBServer;
        challenge = argChallenge;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        String[] address = SBServer.split(":");
        try {
            socket = new Socket(address[0], Integer.parseInt(address[1]));
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            StringBuffer buffer = new StringBuffer();
            // Without a session id this side opened the switchboard and logs in with USR; with one
            // it was invited and answers with ANS carrying that id.
            if (sessionid == null) {
                buffer.append("USR").append(" ").append(nextTrID())
                        .append(" ").append(username).append(" ").append(
                                challenge).append("\r\n");
            } else {
                buffer.append("ANS").append(" ").append(nextTrID())
                        .append(" ").append(username).append(" ").append(
                                challenge).append(" ").append(sessionid)
                        .append("\r\n");
            }

            sendData(buffer.toString());

            // Blocks here until the stream ends or a handler throws; in either case stopThread
            // runs.
            handleDataWithSB();
        } catch (Exception e) {
            stopThread();
            e.printStackTrace();
        }
    }

    /**
     * Unregisters first, then clears the flags, then closes. A session built with a map is removed
     * under toString(). An invited one is removed under chatInitiator only if the owner's map
     * still points to this instance, so a newer session for the same contact stays. A second call
     * finds socket null and only repeats the removal.
     */
    private void stopThread() {
        if (msnSBSessionMap != null) {
            msnSBSessionMap.remove(toString());
        } else if (m_chatParticipant != null) {
            HashMap<String, MSNSBSession> nsMap = msnSession.msnSBSessionMap;
            if (nsMap != null && nsMap.get(chatInitiator) == this) {
                nsMap.remove(chatInitiator);
            }
        }
        joined = false;
        connected = false;
        if (socket != null) {
            try {
                // Shutdown failures are caught on their own so that close() is still attempted; a
                // failure after that skips nulling the fields and the thread.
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
                if (thread != null) {
                    thread.interrupt();
                    thread = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("MSNSBSession-stopThread()", "Finished");
    }

    /**
     * Synchronized on this session, so two callers do not interleave the bytes of their packets.
     * It writes nothing when outputStream is null, that is, before run() opens the socket or after
     * stopThread; the data is then only logged. getBytes() uses the platform default charset.
     */
    private synchronized void sendData(String argData) throws IOException {
        if (outputStream != null) {
            outputStream.write(argData.getBytes());
        }
        Log.d("MSNSBSession-sendData()", "" + argData);

    }

    private void handleDataWithSB() throws Exception {
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        while (true) {
            // One reader decodes the stream, so a character split across reads stays whole. Each
            // read of up to 512 chars is handed to the validator, which returns the packets to
            // dispatch. A read of -1 means the server closed the connection, and a read of 0 just
            // loops.
            char[] arrChar = new char[512];
            int read = reader.read(arrChar);
            String strValue;
            if (read == -1) {
                stopThread();
                Log.d("MSNSBSession-run()", "Terminating the connection "
                        + System.currentTimeMillis());
                // stopThread has closed the stream, so the loop must end instead of reading again.
                break;
            } else if (read > 0) {
                strValue = new String(arrChar, 0, read);
                extractPacket(strValue);
                arrChar = null;
            } else {
                Log.d("MSNSBSession-run()", "waiting to readData");
            }
        }
    }

    /**
     * Packets are handled in order on the reader thread. A handler that throws skips the rest of
     * the chunk and ends the session through run().
     */
    private void extractPacket(String argString) throws Exception {
        Log.d("MSNSBSession-extractPacket()", "argString " + argString
                + " argString length " + argString.length()
                + " argString.getBytes().length) "
                + argString.getBytes().length);
        ArrayList<String> packetList = messagePacketValidator
                .validatePacket(argString);
        for (String packet : packetList) {
            Log.d("MSNSBSession-extractPacket()", " packet to handle " + packet);
            handlePacket(packet);
        }
    }

    /**
     * Dispatches on the first three characters; packets shorter than three bytes and unknown
     * commands are ignored.
     */
    private void handlePacket(String argPacket) throws Exception {
        Log.d("MSNSBSession-handlePacket()", "argPacket " + argPacket);
        ByteBlock byteBlock = new ByteBlock();
        byteBlock.putBytes(argPacket.getBytes());
        Log.d("MSNSBSession-handlePacket()", "byeBlock length "
                + byteBlock.getSize());
        if (byteBlock.getSize() >= 3) {
            String msnCommand = byteBlock.getUTFString(0, 3);
            Log.d("MSNSBSession-handlePacket()", " argPacket " + argPacket
                    + " msnCommand " + msnCommand);
            if (msnCommand.equals("USR")) {
                onReceiveUSRCommand(argPacket);
            } else if (msnCommand.equals("CAL")) {
                Log.d("MSNSBSession-handlePacket()", "Ringing "
                        + contactsInvited);
                onReceiveCALCommand(argPacket);

            } else if (msnCommand.equals("JOI")) {
                Log.d("MSNSBSession-handlePacket()", "GOT the JOI Command ");
                m_isJOIRecd = true;
                onReceiveJOICommand(argPacket);
            } else if (msnCommand.equals("MSG")) {
                onReceiveMessage(argPacket);
            } else if (msnCommand.equals("IRO")) {
                // IRO fields are TrID, index, total, address and nick. For "IRO 5 1 2 a@b Nick"
                // (entry 1 of 2), a@b is stored against TrID 5. Entries whose total is 1, meaning
                // a single member, are not stored.
                String[] arrStr = argPacket.split(" ");
                Log.d("MSNSBSession-handlePacket()", "GOT the IRO Command TrID "
                        + arrStr[1] + " command no= " + arrStr[2]
                        + " total no of commands= " + arrStr[3] + " email id= "
                        + arrStr[4] + " aliasName= " + arrStr[5]);
                if (!arrStr[3].equals("1")) {
                    tempConferenceList.put(arrStr[4], arrStr[1]);
                }
            } else if (msnCommand.equals("ANS")) {
                // A reply such as "ANS 5 OK" means this invited side is in, so the queue is
                // flushed first. If its TrID matches one recorded by IRO, the room had several
                // people. A new random conference id is then made, and each stored address is
                // filed as "address sessionid" (for example "a@b 123") under that id; an existing
                // entry is not replaced.
                processMsg();
                Log.d("MSNSBSession-handlePacket()", "GOT the ANS Command ");
                String[] lastANS = argPacket.split(" ");
                if (tempConferenceList.containsValue(lastANS[1])) {
                    // create a random number for the conference id of group
                    // chat
                    int conferenceID = MSNSession.getRandomNumber();
                    String confID = String.valueOf(conferenceID);

                    // to store the conference id into the array list
                    confIDList.add(confID);

                    // getting all the buddy with their session id
                    Object[] tempUsernameArr = tempConferenceList.keySet()
                            .toArray();
                    for (int i = 0; i < tempUsernameArr.length; i++) {

                        // make int string with the buddy username and session
                        // id and store into the final conferenceList
                        String buddynameAndSessionId = tempUsernameArr[i]
                                .toString().concat(" " + sessionid);
                        if (!finalConferenceList
                                .containsKey(buddynameAndSessionId)) {

                            // add into the finalConferenceList
                            finalConferenceList.put(buddynameAndSessionId,
                                    confID);

                            Log
                                    .d("MSNSBSession-handlePacket()", " Final conferenceList updated now it is = "
                                            + finalConferenceList);

                        }

                    }
                    // Cleared so that a later ANS does not file the same addresses again.
                    tempConferenceList.clear();
                }

            } else if (msnCommand.equals("BYE")) {
                onBYEForSBRecvd(argPacket);
            }
        }
    }

    /**
     * A BYE without a trailing field is "BYE a@b"; the last space is at index 3, so the address is
     * the rest of the string. With "BYE a@b 1" the address lies between index 4 and the last
     * space. A left notice is then posted to this session's conference, to a conference found
     * through finalConferenceList, or to the one-to-one chat.
     */
    private void onBYEForSBRecvd(String p_strResponse) {

        Log.d("MSNSBSession-onBYEForSBRecvd()", " p_strResponse "
                + p_strResponse + " membersAliasList.size() "
                + membersAliasList.size());
        String[] byeArr = p_strResponse.split(" ");

        // get the included user.
        int t_idx = p_strResponse.lastIndexOf(" ");
        String t_User;
        if (t_idx == 3) {
            t_User = p_strResponse.substring(t_idx + 1).trim();
        } else {
            t_User = p_strResponse.substring(4, t_idx).trim();
        }

        // For the conference chat....
        if (m_isConference) {

            ContentValues values = new ContentValues();
            values.put("userservice", (byte) 2);

            // use to display who is left the group chat
            values.put("messagebody", t_User
                    + ProtocolConstants.CONFERENCE_LEFT_MSG);

            values.put("time", System
                    .currentTimeMillis());
            values.put("conferenceid", m_confSessionID);

            msnSession.onReceiveConferenceMessaaage(values);

            // Changing the conference state to Normal IM Chat for other members
            ContentValues values1 = new ContentValues();
            values1.put("conferencestate", (byte) 0);

            msnSession.updateRoster(t_User.trim(), values1);

            // removing from the active chat
            ContentValues values2 = new ContentValues();

            String where = "contactjid=" + quoteSqlValue(t_User)
                    + " AND conferenceid="
                    + quoteSqlValue(m_confSessionID);

            msnSession.removeFromActiveConference(where);

        } else if (finalConferenceList.containsKey(byeArr[1].trim() + " "
                + sessionid)) {

            String tempConfID = finalConferenceList.get(byeArr[1].trim() + " "
                    + sessionid);

            ContentValues values = new ContentValues();
            values.put("userservice", (byte) 2);

            // use to display who is left the group chat
            values.put("messagebody", t_User
                    + ProtocolConstants.CONFERENCE_LEFT_MSG);

            values.put("time", System
                    .currentTimeMillis());
            values.put("conferenceid", tempConfID);
            msnSession.onReceiveConferenceMessaaage(values);

            // Changing the conference state to Normal IM Chat for other members
            ContentValues values1 = new ContentValues();
            values1.put("conferencestate", (byte) 0);

            msnSession.updateRoster(t_User.trim(), values1);

            // removing from the active chat
            String where = "contactjid=" + quoteSqlValue(t_User)
                    + " AND conferenceid="
                    + quoteSqlValue(tempConfID);

            msnSession.removeFromActiveConference(where);

            finalConferenceList.remove(byeArr[1].trim() + " " + sessionid);
            Log.d("MSNSBSession-onBYEForSBRecvd()", "contact " + byeArr[1]
                    + " is deleted from final COnfrence List bcoz he left the chat");
        }
        // For the single chat
        else {

            // With one or more members the notice is filed under the leaving address, since both
            // arms of the initiator check pass t_User or an equal value. With zero members nothing
            // is posted.
            if (membersAliasList.size() == 1) {
                Log
                        .d("MSNSBSession-onBYEForSBRecvd()",
                                "else part Left membersAliasList.size() == 1 " + t_User
                                        + " chatinitiator " + chatInitiator);
                msnSession
                        .onReceiveMessage(
                                t_User,
                                ProtocolConstants.DefaultGroupsMessages.MSN_LEFT_THE_CONVERSATION,
                                null);
            } else if (membersAliasList.size() > 1) {
                Log.d("MSNSBSession-onBYEForSBRecvd()",
                        "else part Left membersAliasList.size()> 1  " + t_User
                                + " chatinitiator " + chatInitiator);
                if (chatInitiator.trim().equals(t_User.trim())) {
                    // Chat initiator in MSN has left the scene.
                    msnSession
                            .onReceiveMessage(
                                    chatInitiator,
                                    ProtocolConstants.DefaultGroupsMessages.MSN_LEFT_THE_CONVERSATION,
                                    null);
                } else {
                    msnSession
                            .onReceiveMessage(
                                    t_User,
                                    ProtocolConstants.DefaultGroupsMessages.MSN_LEFT_THE_CONVERSATION,
                                    null);
                }

            }
        }
        // one guy is left
        membersAliasList.remove(t_User);
        Log.d("MSNSBSession-onBYEForSBRecvd()", "membersAliasListSize "
                + membersAliasList.size());
        // An empty member list is only logged; the socket stays open until the server closes it or
        // close() is called.
        if (membersAliasList.size() == 0) {
            Log
                    .d("MSNSBSession-onBYEForSBRecvd()",
                            "There is no one in the chat session, hence terminating the session thread.");
        }
    }

    /**
     * For "MSG a@b Nick 120" plus CRLF, the sender runs from index 4 to the first space after
     * index 5, so tContact is "a@b". A TypingUser header only raises a typing notice; a packet
     * ending in "ID: 1" becomes "BUZZ!!!"; otherwise the text after the first blank line is the
     * message. Any exception is caught here, so one bad packet does not end the session.
     */
    private void onReceiveMessage(String argResponse) {
        // message from the server..
        try {
            Log.d("MSNSBSession-onReceiveMessage()",
                    "MESSAGEEE. received " + argResponse + " memebers size "
                            + membersAliasList.size());
            String[] recMsgArr = argResponse.split(" ");
            String tContact;
            String tMessage = "";
            int t_idx1 = argResponse.indexOf(" ", 5);
            tContact = argResponse.substring(4, t_idx1);

            if (argResponse.indexOf("TypingUser") != -1) {
                msnSession.onReceiveTypingNotification(tContact.trim(), true);
            } else {
                // Receive a buzz
                if (argResponse.trim().endsWith("ID: 1")) {
                    msnSession.onReceiveTypingNotification(tContact.trim(),
                            false);

                    tMessage = "BUZZ!!!";
                    Log
                            .d("MSNSBSession-onReceiveMessage()", "MESSAGE if msg is a buzz ");
                } else {

                    msnSession.onReceiveTypingNotification(tContact.trim(),
                            false);

                    int t_idx11 = argResponse.indexOf(
                            "\r\n"
                                    + "\r\n");
                    // Packets with no blank line, or with a Chat-Logging header, carry no text to
                    // show and are dropped.
                    if (t_idx11 == -1
                            || argResponse.indexOf("Chat-Logging") != -1) {
                        return;
                    } else {
                        // Adding 4 skips the CRLF CRLF pair; a blank line found at index 80 puts
                        // the body at index 84.
                        tMessage = argResponse.substring(t_idx11 + 4).trim();
                    }
                }
            }
            if (tMessage.length() > 0) {
                Log
                        .d("MSNSBSession-onReceiveMessage()", " MESSAGE received, this can be message of conference "
                                + tMessage);
                // Conference this sender was filed under by an ANS that saw several members; null
                // when the pair is unknown.
                String confID = finalConferenceList.get(recMsgArr[1] + " "
                        + sessionid);

                Cursor sessionIdCursor = IMService.contentResolver.query(
                        DataProvider.ConferenceMessage.CONTENT_URI, null,
                        "conferenceid=?",
                        new String[] { String.valueOf(confID) }, null);

                // A positive count of stored conference messages, or an id still in confIDList, is
                // what lets the conference branch below run.
                int sessionIdCount = sessionIdCursor.getCount();
                sessionIdCursor.close();
                Log.d("MSNSBSession-onReceiveMessage()", " session id cursor count = " + sessionIdCount);

                // when the sender has started the conference chat and the
                // conference
                // invitation message id is not received but you got the group
                // conference message
                // so you have to start the chat by yourself
                if (finalConferenceList
                        .containsKey(recMsgArr[1] + " " + sessionid)
                        && (sessionIdCount > 0 || confIDList
                        .contains(confID))) {

                    // start the chat for all the members of the group
                    // chat for receiver who receives the msg first time
                    ArrayList<String> conferenceList = new ArrayList<String>();

                    // Collects the email part of every key in finalConferenceList that maps to this
                    // conference.
                    Object[] finalKeyArr = finalConferenceList.keySet()
                            .toArray();
                    for (int i = 0; i < finalKeyArr.length; i++) {
                        if (confID.equals(finalConferenceList.get(finalKeyArr[i])))
                            conferenceList.add(finalKeyArr[i].toString().split(
                                    " ")[0]);
                    }

                    // The invitation, which opens the conference view with every collected
                    // address, is raised only while the id is still in confIDList.
                    if (confIDList.contains(confID)) {
                        Log
                                .d("MSNSBSession-onReceiveMessage()",
                                        " first msg received for conference = "
                                                + confID
                                                + "  and trIDlist updated now it is = "
                                                + confIDList);
                        // now start the conference view
                        msnSession.onReceiveConferenceInvitation(confID,
                                conferenceList, username);
                    }

                    // From here this session acts as the conference: later JOI, BYE and MSG
                    // packets take the m_isConference paths, and the owner can find it by session
                    // id or conference id.
                    setConferenceID(confID);
                    msnSession.msnSBTrnSession.put(sessionid, this);
                    msnSession.msnConfID2SBSessionIDMap.put(confID, sessionid);

                    ContentValues values = new ContentValues();
                    values.put("userservice", (byte) 2);

                    values.put("userid", username);
                    values.put("isbyuser", false);
                    values.put("contactjid",
                            tContact);
                    values.put("messagebody", tMessage);
                    values.put("time", System
                            .currentTimeMillis());
                    values.put("conferenceid", confID);

                    msnSession.onReceiveConferenceMessaaage(values);

                } else {

                    Log
                            .d("MSNSBSession-onReceiveMessage()", " MESSAGE tMessage, "
                                    + tMessage + " m_isConference "
                                    + m_isConference
                                    + " membersAliasList.size() "
                                    + membersAliasList.size());
                    // Outside a conference, one member means a plain chat filed under the sender.
                    // With several members all text goes to the initiator's chat, and text from
                    // anyone else is prefixed "a@b: ". With no members the message is dropped.
                    if (!m_isConference && membersAliasList.size() == 1) {

                        // normal buddy to buddy chat ....
                        Log.d("MSNSBSession-onReceiveMessage()",
                                "normal  chat mesage with one buddy ");
                        msnSession
                                .onReceiveMessage(tContact, tMessage, null);
                    } else if (!m_isConference && membersAliasList.size() > 1) {
                        Log.d("MSNSBSession-onReceiveMessage()",
                                "normal  chat mesage with more than one buddy msnSession "
                                        + msnSession + " msnSession.rosterMap "
                                        + msnSession.rosterMap);

                        if (chatInitiator.trim().equals(tContact.trim())) {
                            msnSession.onReceiveMessage(chatInitiator,
                                    tMessage, null);
                        } else {
                            // Append the name of the sender:
                            msnSession
                                    .onReceiveMessage(chatInitiator, tContact
                                            + ": " + tMessage, null);
                        }

                    } else if (!m_isConference && membersAliasList.size() == 0) {
                        Log.d("MSNSBSession-onReceiveMessage()",
                                "no conference and no chat also ");
                    }

                    // conference message
                    else {
                        // Conference flagged by setConferenceID: the row carries m_confSessionID
                        // rather than an id from finalConferenceList.
                        Log.d("MSNSBSession-onReceiveMessage()",
                                "**** conference message");
                        ContentValues values = new ContentValues();
                        values.put("userservice", (byte) 2);

                        values.put("userid",
                                username);
                        values.put("isbyuser",
                                false);
                        values.put("contactjid",
                                tContact);
                        values
                                .put("messagebody",
                                        tMessage);
                        values.put("time", System
                                .currentTimeMillis());
                        values.put("conferenceid",
                                m_confSessionID);

                        msnSession.onReceiveConferenceMessaaage(values);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To set the color
     */
    private String setIMColor(String p_Color) {
        // Color is received in RRGGBB format
        // As per the MSN guidelines, the bits are in opposite order.
        String t_ColorCode = "000000";
        if (p_Color == null) {
            t_ColorCode = "000000";
        } else {
            // Pads short codes to six digits and swaps the first and last pairs. For example,
            // "FF8800" becomes "ff8800" and then "0088ff", and "ff" becomes "0000ff" and then
            // "ff0000". Codes of three or five digits throw in substring, are caught, and come
            // back lowercased but not reordered; longer codes keep only their first six digits.
            t_ColorCode = p_Color.toLowerCase();
            try {
                // Special case care for the containing Zero.
                if (t_ColorCode.length() == 1) {
                    // Here Black 0 is transformed into 000000
                    t_ColorCode = "00000".concat(t_ColorCode);
                } else if (t_ColorCode.length() == 2) {
                    t_ColorCode = "0000".concat(t_ColorCode);
                } else if (t_ColorCode.length() == 4) {
                    t_ColorCode = "00".concat(t_ColorCode);
                }
                String t_First2ColorBits = t_ColorCode.substring(0, 2);
                String t_Middle2ColorBits = t_ColorCode.substring(2, 4);
                String t_Last2ColorBits = t_ColorCode.substring(4, 6);
                t_ColorCode = t_Last2ColorBits + t_Middle2ColorBits
                        + t_First2ColorBits;
            } catch (IndexOutOfBoundsException e) {
            }
        }
        return t_ColorCode;
    }

    /**
     * "JOI a@b Nick" records the nick under the address. In a conference, the contact's roster and
     * active-conference states become 2 and a joined notice is stored. In a plain chat, a joined
     * line goes to the initiator's chat once there is more than one member. processMsg runs last,
     * so queued text goes out after the joiner is recorded.
     */
    public void onReceiveJOICommand(String p_strResponse) throws Exception {

        String[] arrString = p_strResponse.split(" ");

        Log.d("MSNSBSession-onReceiveJOICommand()", "p_strResponse "
                + p_strResponse + " memeberAliasListszie  "
                + membersAliasList.size());

        // displayName
        membersAliasList.put(arrString[1].trim(), arrString[2].trim());

        // In case of the conference chat only
        if (m_isConference) {

            // Changing the conference state of the joined contact
            ContentValues values = new ContentValues();
            values.put("conferencestate", (byte) 2);
            msnSession.updateRoster(arrString[1].trim(), values);

            // --------------------- Adding in the active conference list --
            ContentValues values1 = new ContentValues();
            values1.put("state", (byte) 2);

            String where = "contactjid="
                    + quoteSqlValue(arrString[1].trim());
            msnSession.updateActiveConference(values1, where);

            ContentValues values2 = new ContentValues();
            values2.put("userservice", (byte) 2);

            // use to display who has joined the group chat
            values2.put("messagebody", arrString[1]
                    .trim()
                    + ProtocolConstants.CONFERENCE_JOINED_MSG);

            values2.put("time", System
                    .currentTimeMillis());
            values2.put("conferenceid", m_confSessionID);

            msnSession.onReceiveConferenceMessaaage(values2);
        }
        // Normal IM Chat...
        else {
            if (membersAliasList.size() > 1) {
                msnSession.onReceiveMessage(chatInitiator, arrString[1].trim()
                        + " :joined the chat.", sessionid);

                Log.d("MSNSBSession-onReceiveJOICommand()", " contact "
                        + arrString[1].trim()
                        + "   has joined the chat initiated by some one else ");
            }
        }
        processMsg();
    }

    private void onReceiveCALCommand(String argPacket) {
        String[] arrString = argPacket.split(" ");
        // In "CAL 3 RINGING 11752" the fourth field is the session id; substring(0, length) keeps
        // the whole token. The session is registered under that id and also under the current
        // conference id, which may still be null.
        sessionid = arrString[3].substring(0, arrString[3].length());
        Log.d("MSNSBSession-onReceiveCALCommand()", " msnSession "
                + msnSession);
        msnSession.msnSBTrnSession.put(sessionid, this);
        msnSession.msnConfID2SBSessionIDMap.put(m_confSessionID, sessionid);
        Log.d("MSNSBSession-onReceiveCALCommand()",
                " SET THE SESSIONID AND MSNSBSESION sessionid " + sessionid);
    }

    /**
     * Sends one CAL line per address in a single write, numbered from MSNSession's counter rather
     * than nextTrID.
     */
    public void sendCALCommand(String[] p_addUsersVec) throws IOException {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0, t_len = p_addUsersVec.length; i < t_len; i++) {
            stringBuffer.append("CAL").append(" ").append(
                    MSNSession.iTrID++).append(" ").append(p_addUsersVec[i]).append(
                    "\r\n");
        }

        sendData(stringBuffer.toString());
    }

    public void setChatInitiator(String p_ChatInitiator) {
        chatInitiator = p_ChatInitiator;
    }

    /**
     * String.valueOf turns null into "null" before escaping. sqlEscapeString wraps the value in
     * single quotes and doubles embedded ones, so o'k becomes 'o''k'.
     */
    private static String quoteSqlValue(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private void onReceiveUSRCommand(String argPacket) throws Exception {
        Log.d("MSNSBSession-onReceiveUSRCommand()", " argPacket " + argPacket);
        // "USR 1 OK a@b Nick" marks the login as good, and any other third field closes the
        // session. CAL lines follow: one per invited address when the array constructor was used,
        // otherwise one for contact.
        if ("OK".equals(argPacket.split(" ")[2])) {
            connected = true;
        } else {
            stopThread();
        }
        Log.d("MSNSBSession-onReceiveUSRCommand()", " contactsInvited "
                + contactsInvited);
        StringBuffer buffer = new StringBuffer();
        if (contactsInvited != null) {
            for (int i = 0; i < contactsInvited.length; i++) {
                buffer.append("CAL").append(" ").append(nextTrID())
                        .append(" ").append(contactsInvited[i]).append(
                                "\r\n");
            }
        } else {
            buffer.append("CAL").append(" ").append(nextTrID()).append(
                    " ").append(contact).append("\r\n");
        }

        sendData(buffer.toString());

    }

    /**
     * Ends the session from another thread. Closing the socket makes the reader's blocked read
     * fail, so run() calls stopThread again, and that call finds no socket.
     */
    public void close() {
        Log.d("MSNSBSession-close()", "");
        stopThread();
    }

    /**
     * This method handles the RNG command from the Server.
     * 
     * @param argResponse
     */
    public void onReceiveRNGCommand(String argResponse) {

        String[] t_ReceivedString = argResponse.split(" ");
        m_chatParticipant = msnSession.username;
        if (username == null) {
            username = m_chatParticipant;
        }
        int t_idx1 = 4;
        int t_idx2 = argResponse.indexOf(" ", t_idx1);
        sessionid = argResponse.substring(t_idx1, t_idx2);
        t_idx1 = argResponse.indexOf(":", t_idx2);
        String t_SBServerIP = argResponse.substring(t_idx2 + 1, t_idx1);

        t_idx2 = argResponse.indexOf(" ", t_idx1);
        int t_PortNo = Integer.parseInt(argResponse.substring(t_idx1 + 1,
                t_idx2));
        // Skips the space after the port, a three-letter token and the following space, landing on
        // the key; in the example the key is "key", ending at the next space.
        t_idx2 += 5;
        t_idx1 = argResponse.indexOf(" ", t_idx2);
        String t_authenticationString = argResponse.substring(t_idx2, t_idx1);

        t_idx2 = argResponse.lastIndexOf(" ");

        // If the last space is the one right after the key, no display name follows and the
        // inviter's address runs to the end; otherwise it stops at the last space, giving "a@b" in
        // the example.
        if (t_idx2 == t_idx1) {

            // Conversation begin...
            chatInitiator = argResponse.substring(t_idx1 + 1);
        } else {
            chatInitiator = argResponse.substring(t_idx1 + 1, t_idx2);
        }

        // Registers this session in the owner's maps under the inviter's address and the session
        // id before the socket is open.
        msnSession.m_mapUserID2SessionID.put(chatInitiator, sessionid);
        msnSession.msnSBSessionMap.put(chatInitiator, this);
        msnSession.msnSBTrnSession.put(sessionid, this);
        msnSession.msnConfID2SBSessionIDMap.put(m_confSessionID, sessionid);
        Log.d("MSNSBSession-onReceiveRNGCommand()",
                "SET THE SESSIONID AND MSNSBSESION");
        // This ANS uses MSNSession.iTrID without incrementing it. sendData below writes it only if
        // the new thread has already set outputStream; otherwise it is only logged. run() sends
        // its own ANS once connected.
        StringBuffer sb = new StringBuffer();
        sb.append("ANS").append(" ").append(MSNSession.iTrID)
                .append(" ").append(m_chatParticipant).append(" ").append(
                        t_authenticationString).append(" ").append(sessionid)
                .append("\r\n");
        connect(t_SBServerIP + ":" + t_PortNo, t_authenticationString);
        try {
            sendData(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * After this call, JOI, BYE and MSG packets take their conference branches, and toString
     * returns this id when contact is null.
     */
    public void setConferenceID(String p_InterOpConfID) {
        Log.d("MSNSBSession-setConferenceID()",
                "setting the conference session to true ");
        m_confSessionID = p_InterOpConfID;
        m_isConference = true;
    }

    public void sendTypingNotification(String p_buddyID) throws IOException {

        // Sent only when this side started the chat and a JOI has arrived, or when it joined on
        // invitation and m_chatParticipant is the local user. The body is a control message whose
        // TypingUser header names p_buddyID. Its length is the char count of that body, and the
        // TrID is read from MSNSession.iTrID without being incremented.
        if ((chatInitiator != null && chatInitiator
                .equals(msnSession.username) && m_isJOIRecd)
                || (m_chatParticipant != null && m_chatParticipant
                .equals(msnSession.username))) {
            StringBuffer sb = new StringBuffer();
            String t_msgBuffer = new StringBuffer().append(
                    "MIME-Version: 1.0\r\n").append(
                    "Content-Type: text/x-msmsgscontrol\r\n").append(
                    "TypingUser: ").append(p_buddyID).append("\r\n").append(
                    "\r\n").append("\r\n").toString();
            sb.append("MSG").append(" ").append(
                    MSNSession.iTrID).append(" ").append('U')
                    .append(" ").append(t_msgBuffer.length()).append(
                            "\r\n").append(t_msgBuffer);

            sendData(sb.toString());

        }
    }
}
