/*
 * Collects the numeric codes and strings shared by the protocol layer: codes for typing, logout
 * and contact actions; codes for presence, chat, conference and login states; service ids; Twitter
 * view modes; and server host names. Many string fields are read from Android resources through
 * MunduIMContentProvider.applicationContext. Interface fields with non-literal values are
 * initialised when their interface is first used, so that context must already be set before such
 * a field is read, or initialisation fails. The resulting texts are fixed from then on and do not
 * follow a later locale change.
 */
package com.raltelin.androidim.freelite.protocol;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.MunduIMContentProvider;

public interface ProtocolConstants {

	public static final String COLON = ":";

	public static final String HYPHEN = "-";
	
	/**
	 * A complete, fixed XML document with no placeholders: type is 'get' and the body is an empty
	 * loc element.
	 */
	public static final String BUDDY_LOCATION = "<mundu ver='1.0' deviceid='1.0' type='get'><loc/></mundu>";

	public static final byte CONTACT_TYPING = 1;

	public static final byte CONTACT_NOT_TYPING = 0;

	public static final byte USER_LOGGEDOUT_NORMAL = 0;

	public static final byte USER_LOGGEDOUT_ERROR = 1;

	public static final byte CONTACT_BLOCK = 1;

	public static final byte CONTACT_UNBLOCK = 2;

	/**
	 * Contact-action codes share one byte range: 0 delete, 1 block, 2 unblock, 3 add sent, 4 edit,
	 * 5 add received, 6 delete received. Any new action needs an unused value.
	 */
	public static final byte CONTACT_DELETE = 0;

	public static final byte CONTACT_ADD_SEND = 3;

	public static final byte CONTACT_EDIT = 4;

	public static final byte CONTACT_ADD_RECIVED = 5;

	public static final byte CONTACT_DELETE_RECEIVED = 6;

	public static final byte CONNECT_ON_STARTUP_TRUE = 1;

	public static final byte CONNECT_ON_STARTUP_FALSE = 0;

	/**
	 * Each conference text starts with a space, so it can be appended directly after another
	 * string, e.g. a name followed by CONFERENCE_JOINED_MSG.
	 */
	public static final String CONFERENCE_JOINED_MSG = " "
			+ MunduIMContentProvider.applicationContext.getString(R.string.str_conference_joined_message);

	public static final String CONFERENCE_LEFT_MSG = " "
			+ MunduIMContentProvider.applicationContext.getString(R.string.str_conference_left_message);

	public static final String CONFERENCE_DENIED_MSG = " "
			+ MunduIMContentProvider.applicationContext.getString(R.string.str_conference_denied_message);
	
	public static final String GTALK_DOMAIN = "gmail.com";
	
	public static final String GTALK_SERVER = "talk.google.com";
	
	public static final String FACEBOOK_SERVER = "chat.facebook.com";
	
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	public static final String FACEBOOK_APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";
	
	public static final String FACEBOOK_API_KEY = "YOUR_FACEBOOK_API_KEY";

	/**
	 * The online states run from 1 to 5, while OFFLINE uses 127, the largest byte value. The *_STR
	 * labels are resolved from resources when this nested interface is first initialised.
	 */
	interface PresenceState {
		byte AVAILABLE = 1;

		byte BUSY = 2;

		byte AWAY = 3;

		byte CUSTOM = 4;

		byte INVISIBLE = 5;
		
		byte OFFLINE = 127;
		
		String AVAILABLE_STR = MunduIMContentProvider.applicationContext.getString(R.string.str_available);

		String BUSY_STR = MunduIMContentProvider.applicationContext.getString(R.string.str_busy);

		String AWAY_STR = MunduIMContentProvider.applicationContext.getString(R.string.str_away);

		String CUSTOM_STR = MunduIMContentProvider.applicationContext.getString(R.string.str_custom);

		String INVISIBLE_STR = MunduIMContentProvider.applicationContext.getString(R.string.str_invisible);
		
		String OFFLINE_STR = MunduIMContentProvider.applicationContext.getString(R.string.str_offline);

		String ONLINE_FROM_MUNDUIM = MunduIMContentProvider.applicationContext.getString(R.string.str_online_from_munduim);
	}

	interface ChatState {
		/**
		 * Here the "not in" state is 127, whereas ConferenceState uses 0 for its "not in" state. A
		 * zero byte therefore means different things in the two groups.
		 */
		byte NOT_IN_CHAT = 127;

		byte MSG_NOT_READ = 1;

		byte IN_CHAT = 2;

	}

	interface ConferenceState {

		byte NOT_IN_CONFERENCE = 0;

		byte INVITED = 1;

		byte IN_CONFERENCE = 2;

	}

	/**
	 * No login state has the value 2; the codes go from NETWORK_FAILURE 1 to CONNECTING 3.
	 */
	interface LoginState {
		byte NORMAL = 0;

		byte NETWORK_FAILURE = 1;

		byte CONNECTING = 3;

		byte AUTHENTICATING = 4;

		byte RETRIEVING_ROSTER = 5;

		byte XMPP_CONNECTION_FAILURE = 6;

		byte INVALID_USERNAME_PASSWORD = 7;

	}

	/**
	 * These messages are not indexed by LoginState codes; a code is paired with its text only by
	 * matching names. Several texts, such as DOMAIN_NAME_MISSING and
	 * LOGGED_IN_FROM_ANOTHER_SERVICE, have no matching code.
	 */
	interface LoginStateString {
		String CONNECTING = MunduIMContentProvider.applicationContext.getString(R.string.str_connecting);

		String AUTHENTICATING = MunduIMContentProvider.applicationContext.getString(R.string.str_authenticating);

		String RETRIEVING_ROSTER = MunduIMContentProvider.applicationContext.getString(R.string.str_retrieving_roster);

		String INVALID_USERNAME_PASSWORD = MunduIMContentProvider.applicationContext
				.getString(R.string.str_invalid_username_password);

		String CONNECTION_FAILURE_CHECK_ACCOUNTS_SETTING = MunduIMContentProvider.applicationContext
				.getString(R.string.str_connection_failure);

		String XMPP_CONNECTION_FAILURE = MunduIMContentProvider.applicationContext
				.getString(R.string.str_xmpp_connection_failure);

		String NETWORK_FAILURE = MunduIMContentProvider.applicationContext.getString(R.string.str_network_failure);

		String LOGGED_IN_FROM_ANOTHER_SERVICE = MunduIMContentProvider.applicationContext
				.getString(R.string.str_logged_in_from_another_service);

		String DOMAIN_NAME_OR_SERVER_MISSING = MunduIMContentProvider.applicationContext
				.getString(R.string.str_domain_name_or_server_missing);

		String DOMAIN_NAME_MISSING = MunduIMContentProvider.applicationContext
				.getString(R.string.str_domain_name_missing);

	}

	/**
	 * These tags are strings, so they must be compared with equals rather than ==.
	 */
	interface PendingNotificationType {
		String CHATIM = "CHATIM";

		String CONFIM = "CONFIM";

		String CONFINV = "CONFINV";

		String ADDCONTACT = "ADDCONTACT";
	}

	/**
	 * Service ids run from 1 to 8; no service uses 0, so a zero id matches none of them.
	 */
	interface Services {
		byte YAHOO = 1;

		byte MSN = 2;

		byte GTALK = 3;

		byte XMPP = 4;

		byte AIM = 5;

		byte ICQ = 6;
		
		byte TWITTER = 7;
		
		byte FACEBOOK = 8;

	}

	interface BuddyPounce {
		int DISABLE = 0;

		int FIRE_POUNCE = 1;

		int POUNCE_FIRED = 2;
	}

	interface ActiveConferenceState {
		byte INVITER = 1;

		byte JOINED = 2;

		byte INVITEE = 3;
	}
	
	/**
	 * Mixes per-service fallback group names with chat-screen texts. All of them are resolved from
	 * resources on first use of this interface.
	 */
	interface DefaultGroupsMessages {
		String MSN = MunduIMContentProvider.applicationContext.getString(R.string.msn_others);
		String YAHOO = MunduIMContentProvider.applicationContext.getString(R.string.yahoo_others);
		String GTALK = MunduIMContentProvider.applicationContext.getString(R.string.gtalk_others);
		String XMPP = MunduIMContentProvider.applicationContext.getString(R.string.xmpp_others);
		String AIM = MunduIMContentProvider.applicationContext.getString(R.string.aim_others);
		String ICQ = MunduIMContentProvider.applicationContext.getString(R.string.icq_others);
		String FACEBOOK = MunduIMContentProvider.applicationContext.getString(R.string.facebook_others);
		String TWITTER = MunduIMContentProvider.applicationContext.getString(R.string.twitter_others);
		String CHAT_SCREEN_USERNAME = MunduIMContentProvider.applicationContext.getString(R.string.chat_username);
		String MSN_LEFT_THE_CONVERSATION = MunduIMContentProvider.applicationContext.getString(R.string.msn_left_the_chat);
		String MSN_JOINED_THE_CONVERSATION = MunduIMContentProvider.applicationContext.getString(R.string.msn_joined_the_chat);	
	}
	
	/**
	 * Twitter view codes 0 to 6 continue into TwitterDirectMessages codes 7 and 8, so the two sets
	 * never overlap.
	 */
	interface Twitter {
		int LATEST_TWEETS = 0;
		int MY_TWEETS = 1;
		int FOLLOWING = 2;
		int FOLLOWER = 3;
		int MENTIONS = 4;
		int DIRECT_MESSAGES = 5;
		int FAVORITES_TWEETS = 6;
	}
	
	interface TwitterDirectMessages {
		int DIRECT_MESSAGES_INBOX = 7;
		int DIRECT_MESSAGES_SENT = 8;
	}
	
	interface TwitterFavoriteTweets {
		int FAVORITE_FALSE = 0;
		int FAVORITE_TRUE = 1;
	}
	
	interface MyTweetMode {
		int MYTWEET = 0;
		int REPLY = 1;
		int RETWEET = 2;
		int DIRECT_MESSAGE = 3;		
	}
	
	interface SubscriptionState {
		int NONE = 0;
		int PENDING_IN = 1;
		int PENDING_OUT = 2;
		/**
		 * BOTH is 127 rather than 3, which leaves a gap after PENDING_OUT 2.
		 */
		int BOTH = 127;		
	}
	
}
