/*
 * Runs one XMPP session on its own thread: the constructor splits a "host:port" server string and
 * picks service settings, startLogin() starts run(), and run() connects, logs in and then calls
 * the inherited run(). processIQ() matches each IQ reply to a request this class sent, using the
 * request's fixed id. A roster reply leads to privacy-list and service-discovery requests. Block
 * and unblock keep a proposed privacy list in temp fields and copy it into the default-list fields
 * only when the server confirms. contactToBlockUnBlock is shared state, so one block or unblock
 * must finish before the next starts. Conference methods send multi-user-chat stanzas and record
 * invitees, joins and leaves through the service callback.
 */
package com.raltelin.androidim.freelite.protocol.xmpp;

import android.content.ContentValues;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceCallback;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.MessageUtil;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Protocol Controller class for Jabber connection
 * 
 */

public class JabberSession extends XMPPSession implements Runnable
{
	/**
	 * Host part of the connecting server with any ":port" removed; run() connects to it and the
	 * constructor compares it with chat.facebook.com.
	 */
	private String SERVER;

	/**
	 * Example: "example.org:5223" gives SERVER "example.org" and PORT 5223. A string without ':'
	 * is used whole as the host and PORT keeps its inherited value.
	 */
	public JabberSession(int argRowid, String argUsername, String argPassword, String argConnectingServer, IMServiceCallback argCallback,
			byte argPresenceCode, String argStatusMsg) throws Exception
	{
		super(argRowid, argUsername, argPassword, argCallback, argPresenceCode, argStatusMsg);

		SERVER = argConnectingServer;
		if (argConnectingServer.contains(":"))
		{
			// The limit of -1 keeps trailing empty strings, so "host:" splits into ["host", ""];
			// parseInt("") then throws, the catch only logs, and PORT stays unchanged. With more
			// than one ':', only the first two parts are used.
			String[] serverPortArray = argConnectingServer.split(":", -1);
			SERVER = serverPortArray[0];

			try
			{
				PORT = Integer.parseInt(serverPortArray[1]);
			}
			catch (NumberFormatException e)
			{
				Log.d("JabberSession-JabberSession()", "NumberFormatException : " + e);
				Log.d("JabberSession-JabberSession()", "invalid port : " + serverPortArray[1] + ". Hence resetting port to default (5222)");
				//do nothing port & server default values will be used
			}
		}

		// SERVICE is written as "userservice" and "contactservice" on every roster and conference
		// row this class creates, so it must be set before login starts.
		SERVICE = 4;

		if (SERVER.equals("chat.facebook.com"))
		{
			SERVICE = 8;
			DOMAIN = "chat.facebook.com";
			// X_Facebook_Platform is set only when the username does not already contain the
			// chat.facebook.com host string.
			if (!argUsername.contains("chat.facebook.com"))
				X_Facebook_Platform = true;
		}

		// Stays null until a disco#info reply reports an identity in the "conference" category;
		// sendConferenceInvitation() builds room ids from this value.
		CONFERENCE_SERVER = null;
	}

	@Override
	public void startLogin()
	{
		// Connecting and logging in happen on this new thread, so the caller is not blocked by
		// network I/O.
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run()
	{
		// If connect() fails, the method returns without changing the login state and without
		// calling login().
		if (connect(SERVER, PORT))
		{
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.AUTHENTICATING);
			Log.d("JabberSession-JabberSession()", "[CONNECTED] " + socket.isConnected() + " [SERVICE] " + SERVICE + " [SERVER] " + SERVER
					+ " [DOMAIN] " + DOMAIN);

			// login() runs before the inherited run() takes over, and both run on this same
			// thread.
			login();
			super.run();
		}
	}

	@Override
	void processIQ(Stanza argStanza)
	{
		// Dispatch first checks the query namespace (roster, then privacy) and then checks type
		// and id. Every other branch matches a reply by the fixed id of a request sent earlier,
		// such as "block_buddy" or "disco_items".
		Stanza queryStanza = argStanza.getFirstChildStanza("query");

		String type = argStanza.getAttributeValue("type");
		String id = argStanza.getAttributeValue("id");

		// A roster-namespace IQ that is not the "roster_info" result is ignored, because the
		// else-if chain skips every other branch.
		if (queryStanza != null && queryStanza.getNameSpace().equals("jabber:iq:roster"))
		{

			if (argStanza.getAttributeValue("type").equals("result") && argStanza.getAttributeValue("id").equals("roster_info"))
			{
				//============== Roster info ==============//

				Log.d("JabberSession-processIQ()", "R O S T E R   R E C E I V E D ----------------------");
				LogWriter.info(strRowId + "JabberSession-processIQ() Roster received");

				// The roster must be loaded first: the later get_default_pl reply looks up
				// rosterMap to mark blocked contacts. After that the state becomes available, the
				// initial presence goes out, and the privacy-list and disco-items requests follow.
				populateRoster(queryStanza);

				serviceCallback.setLoginState(rowid, ProtocolConstants.PresenceState.AVAILABLE_STR);
				IMServiceConnection.getIMService().sendPresence(rowid, initialPresence, initialPresenceStatus);
				/*
					Request all privacy lists
					<?xml version='1.0'?>
					<iq type='get' id='get_all_pl'>
					  <query xmlns='jabber:iq:privacy'/>
					</iq>
				*/
				send("<iq type='get' id='get_all_pl'><query xmlns='jabber:iq:privacy'/></iq>");

				//	Send disco items message
				send("<iq to='" + DOMAIN
						+ "' type='get' id='disco_items'><query xmlns='http://jabber.org/protocol/disco#items' /></iq>");

			}
		}

		// Response for <iq type='get' id='get_all_pl'><query xmlns='jabber:iq:privacy'/></iq>
		else if (queryStanza != null && queryStanza.getNameSpace().equals("jabber:iq:privacy"))
		{
			// This reply is the first step of a two-request chain. If it names a <default> list,
			// that list is requested by name with id "get_default_pl", and its reply is handled in
			// the next branch.
			if ("result".equals(type) && "get_all_pl".equals(id))
			{
				/*<?xml version='1.0'?>
				<iq type='result' id='retrieve1'>
				  <query xmlns='jabber:iq:privacy'>
				  <default name='public'/>
				  <active name='public'/>
				  <list name='public'>
				  ...
				  </list>
				  </query>
				  </iq> */

				Log.d("JabberSession-processIQ()", "A L L   P R I V A C Y   L I S T S   R E T R I V E D --------------");
				Stanza defaultStanza = queryStanza.getFirstChildStanza("default");
				// ==== Default Privacy list sample ==== //
				//<default name="default"/>
				//<default/>

				if (defaultStanza != null)
				{
					defaultPLExists = true;
					// blockContact() and unBlockContact() rebuild lists under this name, and the
					// set_default_pl branch overwrites it with "android_block_list".
					defaultPLName = defaultStanza.getAttributeValue("name");

					send("<iq type='get' id='get_default_pl'><query xmlns='jabber:iq:privacy'><list name='" + defaultPLName
							+ "'/></query></iq>");

				}
				Log.d("JabberSession-processIQ()", "[isDefaultPLExists] " + defaultPLExists + " [defaultPLName] " + defaultPLName);
			}

			else if ("result".equals(type) && "get_default_pl".equals(id))
			{
				/*
				 <iq id="get1" type="result" to="romeo@example.net/Orchard">
				  <query xmlns="jabber:iq:privacy">
				    <list name="public">
				      <item type="subscription"
				            value="both"
				            action="allow"
				            order="1"/>
				    </list>
				  </query>
				</iq>
				 */
				Log.d("JabberSession-processIQ()", "D E F A U L T   P R I V A C Y   L I S T   R E T R I E V E D ---------------");
				// blockContact() and unBlockContact() build the next list from the children of
				// this stored query stanza.
				defaultPLQueryStanza = queryStanza;

				Stanza listStanza = defaultPLQueryStanza.getFirstChildStanza("list");
				// The serialized text from the first "<item" up to "</list>" is kept verbatim. For
				// example, "<list name='p'><item a/><item b/></list>" yields "<item a/><item b/>".
				// The result is empty when there is no list or no item, and it is later pasted
				// into the invisible list.
				String stanza = listStanza != null ? listStanza.toString() : "";

				int start = stanza.indexOf("<item");
				int end = stanza.indexOf("</list>");

				strDefaultPLItems = (start >= 0 && end > start) ? stanza.substring(start, end) : "";
				Log.d("JabberSession-processIQ()", "processIQ -DefaultPLItems :---> " + strDefaultPLItems);

				// Only items with action "deny", type "jid" and a value found in rosterMap mark a
				// contact as blocked. Group, subscription and unknown-jid items are skipped.
				if (listStanza != null && listStanza.getAttributeValue("name").equals(defaultPLName))
				{
					/*
					<iq id='retrieve' type='result'>
				    <query xmlns='jabber:iq:privacy'>
				      <list name='public'>
				      <item type='jid'
				        value='tom@example.net/P'
				        action='deny'
				        order='17'>
				        <presence-out/>
				        <presence-in/>
				      </item>
				      <item type='group'
				            value='coven'
				            action='deny'
				            order='21'>
				        <message/>
				      </item>
				      <item type='subscription'
				            value='none'
				            action='deny'
				            order='26'>
				        <iq/>
				      </item>
				      <item action='deny' order='28'/>
				    </list>
				  	</query>
					</iq>
					
					*/
					ArrayList<Stanza> itemList = listStanza.getChildStanzaList("item");

					int size = itemList.size();

					for (int i = 0; i < size; i++)
					{
						Stanza itemStanza = itemList.get(i);

						String itemType = itemStanza.getAttributeValue("type");
						String itemValue = itemStanza.getAttributeValue("value");
						String itemAction = itemStanza.getAttributeValue("action");

						if ("deny".equals(itemAction) && "jid".equals(itemType) && rosterMap.containsKey(itemValue))
						{
							int contactRowId = rosterMap.get(itemValue);
							ContentValues values = new ContentValues();
							// A value of 1 is written when a contact is blocked; 2 is written when
							// one is unblocked or a block is rolled back.
							values.put("blocked", (byte) 1);
							serviceCallback.updateRoster(contactRowId, values);
						}
					}
				}
			}
		}

		else if ("result".equals(type) && "set_default_pl".equals(id))
		{
			// Response for <iq type='set' id='set_default_pl'><query xmlns='jabber:iq:privacy'><default name='android_block_list'/></query></iq>

			Log.d("JabberSession-processIQ()", "D E F A U L T   P R I V A C Y   L I S T  S E T  -------------");
			// The list name now matches the "android_block_list" that blockContact() created when
			// no default list existed.
			defaultPLExists = true;
			defaultPLName = "android_block_list";

			//This case occurs only when a buddy is blocked for the first time.
			//Since no default list exists we need to create this 
			if (!isInvisible)
				send("<iq type='set' id='set_default_active'><query xmlns='jabber:iq:privacy'><active name='" + defaultPLName + "'/></query></iq>");
			else
			{
				// While invisible, the block list is not activated. Instead android_invisible_list
				// is sent with the stored default items plus a final deny presence-out item.
				// Example: after a first block itemOrder is 1, so that item gets order 2.
				Log.d("JabberSession-processIQ()", "U P D A T I N G   I N V I S I B L E   L I S T  -----------");
				StringBuilder builder = new StringBuilder();

				builder.append("<iq type='set' id='");
				builder.append("set_invisible");
				builder.append("'><query xmlns='jabber:iq:privacy'><list name='");
				builder.append("android_invisible_list");
				builder.append("'>");
				builder.append(strDefaultPLItems);
				builder.append("<item action='deny' order='" + (itemOrder + 1) + "'><presence-out /></item></list></query></iq>");
				send(builder.toString());

			}
		}

		else if ("result".equals(type) && "block_buddy".equals(id))
		{
			// The server confirmed the block, so the temp item text and the temp query stanza
			// become the current default list. The roster lookup must run before
			// contactToBlockUnBlock is cleared.
			strDefaultPLItems = strTempDefaultPLItems;

			int contactRowId = rosterMap.get(contactToBlockUnBlock);
			ContentValues values = new ContentValues();
			values.put("blocked", (byte) 1);

			serviceCallback.updateRoster(contactRowId, values);

			// The unavailable presence is sent again after confirmation; blockContact() already
			// sent one before the IQ.
			send("<presence type='unavailable' to='" + contactToBlockUnBlock + "'/>");

			defaultPLQueryStanza = tempDefaultPLQueryStanza;

			tempDefaultPLQueryStanza = null;
			contactToBlockUnBlock = null;

			Log.d("JabberSession-processIQ()", "R E S U L T  B L O C K   B U D D Y  (defaultPLQueryStanza) " + defaultPLQueryStanza.toString());
			// The invisible list is rebuilt from the newly committed items, so blocked contacts
			// stay denied while invisible.
			if (isInvisible)
			{
				Log.d("JabberSession-processIQ()", "Is invisible updating invisible list after blocking -----------");
				StringBuilder builder = new StringBuilder();

				builder.append("<iq type='set' id='");
				builder.append("set_invisible");
				builder.append("'><query xmlns='jabber:iq:privacy'><list name='");
				builder.append("android_invisible_list");
				builder.append("'>");
				builder.append(strDefaultPLItems);
				builder.append("<item action='deny' order='" + (itemOrder + 1) + "'><presence-out /></item></list></query></iq>");
				send(builder.toString());
			}
		}

		else if ("result".equals(type) && "remove_default_pl".equals(id))
		{
			//  Response for
			//	<iq type='set' id='remove_default_pl'><query xmlns='jabber:iq:privacy'><list name='android_block_list'/></query></iq>

			strDefaultPLItems = "";
			// Removing the default list clears all privacy-list state, so the next blockContact()
			// creates android_block_list again.
			strTempDefaultPLItems = "";

			defaultPLExists = false;
			defaultPLQueryStanza = null;
			tempDefaultPLQueryStanza = null;

			// show and status are inserted as-is inside the presence sent to the unblocked
			// contact; a null show sends an empty presence.
			if (show != null)
				send("<presence to='" + contactToBlockUnBlock + "'>" + show + status + "</presence>");
			else
				send("<presence to='" + contactToBlockUnBlock + "'/>");

			// No default items remain, so the invisible list holds only the single deny
			// presence-out item with order 1.
			if (isInvisible)
			{
				Log.d("JabberSession-processIQ()", "Is invisible updating invisible list after removing default list -----------");
				StringBuilder builder = new StringBuilder();

				builder.append("<iq type='set' id='");
				builder.append("set_invisible");
				builder.append("'><query xmlns='jabber:iq:privacy'><list name='android_invisible_list'>");
				builder.append("<item action='deny' order='1'><presence-out /></item></list></query></iq>");
				send(builder.toString());

			}
		}

		else if ("result".equals(type) && "unblock_buddy".equals(id))
		{
			// The server confirmed the shorter list, so its item text becomes current before the
			// invisible list is rebuilt from it.
			strDefaultPLItems = strTempDefaultPLItems;

			// Response for   <iq type='set' id='unblock_buddy'><query xmlns='jabber:iq:privacy'><list name='android_block_list></list></query></iq>    

			int contactRowId = rosterMap.get(contactToBlockUnBlock);
			ContentValues values = new ContentValues();
			values.put("blocked", (byte) 2);

			serviceCallback.updateRoster(contactRowId, values);

			if (isInvisible)
			{
				Log.d("JabberSession-processIQ()", "Is invisible updating invisible list after unBlocking -----------");
				StringBuilder builder = new StringBuilder();

				builder.append("<iq type='set' id='");
				builder.append("set_invisible");
				builder.append("'><query xmlns='jabber:iq:privacy'><list name='android_invisible_list'>");
				builder.append(strDefaultPLItems);
				builder.append("<item action='deny' order='" + (itemOrder + 1) + "'><presence-out/></item></list></query></iq>");

				send(builder.toString());

			}

			// Send broadcast presence to the unblocked buddy 
			if (show != null)
				send("<presence to='" + contactToBlockUnBlock + "'>" + show + status + "</presence>");
			else
				send("<presence to='" + contactToBlockUnBlock + "'/>");

			// The temp query stanza is committed last, after the presence to the unblocked contact
			// has been sent.
			defaultPLQueryStanza = tempDefaultPLQueryStanza;
			tempDefaultPLQueryStanza = null;
			contactToBlockUnBlock = null;

			Log.d("JabberSession-processIQ()", "R E S U L T  U N B L O C K   B U D D Y  (defaultPLQueryStanza) " + defaultPLQueryStanza.toString());

		}
		else if ("result".equals(type) && "disco_items".equals(id))
		{
			// Every item gets a disco#info request with the same id "disco_item_get", so replies
			// are told apart only by their "from" attribute.
			ArrayList<Stanza> itemStanzaList = queryStanza.getChildStanzaList("item");

			if (itemStanzaList != null)
			{
				Stanza itemStanza;

				for (int i = 0; i < itemStanzaList.size(); i++)
				{
					itemStanza = itemStanzaList.get(i);
					String itemJid = itemStanza.getAttributeValue("jid");

					send("<iq to='" + itemJid + "' type='get' id='" + "disco_item_get"
							+ "'><query xmlns='http://jabber.org/protocol/disco#info' /></iq>");
				}
			}
		}
		else if ("result".equals(type) && "disco_item_get".equals(id))
		{
			// Only the first identity of each reply is checked. If several items report the
			// conference category, the last reply processed sets CONFERENCE_SERVER.
			Stanza identityStanza = queryStanza.getFirstChildStanza("identity");
			if (identityStanza != null && "conference".equals(identityStanza.getAttributeValue("category")))
			{
				CONFERENCE_SERVER = argStanza.getAttributeValue("from");
				Log.d("JabberSession-processIQ()", "C O N F E R E N C E   S E R V E R :  " + CONFERENCE_SERVER);
			}
		}

		else if ("result".equals(type) && "create_room".equals(id))
		{
			String conferenceID = argStanza.getAttributeValue("from");
			Log.d("JabberSession-processIQ()", "R O O M   C R E A T E D : " + conferenceID);
		}
		else if ("error".equals(type))
		{
			Log.d("JabberSession-processIQ()", "IQ ERROR : " + argStanza);

			// Only a block error whose text contains "service-unavailable" is rolled back. That
			// rollback writes blocked 2, restores the presence code and status saved by
			// blockContact(), shows a toast and resends the initial presence. Other block errors
			// are only logged.
			if ("block_buddy".equals(id))
			{
				Log.d("JabberSession-processIQ()", "ERROR when BLOCKING a buddy " + argStanza);

				if (argStanza.toString().contains("service-unavailable"))
				{
					//Rollback to last presence of buddy
					int contactRowId = rosterMap.get(contactToBlockUnBlock);
					ContentValues values = new ContentValues();
					values.put("blocked", (byte) 2);

					serviceCallback.updateRoster(contactRowId, values);

					//change state to last state											
					values = new ContentValues();
					values.put("presencecode", rosterValueToBlockUnBlock.contactPresencecode);
					values.put("statusmsg", rosterValueToBlockUnBlock.statusmsg);
					serviceCallback.updateRoster(contactRowId, values);

					serviceCallback.showToast(IMServiceConnection.currentActivity.getString(R.string.error_blocking_buddy));

					sendPresence(initialPresence, initialPresenceStatus);
				}
			}
			else if ("remove_default_pl".equals(id))
			{
				// Removing the list failed, so the existing default list is made active again
				// unless the session is invisible.
				Log.d("JabberSession-processIQ()", "ERROR when UNBLOCKING a buddy " + argStanza);
				if (!isInvisible)
					send("<iq type='set' id='set_default_active'><query xmlns='jabber:iq:privacy'><active name='" + defaultPLName
							+ "'/></query></iq>");

			}
		}

		else if ("get".equals(type) && ("ping".equals(id) || argStanza.getFirstChildStanza("ping") != null))
		{
			// A ping is recognised by id "ping" or by a <ping> child. The reply reuses the request
			// id and addresses the sender, escaping both values with replaceSpecialChars.
			String pingFrom = argStanza.getAttributeValue("from");
			send("<iq from='" + jid + "'" + (pingFrom != null ? " to='" + MessageUtil.replaceSpecialChars(pingFrom) + "'" : "") + " id='" + MessageUtil.replaceSpecialChars(id) + "' type='result'/>");
		}
	}

	/**
	 * Builds one ContentValues row per roster item, adds them all in one addRoster() call, and
	 * merges the returned jid-to-row-id map into rosterMap. When the item list is null, nothing is
	 * added.
	 */
	@Override
	void populateRoster(Stanza argQueryStanza)
	{
		Log.d("JabberSession-populateRoster()", "Roster : " + argQueryStanza);
		ArrayList<Stanza> itemStanzaList = argQueryStanza.getChildStanzaList("item");

		String jidvalue = null;
		String buddyName = null;
		String askValue = null;
		Stanza groupStanza;
		String groupName;

		ArrayList<ContentValues> contentValueList = new ArrayList<ContentValues>();

		if (itemStanzaList != null)
		{
			for (Stanza itemStanza : itemStanzaList)
			{
				jidvalue = itemStanza.getAttributeValue("jid");
				buddyName = itemStanza.getAttributeValue("name");
				askValue = itemStanza.getAttributeValue("ask");

				if (buddyName == null)
				{
					//If name doesn't exist for buddy then use the part of the jid before '@'
					if (jidvalue.contains("@"))
					{
						buddyName = jidvalue.substring(0, jidvalue.indexOf('@'));
					}
					else
					{
						buddyName = jidvalue;
					}
				}

				// Only the first <group> is used; an item with no group goes into "Friends".
				groupStanza = itemStanza.getFirstChildStanza("group");

				if (groupStanza != null)
				{
					groupName = groupStanza.getText();
				}
				else
				{
					groupName = "Friends";
				}

				ContentValues values = new ContentValues();
				values.put("userservice", SERVICE);
				values.put("userid", jid);
				values.put("contactjid", jidvalue);
				values.put("contactservice", SERVICE);
				values.put("contactalias", buddyName);

				// An item with ask="subscribe" gets state 2; every other item gets 127.
				if (askValue != null && askValue.equals("subscribe"))
					values.put("state", 2);
				else
					values.put("state", 127);

				values.put("groupname", groupName);
				// Every contact starts with presence 127 and blocked 2; the default privacy-list
				// reply later sets blocked to 1 where it applies.
				values.put("presencecode", (byte) 127);
				values.put("statusmsg", "");
				values.put("blocked", (byte) 2);
				values.put("chatstate", (byte) 127);
				values.put("conferencestate", (byte) 0);
				values.put("md5image", "");

				contentValueList.add(values);
				Log.d("JabberSession-populateRoster()", "current size : " + contentValueList.size());
			}

			// rosterMap is keyed by contact jid. Block, unblock and conference handling look up
			// row ids through it.
			HashMap<String, Integer> addRosterRowIds = serviceCallback.addRoster(contentValueList);
			rosterMap.putAll(addRosterRowIds);
		}
	}

	/*
	<iq type='set' id='block1'>
	  <query xmlns='jabber:iq:privacy'>
	    <list name='public'>
	      <item action='deny' order='1' type='jid' value='romeo@example.net'/>
	    </list>
	  </query>
	</iq>
	*/
	@Override
	public void blockContact(RosterValue argRosterValue)
	{
		// Saves the contact and its current details so a "service-unavailable" error can roll back
		// to them. The proposed list is sent now but committed only in the block_buddy result
		// branch.
		contactToBlockUnBlock = argRosterValue.contactjid;

		rosterValueToBlockUnBlock = serviceCallback.getBuddyDetails(rosterMap.get(contactToBlockUnBlock));

		Stanza iq = new Stanza("iq", false);
		iq.addAttribute("type", "set");
		iq.addAttribute("id", "block_buddy");
		Stanza query = new Stanza("query", false);
		query.addAttribute("xmlns", "jabber:iq:privacy");

		Stanza list = new Stanza("list", false);
		Stanza item = new Stanza("item", true);
		item.addAttribute("type", "jid");
		item.addAttribute("value", contactToBlockUnBlock);
		item.addAttribute("action", "deny");

		// If a default list exists, its items are copied and renumbered from 1, and the new deny
		// item is placed after them. Example: two stored items get orders 1 and 2, and the new
		// item gets 3. With no default list, the new list "android_block_list" holds just the new
		// item at order 1.
		itemOrder = 1;

		if (defaultPLExists)
		{
			list.addAttribute("name", defaultPLName);

			// This relies on defaultPLQueryStanza holding a <list> child whenever defaultPLExists
			// is true.
			ArrayList<Stanza> itemStanzaList = defaultPLQueryStanza.getFirstChildStanza("list").getAllChildStanza();
			for (int i = 0; i < itemStanzaList.size(); i++)
			{
				Stanza stanza = itemStanzaList.get(i);
				stanza.addAttribute("order", "" + itemOrder);
				list.addChildStanza(stanza);
				itemOrder++;
			}

			// itemOrder now points past the last existing item, so the new item is appended at the end
			item.addAttribute("order", "" + itemOrder);
		}
		else
		{
			list.addAttribute("name", "android_block_list");
			item.addAttribute("order", "" + itemOrder);
		}

		list.addChildStanza(item);

		String stanza = list.toString();
		int start = stanza.indexOf("<item");
		int end = stanza.indexOf("</list>");

		// The item text waits here until the block_buddy result copies it into strDefaultPLItems.
		strTempDefaultPLItems = stanza.substring(start, end);

		Log.d("JabberSession-blockContact()", "blockContact - strBlockPLItems :---> " + strTempDefaultPLItems);

		query.addChildStanza(list);
		iq.addChildStanza(query);

		// The proposed query is held until the server confirms it; the result branch then makes it
		// defaultPLQueryStanza.
		tempDefaultPLQueryStanza = query;

		String strIQ = iq.toString();
		Log.d("JabberSession-blockContact()", "B L O C K I  N G : " + strIQ);

		// The unavailable presence is sent to the contact before the list update.
		send("<presence type='unavailable' to='" + contactToBlockUnBlock + "'/>");

		send(strIQ);

		// With no existing default list, a set_default_pl request follows. Its reply either
		// activates the new list or, while invisible, builds the invisible list.
		if (!defaultPLExists)
		{
			Log.d("JabberSession-blockContact()", "Need to set default & isVisible -----------");
			send("<iq type='set' id='set_default_pl'><query xmlns='jabber:iq:privacy'><default name='" + "android_block_list"
					+ "'/></query></iq>");
		}
	}

	@Override
	public void unBlockContact(String argUser, String argContact, int argNetwork)
	{
		// Rebuilds the default list without any item whose value equals the contact. Items without
		// a value are kept, and the survivors are renumbered from 1. Example: [a, b, c] with b
		// unblocked becomes a=1, c=2, and itemOrder ends at 2.
		contactToBlockUnBlock = argContact;

		Stanza iq = new Stanza("iq", false);
		iq.addAttribute("type", "set");
		iq.addAttribute("id", "unblock_buddy");
		Stanza query = new Stanza("query", false);
		query.addAttribute("xmlns", "jabber:iq:privacy");

		Stanza list = new Stanza("list", false);
		list.addAttribute("name", defaultPLName);

		String strIQ = null;

		ArrayList<Stanza> itemStanzaList = defaultPLQueryStanza.getFirstChildStanza("list").getAllChildStanza();
		itemOrder = 0;
		Stanza stanza;
		for (int i = 0; i < itemStanzaList.size(); i++)
		{
			stanza = itemStanzaList.get(i);
			String contact = stanza.getAttributeValue("value");
			if (contact == null || !contact.equals(contactToBlockUnBlock))
			{
				itemOrder++;
				stanza.addAttribute("order", "" + itemOrder);
				list.addChildStanza(stanza);
			}
		}

		int start = 0;
		int end = 0;

		if (itemOrder > 0)
		{

			query.addChildStanza(list);
			iq.addChildStanza(query);

			tempDefaultPLQueryStanza = query;

			strIQ = iq.toString();
			start = strIQ.indexOf("<item");
			end = strIQ.indexOf("</list>");

			// strIQ begins with "<iq", so an "<item" that is present always has an index above 0.
			if (start > 0 && end > start)
			{
				strTempDefaultPLItems = strIQ.substring(start, end);
			}

			Log.d("JabberSession-unBlockContact()", "unBlockContact - strBlockPLItems :---> " + strTempDefaultPLItems);

		}

		// if no item exists for the same just decline the already created default list.
		if (itemOrder == 0)
		{
			// When no item is left, two IQs are sent together: the first clears the default list
			// and the second deletes the list. Only the remove_default_pl reply has a branch in
			// processIQ().
			strIQ = "<iq type='set' id='decline_default_pl'><query xmlns='jabber:iq:privacy'><default/></query></iq>"
					+ "<iq type='set' id='remove_default_pl'><query xmlns='jabber:iq:privacy'><list name='" + defaultPLName + "'/></query></iq>";
		}

		Log.d("JabberSession-unBlockContact()", "U N B L O C K I  N G ----------------------- : " + strIQ);
		send(strIQ);

		// The probe asks for the unblocked contact's current presence.
		send("<presence type='probe' to='" + contactToBlockUnBlock + "'/>");
	}

	/**
	 * Used to send conference invitation to contacts
	 * 
	 * @param argContacts
	 * @return the id of the created conference
	 */
	@Override
	public String sendConferenceInvitation(String[] argContacts)
	{
		ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();
		ContentValues values = null;

		StringBuilder builder = new StringBuilder();

		String conferenceId = ResourceUtils.generateConferenceId() + "@" + CONFERENCE_SERVER;

		values = new ContentValues();
		values.put("conferenceid", conferenceId);
		values.put("userservice", SERVICE);
		values.put("userid", jid);
		// One row records the owner without a contactjid. Each invitee gets its own row with state
		// 1, which processConferencePresence() raises to 2 when that invitee joins.
		arrContentValues.add(values);

		// The owner joins under the nickname of the full own jid, the same nickname
		// acceptConferenceRequest() uses.
		builder.append("<presence to='" + conferenceId + "/" + jid + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");

		// Create room
		builder.append("<iq type='set' id='create_room' to='" + conferenceId + "'><query xmlns='http://jabber.org/protocol/muc#owner'>"
				+ "<x xmlns='jabber:x:data' type='submit'/></query></iq>");

		ArrayList<String> memberList = new ArrayList<String>();

		for (int i = 0; i < argContacts.length; i++)
		{
			memberList.add(argContacts[i]);

			// Send invites to buddies to join room
			builder.append("<message to='");
			builder.append(conferenceId);
			builder.append("'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='");
			builder.append(argContacts[i]);
			builder.append("'/></x></message>");

			values = new ContentValues();
			values.put("conferenceid", conferenceId);
			values.put("userservice", SERVICE);
			values.put("userid", jid);
			values.put("contactjid", argContacts[i]);
			values.put("state", (byte) 1);

			arrContentValues.add(values);
		}

		// The join presence, the room setup and every invite go out in one send, in that order.
		send(builder.toString());

		serviceCallback.addActiveConference(arrContentValues, rowid);

		return conferenceId;
	}

	/**
	 * Handles presence stanzas received from a conference room:
	 * contacts joining or leaving the conference.
	 */
	@Override
	void processConferencePresence(Stanza argStanza)
	{
		// For each <x> child with an <item>, works out who joined or left. A participant other
		// than this user is marked joined, and a join message is added. An "unavailable" presence
		// marks the leaver and removes that contact's conference row.
		Log.d("JabberSession-processConferencePresence()", "CONFERENCE PRESENCE " + argStanza);

		ArrayList<Stanza> stanzaList = argStanza.getChildStanzaList("x");
		Stanza item = null;

		for (int i = 0; i < stanzaList.size(); i++)
		{
			item = stanzaList.get(i).getFirstChildStanza("item");

			if (item == null)
			{
				continue;
			}
			else
			{
				String itemJid = item.getAttributeValue("jid");
				String joiner = null;
				// split[0] is the room jid and split[1] is the occupant's nickname.
				String[] split = argStanza.getAttributeValue("from").split("/");

				if (itemJid != null)
				{
					joiner = itemJid.split("/")[0];
				}
				//If invite is accepted then only item jid will be in the form user@jabber.org/resource
				else if (argStanza.toString().contains("conference.jabber.org")
						&& !argStanza.toString().contains("<x><photo/></x>"))
				{
					//no item jid: take the joiner from the resource part of the room jid
					joiner = split[1];

					if (!joiner.contains("jabber.org"))
						joiner = joiner.concat("@jabber.org");

					Log.d("JabberSession-processConferencePresence()", "conference invitation accepted by joiner = " + joiner);
				}

				String role = item.getAttributeValue("role");

				String conferenceID = split[0];

				//If the joiner exists and the role is participant his state was set to invited while sending invite.
				if (joiner != null && !joiner.equals(jid) && "participant".equals(role))
				{
					//find the contact in the rosterMap who joined. If present then he is a buddy.
					Integer contactRowId = rosterMap.get(joiner);
					ContentValues values = new ContentValues();
					values.put("conferencestate", (byte) 2);
					if (contactRowId != null)
						serviceCallback.updateRoster(contactRowId, values);

					Log.d("JabberSession-processConferencePresence()", "Accepted conference invitation : " + joiner);

					//change invitation state to joined for the contact who joined
					values = new ContentValues();
					values.put("state", (byte) 2);
					// Single quotes are doubled inside the SQL literal, e.g. "o'neil" becomes
					// "o''neil".
					String where = "conferenceid='" + conferenceID.replace("'", "''") + "' AND contactjid='" + joiner.replace("'", "''") + "'";

					serviceCallback.updateActiveConference(values, where);

					//add an entry to the conference message so that the joined contact is displayed in conference window
					values = new ContentValues();
					values.put("userservice", SERVICE);
					values.put("messagebody", joiner + ProtocolConstants.CONFERENCE_JOINED_MSG);
					values.put("time", System.currentTimeMillis());
					values.put("conferenceid", conferenceID);
					serviceCallback.conferenceMessageReceived(values, rowid);
				}
				else if ("unavailable".equals(argStanza.getAttributeValue("type")))
				{
					String contact = argStanza.getAttributeValue("from").split("/")[1];

					if (contact != null)
					{
						ContentValues values = new ContentValues();

						if (contact.indexOf("@") == -1)
							contact = contact + "@" + DOMAIN;

						if (!contact.equals(jid))
						{
							//find the contact in the rosterMap who left. If present then he is a buddy.
							Integer contactRowId = rosterMap.get(contact);

							values.put("conferencestate", (byte) 0);
							if (contactRowId != null)
								serviceCallback.updateRoster(contactRowId, values);

							Log.d("JabberSession-processConferencePresence()", "Left conference  : " + contact);

							//add an entry to the conference message so that the left contact is displayed in conference window
							values = new ContentValues();
							values.put("userservice", SERVICE);
							values.put("messagebody", contact + ProtocolConstants.CONFERENCE_LEFT_MSG);
							values.put("time", System.currentTimeMillis());
							values.put("conferenceid", conferenceID);
							serviceCallback.conferenceMessageReceived(values, rowid);
						}
						//remove the left entry in active conference

						values = new ContentValues();
						// The conference row is removed even when the leaver is this user.
						String where = "contactjid='" + contact.replace("'", "''") + "' AND CONFERENCEID='" + conferenceID.replace("'", "''") + "'";

						serviceCallback.removeFromActiveConference(where);
					}
				}
			}
		}
	}

	/**
	 * logs off the given conference.
	 * 
	 * 
	 * argConferenceID
	 */
	@Override
	public void sendConferenceLogoff(String argConferenceID)
	{
		Log.d("JabberSession-sendConferenceLogoff()", "CLOSING CONFERENCE ROOM " + argConferenceID);

		// Leaves the room under the username as nickname; the id carries "CLOSE_CONF|" followed by
		// the room id.
		send("<presence to='" + argConferenceID + "/" + username + "'" + " type='unavailable'" + " id='" + "CLOSE_CONF"
				+ "|" + argConferenceID + "'><status>offline</status></presence>");
	}

	/**
	 *  Sends a group chat message to the given conference
	 *
	 * argConferenceID
	 * argMessage
	 */
	@Override
	public void sendConferenceMessage(String argConferenceID, String argMessage)
	{
		Log.d("JabberSession-sendConferenceMessage()", "[JID] " + jid + " [username] " + username + " [conferenceID] " + argConferenceID);

		if (argMessage != null)
		{
			// The body is escaped with replaceSpecialChars before sending; a null message sends
			// nothing.
			argMessage = MessageUtil.replaceSpecialChars(argMessage);

			String msg = "<message from='" + jid + "/android' to='" + argConferenceID + "' type='groupchat'>" + "<body>" + argMessage + "</body></message>";
			send(msg);
		}
	}

	@Override
	public void acceptConferenceRequest(String argConferenceID)
	{
		// Joins the room with the own jid as nickname, matching how the room creator joins.
		send("<presence to='" + argConferenceID + "/" + jid + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
	}

	/**
	 * Declines a conference invitation.
	 */
	@Override
	public void denyConferenceRequest(String argConferenceID, String argContacts)
	{
		// argContacts is placed as-is in the decline's "to" attribute.
		send("<message to='" + argConferenceID + "'><x xmlns='http://jabber.org/protocol/muc#user'>" + "<decline to='" + argContacts
				+ "'/></x></message>");
	}

	/**
	 * sending conference invitation
	 */

	@Override
	public void sendAdditionalInvitation(String argConferenceID, String[] argAdditionalContactsInvited)
	{
		StringBuilder builder = new StringBuilder();

		ArrayList<String> memberList = new ArrayList<String>();

		ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();

		for (int i = 0; i < argAdditionalContactsInvited.length; i++)
		{
			memberList.add(argAdditionalContactsInvited[i]);

			builder.append("<message to='");
			builder.append(argConferenceID);
			builder.append("'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='");
			builder.append(argAdditionalContactsInvited[i]);
			builder.append("'/></x></message>");

			ContentValues values = new ContentValues();
			values.put("conferenceid", argConferenceID);
			values.put("userservice", SERVICE);
			values.put("userid", jid);
			values.put("contactjid", argAdditionalContactsInvited[i]);
			values.put("state", (byte) 1);

			arrContentValues.add(values);
		}

		// Rows are recorded before the invites are sent. An empty array still calls
		// addActiveConference() with an empty list and sends an empty string.
		serviceCallback.addActiveConference(arrContentValues, rowid);
		send(builder.toString());
	}

	@Override
	public void getConferenceContacts(String argConferenceId)
	{
	}

	/**
	 * editing or modifying contact
	 * 
	 * @param argRosterValue
	 */
	@Override
	public void editContact(RosterValue argRosterValue)
	{
		/* replace special characters in the contact name */
		String alias = argRosterValue.contactalias;

		// The alias and the group are escaped with replaceSpecialChars; the request uses id
		// "update_roster", which processIQ() does not match.
		alias = MessageUtil.replaceSpecialChars(alias);

		StringBuilder builder = new StringBuilder();

		builder.append("<iq type='set' id='update_roster'><query xmlns='jabber:iq:roster'><item jid='");
		builder.append(argRosterValue.contactjid);
		builder.append("' name='");
		builder.append(alias);
		builder.append("' subscription='");

		// A subscription code of 127 is sent as "both"; any other value is sent as "none".
		if (argRosterValue.subscription == 127)
			builder.append("both'>");
		else
			builder.append("none'>");

		builder.append("<group>");
		builder.append(MessageUtil.replaceSpecialChars(argRosterValue.contactGroup));
		builder.append("</group>");
		builder.append("</item></query></iq>");

		send(builder.toString());
	}

	@Override
	public String getProfileImage()
	{
		// Always returns null.
		return null;
	}
}
