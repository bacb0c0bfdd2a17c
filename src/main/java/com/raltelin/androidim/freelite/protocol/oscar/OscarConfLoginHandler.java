/*
 * Drives the login to the conference service, one step per incoming packet. A null packet asks the
 * main session for the service with SNAC(01,04), and the server's 01,05 reply gives the address
 * and cookie that open the conference connection. After that, each reply read on the conference
 * connection makes the handler send the next fixed packet, until a chat navigation reply starts
 * the chat room. The redirect must come before the channel-1 packet, because only the redirect
 * sets the cookie that packet carries.
 */
package com.raltelin.androidim.freelite.protocol.oscar;

import java.io.IOException;
import java.util.Hashtable;

public class OscarConfLoginHandler implements FlapPacketListener
{
    private String confServerIPaddress;
    /**
     * Every connectToServer call uses this port, because no code here assigns it again.
     */
    private int confServerPort = 5190;
    /**
     * Stays null until a redirect with a type 6 TLV has been handled.
     */
    private ByteBlock confAuthCookie;
    public OscarConfLoginHandler()
    {
    }
    @Override
    public void notify(FlapPacket argFp, OscarSession argOscarSession) throws Exception
    {
    	// With no packet, SNAC(01,04) for service 0x000D goes out on the main session in all three
    	// paths. The only difference is that an already connected manager first creates or joins a
    	// room.
    	if(null == argFp) // No FlapPacket is passed
    	{
    		try
    		{
    			if(argOscarSession.conferenceMgr.isConnected())
    			{
    				onLoginCompleteAction(argOscarSession); // call on_complete
    				argOscarSession.sendPacket(makeSNAC_01_04((short)0x000D).getAllBytes()); // send SNAC(01,04) service request
    				return;
    			}
    		}
       		catch (Exception e)
			{
       			// An exception from isConnected or from the room step ends up here, so the service
       			// request is still sent.
       			argOscarSession.sendPacket(makeSNAC_01_04((short)0x000D).getAllBytes()); 
       			return;
			}
    		// not connected yet: send only the SNAC(01,04) service request
    		argOscarSession.sendPacket(makeSNAC_01_04((short)0x000D).getAllBytes());
    	}
    	else
    	{
	        // Channel 1 opens the conference connection; channel 2 carries SNACs and is dispatched
	        // by family and subtype. Other channels and unlisted subtypes are ignored.
	        if (argFp.flapHeader.getChannel() == 1)
	        {
	                handleNewConnectionPacket(argOscarSession);
	        }
	        else if (argFp.flapHeader.getChannel() == 2)
	        {
	            Snac s = argFp.flapData.getSnac();
	            if (s.familyID == 1)
	            {
	                if (s.subtype == 5)
	                {
	                        handleRedirectPacket_01_05(argFp, argOscarSession);
	                }
	                else if (s.subtype == 3)
	                {
	                	handleServerReadyPacket(argOscarSession);
	                }
	                else if (s.subtype == 24)
	                {
	                	handleCapabilitiesAckPacket(argOscarSession);
	                }
	                else if (s.subtype == 7)
	                {
	                    handleRateInfoPacket(argOscarSession);
	                }
	            }
	            else if (s.familyID == 13)
	            {
	                if (s.subtype == 9)//chat navinfo
	                {
	                    // A reply with id 210 ends the handshake, so the client-ready packet is
	                    // sent before the room is created or joined.
	                    if (s.id == 210)//0x00d2
	                    {
	                        handleChatNavInfoPacketReplyOf_0D_02(argOscarSession);
	                        onLoginCompleteAction(argOscarSession);
	                    }
	                    else if ((s.id == 216 || s.id == 212)) // 0x00d8 or 0x00d4
	                    {
	                        handleChatNavInfoPacketReplyOf_0D_08_OR_0D_04(argFp, argOscarSession);
	                    }
	                }
	            }
	        }
    	}
    }
    /**
     * The SNAC data is just the 2-byte service number, and FlapPacket sets the header's data
     * length from the SNAC size.
     */
    public FlapPacket makeSNAC_01_04(short argService_Request) //create the SNAC packet for service request (channel 0x02)
    {
        ByteBlock data = new ByteBlock();
        data.putShort(argService_Request);
        FlapHeader fh = new FlapHeader((byte) 2);
        Snac s = new Snac(1, 4, 0, 0, 7, data);
        FlapPacket fp = new FlapPacket(fh, s);
        return fp;
    }
    private void handleRedirectPacket_01_05(FlapPacket argFp, OscarSession argSession) throws Exception
    {
        ByteBlock snacData = argFp.flapData.getSnac().snacData();
        Tlv[] Redirect_Tlv = Tlv.tlvSplitter(snacData);
        for (int i = 0; i < Redirect_Tlv.length; i++)
        {
            // Only a TLV 13 whose value starts with the short 13 is acted on, which is the service
            // number requested through makeSNAC_01_04. The whole SNAC body is then parsed again
            // for the address and cookie before the connection opens and its thread starts.
            if (Redirect_Tlv[i].type == 13 && Redirect_Tlv[i].value.getShort(0) == 13)
            {
                //conference service
            	getConfIPAndCookie(snacData);
            	argSession.conferenceMgr.connectToServer(confServerIPaddress, confServerPort);
            	argSession.conferenceMgr.startThread();
            	
            }
        }
    }
    private void getConfIPAndCookie(ByteBlock argBlock)
    {
        Tlv[] Redirect_Tlv = Tlv.tlvSplitter(argBlock);
        for (int i = 0; i < Redirect_Tlv.length; i++)
        {
            if (Redirect_Tlv[i].type == 5) //Extract the IP address from TLV typ05
            {
                // The address bytes are turned into text with the platform default charset. A
                // later TLV of the same type replaces an earlier one.
                confServerIPaddress = new String(Redirect_Tlv[i].value.getAllBytes());
            }
            else if (Redirect_Tlv[i].type == 6) //Extract the AUTH_COOKIE from TLV typ06
            {
                confAuthCookie = Redirect_Tlv[i].value;
            }
        }
    }
    private FlapPacket sendNewConnectionPacket()
    {
        FlapPacket fp = null;
        try
        {
            // The data is a 4-byte version block (bytes 0,0,0,1) followed by TLV 6 holding the
            // cookie from the redirect. An exception while building it is caught, and the method
            // then returns null.
            FlapHeader fh = new FlapHeader((byte) 1);
            byte[] protocolVersion = new byte[4];
            protocolVersion[3] = (byte) 1;
            Tlv t1 = new Tlv((short) 6, new ByteBlock(confAuthCookie));
            ByteBlock b = new ByteBlock();
            b.putBytes(protocolVersion);
            b.putBytes(t1.getAllBytes());
            FlapData fd = new FlapData(b);
            fp = new FlapPacket(fh, fd);
        }
        catch (Exception e)
        {
        }
        return fp;
    }
    private void handleNewConnectionPacket(OscarSession argSession) throws IOException
    {
        argSession.conferenceMgr.send(this.sendNewConnectionPacket().getAllBytes());
        
    }
    
    private void handleServerReadyPacket(OscarSession argSession) throws IOException
    {
        // Sent in reply to 01,03. The hand-built bytes go straight onto the conference connection,
        // and every index not set stays zero.
        byte[] confCapabilities = new byte[24];
        confCapabilities[0] = 42;
        confCapabilities[1] = 2;
        confCapabilities[5] = 18;
        confCapabilities[7] = 1;
        confCapabilities[9] = 23;
        confCapabilities[15] = 23;
        confCapabilities[17] = 1;
        confCapabilities[19] = 4;
        confCapabilities[21] = 14;
        confCapabilities[23] = 1;
        argSession.conferenceMgr.send(confCapabilities);
    }
    
    private void handleCapabilitiesAckPacket(OscarSession argSession) throws IOException
    {
        // Sent in reply to 01,18, and it leads to the 01,07 reply handled below.
        byte[] confRateInfoRequest = new byte[16];
        confRateInfoRequest[0] = 42;
        confRateInfoRequest[1] = 2;
        confRateInfoRequest[5] = 10;
        confRateInfoRequest[7] = 1;
        confRateInfoRequest[9] = 6;
        confRateInfoRequest[15] = 6;
        argSession.conferenceMgr.send(confRateInfoRequest);
    }
    
    private void handleRateInfoPacket(OscarSession argSession) throws IOException
    {
        byte[] confRateInfoAck = new byte[26];
        confRateInfoAck[0] = 42;
        confRateInfoAck[1] = 2;
        confRateInfoAck[5] = 20;
        confRateInfoAck[7] = 1;
        confRateInfoAck[9] = 8;
        confRateInfoAck[15] = 8;
        confRateInfoAck[17] = 1;
        confRateInfoAck[19] = 2;
        confRateInfoAck[21] = 3;
        confRateInfoAck[23] = 4;
        confRateInfoAck[25] = 5;
        
        byte[] confRequestLimits = new byte[16];
        confRequestLimits[0] = 42;
        confRequestLimits[1] = 2;
        confRequestLimits[5] = 10;
        confRequestLimits[7] = 13;
        confRequestLimits[9] = 2;
        confRequestLimits[15] = (byte) 210;
        
        // Both packets go out in reply to 01,07, the 26-byte one first.
        argSession.conferenceMgr.send(confRateInfoAck);
        argSession.conferenceMgr.send(confRequestLimits);
    }
    
    private void handleChatNavInfoPacketReplyOf_0D_02(OscarSession argSession) throws IOException
    {
        // Sent when the reply with id 210 arrives; every index not set stays zero.
        byte[] confClientReadyPacket = new byte[32];
        
        confClientReadyPacket[0] = 42;
        confClientReadyPacket[1] = 2;
        confClientReadyPacket[5] = 26;
        confClientReadyPacket[7] = 1;
        confClientReadyPacket[9] = 2;
        confClientReadyPacket[15] = 2;
        confClientReadyPacket[17] = 1;
        confClientReadyPacket[19] = 4;
        confClientReadyPacket[21] = 16;
        confClientReadyPacket[22] = 8;
        confClientReadyPacket[23] = (byte)241;
        confClientReadyPacket[25] = 14;
        confClientReadyPacket[27] = 1;
        confClientReadyPacket[29] = 16;
        confClientReadyPacket[30] = 8;
        confClientReadyPacket[31] = (byte)241;
        
        argSession.conferenceMgr.send(confClientReadyPacket);
    }
    
    private void onLoginCompleteAction(OscarSession icqSession) throws IOException
    {
    	icqSession.conferenceMgr.createOrJoinChatRoom();
    }
    
    private void handleChatNavInfoPacketReplyOf_0D_08_OR_0D_04(FlapPacket argFp, OscarSession argSession) throws IOException
    {
        ByteBlock snacData = argFp.flapData.getSnac().snacData();
        Hashtable tlvHashtable = Tlv.getTlvHashtable(snacData);
        byte[] tlv04Value = Tlv.getTlvValue(tlvHashtable, 4);
        // cookieLength is read as an unsigned byte, so lengths up to 255 are kept positive.
        int cookieLength = tlv04Value[2] & 0xFF;
        short cookieEndIndex = (short)(3 + cookieLength + 2);
        ByteBlock cookiePart = new ByteBlock(ByteBlock.getBytes(tlv04Value, 0, cookieEndIndex));
        short tlvEndIndex = (short)(cookieEndIndex + 5);
        ByteBlock descriptionTlvs = new ByteBlock(ByteBlock.getBytes(tlv04Value, tlvEndIndex));
        Hashtable descriptionTlvsHashtable = Tlv.getTlvHashtable(descriptionTlvs);
        
        // The room name comes from TLV 0x006a, decoded with the default charset. It picks the chat
        // manager, which is given the cookie before startConference runs.
        byte[] roomNameBytes = Tlv.getTlvValue(descriptionTlvsHashtable, (short)0x006a);
        String roomName = new String(roomNameBytes);
        OscarConferenceChatMgr conferenceChatMgr = argSession.conferenceMgr.getConferenceChatMgrByRoomName(roomName);
        conferenceChatMgr.setConferenceCookie(cookiePart);
        conferenceChatMgr.startConference(argSession);
    }
}
