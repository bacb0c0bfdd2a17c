/*
 * Declares operations for account login state, roster and conference rows passed in as
 * ContentValues, and incoming one-to-one and conference messages. It also covers Twitter tokens,
 * counts and tweets, MSN buddy lists, and user-facing toasts and dialogs. Results come back as
 * ids, RosterValue objects, strings or collections.
 */
package com.raltelin.androidim.freelite.controller;

import android.content.ContentValues;

import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public interface IMServiceCallback {

	public void setLoginState(int accountId, String lastLoginStatus);

	public void userLogout(int protocol, String userName,String statusMessage);
	
	public int addRoster(ContentValues values);

	/**
	 * Batch overload of addRoster: it takes a list of rows and returns a String-to-Integer map
	 * instead of the single int returned for one row.
	 */
	public HashMap<String,Integer> addRoster(ArrayList<ContentValues> values);
	
	public void removeFromActiveConference(String aCTIVERosterId);

	public void addActiveConference(ArrayList<ContentValues> values, int csvRosterId);

	public void updateActiveConference(ContentValues values, String aCTIVERosterId);
	
    public void messageReceived(int accountId, ContentValues message, int accountImage);
	
	public void conferenceMessageReceived(ContentValues message, int accountImage);
	
	public int removeContact(int rosterId);

	public void deleteRosterForAccount(String account, int protocol);
	
	public void deleteRosterforMSN(String userName);

	public void updateRoster(int accountId, ContentValues values);

	public RosterValue getBuddyDetails(int rosterId);

	public String getSubscriptionType(int rosterId);
	
	/**
	 * Returns the presence state packed into a byte, looked up by user name rather than by account
	 * id.
	 */
	public byte getPresenceStateOfTwitterAccount(String userName);

	public int getTweetWithSameTweetId(long tweetId);

	public String getTwitterOauthToken(int accountId,String userName, int accountType);

	public String getTwitterOauthTokenSecret(int accountId,String userName, int accountType);

	public void insertTweets(ContentValues values);

	public String getTwitterAccountInfofromDB(int accountId,String userName, int accountType, String tweetColumn);

	public void deleteTweetsForAccount(String account);

	public void contactDeclinedAddRequest(int rosterId);

	public int getFollowersCount(String userName);

	public int getFollowingCount(String userName);

	public void deleteDuplicateTwitterAccount(int accountId, String userName);

	public void removeDuplicateFavoriteTweet(long statusId);

	/**
	 * Reports that a request has finished, giving its int id together with an error message
	 * string.
	 */
	public void notifyTwitterRequestComplete(int requestId, String errorMessage);

	public String getBuddyGroup(String account, String buddyName, int protocol);

	public String getBuddyAlias(String account, String buddyName, int protocol);
	
	public ArrayList<String> getActiveConferenceContacts(String userName, String rosterId);

	public Hashtable<String,ArrayList<String>> getBuddyInfoForMSN(String userName);

	public void setPresenceOfflineforMSN(String userName);

	public Hashtable<String, String> getBuddyListForMSN(String userName);

	public String getContactGroup(int rosterId);
	
	public void showToast(String errorMessage);

	/**
	 * Unlike showToast, which takes message text, showDialog takes a message id plus the account
	 * id it concerns.
	 */
	public void showDialog(int errorMessageId, int accountId);
}
