/*
 * Wraps the Google Analytics tracker behind static methods, plus string constants for page paths
 * and for event category, action and label names. The public isDevMode switch gates every call
 * that starts, reports to or stops the tracker. It starts true, so nothing is sent until it is set
 * to false. setContext should run after that switch, because it is the only place that starts the
 * tracker. The track methods fetch the shared instance on their own and dispatch each hit at once.
 */
package com.raltelin.androidim.freelite.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class MunduAnalytics {

	public static Context context;
	public static GoogleAnalyticsTracker tracker;
	
	/**
	 * Public and not final, so other code can change it at runtime. A change made after setContext
	 * does not start the tracker.
	 */
	public static boolean isDevMode = true;
	
	public static final String PAGE_GETJAR = "/GetJar";
	public static final String PAGE_MARKET = "/Market";
	public static final String PAGE_RETAIL = "/Retail";
	
	public static final String CATEGORY_MUNDUIM = "munduIM";
	
	public static final String CATEGORY_LOGIN = "Login";
	public static final String CATEGORY_BUDDYLIST = "BuddyList";
	public static final String CATEGORY_VIEWOPTION = "ViewOption";
	public static final String CATEGORY_ACCOUNT = "Account";
	public static final String CATEGORY_TWITTER = "Twitter";
	
	public static final String ACTION_LOGIN = "Login";
	public static final String ACTION_PRESENCE = "Presence";
	public static final String ACTION_QUICKTEXT = "QuickText";
	public static final String ACTION_MARKET = "Market";
	public static final String ACTION_GETJAR = "GetJar";
	public static final String ACTION_RETAIL = "Retail";
	public static final String ACTION_CONFERENCE = "Conference";
	public static final String ACTION_BUDDY_ADD = "BuddyAdd";
	public static final String ACTION_BUDDY_EDIT = "BuddyEdit";
	public static final String ACTION_BUDDY_LOCATION = "BuddyLocation";
	public static final String ACTION_BUDDY_INFO = "BuddyInfo";
	public static final String ACTION_FILETRANSFER = "FileTransfer";
	public static final String ACTION_MESSAGE = "Message";
	public static final String ACTION_SHOW_BUDDIES = "ShowBuddies";
	public static final String ACTION_MSG_ARCHIVE = "MsgArchive";
	public static final String ACTION_VIEW_SETTING = "ViewSettings";
	public static final String ACTION_LICENSE_ACTIVATED = "LicenseActivated";
	public static final String ACTION_LICENSE_MIGRATED = "LicenseMigrated";
	
	// FOR TWITTER	
	public static final String ACTION_TWITTER_REMOVE_FROM_FAVORITE = "RemoveFromFavorite";
	public static final String ACTION_TWITTER_SEND_DIRECT_MESSAGE = "SendDirectMessages";
	public static final String ACTION_TWITTER_MENTIONS = "Mentions";
	public static final String ACTION_TWITTER_FOLLOWER = "Follower";
	public static final String ACTION_TWITTER_FOLLOWING = "Following";
	public static final String ACTION_TWITTER_REFRESHTWEETS = "RefreshTweets";
	public static final String ACTION_TWITTER_REFRESHFOLLOWING = "RefreshFollowing";
	public static final String ACTION_TWITTER_REFRESHFOLLOWERS = "RefreshFollowers";
	public static final String ACTION_TWITTER_MARK_FAVORITE = "MarkFavorite";
	public static final String ACTION_TWITTER_REPLY = "Reply";
	public static final String ACTION_TWITTER_RETWEET = "ReTweet";
	public static final String ACTION_TWITTER_FAVORITES = "Favorites";
	public static final String ACTION_TWITTER_MORETWEETS = "MoreTweets";
	public static final String ACTION_TWITTER_MYTWEETS = "MyTweets";
	public static final String ACTION_TWITTER_DIRECT_MESSAGE_INBOX = "DirectMessageInbox";
	public static final String ACTION_TWITTER_DIRECT_MESSAGE_SENT = "DirectMessageSent";
	
			
	public static final String LABEL_CAMERA = "Camera";
	public static final String LABEL_SDCARD = "SDCard";
	public static final String LABEL_BUDDY_POUNCE = "BuddyPounce";
	public static final String LABEL_BUDDY_POUNCE_REMOVED = "BuddyPounceRemoved";	
	public static final String LABEL_BUDDY_BLOCK = "BuddyBlock";
	public static final String LABEL_BUDDY_UNBLOCK = "BuddyUnBlock";
	
	/**
	 * Keeps the context even in dev mode, but starts the tracker only when isDevMode is false.
	 */
	public static void setContext(Context argContext){
		context = argContext;
				if(!isDevMode)
				{
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", context);
				}
	}

	public static void trackPageView(String argPage){

		// The shared instance is fetched even in dev mode, yet it is used only when isDevMode is
		// false.
		if( tracker == null)
			tracker = GoogleAnalyticsTracker.getInstance();
		if( !isDevMode ) {
		if( tracker!= null){
			tracker.trackPageView(argPage);
			// dispatch sends queued hits right away instead of leaving them for a later batch.
			tracker.dispatch();
		}
		}
	}
	
	public static void trackEvent(String argCategory, String argAction, String argLabel, int argValue){
		
		if( tracker == null)
			tracker = GoogleAnalyticsTracker.getInstance();
		
		if( !isDevMode ) {
		if( tracker != null){
			// Each event is sent and dispatched at once, like page views.
			tracker.trackEvent(argCategory, argAction, argLabel, 1);
			tracker.dispatch();
		}
		}
	}
	
	/**
	 * Stops the tracker only outside dev mode, since in dev mode it may never have been started.
	 */
	public static void stop(){
		if( !isDevMode ){
			if( tracker != null)
				tracker.stop();
		}
	}
}
