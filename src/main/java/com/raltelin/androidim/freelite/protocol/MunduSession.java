/*
 * Defines the contract that every messaging-protocol session must fulfil: a login entry point,
 * then operations for messages, presence, contacts, conferences and typing notices. All of these
 * are abstract, so a concrete subclass supplies the actual protocol behaviour. The base class
 * keeps only the state that subclasses share: a row id, a text prefix derived from it, a service
 * callback and a version string.
 */
package com.raltelin.androidim.freelite.protocol;

import com.raltelin.androidim.freelite.controller.IMServiceCallback;
import com.raltelin.androidim.freelite.value.RosterValue;

public abstract class MunduSession {
	protected int rowid;
	/**
	 * Built in the constructor from rowid, e.g. rowid 7 gives "#[7] " with a trailing space, so it
	 * can be placed directly before other text.
	 */
	protected String strRowId = "";
	protected IMServiceCallback serviceCallback;
	public String sessionVersion = "";

	/**
	 * Keeps only the row id and callback; the presence code and status message arguments are not
	 * stored by this class.
	 */
	protected MunduSession(int argRowid, IMServiceCallback argServiceCallback, byte argPresenceCode, String argStatusMsg) {
		this.rowid = argRowid;
		strRowId = "#[" + String.valueOf(rowid) + "] ";
		serviceCallback = argServiceCallback;
	}

	public abstract void startLogin() throws Exception;

	public abstract void sendMessage(RosterValue contact, String message);

	public abstract void closeMessage(String userid);

	public abstract void logout(String num);

	public abstract void sendPresence(int state, String statusMessage);

	public abstract void addContact(RosterValue contact);

	public abstract void acceptAdd(RosterValue contactInfo);

	public abstract void denyAdd(String accountId, String type, int serviceId);

	public abstract void deleteContact(String accountId, String userid, int serviceId);

	public abstract void blockContact(RosterValue contactInfo);

	public abstract void unBlockContact(String accountId, String userid, int serviceId);

	public abstract void editContact(RosterValue contactInfo);

	public abstract void sendLocation(String url, byte traffic);

	public abstract void sendConferenceMessage(String message, String imparticipants);

	public abstract String sendConferenceInvitation(String[] participants);

	public abstract void sendAdditionalInvitation(String cid, String[] addinvs);

	public abstract void sendConferenceLogoff(String message);

	public abstract void sendTypingNotification(RosterValue rosterValue, int contactState);

	public abstract String getProfileImage();

	public abstract void getConferenceContacts(String conferenceId);

	public abstract void acceptConferenceRequest(String conferenceId);

	public abstract void denyConferenceRequest(String reason, String conferenceId);

}
