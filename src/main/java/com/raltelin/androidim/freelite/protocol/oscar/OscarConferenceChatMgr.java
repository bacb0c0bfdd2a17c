/*
 * Runs one OSCAR chat-room connection beside the main session: it asks the session for a chat
 * service, connects to the redirected server, runs a reader thread, answers the login handshake,
 * tracks who joins and leaves, and decodes and sends room messages. startConference goes out over
 * the main session; getConfIPAndCookie then opens the room socket and starts run, which hands raw
 * reads to onReceive to be cut into FLAP frames for dispatchPacket. confChatSeqNo, the reassembly
 * buffer and buddyArrayList are shared between these steps. setConferenceCookie must come before
 * startConference and before any invitation is built, because both embed that cookie.
 */
package com.raltelin.androidim.freelite.protocol.oscar;

import com.raltelin.androidim.freelite.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

public class OscarConferenceChatMgr implements Runnable {

	/**
	 * Room socket output; stays null if connectToServer fails, and send writes through it.
	 */
	private OutputStream dos;

	/**
	 * Fixed port used by getConfIPAndCookie; the redirect supplies only the host.
	 */
	private int confChatServerPort = 5190;

	private Socket socket;

	/**
	 * Next FLAP sequence number that send stamps into outgoing frames; it goes up by one for each
	 * frame, and its low 16 bits go out big-endian.
	 */
	private short confChatSeqNo = 255;

	private String confChatServerIPaddress;

	/**
	 * Authorization cookie from redirect TLV 6, sent back by sendNewConnectionPacket.
	 */
	private byte confChatAuthCookie[]; 

	/**
	 * Room key passed back on every session callback.
	 */
	private String confId = "";

	private OscarSession oscarSession;

	/**
	 * Names invited once the rate handshake finishes, only when isCreateNewConf is true.
	 */
	private ArrayList<String> inviteConfUser;

	private boolean isCreateNewConf; 

	private InputStream ins;

	/**
	 * Current other members as "name:name" strings; join adds, leave removes the first entry with
	 * a matching prefix, and sendConfMsg sends nothing while it is empty.
	 */
	private ArrayList<String> buddyArrayList = new ArrayList<String>();

	/**
	 * Makes sure the rate-disconnection error reaches the session at most once.
	 */
	private boolean isUserDisconnectedForHighMsgRate = false;  

	/**
	 * Bytes read but not yet used by a complete frame, kept across onReceive calls.
	 */
	private ByteBlock b_ByteBlock = new ByteBlock();

	/**
	 * True once a 6-byte header has been parsed into fh but its payload has not fully arrived.
	 */
	private boolean halfReceived = false;

	private FlapHeader fh = new FlapHeader();

	public ArrayList<String> confContactList=new ArrayList<String>();

	/**
	 * Room cookie placed in the service request TLV and in the 0x2711 TLV of each invitation.
	 */
	private ByteBlock conferenceCookie;

	/**
	 * One random value made per manager and reused as the cookie in every invitation it sends.
	 */
	private ByteBlock icbmCookie;

	private Thread thread=null;

	/**
	 * Loop condition for run; startThread sets it and close clears it.
	 */
	private boolean flagStart=false;

	public OscarConferenceChatMgr(OscarSession argOscarSession, String argConfId, ArrayList<String> argConfUserList,boolean isCreateNewConf_m) {  

		Log.d ("OscarConferenceChatMgr-OscarConferenceChatMgr()",""); 

		oscarSession = argOscarSession; 

		inviteConfUser = argConfUserList; 

		confId = argConfId; 

		isCreateNewConf = isCreateNewConf_m; 

		ByteBlock temp = new ByteBlock();
		// The random int is written through putDouble to fill the cookie block.
		temp.putDouble(OscarSession.getRandom().nextInt());
		icbmCookie = temp;

	}

	

	public void setContactList(ArrayList<String> argContactList) {

		

		// Appends to the existing list; duplicates are kept.
		confContactList.addAll(argContactList);

	}

	

	/**
	 * Stamps sequence numbers into the frame headers of an already built buffer and writes it in
	 * one call. Header bytes 2 and 3 take the number, and bytes 4 and 5 give the payload length
	 * used to reach the next frame. For the 24-byte capability frame the length is 0x12 = 18, so
	 * len becomes 24, the loop ends and one number is used. The array is changed in place, and dos
	 * must already be open.
	 */
	public void send(byte[] p_Out) throws IOException {

		Log.d ("OscarConferenceChatMgr-send() ",""); 

		short Data_Length =0;

		int len=0;

		int size=p_Out.length;

		while(len<=size-1) {

			short p_Seq_No = confChatSeqNo;

			p_Out[len+2+1] = (byte)p_Seq_No; 

			p_Seq_No = (short)(p_Seq_No >>> 8);

			p_Out[len+2] = (byte)p_Seq_No;

			p_Seq_No =confChatSeqNo;

			confChatSeqNo++;

			// Big-endian unsigned length from header bytes 4 and 5.
			Data_Length = (short)((p_Out[len+4+1]&0x00FF)+((p_Out[len+4]&0x00FF)<<8));

			len=Data_Length+6;

		}

		dos.write(p_Out);

		

	}

	

	/**
	 * TLV 5 holds the room host as text and TLV 6 the cookie. The connection must be opened before
	 * startThread because run reads from ins at once.
	 */
	public void getConfIPAndCookie(ByteBlock argBlock) {

		Log.d ("OscarConferenceChatMgr-getConfIPAndCookie() ","");

         Hashtable tlvHashtable = Tlv.getTlvHashtable(argBlock);

         

	     byte[] redirectTlvValue = Tlv.getTlvValue(tlvHashtable,0x05);

	     confChatServerIPaddress = new String(redirectTlvValue);

	     confChatAuthCookie = Tlv.getTlvValue(tlvHashtable,0x06);

        

	     connectToServer(confChatServerIPaddress,confChatServerPort);

	     startThread();

	}

	
	/**
	 * Splits a frame into its 6-byte FLAP header, a 10-byte SNAC header at offset 6 and the rest
	 * from offset 16, then matches the header bytes against each handled case. Byte 0 must be 0x2A
	 * and byte 1 is the channel. Exceptions from any case are printed and the frame is dropped.
	 */
	private void dispatchPacket(FlapPacket argFp) {

		Log.d ("OscarConferenceChatMgr-dispatchPacket()  ",""); 

		byte [] p_Message=argFp.getAllBytes();

		try {

			ByteBlock bb = new ByteBlock(new ByteBlock(p_Message));

			

			ByteBlock bb_head = new ByteBlock(bb.getBytes(0,6));

			

			ByteBlock bb_snac = new ByteBlock();

			ByteBlock bb_tlv = new ByteBlock();

			

			if(bb_head.getByte(1)==0x02) {

				bb_snac.putBytes(bb.getBytes(6,10));

				

				// Bit 15 (0x8000) of the SNAC flags means a length-prefixed block follows the
				// header, so it is skipped before the data is read.
				if(Check_Set_Bits(bb_snac.getShort(4),15) ) {

					int pointer=16;

					int Family_Version =bb.getShort(pointer);

					pointer +=2;

					pointer +=Family_Version;

					bb_tlv.putBytes(bb.getBytes(pointer));

				}

				else {

					bb_tlv.putBytes(bb.getBytes(16));

				}

			}

			
			//new connection packet
			if(bb_head.getByte(0)==0x2a && bb_head.getByte(1)==0x01 && new String(bb.getBytes(6, 4)).equals(new String(OscarConstants.PROTOCOL_VERSION))) {

				// A channel-1 hello carrying the protocol version is answered with the saved auth
				// cookie.
				send(sendNewConnectionPacket().getAllBytes());

			}
            // service family request
			else if(bb_head.getByte(0)==0x2a && bb_head.getByte(1)==0x02 &&(new String(bb_snac.getBytes(0, 4)).equals(new String(OscarConstants.SNAC_01_03)))) {

				// Bytes 4 and 5 give 0x12 = 18, the size of this frame after its 6-byte header;
				// bytes 6 to 9 hold family 01 subtype 17, and send fills the sequence bytes.
				byte[] confCapabilities = new byte[24];

				confCapabilities[0]=0x2a; 

				confCapabilities[1]=0x02; 

				confCapabilities[5]=0x12; 

				confCapabilities[7]=0x01; 

				confCapabilities[9]=0x17; 

				confCapabilities[15]=0x17; 

				confCapabilities[17]=0x01; 

				confCapabilities[19]=0x04; 

				confCapabilities[21]=0x0E; 

				confCapabilities[23]=0x01; 

				send(confCapabilities);

			}

			// rate request
			else if(bb_head.getByte(0)==0x2a && bb_head.getByte(1)==0x02 && (new String(bb_snac.getBytes(0, 4)).equals(new String(OscarConstants.SNAC_01_18)))) {

				// Length 0x0A = 10 = 16 − 6; family 01 subtype 06 sits in bytes 6 to 9.
				byte[] confSnac_01_06 =new byte[16];

				confSnac_01_06[0]=0x2a;

				confSnac_01_06[1]=2;

				confSnac_01_06[5]=0x0A;

				confSnac_01_06[7]=0x1;

				confSnac_01_06[9]=06;

				confSnac_01_06[15]=23;

				send(confSnac_01_06);

			}

			
		   // rate response acknowledgement
			if(bb_head.getByte(0)==0x2a && bb_head.getByte(1)==0x02 && (new String(bb_snac.getBytes(0, 4)).equals(new String(OscarConstants.SNAC_01_07)))) {

				// This check is not chained to the ones above, so every 01 07 frame repeats the
				// whole step.
				ByteBlock buf = new ByteBlock();

				Log.d ("OscarConferenceChatMgr-dispatchPacket()","isCreateNewConf "+isCreateNewConf); 

				if(isCreateNewConf==true) {

					// Echoes the rate class IDs before anything else; invitations then go out over
					// the main session, not this socket.
					send(sendSNAC_01_08(bb_tlv).getAllBytes());

					

					int totalUsers=inviteConfUser.size();

					Log.d ("OscarConferenceChatMgr-dispatchPacket()","totalUsers size  "+totalUsers); 

					for(int i=0; i< totalUsers; i++) {

						buf.clear();

						Log.d ("OscarConferenceChatMgr-dispatchPacket()"," contactName "+inviteConfUser.get(i));

						buf=makeSNAC_04_06_For_Conf_Chat(inviteConfUser.get(i));

						oscarSession.sendPacket(buf.getAllBytes());

					}

				}

				// Length 0x1A = 26 = 32 − 6; family 01 subtype 02 sits in bytes 6 to 9.
				byte[] confClientReadyPacket = new byte[32];

				confClientReadyPacket[0] = 0x2a; 

				confClientReadyPacket[1] = 0x02; 

				confClientReadyPacket[5] = 0x1A; 

				 

				confClientReadyPacket[ 7]=0x01;  

				confClientReadyPacket[ 9]=0x02;  

				 

				confClientReadyPacket[15]=0x02; 

				confClientReadyPacket[17]=0x01; 

				confClientReadyPacket[19]=0x04; 

				 

				confClientReadyPacket[21]=0x10; 

				confClientReadyPacket[22]=0x08; 

				confClientReadyPacket[23]=(byte)0xF1; 

				confClientReadyPacket[25]=0x0E; 

				confClientReadyPacket[27]=0x01; 

				confClientReadyPacket[29]=0x10; 

				confClientReadyPacket[30]=0x08; 

				confClientReadyPacket[31]=(byte)0xF1; 

				send(confClientReadyPacket);

			}

			

			if(bb_head.getByte(0)==0x2a && bb_head.getByte(1)==0x02 && (new String(bb_snac.getBytes(0, 4)).equals(new String(OscarConstants.SNAC_0E_03)))) {

				Log.d ("OscarConferenceChatMgr-dispatchPacket()"," received 0E 03 ");

				try {

					int pointer=0;

					int tlvSize=bb_tlv.getSize();

					// Each entry is a 1-byte name length, the name, two skipped bytes, a 2-byte
					// TLV count and the TLVs.
					while(pointer<tlvSize) {

						byte Name_Length_Sender = bb_tlv.getByte(pointer++);

						String nameSender = getJIDForScreenName(new String(bb_tlv.getBytes(pointer,Name_Length_Sender)));

						pointer += Name_Length_Sender+2;

						int TLV_Count_Sender =bb_tlv.getShort(pointer);

						pointer +=2;

						ByteBlock b = new ByteBlock(bb_tlv.getBytes(pointer));

						short Tlv__Length = 0;

						// off starts at the length field of the first TLV; each pass adds 2 for
						// the length and the value length plus 2 for the next type. One TLV of
						// length 4 moves off from 2 to 10, so pointer then advances by 8.
						int off = 2;

						for(int i=0; i<TLV_Count_Sender; i++ ) {

							try{

							  Tlv__Length = b.getShort(off);

							  off +=2;

							  

							  off += Tlv__Length+2;

							}catch(Exception e1){

								// A malformed count stops the skip early instead of failing the
								// whole entry list.
								break;

							}
                        }

						pointer=pointer+off-2;

						Log.d ("OscarConferenceChatMgr-dispatchPacket()"," oscarSession.getUsername() "+oscarSession.username+" Name_Sender "+nameSender);

       					// The user's own entry is neither listed nor reported as a join.
       					if(!nameSender.equals(oscarSession.username) ) {

       						

       						String dispName = nameSender;

       						buddyArrayList.add(nameSender+":"+dispName );

       						oscarSession.onReceivedJoinConf(confId, nameSender);

       					}else {
       						Log.d ("OscarConferenceChatMgr-dispatchPacket()"," else name_sender "+nameSender
       								+" oscarsession.getUseranme "+oscarSession.username);
       						if(oscarSession.userConfInitiatedAndJoinedRoom) {
       							
       							Log.d ("OscarConferenceChatMgr-dispatchPacket()","");
       						}
       					}

						

					}
                    
				}catch(Exception e) {
					e.printStackTrace();
				}

			}

			
			if(bb_head.getByte(0)==0x2a && bb_head.getByte(1)==0x02 && (new String(bb_snac.getBytes(0, 4)).equals(new String(OscarConstants.SNAC_0E_04)))) {

				byte Name_Length = bb_tlv.getByte(0);

				// Leave names are normalized the same way as joins so that the prefix match below
				// works.
				String Name = getJIDForScreenName(bb_tlv.getString(1,Name_Length));

				try {

					int size = buddyArrayList.size();

					for(int i=0; i<size; i++) {

						String t_str = buddyArrayList.get(i);

						if(t_str.startsWith(Name + ":")) {

							buddyArrayList.remove(i);

							break;

						}

					}

				}catch(Exception e2) {}

				// The session is told of the leave even when no list entry matched.
				oscarSession.leaveConference(confId, Name);

			}

			
			else if(bb_head.getByte(0)==0x2a && bb_head.getByte(1)==0x02) {

				// SNAC 01 0A: rate limit notification
				byte[] rateLimitSnac = new byte[4];

				// Bytes 0 and 2 stay zero, giving family 00 01 subtype 00 0A.
				rateLimitSnac[1] = 0x01;

				rateLimitSnac[3] = 0x0A;

				if((new String(bb_snac.getBytes(0, 4)).equals(new String(rateLimitSnac)))) {

					// The first data short is the rate code: 2 is reported as a warning, 3 as a
					// disconnection.
					if((bb_tlv.getShort(0)==0x02)) {

						oscarSession.onReceiveErrorInfo(OscarConstants.ERROR_HIGH_MESSAGE_RATE_WARNING);

					}

					else if((bb_tlv.getShort(0)==0x03) && (isUserDisconnectedForHighMsgRate == false)) {

					    oscarSession.onReceiveErrorInfo(OscarConstants.ERROR_HIGH_MESSAGE_RATE_DISCONNECTION);

					    isUserDisconnectedForHighMsgRate = true;

					}

				}

			}

			

			//message received
			if(bb_head.getByte(0)==0x2a && bb_head.getByte(1)==0x02 && (new String(bb_snac.getBytes(0, 4)).equals(new String(OscarConstants.SNAC_0E_06)))) {

				// Skips the first 10 bytes of the SNAC data, the 8-byte cookie and 2-byte channel
				// that make_Conf_IM also writes.
				Hashtable tlvHashtable = Tlv.getTlvHashtable(argFp.flapData.getSnac().snacData().getByteBlock(10));

				 ByteBlock senderNameTlvValue = new ByteBlock(Tlv.getTlvValue(tlvHashtable,0x03));

				 byte Name_Length = senderNameTlvValue.getByte(0);

				 // Unlike joins and leaves, the sender name here is passed on without normalizing.
				 String Name = senderNameTlvValue.getString(1,Name_Length);

		

					Hashtable msgTlvHashtable = Tlv.getTlvHashtable(new ByteBlock(Tlv.getTlvValue(tlvHashtable,0x05)));

					 String encodingString = new String(Tlv.getTlvValue(msgTlvHashtable,0x02));

					 boolean isContainsUTF16encoding=false;

					 boolean isContainsISO8859_1=false;

					 // The charset is picked by substring of TLV 2: UTF-16 is changed to UTF-8
					 // bytes by the session, ISO-8859-1 is read directly, and anything else uses
					 // the platform default.
					 if (encodingString.indexOf("unicode-2-0") != -1) {

						 isContainsUTF16encoding=true;

					 }

					 else if(encodingString.indexOf("iso-8859-1") != -1) {

						 isContainsISO8859_1=true;

					 }

					 byte[] messageBytes = Tlv.getTlvValue(msgTlvHashtable,0x01);

					 String msg;

					 String colour = "000000";

					 boolean isBold = false, isItalic = false, isUnderline = false;

					 String message;

					 try {

							if (isContainsUTF16encoding) {

								byte[] utf8messageBytes = OscarSession.converUTF16ToUTF8(messageBytes);

								message = new String(utf8messageBytes, "UTF-8");

							}

							else if(isContainsISO8859_1) {

								message = new String(messageBytes, "iso-8859-1");

							}

							else {

								message = new String(messageBytes);

							}

						 } catch (Exception ex) {

								Log.d ("Exception in receiving message in OSCAR conference","");

								ex.printStackTrace();

								// Any decoding error falls back to the platform charset so the
								// message is still delivered.
								message = new String(messageBytes);

						 }

					 message = message.trim();

					 // Upper-cased copy used only to find tags in any letter case; the original
					 // text is what gets stripped and sent on.
					 String tempMessage = message.toUpperCase();

					 if(oscarSession.getHtmlTagRemover().isHTML(tempMessage)) {

							int indexOfFont;

							try {

								if(tempMessage.indexOf("<B>") != -1)

							           isBold = true;

						        if(tempMessage.indexOf("<I>") != -1)

							           isItalic = true;

						        if(tempMessage.indexOf("<U>") != -1)

							           isUnderline = true;

						        if((indexOfFont = tempMessage.indexOf("<FONT ")) != -1){

						        	int indexOfColor;

						        	if((indexOfColor = tempMessage.indexOf("COLOR", indexOfFont)) != -1) {

						        		int indexOfHash = tempMessage.indexOf("#", indexOfColor);   

						                // Takes the six characters after the first '#' following
						                // COLOR, so <font color="#ff0000"> gives "FF0000"; any
						                // parsing error keeps the defaults.
						                colour = tempMessage.substring(indexOfHash + 1, indexOfHash + 7);

						        	}

						        }

							}catch(Exception hsex){}

				        	message = oscarSession.getHtmlTagRemover().htmlStrip(message);

						   }

					 msg = message;

			     Log.d ("OscarConferenceChatMgr-dispatchPacket()","calling oscarSession.conferenceMessageReceived ");

			    oscarSession.conferenceMessageReceived(confId, Name, msg, isBold, isItalic, isUnderline, colour);

			}

	  }catch(Exception etrace) {

		  etrace.printStackTrace();

	  }

	}

	
	/**
	 * A failure is only printed, leaving dos and ins null.
	 */
	public void connectToServer(String argConfServerIPaddress, int argConfServerPort) {

		Log.d ("OscarConferenceChatMgr-connectToServer() ",""); 

		try {

			socket = new Socket(argConfServerIPaddress,argConfServerPort);

			dos = socket.getOutputStream();

			ins = socket.getInputStream();

		}catch(Exception e) {

			e.printStackTrace();

		}

	}

	
	/**
	 * Builds a room message: a fresh random 8-byte cookie, channel 3, empty TLVs 1 and 6, and TLV
	 * 5 holding type, encoding, language and the HTML text as UTF-16. The "unicode-2-0" label
	 * matches what dispatchPacket decodes as UTF-16.
	 */
	public FlapPacket make_Conf_IM(String argMsg, boolean argIsBold, boolean argIsItalic, boolean argIsUnderline, String argColour) {

		Log.d ("OscarConferenceChatMgr-make_Conf_IM() ",""); 

		Tlv Unknown_Tlv_1 = new Tlv(0x0004, new ByteBlock("text/x-aolrtf".getBytes())); 

		Tlv Msg_Encoding_Tlv = new Tlv(0x0002, new ByteBlock("unicode-2-0".getBytes())); 

		Tlv Msg_Language_Tlv = new Tlv(0x0003, new ByteBlock("en".getBytes())); 

		Tlv Unknown_Tlv_2 = new Tlv(0x0005, new ByteBlock("binary".getBytes()));

		

		String htmlMsg = oscarSession.getHtmlTagRemover().getMessageInHTMLFormat(argMsg, argIsBold, argIsItalic, argIsUnderline, argColour);

		Tlv Message_Tlv = new Tlv(0x0001, new ByteBlock(OscarSession.getMessageBytes(htmlMsg, "UTF-16"))); 

	

		ByteBlock temp = new ByteBlock();

		temp.putBytes(Unknown_Tlv_1.getAllBytes());

		temp.putBytes(Msg_Encoding_Tlv.getAllBytes());

		temp.putBytes(Msg_Language_Tlv.getAllBytes());

		temp.putBytes(Unknown_Tlv_2.getAllBytes());

		temp.putBytes(Message_Tlv.getAllBytes());

		Tlv Message_Information_Tlv = new Tlv(0x0005, temp); 

		

		ByteBlock b = new ByteBlock();

		b.putLong(OscarSession.getRandom().nextLong()); 

		                                                // ICBM Cookie (64-bit arbitrary value)

		b.putShort(0x0003); 

		                    // Channel ID (3)

		Tlv Public_Whisper_Tlv = new Tlv(0x0001, new ByteBlock()); 

		                                                           // Public Whisper Flag (Empty TLV)

		Tlv Enable_Reflection_Flag_Tlv = new Tlv(0x0006, new ByteBlock()); 

		                                                                   // Enable Reflection Flag (Empty TLV)	

		b.putBytes(Public_Whisper_Tlv.getAllBytes());

		b.putBytes(Enable_Reflection_Flag_Tlv.getAllBytes()); 

		b.putBytes (Message_Information_Tlv.getAllBytes());

		

		FlapHeader t_fh = new FlapHeader((byte)2);

		Snac s = new Snac(14, 5, 0, 0,5,b);

		FlapData t_fd = new FlapData(s.getAllBytes());

		return new FlapPacket(t_fh, t_fd);

	}

	

	/**
	 * Builds the mask 2^argPosition by doubling; position 15 gives 32768 (0x8000). Position 31
	 * overflows to the sign bit and still tests bit 31, and 32 or above wraps the mask to 0 and
	 * returns false.
	 */
	public boolean Check_Set_Bits(int argNumber, int argPosition) {

		Log.d ("OscarConferenceChatMgr-Check_Set_Bits() ",""); 

		int result, anding_Number=1;

		for(int i=0; i<argPosition;i++) {

			anding_Number=anding_Number*2;

		}

		result = argNumber & anding_Number;

		if (result != 0)

		return true;

		return false;

	}

	public void onClose(String argErrorMessage) {

		// After this the list is null, so later calls that read it, such as sendConfMsg, meet a
		// null list.
		buddyArrayList=null;

	}

	
	private String getJIDForScreenName(String argScreenName) {

		Log.d ("OscarConferenceChatMgr-getJIDForScreenName() ",""); 

		// Trims and lower-cases so joins, leaves and the own-name check match regardless of case;
		// " Bob " becomes "bob".
		return argScreenName.trim().toLowerCase();

	}

	
	/**
	 * Builds one room invitation: icbmCookie, channel 2, a 1-byte name length and the name, then
	 * TLV 5 holding a zero short, the same cookie, the chat capability and TLVs including the
	 * empty invitation text and the room cookie in 0x2711, then an empty TLV 3. Callers send it
	 * over the main session.
	 */
	public ByteBlock makeSNAC_04_06_For_Conf_Chat(String argBuddyName) {

		Log.d ("OscarConferenceChatMgr-makeSNAC_04_06_For_Conf_Chat()"," argBuddyName "+argBuddyName);

		Tlv Unknown_Tlv_1 = new Tlv(0x000A, new ByteBlock(new byte[] {0, 1})); 

		Tlv Unknown_Tlv_2 = new Tlv(0x000F, new ByteBlock()); 

		Tlv Unknown_Tlv_3 = new Tlv(0x000E, new ByteBlock(new byte[] {0})); 

		Tlv US_Ascii_Tlv = new Tlv(0x000D, new ByteBlock("us-ascii".getBytes())); 

		Tlv Invitation_Msg_Tlv = new Tlv(0x000C, new ByteBlock("".getBytes())); 

		Tlv Extended_Data_Tlv = new Tlv(0x2711, new ByteBlock(conferenceCookie)); 

		Tlv Server_Response_Tlv = new Tlv(0x0003, new ByteBlock());
		
		ByteBlock temp = new ByteBlock(); 
		temp.putShort(0); 
		temp.putBytes(icbmCookie.getAllBytes());		//ICBM Cookie
		temp.putBytes(OscarConstants.SNAC_02_04_CHAT); 
		temp.putBytes(Unknown_Tlv_1.getAllBytes()); 
		temp.putBytes(Unknown_Tlv_2.getAllBytes());
		temp.putBytes(Unknown_Tlv_3.getAllBytes()); 
		temp.putBytes(US_Ascii_Tlv.getAllBytes()); 
		temp.putBytes(Invitation_Msg_Tlv.getAllBytes());
		temp.putBytes(Extended_Data_Tlv.getAllBytes()); 
		Tlv Rendezvous_Tlv = new Tlv(0x0005, temp); 

		

		ByteBlock b = new ByteBlock();

		
		b.putBytes(icbmCookie.getAllBytes()); 

		                         // ICBM Cookie (64-bit arbitrary value)

		short Channel_ID = 2;

		b.putShort(Channel_ID); 

		                            // Channel ID (2)

		b.putByte((byte)(argBuddyName.length())); 

		                  // Handle Length (1-byte unsigned)

		b.putString(argBuddyName); 

		                   // Handle

		b.putBytes(Rendezvous_Tlv.getAllBytes()); 

		b.putBytes(Server_Response_Tlv.getAllBytes()); 
		

		ByteBlock data = b;

	

		FlapHeader t_fh = new FlapHeader((byte) 2);

		Snac s = new Snac(4, 6, 0, 0,7, data);

		return (new FlapPacket(t_fh, s).getByteBlock());

	}

	
	public void sendConfMsg(String p_confMsg, boolean argIsBold, boolean argIsItalic, boolean argIsUnderLine, String argColor) throws IOException {

		Log.d ("OscarConferenceChatMgr-sendConfMsg() ",""); 

		ByteBlock buf = new ByteBlock();

		// Only other members are listed, so nothing goes out until at least one has joined.
		if (buddyArrayList.size() > 0) {

			buf = make_Conf_IM(p_confMsg, argIsBold, argIsItalic, argIsUnderLine, argColor).getByteBlock();

			send(buf.getAllBytes());

		}

	}

	

	public void setConferenceCookie(ByteBlock argCookie) {

		Log.d ("OscarConferenceChatMgr-setConferenceCookie() ",""); 

		this.conferenceCookie=argCookie;

	}

	

	/**
	 * Goes out over the passed-in session's connection, not the room socket, which does not exist
	 * yet.
	 */
	public void startConference(OscarSession argOscarSession) throws IOException {

		Log.d ("OscarConferenceChatMgr-startConference() ",""); 

		argOscarSession.sendPacket(sendConferenceServiceRequestPacket().getAllBytes());

	}

	

	public FlapPacket sendConferenceServiceRequestPacket() {

		Log.d ("OscarConferenceChatMgr-sendConferenceServiceRequestPacket() ",""); 		

		Tlv tlv = new Tlv(0x0001, conferenceCookie); 

		

		ByteBlock data = new ByteBlock();

		

		// 0x0E is the same family number that the chat SNACs handled in dispatchPacket carry.
		data.putShort(0xE); 

		data.putBytes(tlv.getAllBytes());

		

		FlapHeader t_fh = new FlapHeader((byte) 2);

		Snac s = new Snac(1, 4, 0, 0, 20, data);

		FlapData t_fd = new FlapData(s.getAllBytes());

		FlapPacket fp = new FlapPacket(t_fh, t_fd);

		return fp;

	}

	

	public ArrayList<String> getBuddyForConference(){

		Log.d ("OscarConferenceChatMgr-getBuddyForConference() ",""); 

		return buddyArrayList;

	}

	

	/**
	 * Sends one invitation per name over the main session, all with the same icbmCookie.
	 */
	public void inviteMoreBuddies(ArrayList<String> argBuddies) throws IOException {

		Log.d ("OscarConferenceChatMgr-inviteMoreBuddies()", " buddies size "+argBuddies.size()+" buddies "+argBuddies);

		int totalUsers=argBuddies.size();

		ByteBlock buf=null;

		for(int i=0; i< totalUsers; i++) {

			buf=makeSNAC_04_06_For_Conf_Chat(argBuddies.get(i));

			oscarSession.sendPacket(buf.getAllBytes());

		}

	}

	

	/**
	 * Reply to the server's channel-1 hello: the protocol version followed by TLV 6 with the
	 * redirect cookie.
	 */
	public FlapPacket sendNewConnectionPacket() {
		
		Log.d ("OscarConferenceChatMgr-sendNewConnectionPacket() ",""); 

		Tlv t1 = new Tlv(0x0006, new ByteBlock(confChatAuthCookie));

		ByteBlock data = new ByteBlock();
		data.putBytes(OscarConstants.PROTOCOL_VERSION);
		data.putBytes(t1.getAllBytes());

		

		FlapHeader t_fh = new FlapHeader((byte) 0x01);

		FlapData t_fd = new FlapData(data);

		FlapPacket fp = new FlapPacket(t_fh, t_fd);

		return fp;

	}

	

	/**
	 * Reads the class count, then one class ID every 35 bytes starting at offset 2, and echoes the
	 * IDs. With two classes the IDs are read at offsets 2 and 37, giving 4 bytes of data. A count
	 * larger than the block throws, and dispatchPacket catches it.
	 */
	public FlapPacket sendSNAC_01_08(ByteBlock argBlock) {

		
		Log.d ("OscarConferenceChatMgr-sendSNAC_01_08() ",""); 

		int No_Of_Classes=argBlock.getShort(0);

		int Class_ID_Int=0; 

		int pointer=2;

		

		short[] Class_ID = new short[No_Of_Classes];

		ByteBlock data = new ByteBlock();

		

		for(int i=0; i < No_Of_Classes; i++) {

			Class_ID_Int= ((argBlock.getShort(pointer)));

			Class_ID[i] = (short) Class_ID_Int;

			data.putShort(Class_ID[i]); 

			pointer += 35;

		}

		

		/** build the packet now
		 */

		FlapHeader t_fh = new FlapHeader((byte)2);

		Snac s = new Snac(1,8,0,0,8,data);

		FlapData t_fd = new FlapData(s.getAllBytes());

		FlapPacket fp = new FlapPacket(t_fh, t_fd);

		return fp;

	}

	

	public ByteBlock geticbmCookie() {

		Log.d ("OscarConferenceChatMgr-geticbmCookie() ",""); 

		return icbmCookie;

	}

	

	public String getConfId() {

		Log.d ("OscarConferenceChatMgr-getConfId() ",""); 

		return confId;

	}

	
	public void checkConnection() throws IOException {

		
		Log.d ("OscarConferenceChatMgr-checkConnection() ",""); 

		// A bare 6-byte channel-5 header with zero length and no payload, sent over the main
		// session.
		byte packet[] = new byte[6];

		packet[0] = 0x2A; 

		                 // '*'

		packet[1] = 0x05; 

		                 // Connection check

		oscarSession.sendPacket(packet);

		

	}

	public void onConnect(int argConnectionID){
		Log.d ("OscarConferenceChatMgr-onConnect() ",""); 
	}

	/**
	 * Joins new bytes to the buffer and loops: while no header is pending it waits for 6 bytes,
	 * then waits for the unsigned payload length given in fh. A 20-byte read whose header gives 10
	 * dispatches one 16-byte frame and keeps the other 4 bytes until a full header is there.
	 * Errors from a frame skip only that frame.
	 */
	public void onReceive(byte[] argDataRecd, int argConnectionID){
		
		Log.d ("OscarConferenceChatMgr-onReceive() ",""); 

		b_ByteBlock.putBytes(argDataRecd);

		try{

			while (true){

				if (halfReceived == false) {

					if (b_ByteBlock.getSize() < 6){

						break;

					}

					fh.modifyFlapHeader(b_ByteBlock.cutAndGetBytes(6));

					halfReceived = true;

				}

				if (halfReceived == true) {

					if (b_ByteBlock.getSize() >= (fh.dataLength & 0xFFFF)) {

						FlapData fd = new FlapData(b_ByteBlock.cutAndGetBytes(fh.dataLength & 0xFFFF));

						halfReceived = false;

						
					    try {

					    	dispatchPacket(new FlapPacket(fh, fd));

					    	 
						continue;

                      }catch(Exception e) {

                    	    continue;

                      }

					}

					break;

				}

			}

		}catch (Exception ex) {  }

		argDataRecd = null;

		
	}
	

	public void startThread(){
			thread = new Thread(this);
			// The flag is set before start so run sees it already true.
			flagStart=true;
			thread.start();
	}	

	public void stopThread(){
		Log.d ("OscarConferenceChatMgr -stopThread()","Finished");
		close();				
		thread=null;
	}
	
	public void close(){
		Log.d ("OscarConferenceChatMgr-close()",""); 
		if(socket!=null)
				try{					
					// Clearing the flag and shutting down input make run's blocked read return -1,
					// which ends its loop.
					flagStart = false;
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
					dos.flush();
					dos.close();							
				}catch(IOException ignored){}
	}

	@Override
	public void run() {
		int read;
		try{
				// Clears any interrupt status left on the new thread.
				Thread.interrupted();
		
		while(flagStart && thread!=null){

				byte[] arrByte =  new byte[512];
				read = ins.read(arrByte);
				if(read != -1)
				{
					// Copies only the bytes actually read so onReceive never sees stale buffer
					// contents.
					byte[] arrUse = new byte[read];
					System.arraycopy(arrByte,0,arrUse,0,read);
					onReceive(arrUse,0);
				}
				else break;
		}			
		Log.d ("OscarConferenceMgr-run() Finished ",""); 
		}catch(Exception e){e.printStackTrace();}
}

}
