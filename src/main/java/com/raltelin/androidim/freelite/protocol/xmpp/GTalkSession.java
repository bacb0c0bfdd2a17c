/*
 * Drives a Google Talk XMPP session on top of XMPPSession. startLogin runs connect and login on a
 * new thread, and the inherited run then takes over. Roster IQs become ContentValues rows pushed
 * through serviceCallback. rosterMap maps each contact JID to its database row, so later block,
 * unblock, hide and conference events update the right row. Block, unblock, unhide and edit
 * requests use the google:roster extension with a gr:t item attribute, and block and unblock ids
 * carry the contact JID so the matching result finds its row. Conference methods build multi-user
 * chat stanzas and mirror membership in the active conference store.
 */
package com.raltelin.androidim.freelite.protocol.xmpp;

import android.content.ContentValues;
import android.util.Log;

import com.raltelin.androidim.freelite.controller.IMServiceCallback;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.MessageUtil;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

/**
 * The GTalkSession class is an extension of the XMPPSession
 * with Gtalk specific functionality
 * 
 */

public class GTalkSession extends XMPPSession implements Runnable {
	/**
	 * Attribute key read on roster items: value "H" removes or skips the contact, "B" marks it
	 * blocked, and "P" or a missing value keeps it as a normal contact.
	 */
	private final String BUDDY_ROSTER_STATE = "t";
	/**
	 * JIDs that arrived hidden in the roster load and got no row; addContact checks this list so
	 * it sends an unhide request instead of a normal add. Entries are only added in this class,
	 * never removed.
	 */
	private final ArrayList<String> hiddenBuddies = new ArrayList<String>();
	/**
	 * Prefix of the unhide request id, followed by '|' and the contact JID, in the same form as
	 * the block_buddy and unblock_buddy ids.
	 */
	private String UNHIDE_BUDDY = "unhide_buddy";
	
	public GTalkSession(int argRowid, String argUsername, String argPassword, String argConnectingServer, IMServiceCallback argCallback, byte argPresenceCode, String argStatusMsg) throws Exception {
		
		super(argRowid, argUsername, argPassword, argCallback, argPresenceCode, argStatusMsg);
		SERVER = argConnectingServer;
		// Service code 3 is also written literally as contactservice and userservice in roster
		// rows, so the two values must stay equal.
		SERVICE = 3;
		CONFERENCE_SERVER = "groupchat.google.com";
	}

	/**
	 * Starts the login process by initiating a thread
	 */
	public void startLogin(){

		// Login runs on a separate thread so the caller returns at once; run below is the thread
		// body.
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Creates a connection to the server and logs in
     *
	 */
	public void run(){

		// If the connection fails, nothing else happens here: no login state is reported and the
		// inherited run is never entered.
		if(connect(SERVER,PORT)){
			
			LogWriter.info(strRowId + "GTalkSession-connected " + socket);
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.AUTHENTICATING);
			Log.d("GTalkSession-GTalkSession()", "CONNECTED : "+socket.isConnected());
			// The state is set to AUTHENTICATING before login is sent, and control passes to the
			// inherited run only after login has been called.
			login();
			super.run();
		}
	}

	/**
	 * Processes IQ messages from the server
     *
	 * @param argStanza
     */
	void processIQ(Stanza argStanza){
		
		// queryStanza is null when the IQ has no query child, because getFirstChildStanza returns
		// null for a missing tag; each branch either checks it or does not use it.
		Stanza queryStanza = argStanza.getFirstChildStanza("query");
		String type = argStanza.getAttributeValue("type");
		String id = argStanza.getAttributeValue("id");
		
		Log.d("GTalkSession-processIQ()", "I Q   S T A N Z A  : " + argStanza);
		
		// Only the answer to the initial roster request (id roster_info) fills the roster. After
		// that the state moves to available and the stored initial presence and status are sent,
		// so presence goes out only once the roster rows exist.
		if(queryStanza!=null && queryStanza.getNameSpace().equals("jabber:iq:roster") && 
				"result".equals(type) && "roster_info".equals(id)){
			
			Log.d("XMPPSession-processIQ()", "R O S T E R   R E C E I V E D ----------------------");
			
			LogWriter.info(strRowId + "GTalkSession-processIQ() Roster received");
			
			populateRoster(queryStanza);
			serviceCallback.setLoginState(rowid, ProtocolConstants.PresenceState.AVAILABLE_STR);
			IMServiceConnection.getIMService().sendPresence(rowid, 
					initialPresence, 
					initialPresenceStatus);
			
			
		}else if("result".equals(type) && null!=id && id.startsWith("block_buddy")){
			// The id has the form block_buddy|jid, as built by blockContact. Splitting on the
			// regex [|] (a bare | would be alternation) gives the JID at index 1, and rosterMap
			// gives the row to mark blocked (1).
			int contactRowId = rosterMap.get(id.split("[|]")[1]);
			ContentValues values = new ContentValues();
			values.put("blocked",(byte) 1);
			serviceCallback.updateRoster(contactRowId, values);
		}else if("result".equals(type) && null!=id && id.startsWith("unblock_buddy")){
			// Uses the same id scheme, built by unBlockContact; the row is marked unblocked (2).
			int contactRowId = rosterMap.get(id.split("[|]")[1]);
			ContentValues values = new ContentValues();
			values.put("blocked",(byte) 2);
			serviceCallback.updateRoster(contactRowId, values);
		}else if("set".equals(type) && queryStanza!=null && queryStanza.getFirstChildStanza("item")!=null ){
			Stanza stanza = queryStanza.getFirstChildStanza("item");
			String contactJID = stanza.getAttributeValue("jid");
			
			//Without an alias, the part before the @ is used as the alias
			String aliasName = stanza.getAttributeValue("name");
			if (aliasName == null || aliasName.length() == 0) {
				if (contactJID.contains("@"))
					aliasName = contactJID.substring(0, contactJID.indexOf('@'));
				else
					aliasName = contactJID;
			}
			
			// Default group when the item has no group child.
			String groupName = "Friends";
			
			Stanza group = stanza.getFirstChildStanza("group");
			if (group!=null) groupName = group.getText();
			
			String subscription = stanza.getAttributeValue("subscription");
			
			String attributeT = stanza.getAttributeValue(BUDDY_ROSTER_STATE);
			// For a hidden item, the contact's row is removed and its rosterMap entry dropped; an
			// unknown JID is ignored.
			if("H".equals(attributeT)){
				if(rosterMap.containsKey(contactJID)){
					serviceCallback.removeContact(rosterMap.get(contactJID));
					rosterMap.remove(contactJID);
				}
			}else if("P".equals(attributeT) || null == attributeT){
				// P indicates buddy was unhidden
				ContentValues values = new ContentValues();
				values.put("blocked",(byte) 2);
				values.put("contactalias",aliasName);
				values.put("contactjid", contactJID);
				values.put("contactservice", (byte) 3);
				values.put("groupname", groupName);
				
				if("both".equals(subscription)){
					values.put("state",127);
				}else if("none".equals(subscription)){
					values.put("state",0);
				}else if("remove".equals(subscription)){
					/*
					 * When two items come back, the second one carries
					 * the actual JID, alias and group of the contact
					 */
					ArrayList<Stanza> itemStanzaList =  queryStanza.getChildStanzaList("item");
					// The rename is applied only when exactly two items arrive. The rosterMap
					// entry moves from the old JID key to the new one, so the update below still
					// finds the same row.
					if(itemStanzaList.size()==2){
						Stanza tempItem =  itemStanzaList.get(1);
						String actualContactJID =  tempItem.getAttributeValue("jid");
						values.put("contactjid", actualContactJID);
						values.put("contactalias", tempItem.getAttributeValue("name"));
						Stanza tempGroup = tempItem.getFirstChildStanza("group");
						if (tempGroup!=null) groupName = tempGroup.getText();
						values.put("groupname", groupName);
						
						if(rosterMap.containsKey(contactJID)){
							Integer rowID =  rosterMap.get(contactJID);
							rosterMap.remove(contactJID);
							rosterMap.put(actualContactJID, rowID);
						}
						
						// From here on, the update and the presence probe target the new JID.
						contactJID = actualContactJID; 
					}
				}
				values.put("userid", jid);
				values.put("userservice", (byte) 3);
				
				// Values are applied only to a contact already in rosterMap; an unknown JID gets
				// no row and no probe. The probe asks for the contact's current presence after the
				// change.
				if(rosterMap.containsKey(contactJID)){
					serviceCallback.updateRoster(rosterMap.get(contactJID), 
							values);
					send("<presence type='probe' to='"+escapeXml(contactJID)+"'/>");
				}
			}else if("B".equals(attributeT)){
				ContentValues values = new ContentValues();
				values.put("blocked",(byte) 1);
				// For the blocked marker pushed by the server, the row is marked blocked (1).
				serviceCallback.updateRoster(rosterMap.get(contactJID), values);
			}
		}
	}
	
	/**
	 * Handles the specific case of the Gtalk server
	 * having the buddy listed but hidden.  So Unhide the buddy
	 * 
	 * 
	 */
	@Override
	public void addContact(RosterValue argRosterValue){
		// A JID hidden at roster load already exists on the server. Instead of the inherited add,
		// an unhide request (gr:t='P') is sent, the given row id is recorded in rosterMap so later
		// roster pushes find it, and a presence probe is sent.
		if(hiddenBuddies.contains(argRosterValue.contactjid)){
			String xmlString = "<iq type='set' id='"+UNHIDE_BUDDY+"|"+escapeXml(argRosterValue.contactjid)+
			"'><query xmlns='jabber:iq:roster' xmlns:gr='google:roster' gr:ext='2'><item " +
			"jid='"+escapeXml(argRosterValue.contactjid)+"' gr:t='P'/></query></iq>";
			send(xmlString);
			
			rosterMap.put(argRosterValue.contactjid, argRosterValue.rosterRowId);
			send("<presence type='probe' to='"+escapeXml(argRosterValue.contactjid)+"'/>");
		}else{
			super.addContact(argRosterValue);
		}
	}
	
	/**
	 * Processes the roster response from the server.  This function uses
     * XML elements and attributes to create ContentValues objects for an
     * ArrayList. These values are sent to a callback function to create
     * contacts in the database
     *
	 * @param queryStanza Stanza
     */
	void populateRoster(Stanza queryStanza){
		
		// getChildStanzaList returns null when the query has no item children; the check below
		// then skips addRoster entirely.
		ArrayList<Stanza> itemStanzaList =  queryStanza.getChildStanzaList("item");
		
		ArrayList<ContentValues> contentValueList = new ArrayList<ContentValues>();
		
		if(itemStanzaList!=null){
			
			for(Stanza itemStanza : itemStanzaList){
				
			
				String groupName = "Friends";
		
				String jidvalue = itemStanza.getAttributeValue("jid");
	
				String buddyName = itemStanza.getAttributeValue("name");
				
				String askValue = itemStanza.getAttributeValue("ask");
				
				/*
				 * This block checks for a buddyName = null, in which 
				 * case we create it from the username (removing everything 
				 * after the @
				 */
				if (buddyName == null) {
					// Unlike processIQ, an empty name is kept as it is; only a missing name falls
					// back to the JID.
					if (jidvalue.contains("@"))
						buddyName = jidvalue.substring(0, jidvalue.indexOf('@'));
					else
						buddyName = jidvalue;
				}
				
				Log.d("GTalkSession-populateRoster()", "buddy name : " + buddyName);
				
	
				Stanza group = itemStanza.getFirstChildStanza("group");
				
				if (group!=null) groupName = group.getText();
		 	
				String buddyState = itemStanza.getAttributeValue(BUDDY_ROSTER_STATE);
				
				// A missing marker is treated as empty, so the contact is added unblocked. Hidden
				// items are remembered for addContact and skipped, so they get no row and no
				// rosterMap entry.
				if (buddyState==null){
					buddyState ="";
				}else if("H".equals(buddyState)){
					hiddenBuddies.add(jidvalue);
					continue;
				}
				
				ContentValues values = new ContentValues();
				
				values.put("userservice", SERVICE);
				values.put("userid", jid);
				values.put("contactjid", jidvalue);
				values.put("contactservice", (byte) 3);
				values.put("contactalias", buddyName);
				// A pending outgoing subscription (ask='subscribe') gets state 2; every other item
				// gets 127.
				if (null!=askValue && askValue.equals("subscribe")){
					values.put("state", 2);
				}else{
					values.put("state", 127);
				}
 				values.put("groupname", groupName);
 				values.put("presencecode", (byte) 127);
 				values.put("statusmsg", "");
 				if("B".equals(buddyState)){
					values.put("blocked",(byte) 1);
				}else{
					values.put("blocked",(byte) 2);
				}
				values.put("chatstate",(byte) 127);
				values.put("conferencestate",(byte) 0);
				values.put("md5image","");
				
				contentValueList.add(values);
			}
		
			// All rows are inserted in one callback call. The returned map is merged into
			// rosterMap, which the other handlers look up by contact JID.
			HashMap<String,Integer> addRosterRowIds = 
				serviceCallback.addRoster(contentValueList);
			
			rosterMap.putAll(addRosterRowIds);
		}
	}
	
	/**
	 * Uses the Block Contact Protocol to block a contact
	 * 
	 */
	public void blockContact(RosterValue argRosterValue) {
		
		// The id embeds the JID after block_buddy| so processIQ can find the contact's row when
		// the result arrives; the row is not changed until then.
		String xmlString = "<iq type='set' id='block_buddy|"+escapeXml(argRosterValue.contactjid)+
						"'><query xmlns='jabber:iq:roster' xmlns:gr='google:roster' gr:ext='2'><item " +
						"jid='"+ escapeXml(argRosterValue.contactjid)+"' gr:t='B'/></query></iq>";
		
		send(xmlString);
		
	}

	/**
     * Uses the un-Block Contact Protocol to unblock a contact
     *
     */
	public void unBlockContact(String argUser, String argContact, int argNetwork){
		// Sends gr:t='P' with an unblock_buddy| id, so the row is marked unblocked in processIQ
		// when the result arrives. The probe fetches the contact's presence right away.
		String xmlString = "<iq type='set' id='unblock_buddy|"+escapeXml(argContact)+"'>" +
				"<query xmlns='jabber:iq:roster' xmlns:gr='google:roster' gr:ext='2'>" +
				"<item jid='"+escapeXml(argContact)+"' gr:t='P'/></query></iq>";
		
		send(xmlString);
		send("<presence type='probe' to='"+escapeXml(argContact)+"'/>");
		
	}
	
	/**
	 * Uses the Conference Contact Invitation Protocol to send a 
	 * conference invitation to invtited buddies
	 *
	 */
	public String sendConferenceInvitation(String[] argContacts){
		ArrayList<ContentValues>  arrContentValues = new ArrayList<ContentValues>();
		StringBuilder builder = new StringBuilder();
		// A new random room JID on the conference server. The creator is stored as a member row
		// without contactjid, and each invitee gets a row with state 1.
		String conferenceId = createConferenceId();
		
		//conference creator is automatically joined to conference
		ContentValues values = new ContentValues();
		values.put("conferenceid", conferenceId);
		values.put("userservice", SERVICE);
		values.put("userid", jid);
		arrContentValues.add(values);
		
		
		// Stanzas are built in this order: the presence joins the room under the user's JID as
		// nickname, the owner IQ submits an empty configuration form, and then the invitations
		// follow.
		builder.append("<presence to='"+conferenceId+"/"+jid+"'>" +
				"<x xmlns='http://jabber.org/protocol/muc'/></presence>");
		
		builder.append("<iq type='set' id='create_room' to='"+conferenceId+"'>");
		builder.append("<query xmlns='http://jabber.org/protocol/muc#owner'>");
		builder.append("<x xmlns='jabber:x:data' type='submit'/></query></iq>");
		
		for(int ii=0;ii<argContacts.length;ii++){
			builder.append("<message to='");
			builder.append(conferenceId);
			builder.append("'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='");
			builder.append(escapeXml(argContacts[ii]));
			builder.append("'/></x></message>");
			
			ContentValues values2 = new ContentValues();
			
			values2.put("conferenceid", conferenceId);
			values2.put("userservice", SERVICE);
			values2.put("userid", jid);
			values2.put("contactjid", argContacts[ii]);
			values2.put("state", (byte) 1);
			
			arrContentValues.add(values2);
			
		}
		
		
		// All stanzas go out in one send call, and the conference rows are stored afterwards.
		send(builder.toString());
		
		serviceCallback.addActiveConference(arrContentValues, rowid);
		return conferenceId;
	}
	
	/**
	 * Sends an unavailable presence to the conference room
	 * to leave it
	 *
	 */
		public void sendConferenceLogoff(String argConferenceID){
			Log.d("GtalkSession-sendConferenceLogoff()", 
					"CLOSING CONFERENCE ROOM "+argConferenceID);
			// The nickname is the user's own JID, the same one used when joining or creating the
			// room.
			send("<presence to='"+escapeXml(argConferenceID)+"/"+escapeXml(jid)+"' type='unavailable'/>");
		}
		
		/**
		 * Send a conference  message to all joiners
		 * 
		 * 
		 */
		public void sendConferenceMessage(String argConferenceID, String argMessage){
			Log.d("GTalkSession-sendConferenceMessage()",  "[JID] "+
					jid + 
					" [username] "+
					username + 
					" [conferenceID] "+
					argConferenceID);
			
			if(argMessage!=null){
				// The body goes through MessageUtil.replaceSpecialChars rather than escapeXml; a
				// null message sends nothing.
				String msg = "<message to='"+escapeXml(argConferenceID)+
				"' type='groupchat'><body>"+
				MessageUtil.replaceSpecialChars(argMessage)+"</body></message>";
				
				send(msg);
			}
		}
		
		/**
		 * Uses the Conference Contact Invitation Acceptance Protocol to 
		 * send acceptance message to the conference server
		 * 
		 * 
		 */
		public void acceptConferenceRequest(String argConferenceID){
			// Joins with the user's JID as nickname, the same form the creator uses in
			// sendConferenceInvitation.
			send("<presence to='"+escapeXml(argConferenceID)+"/"+escapeXml(jid)+"'>" +
					"<x xmlns='http://jabber.org/protocol/muc'/></presence>");
		}
		
		
		/**
		 * Uses the Conference Contact Invitation Refusal Protocol to 
		 * send rejection message to the conference server
		 * 
		 * 
		 */
		public void denyConferenceRequest(String argConferenceID, String argContacts){
			send("<message to='"+escapeXml(argConferenceID)+
					"'><x xmlns='http://jabber.org/protocol/muc#user'><decline to='"+
					escapeXml(argContacts)+"'/></x></message>");
			
		}
		
		/**
		 * Invites additional buddies to an existing conference room
		 * 
		 * 
		 */
		public void sendAdditionalInvitation(String argConferenceID,
				String[] argAdditionalContactsInvited){
			StringBuilder builder = new StringBuilder();
			ArrayList<String> memberList = new ArrayList<String>();
			ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();
			
			// Unlike sendConferenceInvitation, the conference rows are stored before the
			// invitations are sent, and the room JID is escaped.
			for(int ii=0;ii<argAdditionalContactsInvited.length;ii++){
				memberList.add(argAdditionalContactsInvited[ii]);
				builder.append("<message to='");
				builder.append(escapeXml(argConferenceID));
				builder.append("'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='");
				builder.append(escapeXml(argAdditionalContactsInvited[ii]));
				builder.append("'/></x></message>");
				
				ContentValues values = new ContentValues();
				
				values.put("conferenceid", argConferenceID);
				values.put("userservice", SERVICE);
				values.put("userid", jid);
				values.put("contactjid", argAdditionalContactsInvited[ii]);
				values.put("state", (byte) 1);
				
				arrContentValues.add(values);
				
			}
			
			
			serviceCallback.addActiveConference(arrContentValues, rowid);
			send(builder.toString());
		}
		
		/**
		* This function receives conference presence messages and records
        * buddies joining or leaving a conference.  After updating user
        * interface elements a callback function creates a message displaying
        * the event
		 *
		 * 
		 */
		void processConferencePresence(Stanza argStanza){
			Log.d("GtalkSession-processConferencePresence()",  
					"CONFERENCE PRESENCE "+
					argStanza);
			
			// A presence whose serialized text contains this exact fragment is left out of the
			// fallback parse below.
			final String xTXT = "<x><photo/></x>";
			
			ArrayList<Stanza> stanzaList = argStanza.getChildStanzaList("x");
			
			// Each x child is examined and only those with an item child are handled, so one
			// presence can yield several join or leave events.
			for(int ii=0;ii<stanzaList.size();ii++){
				Stanza item = stanzaList.get(ii).getFirstChildStanza("item");
				if (null!=item){
					
					String itemJid = item.getAttributeValue("jid");
					String joiner = null;
					if (itemJid != null) {
						joiner = itemJid.split("/")[0];
					}
					else if (argStanza.toString().contains(CONFERENCE_SERVER) &&
							!argStanza.toString().contains(xTXT)){
						/*
						 * The item carries no jid, so the joiner is taken
						 * from the raw presence stanza
						 */
						
						joiner = argStanza.toString().substring(argStanza.toString().indexOf(".com/")+5, argStanza.toString().indexOf("' to="));
						if(!joiner.contains("gmail.com")) joiner = joiner.concat("@gmail.com");
						Log.d("GtalkSession-processConferencePresence()",  
								"conference invitation accepted by joiner = "+
								joiner);

					}
					String role = item.getAttributeValue("role");
					// The room JID is the from attribute without its resource, which is the
					// occupant nickname.
					String conferenceID = argStanza.getAttributeValue("from").split("/")[0];
					
					// A join counts only for someone other than the user with a participant or
					// moderator role. The contact's row gets conferencestate 2, the conference
					// row's state becomes 2, and a joined message is posted to the conference.
					if (null!=joiner && 
							!joiner.equals(jid) && 
							("participant".equals(role) || "moderator".equals(role))){
						
						
						ContentValues values = new ContentValues();

						if (rosterMap.containsKey(joiner)) {
							int contactRowId = rosterMap.get(joiner);
							values.put("conferencestate",(byte) 2);
							serviceCallback.updateRoster(contactRowId, values);
						}
						
						Log.d("GtalkSession-processConferencePresence()",  
								"Accepted conference invitation : "+
								joiner);
						
						values = new ContentValues();
						
				    	values.put("state", (byte) 2);
				    	
				    	// quotes are doubled so the values stay SQL literals
				    	String where = "conferenceid='"+conferenceID.replace("'", "''")+"' AND "+"contactjid"+"='"+joiner.replace("'", "''")+"'";
				    	
				    	serviceCallback.updateActiveConference(values, where);
				    	
				    	values = new ContentValues();
				    	values.put("userservice",SERVICE);
				    	values.put("messagebody",joiner+ProtocolConstants.CONFERENCE_JOINED_MSG);
				    	values.put("time",System.currentTimeMillis());
				    	values.put("conferenceid",conferenceID);
				    	
				    	
						serviceCallback.conferenceMessageReceived(values, rowid);
						
					} // END IF EVENT WAS INVITATION APPROVED
					else
					if ("unavailable".equals(argStanza.getAttributeValue("type"))){
						String contact =(argStanza.getAttributeValue("from").split("/")[1]);

						if (null!=contact){
							ContentValues values = new ContentValues();

		                    // Example with DOMAIN d: nickname user1_d becomes user1@d by replacing
		                    // the last underscore; a nickname still without @ then gets @ and
		                    // DOMAIN appended.
		                    if (contact.endsWith("_" + DOMAIN)) {
		                        byte[] bytes = contact.getBytes();
		                        bytes[contact.lastIndexOf("_")] = '@';
		                        contact = new String(bytes);
		                      }
		                      if (contact.indexOf("@") == -1) {
		                        contact = contact + "@" + DOMAIN;
		                      }
		                      

							// The user's own departure updates no roster row and posts no message,
							// but its conference row is still removed below.
							if(!contact.equals(jid)){
								
								if (rosterMap.containsKey(contact)) {
									int contactRowId = rosterMap.get(contact);
									values.put("conferencestate",(byte) 0);
									serviceCallback.updateRoster(contactRowId, values);
								}
								
								Log.d("GtalkSession-processConferencePresence()",  
										"Left conference  : "+
										contact);
								
								values = new ContentValues();
								values.put("userservice",SERVICE);
								values.put("messagebody",contact+ProtocolConstants.CONFERENCE_LEFT_MSG);
								values.put("time",System.currentTimeMillis());
								values.put("conferenceid",conferenceID);
								
								serviceCallback.conferenceMessageReceived(values, rowid);
							}
							values = new ContentValues();
					    	
					    	// quotes are doubled so the values stay SQL literals
					    	String where = "contactjid='"+contact.replace("'", "''")+"' AND CONFERENCEID='"+conferenceID.replace("'", "''")+"'";

					    	serviceCallback.removeFromActiveConference(where);
						}
					} // END IF EVENT WAS QUITTING CONFERENCE
				} // END IF EVENT HAD IN CHILD ITEM
			
			} // END FOR EVERY CHILD STANZA IN THIS PRESENCE MESSAGE
		}
		
		public void getConferenceContacts(String argConferenceId){
			
		}

		/**
		 * This function sends a roster update for an individual contact
		 * with its alias, group and block state
		 *
		 * 
		 */
		public void editContact(RosterValue argRosterValue){

			final String UPDATE_ROSTER_STR = "<iq type='set' id='update_roster'>" +
			"<query xmlns='jabber:iq:roster' xmlns:gr='google:roster' gr:ext='2'>" +
			"<item jid='";

			String alias = argRosterValue.contactalias;
			alias = MessageUtil.replaceSpecialChars(alias);
			StringBuilder builder = new StringBuilder();
			
			builder.append(UPDATE_ROSTER_STR);
			builder.append(escapeXml(argRosterValue.contactjid));
			builder.append("' name='");
			builder.append(alias);
			builder.append("' ");
			// The alias goes through replaceSpecialChars while JID and group use escapeXml. Block
			// code 1 adds gr:t='B', and any other code sends the item with no marker.
			if(1==argRosterValue.contactBlockCode){
				builder.append("gr:t='B' >");
			}else{
				builder.append(">");
			}
			builder.append("<group>");
			builder.append(escapeXml(argRosterValue.contactGroup));
			builder.append("</group></item></query></iq>");

			send(builder.toString());
			
		}
	
		public String getProfileImage(){
			return null;
		}
		
		/**
		 * Ampersand is replaced first so entities added by later replacements are not escaped
		 * again: a<b becomes a&lt;b, not a&amp;lt;b. A null value is returned as null.
		 */
		private static String escapeXml(String argValue){
			if(argValue==null) return null;
			return argValue.replace("&", "&amp;")
					.replace("<", "&lt;")
					.replace(">", "&gt;")
					.replace("'", "&apos;")
					.replace("\"", "&quot;");
		}
		
		private String createConferenceId(){
			Random randomGenerator = new Random();
			int someInt1= randomGenerator.nextInt(99999999);
			int someInt2 = randomGenerator.nextInt(99999999);
			

        		UUID uuid = new UUID(16,16);
        		uuid = new UUID(someInt1,someInt2);
        				
        		String conferenceId = "private-chat-"+uuid.toString()+"@"+CONFERENCE_SERVER;
        					
        		return conferenceId;
	        
				
		}
}
