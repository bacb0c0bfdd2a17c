/*
 * Declares the requests the app can make of the IM service: login and logout, messages and typing
 * notices, add-request answers, conference invitations and messages, presence, Twitter fetching
 * and paging, MSN change times, and a chat value holder. IMServiceConnection.getIMService hands
 * out the bound service typed as this interface and returns null before binding and after
 * stopService. Callers must therefore check for null first, as NetworkBroadcastReceiver does
 * before calling login for each account.
 */
package com.raltelin.androidim.freelite.controller;

import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;

public interface ServiceCalls {

	/**
	 * NetworkBroadcastReceiver calls this once per account row whose stored loginstate is
	 * positive, each time a connectivity broadcast finds the network up.
	 */
	public void login(AccountValue account);

	public void logout(int account,String statusMessage);
	
	public void logoutAllAccounts();

	public void sendMessage(RosterValue receiver, String data);

	public void acceptAdd(RosterValue rosterValue);

	public void denyAdd(RosterValue rosterValue);
	
	public void acceptConference(int packetId, String conferenceName);

	public void denyConference(int packetId, String conferenceName, String serverId);

	public void leaveConference(int packetId, String conferenceName);

	public void contactActivity(RosterValue rosterValue, int state);

	public void sendPresence(int accountType,int presenceType,String statusMessage);

	public void sendTypingNotification(RosterValue rosterValue,
			int notificationType);

	public boolean checkForDuplicateAccount(String userName,int accountType);

	public RosterValue getRosterValueForAdd();

	public void closeMessage(RosterValue roster);

	/**
	 * Returns a String for the new invitation, while sendAdditionalInvitation takes an existing
	 * conferenceRoomId and returns nothing.
	 */
	public String sendConferenceInvitation(int csvRosterId, String[] names);

	public void sendAdditionalInvitation(int csvRosterId,String conferenceRoomId, String[] names);

	public void sendConferenceMessage(int csvRosterId, String message,
			String rosterId);

	/**
	 * These single-fetch Twitter calls take an account id and the userNameCSV string and return an
	 * int. The getNextSetOf... variants below instead take boxed Integer ids and page numbers and
	 * return nothing.
	 */
	public int getDirectMessage(int accountId, String userNameCSV);

	public int getSentDirectMessage(int accountId, String userNameCSV);
	
	public int getFollowing(int accountId, String userNameCSV);
	
	public int getFollowers(int accountId, String userNameCSV);
	
	public int getMytweets(Integer accountId, String userNameCSV);

	
	public void updateTwitterAccount(int accountId, String userNameCSV,
			String oauthToken, String oauthTokenSecret);

	public void sendDirectMessage(int csvRosterId, RosterValue detailsValue);

	public void getConferenceContacts(int csvRosterId, String message);

	public void sendLocation(int accountId, String userNameCSV, byte locationStatePublished);

	public void processLocationRequestReceived(int accountId, int requestId,String userNameCSV, byte locationStatePublished);

	public void sendConferenceType1(int csvRosterId, String message,
			String rosterId,int conferenceType);

	public void getLatestTweetsPeriodically(int accountId);
	
	public void getNextSetOfLatestTweets(Integer accountId, Integer pageNo);

	public int getMentions(int accountId, String userNameCSV);
	
	public void refreshFollowingFollowers(int accountId,int accountType);

	public void getNextSetOfMentions(Integer accountId , Integer pageNo);
	
	public void getNextSetOfFollowers(Integer accountId);

	public void getNextSetOfFollowing(Integer accountId);

	public void deleteDirectMessage(int accountId, long statusId);

	public void addMyTweet(int accountId, String userNameCSV);

	public void updateMyTweet(int accountId, long statusId, String statusMessage);

	public void deleteMyTweet(int accountId, long statusId);

	public void getNextSetOfMyTweets(Integer accountId, Integer pageNo);

	public void markTweetFavorite(int accountId, long statusId);

	public void unmarkTweetFavorite(int accountId, long statusId);

	public int getFavoriteTweets(int accountId, String userNameCSV);

	public void getNextSetOfDirectMessages(Integer accountId, Integer pageNo);
	
	public void getNextSetOfSentDirectMessages(Integer accountId, Integer pageNo);

	public void getNextSetOfFavoriteTweets(Integer accountId, Integer pageNo);
	
	public String getProfileImage(Integer accountId);
	
	public void blockFollower(Integer accountId,String userNameCSV);

	/**
	 * Both MSN calls take the userNameCSV string and return the change time as a String, not as a
	 * parsed date.
	 */
	public String getLastRosterChangeTimeForMSN(String userNameCSV);

	public String getLastMemberShipChangeTimeForMSN(String userNameCSV);
	
	/**
	 * Untyped get/set pair: the value is held as Object, so callers must cast it back to the type
	 * they stored.
	 */
	public Object getValueForChat();

	public void setValueForChat(Object value);
	
	public void resetShowcontacts();

	public boolean getShowcontacts();
}
