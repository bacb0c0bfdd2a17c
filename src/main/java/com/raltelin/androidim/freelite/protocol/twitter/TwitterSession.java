/*
 * Runs a Twitter account inside the messaging service. A background thread signs in through OAuth
 * with twitter4j's asynchronous client. The inner listener receives every reply, writes tweets,
 * direct messages and people into the local store through the service callback, then signals that
 * a request finished. Request methods set a boolean routing flag before queuing a call, so a
 * listener method shared by several requests (such as the one for friend timelines) can tell which
 * request a reply answers, and it clears that flag when handled. After login, a second thread
 * polls every five minutes for tweets newer than the last seen id until the account goes offline
 * or logout runs.
 */
package com.raltelin.androidim.freelite.protocol.twitter;

import android.content.ContentValues;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceCallback;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NetworkBroadcastReceiver;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.protocol.MunduSession;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.DirectMessage;
import twitter4j.PagableResponseList;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Implements Runnable so startLogin can run login on its own thread; run is the one-shot login
 * entry point, not a repeated task.
 */
public class TwitterSession extends MunduSession implements Runnable {
				
	/**
	 * Created in login and used by every request method, so any request made before login reaches
	 * client setup dereferences null.
	 */
	private AsyncTwitter twitterAsync;

	public String	userID;
	public String	myName ; 
	/**
	 * Holds the name given at construction until verifiedCredentials replaces it with the
	 * account's screen name; it keys every stored row and every presence lookup.
	 */
	public String	username ="";
	/**
	 * OAuth verifier from the constructor; login replaces it with the stored value when the store
	 * has a non-empty one.
	 */
	private String  twitterPIN ="" ;
	public String	myScreenName= "" ;
		
	/**
	 * Follower and following totals read from the local store before each page request; a nonzero
	 * total together with an empty page is treated as the end of the list.
	 */
	private int 	followersCount;
	private int 	followingCount;
	
	/**
	 * Followers, following and tweet totals come from the profile in verifiedCredentials, while
	 * the favorite, direct message, sent message and mention counts are seeded by the one-entry
	 * requests queued after login.
	 */
	public int   	numOfFollowers ;
	public int   	numOfFollowing ;
	public int   	numOfFavoriteTweets ;
	public int  	numOfMytweets ;	
	public int   	directMessageCount ;
	public int   	sentDirectMessageCount ;		
	public URL  	profileImage ;
	/**
	 * Id of the newest timeline tweet seen so far; refresh asks only for tweets after it and is
	 * skipped while it is null.
	 */
	private Long 	lastTweetsId = null;
	private Thread 	loginThread = null ;
	private Thread 	fetchTweetThread = null;	
	
	/**
	 * Set when login completes and cleared by logout; the refresh thread checks it at the top of
	 * each loop.
	 */
	private boolean isLoggedIn = false ;
	/**
	 * Page 1 with a single entry, shared by the one-entry requests that seed the counts.
	 */
	private Paging singleEntryPaging = new Paging(1,1);
	public int mentionsCount;
	
	/**
	 * Cursors for the next page of people: -1 asks for the first page, and the listener stores
	 * each reply's next cursor, or 0 once an empty page ends the list.
	 */
	private long nextFollowingCursorID = -1;
	private long nextFollowersCursorID = -1;
	
	/**
	 * True when no access token was stored; it picks between the PIN exchange and the stored
	 * token, and decides whether a duplicate account is removed after verification.
	 */
	private boolean loginForFirstTime = false ;
	/**
	 * Routing flags: each request sets its flag before queuing the async call, and the matching
	 * listener method tests them in order and clears the one it served; a reply that arrives with
	 * none of its flags set is ignored.
	 */
	private boolean fromMostRecentTweetsAfterLastTweet = false ;
	private boolean fromGetLatestTweetsByPageNumber = false ;
	private boolean fromGetDirectMessages = false ;
	private boolean fromGetOnlyOneDirectMessage = false ;
	private boolean fromGetSentDirectMessages = false ;
	private boolean fromGetOnlyOneSentDirectMessage = false ;
	private boolean fromGetOnlyOneFavorite = false ;
	private boolean fromGetFavorite = false ;
	private boolean fromGetOnlyOneMention = false ;
	private boolean fromGetMentions = false ;
	/**
	 * Same value as the rowid given to the base constructor; used for stored token and account
	 * lookups.
	 */
	private int accountRowID ;

	private final String oauthConsumerKey;

	private final String oauthConsumerSecret;

	/**
	 * Source label written on rows created locally, read from resources like the consumer key
	 * pair.
	 */
	private final String MY_SOURCE;

	public TwitterSession(int rowid, String argUsername, String argPassword, IMServiceCallback argServiceCallback, byte argPresenceCode, String argStatusMsg) {
		super(rowid, argServiceCallback, argPresenceCode, argStatusMsg);
		
		username = argUsername ;	
		twitterPIN = argPassword ;	
		accountRowID = rowid;
		
		// Needs IMServiceConnection.currentActivity to be set, because all three values are read
		// from its resources.
		MY_SOURCE = IMServiceConnection.currentActivity.getString(R.string.twitter_source);
		oauthConsumerKey = IMServiceConnection.currentActivity.getString(R.string.twitter_oauth_consumer_key);
		oauthConsumerSecret = IMServiceConnection.currentActivity.getString(R.string.twitter_oauth_consumer_secret);
	}
	
	/**
	 * Returns at once; the outcome of login is reported only through
	 * serviceCallback.setLoginState.
	 */
	public void startLogin() {
		loginThread = new Thread(this);	
		loginThread.start();
		
	}

	/**
	 * Catches anything login throws outside its own TwitterException handler and reports it as bad
	 * credentials while the network is up, or as a network failure otherwise.
	 */
	public void run() {
		try {
			login();
		}
		catch(Exception e)
		{
			Log.d("TwitterSession-run()", "EXCEPTION!!!");
			if (NetworkBroadcastReceiver.isNetworkAvailable) {
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD);
			} else {
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
			}		
			e.printStackTrace();
		}
	}
	
	private void login() 
	{		
		// Clear previous tweets
		serviceCallback.deleteTweetsForAccount(username);
		
		// An empty stored token means the OAuth exchange has never completed for this account, so
		// the first-time path runs.
		String twitterAccessToken = serviceCallback.getTwitterOauthToken(accountRowID, username, 7);
		if(twitterAccessToken.length() > 0)
			loginForFirstTime = false;
		else
			loginForFirstTime = true;
		
		AsyncTwitterFactory factory = new AsyncTwitterFactory();
		
		if (loginForFirstTime) {
			//login for first time
			
			Log.d("TwitterSession-login()", "Trying to login into twitter - for First time");
			
			// A PIN kept in the store takes priority over the one passed to the constructor.
			String storedTwitterPIN = serviceCallback.getTwitterAccountInfofromDB(accountRowID, username, 7 ,"password");
			if(storedTwitterPIN.length() > 0)
				twitterPIN = storedTwitterPIN;
			
			// The listener is attached before any request so that every async reply reaches the
			// inner adapter.
			twitterAsync = factory.getInstance();
			twitterAsync.addListener(new TwitterAdapter());
			twitterAsync.setOAuthConsumer(oauthConsumerKey, oauthConsumerSecret);
			
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.AUTHENTICATING);
			
			try {
				AccessToken accessToken;
				
				// The request token is read from shared state in ResourceUtils, so it has to be
				// the one the user authorised when the PIN was issued.
				RequestToken requestToken = ResourceUtils.requestToken;
				// With a PIN, the request token is exchanged for an access token; without one, the
				// no-argument overload is used. Both return the token directly rather than through
				// the listener.
				if(twitterPIN.length() > 0) {
						accessToken = twitterAsync.getOAuthAccessToken(requestToken, twitterPIN);
				} else {
						accessToken = twitterAsync.getOAuthAccessToken();
				}
							
				// Saving the token and secret here is what sends the next login down the
				// stored-token path.
				storeAccessToken(accountRowID, accessToken);
				
			} catch (TwitterException te) {
				
				if(serviceCallback != null) {
					
					// A 401 always counts as bad credentials, and a 400 counts only while the
					// network is up. For example, a 400 while offline, or any other code, is
					// reported as a network failure.
					if((401 == te.getStatusCode()) || ((400 == te.getStatusCode()) && NetworkBroadcastReceiver.isNetworkAvailable)) //invalid Username/Password
						serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD);
					else
						serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
					
					te.printStackTrace();	
					
					Log.d("TwitterSession-login()", "Unable to login, MESSAGE : " + te.getMessage() + " LOCALISED MESSAGE : " + te.getLocalizedMessage()
							+ " STATUS CODE : " + te.getStatusCode());
					LogWriter.info(" TwitterSession-login() UNABLE TO LOGIN "+ te );
				} 
				
				// Returning here skips verification, the initial fetches and the refresh thread.
				return;
			}
		} else {
			//Not login for first time
			
			Log.d("TwitterSession-login()", "Trying to login into twitter - NOT for First time");

			// Network is checked up front only on this path; on the first-time path a missing
			// network shows up as a failed token exchange instead.
			if( !NetworkBroadcastReceiver.isNetworkAvailable ){
				Log.d("TwitterSession-login()", "no network. aborting login");
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
				return;
			}
		
			twitterAsync = factory.getInstance();
			twitterAsync.addListener(new TwitterAdapter());
			
			twitterAsync.setOAuthConsumer(oauthConsumerKey, oauthConsumerSecret);
			
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.AUTHENTICATING);
			
			// Rebuilds the access token from the stored pair, so no user interaction is needed.
			String twitterAceessTokenSecret = serviceCallback.getTwitterOauthTokenSecret(accountRowID, username, 7);
			AccessToken accessToken = new AccessToken(twitterAccessToken, twitterAceessTokenSecret);
			
			twitterAsync.setOAuthAccessToken(accessToken);
		}
		
		// Reached by both paths only after a token is in place on the client.
		loginAfterGettingAccessToken();
	}
	
	/**
	 * Page size is fixed at 20. The reply arrives in gotFriendsTimeline, which stores the tweets
	 * with code 0 and sets lastTweetsId if it is still unset.
	 */
	public void getLatestTweetsByPageNumber(int argPageNo) throws TwitterException {	
		
		Paging latestTweetsPaging = new Paging(argPageNo,20);

		fromGetLatestTweetsByPageNumber = true;
		twitterAsync.getFriendsTimeline(latestTweetsPaging);

	}
	
	/**
	 * The local favorite count changes as soon as the request is queued, not when the server
	 * confirms it; unmarkTweetFavorite does the same in the other direction.
	 */
	public void markTweetFavorite(long tweetId) throws TwitterException {		
			twitterAsync.createFavorite(tweetId);		
			numOfFavoriteTweets ++ ;
	}
	
	public void unmarkTweetFavorite(long tweetId) throws TwitterException {
			twitterAsync.destroyFavorite(tweetId);		
			numOfFavoriteTweets -- ;			
	}
	
	public void deleteMyTweet(long tweetId) throws TwitterException {
			twitterAsync.destroyStatus(tweetId);						
	}
	
	public void deleteDirectMessage(long tweetId) throws TwitterException {
		long convertedTweetId = tweetId ;
			twitterAsync.destroyDirectMessage(convertedTweetId);						
	}
	
	/**
	 * Uses the one-entry paging; the reply sets directMessageCount only if it is still zero.
	 */
	private void getOnlyOneDirectMessage() {
		fromGetOnlyOneDirectMessage = true;
		twitterAsync.getDirectMessages(singleEntryPaging);
	}
	
	private void getOnlyOneSentDirectMessage() {
		fromGetOnlyOneSentDirectMessage = true;
		twitterAsync.getSentDirectMessages(singleEntryPaging);
	}
	
	/**
	 * Unlike the other one-entry requests, this asks for page 1 of favorites with the default
	 * size, and the reply stores that page's size as the favorite count.
	 */
	private void getOnlyOneFavorite() {
		fromGetOnlyOneFavorite = true;
		twitterAsync.getFavorites(1);
	}
	
	private void getOnlyOneMention() {
		fromGetOnlyOneMention = true;
		twitterAsync.getMentions(singleEntryPaging);
	}
	
	/**
	 * Called by the refresh thread; it does nothing until an initial timeline page has set
	 * lastTweetsId.
	 */
	public void getMostRecentTweetsAfterLastTweet()	{
		
		if(lastTweetsId == null) {
			Log.d("TwitterSession-getLatestTweetsByTweetID()", "tweetlist does not exist.. cannot continue");
			return;
		}

		// The single-argument Paging sets since_id, so only tweets newer than lastTweetsId come
		// back.
		Paging mostRecentAfterLastTweetPaging = new Paging(lastTweetsId.longValue());
		
		Log.d("Twitter Session - latestTweetsRequester","Searching for new tweets sent after Tweet with id--> " + lastTweetsId);
		
		fromMostRecentTweetsAfterLastTweet = true;
		twitterAsync.getFriendsTimeline(mostRecentAfterLastTweetPaging);
	}
	
	/**
	 * Returns the tweet total already known from the profile, not the result of this call, which
	 * lands later in gotUserTimeline and is stored with code 1.
	 */
	public int fetchMyTweets() {
			twitterAsync.getUserTimeline();
			
		return numOfMytweets ;
	}
	
	public void acceptAdd(RosterValue argRosterValue) {
		
	}
	
	public void acceptConferenceRequest(String argConferenceID) {
		
	}
	
	public void addContact(RosterValue argRosterValue) {
		
	}
	
	public void blockContact(RosterValue argRosterValue) {
		
	}
	
	public void closeMessage(String argContact) {
		
	}
	
	public void deleteContact(String argGroup, String argContact, int argNetwork) {
		
	}
	
	public void denyAdd(String argContact, String argReason, int argNetwork) {
		
	}
	
	public void editContact(RosterValue argRosterValue) {
		
	}
	
	public void getConferenceContacts(String argConferenceId) {
		
	}
	
	public void sendAdditionalInvitation(String argConferenceID, String[] argAdditionalContactsInvited) {
		
	}
	
	public String sendConferenceInvitation(String[] argContact) {
		return null;
	}
	
	public void sendConferenceLogoff(String argConferenceID) {
		
	}
	
	public void sendConferenceMessage(String argConferenceID, String argMessage) {
		
	}
	
	public void sendMessage(RosterValue argRosterValue, String argMsg) {
		
	}
	
	public void sendPresence(int argPresenceStatus, String argStrMsg) {
		
	}
	
	public void sendTypingNotification(RosterValue argRosterValue, int argTypingStatus) {
		
	}
	
	public void unBlockContact(String argGroup, String argContact, int argNetwork) {
		
	}
	
	public void sendLocation(String argToContact, byte argBuddyService) {
		
	}
	
	/**
	 * The message is written to the local store with the current time right after the send is
	 * queued, without waiting for it to succeed. contactjid is the recipient, statusmsg the text,
	 * and contactGroup fills imagesrc.
	 */
	public void sendDirectMessage(RosterValue argUser) {
			
		twitterAsync.sendDirectMessage(argUser.contactjid, argUser.statusmsg);
		ContentValues values = new ContentValues();	
		Date date = new Date();
		SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
		String formatedDate = dateformat.format(date);
	    values.put("userid", username);	    
		values.put("buddyname",argUser.contactjid);
		values.put("buddyscreenname",userID);
		values.put("imagesrc",argUser.contactGroup);
		values.put("tweettext",argUser.statusmsg);	
		values.put("source",MY_SOURCE);
		values.put("date",formatedDate);
		// Code 5 is the same code insertDirectMessages uses for both received and sent messages.
		values.put("tweetercode",5);
		serviceCallback.insertTweets(values);
	}
	
	/**
	 * Needs verifiedCredentials to have run first, because the local row is built from
	 * profileImage, myName and myScreenName, which are only assigned there.
	 */
	public void updateStatus(String argText, int argTweetCode) {
		twitterAsync.updateStatus(argText);
	
		ContentValues values = new ContentValues();	
		Date date = new Date();
		SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );
		String formatedDate = dateformat.format(date);
	    values.put("userid", username);
		values.put("buddyname",myName);
		values.put("buddyscreenname",myScreenName);
		values.put("imagesrc",profileImage.toString());
		values.put("tweettext",argText);
		values.put("source",MY_SOURCE);
		values.put("date",formatedDate);
		values.put("tweetercode",argTweetCode);
		
		// Write into database for details page
		serviceCallback.insertTweets(values);
	}
	
	/**
	 * Reads the stored follower total first so the reply handler can tell a finished list from an
	 * empty account. It returns the profile count, not this page, and repeated calls step through
	 * pages via nextFollowersCursorID.
	 */
	public int getFollowers() {
		followersCount = serviceCallback.getFollowersCount(username);
		 	
		twitterAsync.getFollowersStatuses(nextFollowersCursorID);
		return numOfFollowers;
	}
	
	public int getFollowing() {
		followingCount = serviceCallback.getFollowingCount(username);	
		
		twitterAsync.getFriendsStatuses(nextFollowingCursorID);
		
		return numOfFollowing ;		
	}
	
	/**
	 * Starts again from the first page with cursor -1, but leaves the saved cursor alone until the
	 * reply overwrites it.
	 */
	public void refreshFollowing() {
		twitterAsync.getFriendsStatuses(-1L);
	}
	
	public void refreshFollowers() {
		twitterAsync.getFollowersStatuses(-1L);
	}
	
	/**
	 * The reply is handled by gotSentDirectMessages; the returned count is the value seeded at
	 * login.
	 */
	public int getSentDirectMessages(Integer argPageNum) {
		Paging sentDirectMessagePaging = new Paging(argPageNum, 20);

		fromGetSentDirectMessages = true;
		twitterAsync.getSentDirectMessages(sentDirectMessagePaging);
		
		return sentDirectMessageCount;
	}
	
	public int getDirectMessages(Integer argPageNum) {
		Paging directMessagePaging = new Paging(argPageNum, 20);
	
		fromGetDirectMessages = true;
		twitterAsync.getDirectMessages(directMessagePaging);
					
		return directMessageCount ;
	}
	
	/**
	 * getFavorites takes a page number directly, so no Paging object is built.
	 */
	public int getFavoriteTweets(Integer argPageNum) {		
		fromGetFavorite = true;
		twitterAsync.getFavorites(argPageNum);
		
		return numOfFavoriteTweets ;
	}	
	
	/**
	 * No routing flag is needed, because gotUserTimeline serves only user-timeline replies; this
	 * method and fetchMyTweets share that handler.
	 */
	public int getMyTweets(Integer argPageNum ) {
		Paging myTweetsPaging = new Paging(argPageNum, 20);			
		
		twitterAsync.getUserTimeline(myTweetsPaging);
			
		return numOfMytweets ;
	}
	
	public int getMentions(Integer argPageNum) {
		Paging mentionsPaging = new Paging(argPageNum, 20);
		
		fromGetMentions = true;
		twitterAsync.getMentions(mentionsPaging);
		return mentionsCount;
	}
	
	/**
	 * Converts each status into a row keyed by this account's username and formats its creation
	 * time as yyyy-MM-dd HH:mm:ss.
	 */
	public void insertTweets(List<Status> tweetList, int argTweeterCode){
	
		for (int i = 0; i < tweetList.size(); i++) {
			
			Status status = tweetList.get(i);
		
		    User user = status.getUser();
		    String buddyName = user.getName();
		    String buddyScreeenName = user.getScreenName();
		    String tweetText = status.getText().toString();
		    String source = status.getSource();
		   
		    URL imageUrl = user.getProfileImageURL();
		    Date latestTweetDate= status.getCreatedAt();
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    String tweetDate = sdf.format(latestTweetDate)  ;
		    
		    long twitterId = status.getId();
		    boolean isFavorite = status.isFavorited() ;
		    ContentValues initialValues = new ContentValues();	 
			initialValues.put("userid", username);
			initialValues.put("buddyname",buddyName);
			initialValues.put("buddyscreenname",buddyScreeenName);
			initialValues.put("tweettext",tweetText);
			initialValues.put("source",source);
			initialValues.put("imagesrc",(imageUrl.toString()));
			initialValues.put("date",tweetDate);
			initialValues.put("twitterid",twitterId);
			initialValues.put("tweetercode",argTweeterCode);
			initialValues.put("isfavorite", isFavorite);
			// Counts rows already stored with this tweet id before inserting, to detect a tweet
			// that is present from another list.
			int duplicateTweetCount = serviceCallback.getTweetWithSameTweetId(twitterId);
			
			// 0 = latest tweets, 6 = favorites
			if(argTweeterCode == 0 && isFavorite == true) {
				// Example: a favorited timeline tweet with no stored copy raises
				// numOfFavoriteTweets by one; if a copy exists, the separate favorite row is
				// removed so the timeline row stands in for it.
				if(duplicateTweetCount == 0)
					numOfFavoriteTweets ++;
				else
					serviceCallback.removeDuplicateFavoriteTweet(twitterId);
			}
			
			// In the other direction, a favorite already stored from the timeline is not inserted
			// a second time; every other code inserts even when a copy exists.
			if(argTweeterCode == 6 && duplicateTweetCount > 0) {
				Log.d("TwitterSession-insertTweets()", "Favorite tweet is already present in LatestTweets hence not separately added in favorites");
			} else {
				serviceCallback.insertTweets(initialValues);
			}
	    }
	}
	
	/**
	 * Rows for people carry the user's latest status text, or a single space when there is none,
	 * and the account creation date instead of a tweet date.
	 */
	private void insertFollowerFollowing(List<User> argUser, int argTweeterCode) {
		for (int i = 0; i < argUser.size(); i++) {
			
			User user = argUser.get(i);

			ContentValues values = new ContentValues();
			values.put("userid", username);
			values.put("tweetercode",argTweeterCode);			
			values.put("buddyname",user.getName());
			values.put("buddyscreenname",user.getScreenName());
			values.put("imagesrc",(user.getProfileImageURL()).toString());
			values.put("twitterid",user.getId());
			String statusText = null;
			if(user.getStatus()!= null) {
				statusText = user.getStatus().getText();				
			} else { 
				statusText = " ";
			}
			values.put("tweettext", statusText);
			
			SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = dateformat1.format(user.getCreatedAt());
			
			values.put("date",date);
			serviceCallback.insertTweets(values);			
		}
	}
	
	/**
	 * isSent chooses whose name and image are stored: the recipient's for sent messages, the
	 * sender's for received ones. buddyscreenname is the sender's in both cases.
	 */
	private void insertDirectMessages(List<DirectMessage> messagesList, int argTweeterCode, boolean isSent) {
		for (int i = 0; i < messagesList.size(); i++) {
			
			DirectMessage directMessage = messagesList.get(i);

			ContentValues values = new ContentValues();
			values.put("userid", username);
			values.put("tweetercode",argTweeterCode);
			values.put("twitterid",directMessage.getId());
			values.put("buddyscreenname",directMessage.getSenderScreenName());
			
			if(isSent) {
				values.put("buddyname",directMessage.getRecipient().getName());				
				values.put("imagesrc",(directMessage.getRecipient().getProfileImageURL()).toString());
			} else {
				values.put("buddyname",directMessage.getSender().getName());				
				values.put("imagesrc",(directMessage.getSender().getProfileImageURL()).toString());
			}
			String messageText = directMessage.getText();
			// Null or blank text becomes a single space, so the stored text is never empty.
			if(messageText == null || messageText.trim().length() == 0) {
				messageText = " ";
			}
			values.put("tweettext",messageText);
			
			SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = dateformat1.format(directMessage.getCreatedAt());
			
			values.put("date",date);
			serviceCallback.insertTweets(values);
		}
	}
	
	public void denyConferenceRequest(String argConferenceID, String argContacts) {
		
	}
	
	public void blockFollower(String argFollowerScreenName) {
		twitterAsync.createBlock(argFollowerScreenName);
	}
	
	public String getProfileImage() {
		return profileImage.toString();
	}
	
	private void notifyRequestComplete() {
		serviceCallback.notifyTwitterRequestComplete(rowid, username);
	}
	
	/**
	 * verifyCredentials is asynchronous, so the session is marked logged in and available before
	 * the server confirms anything; the profile fields fill in later in verifiedCredentials.
	 */
	public void loginAfterGettingAccessToken() {	
		
		twitterAsync.verifyCredentials();

		isLoggedIn = true;
		Log.d("TwitterSession-login()", "Login success.");
		
		serviceCallback.setLoginState(rowid, ProtocolConstants.PresenceState.AVAILABLE_STR);
		
		LogWriter.info("TwitterSession-login(), Login success");
		
		// fetch latest tweets
		try {
			getLatestTweetsByPageNumber(1);
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		
		//get number of mentions
		getOnlyOneMention();
		
		//get nummber of favorites
		getOnlyOneFavorite();

		//get nummber of direct messages
		getOnlyOneDirectMessage();
		
		//get nummber of sent direct messages
		getOnlyOneSentDirectMessage();
				
		// The refresh thread starts last, after the first timeline page has been queued, because
		// refresh cannot begin until that page sets lastTweetsId.
		fetchTweetThread = new Thread(new LatestTweetThread());
		fetchTweetThread.start();
	}
	
	/**
	 * Passes a null screen name so only the token and secret are saved; verifiedCredentials later
	 * saves the screen name through the same call with null tokens.
	 */
	private void storeAccessToken(int argAccountRowId, AccessToken accessToken)
	{
		IMServiceConnection.getIMService().updateTwitterAccount(argAccountRowId, accessToken.getToken(), accessToken.getTokenSecret(), null);
	}
	
	/**
	 * twitter4j delivers every async reply here on its own dispatch threads, so the fields written
	 * here are also read by the caller's thread and the refresh thread.
	 */
	private class TwitterAdapter extends twitter4j.TwitterAdapter {

		@Override
		public void verifiedCredentials(User user) {
			Log.d("TwitterSession.login()- ", " Inside verifiedCredintials");
			
			super.verifiedCredentials(user);
			
			myName = user.getName();
			// From here on, username is the screen name, and later store lookups use it.
			username = user.getScreenName();
			userID = user.getScreenName();
			myScreenName = user.getScreenName();
			numOfFollowers = user.getFollowersCount();
			numOfFollowing = user.getFriendsCount();
			numOfMytweets = user.getStatusesCount();
			profileImage = user.getProfileImageURL();
			
			// Only a duplicate found on first login shows the dialog, removes this account row and
			// logs out; a duplicate on a later login is left as it is.
			Boolean isAccountAlreadyExist = IMServiceConnection.getIMService().checkForDuplicateAccount(username, 7);
			if(!isAccountAlreadyExist) {
				IMServiceConnection.getIMService().updateTwitterAccount(accountRowID, null, null, userID);
			} else if(loginForFirstTime) {
				serviceCallback.showDialog(R.string.account_exist_dialog_title,R.string.account_exist_dialog_msg);
				serviceCallback.deleteDuplicateTwitterAccount(accountRowID, username);
				Log.d("TwitterSession-loginAfterGettingAccessToken()", "Twitter Account already exist, Deleted duplicate account");
				logout(ProtocolConstants.PresenceState.OFFLINE_STR);
			}
		}

		@Override
		public void gotFriendsTimeline(ResponseList<Status> statuses) {
			if(fromGetLatestTweetsByPageNumber){
				Log.d("TwitterSession.login()- ", " Inside gotFriendsTimeline - fromGetLatestTweetsByPageNumber");
				
				// Replies are dropped while the account is offline (presence 0 or 127), but the
				// flag is still cleared below.
				byte presenceState = serviceCallback.getPresenceStateOfTwitterAccount(username);
				if(presenceState != 0 && presenceState != 127){
					super.gotFriendsTimeline(statuses);
					
					// set the last tweet id. this is needed to remember where to start getting tweets from
					// when refresh is done
					if (null == lastTweetsId && statuses.size() > 0) {
						// Only the first page sets the refresh point; later pages hold older
						// tweets and must not move it.
						lastTweetsId = statuses.get(0).getId();
					}
					
					insertTweets(statuses, 0);
					notifyRequestComplete();
				}
				fromGetLatestTweetsByPageNumber = false;
			}
			else if(fromMostRecentTweetsAfterLastTweet){
				Log.d("TwitterSession.login()- ", " Inside gotFriendsTimeline - fromMostRecentTweetsAfterLastTweet");
				
				byte presenceState = serviceCallback.getPresenceStateOfTwitterAccount(username);
				if(presenceState != 0 && presenceState != 127){
					
					int newTweetsCount = statuses.size();
					String newTweetText;
					String newTweetSender;
					
					if(newTweetsCount > 0){
						newTweetText = statuses.get(0).getText();
						newTweetSender = statuses.get(0).getUser().getScreenName();
						
						int argRowid = accountRowID;
						String rowidStr = String.valueOf(argRowid) + "TWEET" ;
						
						Log.d("Twitter Session - latestTweetsRequester","Got ( " + newTweetsCount + " )new Tweets");
						
						// Notifies only for tweets by others, using the newest tweet and the total
						// count; for example, three new tweets show the newest text with a count
						// of 3. When the newest tweet is the user's own, its server id is written
						// to the locally stored copy instead.
						if( !username.equals(newTweetSender)) {
							try {
								MunduIMNotificationManager.notifyReceivedTweet(newTweetText, newTweetSender, username, rowidStr, argRowid, newTweetsCount);
							} catch (NotificationManagerInitException e) {
								e.printStackTrace();
							}
						} else {
							Log.d("TwitterSession -getMostRecentTweetsAfterLastTweet()", "Adding TwitterID of newly added tweet into DB");
							IMServiceConnection.getIMService().updateMyTweet(rowid, statuses.get(0).getId(), newTweetText);
						}
						
						Log.d("TwitterSession-getLatestTweetsByTweetID()", "BEFORE REFRESH last tweet id : " + lastTweetsId);
						Log.d("Twitter Session - latestTweetsRequester","Got ( " + newTweetsCount + " )new Tweets");
						
						// Use the first tweet as the last tweetId to be used for a refresh
						lastTweetsId = statuses.get(0).getId();
						
						Log.d("-gotFriendsTimeline()", "AFTER REFRESH last tweet id : " + lastTweetsId);
						
						insertTweets(statuses, 0);
					}
					// Completion is signalled even when nothing new arrived, but not while the
					// account is offline.
					notifyRequestComplete();
				}
				fromMostRecentTweetsAfterLastTweet = false;
			}
		}

		@Override
		public void gotDirectMessages(ResponseList<DirectMessage> messagesList) {
			
			if(fromGetOnlyOneDirectMessage){
				Log.d("TwitterSession.login()- ", " Inside gotDirectMessages - fromGetOnlyOneDirectMessage");
				
				// Seeds the count only once; later one-entry replies never overwrite a nonzero
				// count.
				if(directMessageCount == 0) {
					byte presenceState = serviceCallback.getPresenceStateOfTwitterAccount(username);
					if(presenceState != 0 && presenceState != 127){
						directMessageCount = messagesList.size();
					}
				}
				fromGetOnlyOneDirectMessage = false;				
			}
			else if(fromGetDirectMessages){
				Log.d("TwitterSession.login()- ", " Inside gotDirectMessages - fromGetDirectMessages");
				
				// An empty page after messages were already known means paging ran past the end,
				// so a toast is shown. With a zero count, the empty page simply inserts nothing.
				if(messagesList.size() == 0 && directMessageCount != 0) {
					serviceCallback.showToast(IMServiceConnection.currentActivity.getString(R.string.no_more_direct_msg));
				} else {
					insertDirectMessages(messagesList, 5, false);
				}
				notifyRequestComplete();
				fromGetDirectMessages = false;
			}
		}

		@Override
		public void gotSentDirectMessages(ResponseList<DirectMessage> sentMessagesList) {
			if(fromGetOnlyOneSentDirectMessage){
				Log.d("TwitterSession.login()- ", " Inside gotSentDirectMessages - fromGetOnlyOneSentDirectMessage");
								
				byte presenceState = serviceCallback.getPresenceStateOfTwitterAccount(username);
				if(presenceState != 0 && presenceState != 127){
					// Unlike the received count, this count is overwritten by every one-entry
					// reply while the account is online.
					super.gotSentDirectMessages(sentMessagesList);
					sentDirectMessageCount = sentMessagesList.size();
				}
				fromGetOnlyOneSentDirectMessage = false;	
				
			} else if(fromGetSentDirectMessages){
				Log.d("TwitterSession.login()- ", " Inside gotSentDirectMessages - fromGetSentDirectMessages");
				
				if(sentMessagesList.size() == 0 && sentDirectMessageCount != 0) {
					serviceCallback.showToast(IMServiceConnection.currentActivity.getString(R.string.no_more_sent_direct_msg));
				} else {
					insertDirectMessages(sentMessagesList, 5, true);
				}
				notifyRequestComplete();
				fromGetSentDirectMessages = false;
			}
		}

		@Override
		public void gotFavorites(ResponseList<Status> favoritesList) {
			if(fromGetOnlyOneFavorite) {
				Log.d("TwitterSession.login()- ", " Inside gotFavorites - fromGetOnlyOneFavorite");
				
				byte presenceState = serviceCallback.getPresenceStateOfTwitterAccount(username);
				if(presenceState != 0 && presenceState != 127){
					super.gotFavorites(favoritesList);
					numOfFavoriteTweets = favoritesList.size();
				}
				
				fromGetOnlyOneFavorite = false;
			}
			else if(fromGetFavorite){
				Log.d("TwitterSession.login()- ", " Inside gotFavorites - fromGetFavorite");
				
				if(favoritesList.size() == 0 && numOfFavoriteTweets != 0) {
					serviceCallback.showToast(IMServiceConnection.currentActivity.getString(R.string.no_more_favorites));
				} else {
					insertTweets(favoritesList, 6);
				}
				notifyRequestComplete();
				fromGetFavorite = false;
			}			
		}

		@Override
		public void gotMentions(ResponseList<Status> mentionList) {
			if(fromGetOnlyOneMention) {
				Log.d("TwitterSession.login()- ", " Inside gotMentions - fromGetOnlyOneMention");
								
				byte presenceState = serviceCallback.getPresenceStateOfTwitterAccount(username);
				if(presenceState != 0 && presenceState != 127){
					super.gotMentions(mentionList);
					mentionsCount = mentionList.size();
				}
				
				fromGetOnlyOneMention = false;
			} else if(fromGetMentions){
				Log.d("TwitterSession.login()- ", " Inside gotMentions - fromGetMentions");
				
				// Same end-of-list rule as direct messages; mention pages are stored with code 4.
				if(mentionList.size() == 0 && mentionsCount != 0) {
					serviceCallback.showToast(IMServiceConnection.currentActivity.getString(R.string.no_more_mentions));
				} else {
					insertTweets(mentionList, 4);
				}
				notifyRequestComplete();
				fromGetMentions = false;
			}
		}

		@Override
		public void gotUserTimeline(ResponseList<Status> statuses) {
			Log.d("TwitterSession.login()- ", " Inside gotUserTimeline (my tweets)");
				
			byte presenceState = serviceCallback.getPresenceStateOfTwitterAccount(username);
			// No flag is used here; the presence and network checks alone decide. While offline or
			// without network, no rows are inserted and no completion is signalled.
			if(presenceState == 0 || presenceState == 127){
				Log.d("TwitterSession - fetchMyTweets()","User is no more online so tweets are not inserted in DB");
				
			} else {
				if( NetworkBroadcastReceiver.isNetworkAvailable ) {
					super.gotUserTimeline(statuses);
					if(statuses.size() == 0 && numOfMytweets != 0) {
						serviceCallback.showToast(IMServiceConnection.currentActivity.getString(R.string.no_more_mytweets));
					} else {
						insertTweets(statuses, 1);
					}
					notifyRequestComplete();
				}
			}
		}

		@Override
		public void gotFollowersStatuses(PagableResponseList<User> followersList) {
			Log.d("TwitterSession.login()- ", " Inside gotFollowersStatuses");
			
			// An empty page with a known nonzero total marks the end: the cursor becomes 0 and a
			// toast is shown. Otherwise the page is stored with code 3 and its next cursor is
			// kept.
			if(followersList.size() == 0 && followersCount != 0) {
				nextFollowersCursorID = 0;
				serviceCallback.showToast(IMServiceConnection.currentActivity.getString(R.string.no_more_followers));
			} else {
				super.gotFollowersStatuses(followersList);
				nextFollowersCursorID = followersList.getNextCursor();
				insertFollowerFollowing(followersList, 3);
			}
			notifyRequestComplete();
		}

		@Override
		public void gotFriendsStatuses(PagableResponseList<User> followingList) {
			Log.d("TwitterSession.login()- ", " Inside gotFriendsStatuses");
			
			// Same rule for following, stored with code 2 and tracked through
			// nextFollowingCursorID.
			if(followingList.size() == 0 && followingCount != 0) {
				nextFollowingCursorID = 0;
				serviceCallback.showToast(IMServiceConnection.currentActivity.getString(R.string.no_more_following));
			} else {
				super.gotFriendsStatuses(followingList);
				nextFollowingCursorID = followingList.getNextCursor();
				insertFollowerFollowing(followingList, 2);
			}
			notifyRequestComplete();
		}

		/**
		 * This handler and the two below only log, because the local rows were already written
		 * when the requests were queued.
		 */
		@Override
		public void sentDirectMessage(DirectMessage message) {
			Log.d("TwitterSession.login()- ", " Inside sentDirectMessage");
			
			super.sentDirectMessage(message);
		}

		@Override
		public void updatedStatus(Status statuses) {
			Log.d("TwitterSession.login()- ", " Inside updatedStatus");
			
			super.updatedStatus(statuses);
		}

		@Override
		public void createdBlock(User user) {
			Log.d("TwitterSession.login()- ", " Inside createdBlock");
			
			super.createdBlock(user);
		}

		/**
		 * Failures are only logged, so any routing flag set by the failed request stays set and no
		 * completion is signalled; the next reply of that kind is then routed as if it answered
		 * that request.
		 */
		@Override
		public void onException(TwitterException e, TwitterMethod method) {
			Log.d("TwitterSession-onException- Exception ", " Inside onException");
			
			e.printStackTrace();
			Log.d("TwitterSession-onException- Exception ", "getMessage: " + e.getMessage());
			LogWriter.info("TwitterSession-onException- Exception, getMessage: " + e.getMessage());
		}
	}
	
	/**
	 * Polls every 300000 ms (five minutes) while the account is online and the session is logged
	 * in, and stops at the first offline reading.
	 */
	class LatestTweetThread implements Runnable {
	
		boolean condition = true;
		
		public void run() {
			try {
				// isLoggedIn is read only here, so after logout the loop ends once the current
				// sleep finishes.
				while (condition && isLoggedIn) {
					byte presenceState = serviceCallback.getPresenceStateOfTwitterAccount(username);
					// 0 and 127: the account is offline
					if(presenceState == 0 || presenceState == 127){
						condition = false;
						Log.d("TwitterSession - LatestTweetThread","Twitter account is offline so auto refresh is stoped");
						
					} else {
						condition = true;
						Log.d("TwitterSession - LatestTweetThread","Twitter account is online so doing auto refresh");
						// Without network the poll is skipped, but the thread keeps sleeping and
						// looping.
						if(NetworkBroadcastReceiver.isNetworkAvailable){
							getMostRecentTweetsAfterLastTweet();
						}
						Thread.sleep(300000);
					}
				}
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the thread, and refresh does not resume until
				// the next login starts a new one.
				Log.d("LatestTweetThread-run()", "Unable to get tweets!!");
				LogWriter.info("LatestTweetThread-run(), Unable to get tweets!!" + e);
				e.printStackTrace();
			}
		}
	}	

	/**
	 * Shuts the client down first, ignoring any failure, then clears isLoggedIn so the refresh
	 * thread stops, and reports argLoginState through the callback.
	 */
	public void logout(String argLoginState) {
		
		try{
			twitterAsync.shutdown();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		isLoggedIn = false;
		
		Log.d("TwitterSession-logout()", "Trying to logout");
		serviceCallback.setLoginState(rowid, argLoginState);
	}

}
