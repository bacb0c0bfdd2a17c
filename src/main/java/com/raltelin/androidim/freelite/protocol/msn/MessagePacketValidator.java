package com.raltelin.androidim.freelite.protocol.msn;

import com.raltelin.androidim.freelite.util.Log;

import java.util.ArrayList;

/**
 * It checks whether the message packet has been received completely.
 * 
 */

public class MessagePacketValidator {

	// To buffer the packets
	private StringBuffer m_PacketBuffer = new StringBuffer(100);

	/**
	 * Splits a message by its payload length and other commands by CRLF, also when both come in
	 * one read. Incomplete tails are kept for the next call.
	 */
	public ArrayList<String> validatePacket(String p_strPacket) {

		Log.d("MessagePacketValidator-validatePacket()", "p_strPacket " + p_strPacket
				+ " p_strPacket length " + p_strPacket.length());
		ArrayList<String> t_Packet = new ArrayList<String>();
		String p_Str = null;
		String t_BufferedData = checkBuffer();

		if (t_BufferedData.length() != 0) {
			p_Str = new String(new StringBuilder(t_BufferedData).append(
					p_strPacket).toString()
					);
			m_PacketBuffer.delete(0, m_PacketBuffer.length());
		} else {
			p_Str = p_strPacket;
		}

		Log.d("MessagePacketValidator-validatePacket()", "p_Str " + p_Str
					+ "  p_Str.length " + p_Str.length());

		if (p_Str.startsWith(MSNDefinitions.MSG_COMMAND)) {
			Log.d("MessagePacketValidator-validatePacket()", "if MSG ");
			
			t_Packet = checkPackets(p_Str);

			Log.d("MessagePacketValidator-validatePacket()", "msg 455 t_Packet " + t_Packet);

        } else {
        	
        	// A message after other commands is cut by its length, from its own line on.
        	int t_MsgStart = p_Str.indexOf("\r\n" + MSNDefinitions.MSG_COMMAND);
        	if (t_MsgStart != -1) {
        		t_Packet = validatePacket(p_Str.substring(0, t_MsgStart + 2));
        		t_Packet.addAll(validatePacket(p_Str.substring(t_MsgStart + 2)));
        		return t_Packet;
        	}
        	
        	// split drops trailing empty strings, so input ending in CRLF yields only whole lines.
        	String[] arrCommand = p_Str.split("\r\n") ;
    		int noOfTokens = arrCommand.length;

    		int t_Loop;

    		// The combined data, buffered prefix included, is tested for a CRLF ending.
    		if (p_Str.endsWith("\r\n")) {
    			// All the commands are complete commands. So assign the number
    			// of tokens formed to t_Loop.
    			t_Loop = noOfTokens;
    		} else {
    			// All the commands are not complete. So do special
    			// processing for the last command.
    			t_Loop = noOfTokens - 1;
    			
    			// Special processing for last incomplete token.
    			String t_Token = arrCommand[noOfTokens - 1];
    			// A tail that is a whole <Data> element is not buffered.
    			if (!t_Token.startsWith("<Data>") || !t_Token.endsWith("</Data>")){
    				bufferPacket(t_Token);
    			}
    		}
    		
    		for (int i = 0; i < t_Loop; i++) {
    			try {
    				// get the current command. It may be a complete or an
    				// incomplete one.
    				String t_Token = arrCommand[i];
    				if (t_Token.startsWith("<Data>")) {
    					int pos = t_Token.lastIndexOf('>');
    					// Keeps the text from the last '>' onward, so "<Data>x</Data>" becomes
    					// ">".
    					t_Token = t_Token.substring(pos);
    				}
    				t_Packet.add(new StringBuilder(t_Token).append("\r\n")
    						.toString());

    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
        }
        Log.d("MessagePacketValidator-validatePacket()", "t_Packet " + t_Packet);

         return t_Packet;
	}

	// In the packet to be processed, the length is specified in the header,
	// which means that we know how much we should be receiving. Depending
	// upon the length specified we can break the string to individual packets
	// for processing.

	private ArrayList<String> checkPackets(String p_strResponse) {

		Log.d("MessagePacketValidator-checkPackets()", " p_strResponse "
				+ p_strResponse + " p_strResponse.getBytes().length "
				+ p_strResponse.getBytes().length);
		ArrayList<String> t_Packet = new ArrayList<String>();

		while (true) {

			// Commands after a message are split on their line ends.
			if (!p_strResponse.startsWith(MSNDefinitions.MSG_COMMAND)) {
				t_Packet.addAll(validatePacket(p_strResponse));
				break;
			}

			// Works on bytes because the header length counts bytes, and String indexes differ
			// from byte offsets for multi-byte characters.
			ByteBlock byteBlock = new ByteBlock();
			byteBlock.putBytes(p_strResponse.getBytes());

			int i=0;

			int iPos = 0;
			
			int iCharacters = 0;

			String t_line = null;

			try {
				// find the end of the header line
				for (i = 0; i < byteBlock.getSize(); i++) {
					byte b = byteBlock.getByte(i);
					if (b == 10) {
						break;
					}
				}

				// Without a line end the header is still incomplete, so keep it all.
				if (i == byteBlock.getSize()) {
					bufferPacket(p_strResponse);
					break;
				}

				// iPos is the CR index when the line ends in CRLF, so the header excludes the CR.
				// It is -1 only when the input starts with LF.
				iPos = i - 1;
				Log.d("MessagePacketValidator-checkPackets()", "iPos : " + iPos);

				if (iPos != -1) {
					t_line = byteBlock.getString(0, iPos);

					String characterCount = "";

					for (int k = t_line.length() - 1; k >= 0; k--) {
						if (t_line.charAt(k) == " ".toCharArray()[0]) {
							break;
						}
						characterCount = t_line.charAt(k) + characterCount;
					}

					Log.d("MessagePacketValidator-checkPackets()",
							"characterCount : " + characterCount);

					iCharacters = t_line.lastIndexOf(" ");

					// the payload length is the last field of the header line
					String t_Length = t_line.substring( iCharacters, t_line
							.length() ) ;
					t_Length = t_Length.trim();

					// The last space-separated header field is the payload length. A non-number
					// throws here and is caught below.
					iCharacters = Integer.parseInt(t_Length);

					if (iCharacters < 0) {
						Log.d("MessagePacketValidator-checkPackets()",
								"invalid payload length " + t_Length);
						// A negative length stops parsing without buffering anything.
						break;
					}

					Log.d("MessagePacketValidator-checkPackets()",
							"p_strResponse.length() "
									+ p_strResponse.length() + " t_line "
									+ t_line + "  iCharacters " + iCharacters
									+ " t_length " + t_Length +" ipos "+iPos+ " ");

					// Example: "MSG a b 5\r\nhello" has its LF at index 10, so iPos is 9 and the
					// length is 5, giving a packet of 9 + 5 + 2 = 16 bytes.
					if (byteBlock.getSize() >= (iPos + iCharacters + 2)) {
						String t_theActualMessage = byteBlock.getString(0,
								(iPos + iCharacters + 2));
						Log.d("MessagePacketValidator-checkPackets()",
								" adding the packet to the list t_theActualMessage "
										+ t_theActualMessage);
						t_Packet.add(t_theActualMessage);
					}

					else {
						Log.d("MessagePacketValidator-checkPackets()",
								"buffering 2 p_strResponse  " + p_strResponse);
						// For an incomplete packet, the whole remainder is buffered and no later
						// packet is parsed.
						bufferPacket(p_strResponse);
						break;
					}
				}

				else {
					Log.d("MessagePacketValidator-checkPackets()",
							"buffering 1 p_strResponse " + p_strResponse);
					bufferPacket(p_strResponse);
					break;
				}
			}

			catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Bytes after this packet become the next round's input, and an exact fit ends the
				// loop.
				if (byteBlock.getSize() > (iPos + iCharacters + 2)) {
					p_strResponse = byteBlock.getString(iPos + iCharacters + 2,
							byteBlock.getSize()
									- (iPos + iCharacters + 2));

					Log.d("MessagePacketValidator-checkPackets()",
							"p_strResponse = p_strResponse.substring( iPos + iCharacters + 2 ); p_strResponse "
									+ p_strResponse);

					Log.d("MessagePacketValidator-checkPackets()",
							"p_strResponse " + p_strResponse);
				} else {
					Log.d("MessagePacketValidator-checkPackets()",
							"breaking the loop");
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d("MessagePacketValidator-checkPackets()", " t_Packet " + t_Packet);

		return t_Packet;
	}

	// Returns the data buffered so far.
	private String checkBuffer() {
		return m_PacketBuffer.toString();
	}

	private void bufferPacket(String p_strPacket) {
		m_PacketBuffer.append(p_strPacket);
	}
}
