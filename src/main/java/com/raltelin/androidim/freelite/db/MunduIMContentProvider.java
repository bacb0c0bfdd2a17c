/*
 * Stores the messaging client's data in SQLite and serves it through content-provider URIs:
 * accounts, roster, chat and conference messages, quick texts, license rows, notifications, buddy
 * pounces and tweets. A static UriMatcher turns each URI into a code. query, insert, update,
 * delete and getType switch on that code to pick a table, and the "/#" forms limit the action to
 * one _id. Roster updates are queued and written later in one transaction by a Handler. License
 * values go through encript on write and decrypt on read via MyCursor. Account logout or relogin
 * updates also clear related roster, conference and tweet data.
 */
package com.raltelin.androidim.freelite.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Base64;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Every entry point gets its database from mOpenHelper. Only update is synchronized, and it shares
 * that monitor with the Handler that flushes the roster queue.
 */
public class MunduIMContentProvider extends ContentProvider
{

	private static final String TAG = "MunduIMContentProvider";

	/**
	 * onCreate reads the testdb string resource to choose between this file, opened by
	 * DBHelperTest, and DATABASE_NAME, opened by DBHelper.
	 */
	private static final String DATABASE_NAME_TEST = "munduandroiddbtest.db";

	private static final String DATABASE_NAME = "munduandroiddb.db";

	/**
	 * Both helpers share this version. Raising it makes SQLiteOpenHelper call onUpgrade on the
	 * next open, and DBHelper.onUpgrade branches on it as newVersion.
	 */
	private static final int DATABASE_VERSION = 5;

	/**
	 * Each table name is also the URI path the static block registers, so renaming one changes the
	 * paths the matcher accepts.
	 */
	public static final String ACCOUNTS_TABLE_NAME = "accounts";

	public static final String ROSTER_TABLE_NAME = "roster";

	private static final String MESSAGE_TABLE_NAME = "message";

	private static final String CONFERENCE_MESSAGE_TABLE_NAME = "conferencemessage";

	private static final String ACTIVE_CONFERENCE_TABLE_NAME = "activeconference";

	private static final String STATUS_TABLE_NAME = "status";

	private static final String QUICKTEXT_TABLE_NAME = "quicktext";

	private static final String LICENSE_TABLE_NAME = "license";

	private static final String NOTIFICATIONS_TABLE_NAME = "notifications";

	public static final String BUDDY_POUNCE_TABLE_NAME = "buddypounce";

	public static final String TWEETS_TABLE_NAME = "tweets";

	/**
	 * Maps a URI under DataProvider.AUTHORITY to one of the int codes below. An unmatched URI
	 * gives UriMatcher.NO_MATCH and reaches the default branch of each switch.
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * The codes only need to be distinct; LICENSE is 13 and CUSTOMQUERY is 12, so their order
	 * means nothing. A name ending in _ID marks the "/#" form, whose second path segment is a row
	 * _id.
	 */
	private static final int ACCOUNTS = 1;

	private static final int ACCOUNT_ID = 2;

	private static final int ROSTER = 3;

	private static final int ROSTER_ID = 4;

	private static final int MESSAGE = 5;

	private static final int MESSAGE_ID = 6;

	private static final int STATUS = 7;

	private static final int CONFERENCE_MESSAGE = 8;

	private static final int ACTIVE_CONFERENCE = 9;

	private static final int QUICKTEXT = 10;

	private static final int QUICKTEXT_ID = 11;

	private static final int LICENSE = 13;

	/**
	 * Names no table: query runs its selection as raw SQL, and delete runs its where clause
	 * through execSQL.
	 */
	private static final int CUSTOMQUERY = 12;

	private static final int NOTIFICATIONS = 14;

	private static final int NOTIFICATIONS_ID = 15;

	private static final int BUDDYPOUNCE = 16;

	private static final int BUDDYPOUNCE_ID = 17;

	private static final int TWEETS = 18;

	private static final int TWEETS_ID = 19;

	/**
	 * Set by whichever helper constructor runs, to the context onCreate passes in. It stays null
	 * until the provider has been created.
	 */
	public static Context applicationContext = null;

	/**
	 * Either a DBHelper or a DBHelperTest, chosen once in onCreate. Every query, insert, update
	 * and delete obtains its database from it.
	 */
	private SQLiteOpenHelper mOpenHelper;

	/**
	 * Each projection map lists a table's columns, each mapped to itself. query installs one only
	 * when the caller passes a null projection, and the builder then selects exactly those
	 * columns.
	 */
	private static HashMap<String, String> accountsProjectionMap;

	private static HashMap<String, String> rosterProjectionMap;

	private static HashMap<String, String> messageProjectionMap;

	private static HashMap<String, String> statusProjectionMap;

	private static HashMap<String, String> conferenceProjectionMap;

	private static HashMap<String, String> activeConferenceProjectionMap;

	private static HashMap<String, String> quickTextProjectionMap;

	private static HashMap<String, String> licenseProjectionMap;

	private static HashMap<String, String> notificationProjectionMap;

	private static HashMap<String, String> buddyPounceProjectionMap;
	
	/**
	 * The tweets table also has a source column. It is missing from this map, so a query with a
	 * null projection leaves it out.
	 */
	private static HashMap<String, String> tweetsProjectionMap;
	
	// Key = accountRowId
	public static HashMap<Integer, String> twitterUserMap ;
	
	// page numbers of the tweet lists, keyed by account row id
	public static HashMap<Integer, Integer> latestTweetPageNumMap;
	
	/**
	 * This map and the page maps below are keyed by account row id. deleteTweets removes an
	 * account's entries from all of them.
	 */
	public static HashMap<Integer, Integer> favoritesTweetsPageNumMap;
	
	public static HashMap<Integer, Integer> directMsgInboxPageNumMap;

	public static HashMap<Integer, Integer> directMsgSentPageNumMap;

	public static HashMap<Integer, Integer> followersPageNumMap;

	public static HashMap<Integer, Integer> followingPageNumMap;

	public static HashMap<Integer, Integer> mentionsPageNumMap;

	public static HashMap<Integer, Integer> myTweetsPageNumMap;	

	/**
	 * Runs once when the class loads, before any provider instance exists, so the matcher and the
	 * maps are ready for the first call.
	 */
	static
	{

		// authority and path for the table
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// A path without "/#" matches the whole table; with "/#" it matches one numeric segment.
		// For example, accounts/5 gives ACCOUNT_ID, and getPathSegments().get(1) yields "5".
		sUriMatcher.addURI(DataProvider.AUTHORITY, ACCOUNTS_TABLE_NAME,
				ACCOUNTS);
		sUriMatcher.addURI(DataProvider.AUTHORITY, ACCOUNTS_TABLE_NAME + "/#",
				ACCOUNT_ID);
		sUriMatcher.addURI(DataProvider.AUTHORITY, ROSTER_TABLE_NAME, ROSTER);
		sUriMatcher
				.addURI(DataProvider.AUTHORITY, ROSTER_TABLE_NAME + "/#", ROSTER_ID);
		sUriMatcher.addURI(DataProvider.AUTHORITY, MESSAGE_TABLE_NAME, MESSAGE);
		sUriMatcher.addURI(DataProvider.AUTHORITY, MESSAGE_TABLE_NAME + "/#",
				MESSAGE_ID);
		sUriMatcher.addURI(DataProvider.AUTHORITY, STATUS_TABLE_NAME, STATUS);
		sUriMatcher.addURI(DataProvider.AUTHORITY, CONFERENCE_MESSAGE_TABLE_NAME,
				CONFERENCE_MESSAGE);
		sUriMatcher.addURI(DataProvider.AUTHORITY, ACTIVE_CONFERENCE_TABLE_NAME,
				ACTIVE_CONFERENCE);
		sUriMatcher.addURI(DataProvider.AUTHORITY, QUICKTEXT_TABLE_NAME,
				QUICKTEXT);
		sUriMatcher.addURI(DataProvider.AUTHORITY, QUICKTEXT_TABLE_NAME + "/#",
				QUICKTEXT_ID);
		sUriMatcher.addURI(DataProvider.AUTHORITY, LICENSE_TABLE_NAME, LICENSE);
		// No table has this path; see CUSTOMQUERY for how query and delete treat it.
		sUriMatcher.addURI(DataProvider.AUTHORITY, "customquery" , CUSTOMQUERY);
		sUriMatcher.addURI(DataProvider.AUTHORITY, NOTIFICATIONS_TABLE_NAME , NOTIFICATIONS);
		sUriMatcher.addURI(DataProvider.AUTHORITY, NOTIFICATIONS_TABLE_NAME + "/#", NOTIFICATIONS_ID);
		sUriMatcher.addURI(DataProvider.AUTHORITY, BUDDY_POUNCE_TABLE_NAME , BUDDYPOUNCE);
		sUriMatcher.addURI(DataProvider.AUTHORITY, BUDDY_POUNCE_TABLE_NAME + "/#", BUDDYPOUNCE_ID);
		sUriMatcher.addURI(DataProvider.AUTHORITY, TWEETS_TABLE_NAME , TWEETS);
		sUriMatcher.addURI(DataProvider.AUTHORITY, TWEETS_TABLE_NAME + "/#", TWEETS_ID);

		accountsProjectionMap = new HashMap<String, String>();
		accountsProjectionMap.put("_id", "_id");
		accountsProjectionMap.put("service", "service");
		accountsProjectionMap.put("userid", "userid");
		accountsProjectionMap.put("password", "password");
		accountsProjectionMap.put("alias", "alias");
		accountsProjectionMap.put("rememberpassword", "rememberpassword");
		accountsProjectionMap.put("connectionstartup", "connectionstartup");
		accountsProjectionMap.put("server", "server");
		accountsProjectionMap.put("savecontacts", "savecontacts");
		accountsProjectionMap.put("presencecode", "presencecode");
		accountsProjectionMap.put("statusmsg", "statusmsg");
		accountsProjectionMap.put("loginstate", "loginstate");
		rosterProjectionMap = new HashMap<String, String>();
		rosterProjectionMap.put("_id", "_id");
		rosterProjectionMap.put("userservice", "userservice");
		rosterProjectionMap.put("userid", "userid");
		rosterProjectionMap.put("contactjid", "contactjid");
		rosterProjectionMap.put("contactservice", "contactservice");
		rosterProjectionMap.put("contactalias", "contactalias");
		rosterProjectionMap.put("state", "state");
		rosterProjectionMap.put("groupname", "groupname");
		rosterProjectionMap.put("presencecode", "presencecode");
		rosterProjectionMap.put("statusmsg", "statusmsg");
		rosterProjectionMap.put("blocked", "blocked");
		rosterProjectionMap.put("chatstate", "chatstate");
		rosterProjectionMap.put("conferencestate", "conferencestate");
		rosterProjectionMap.put("md5image", "md5image");
		rosterProjectionMap.put("typingstatus", "typingstatus");
		rosterProjectionMap.put("messagerowid", "messagerowid");
		rosterProjectionMap.put("buddypounce", "buddypounce");
		rosterProjectionMap.put("buddylatitude", "buddylatitude");
		rosterProjectionMap.put("buddylongitude", "buddylongitude");
		rosterProjectionMap.put("contacttime", "contacttime");
		rosterProjectionMap.put("membershiptime", "membershiptime");
		rosterProjectionMap.put("type", "type");
		rosterProjectionMap.put("listtype", "listtype");

		messageProjectionMap = new HashMap<String, String>();
		messageProjectionMap.put("_id", "_id");
		messageProjectionMap.put("userservice", "userservice");
		messageProjectionMap.put("userid", "userid");
		messageProjectionMap.put("isbyuser", "isbyuser");
		messageProjectionMap.put("contactjid", "contactjid");
		messageProjectionMap.put("messagebody", "messagebody");
		messageProjectionMap.put("time", "time");

		// The status table has a single column, customstatus, which is also its primary key.
		statusProjectionMap = new HashMap<String, String>();
		statusProjectionMap.put("customstatus", "customstatus");

		conferenceProjectionMap = new HashMap<String, String>();
		conferenceProjectionMap.put("_id", "_id");
		conferenceProjectionMap.put("userservice", "userservice");
		conferenceProjectionMap.put("userid", "userid");
		conferenceProjectionMap.put("isbyuser", "isbyuser");
		conferenceProjectionMap.put("contactjid", "contactjid");
		conferenceProjectionMap.put("messagebody", "messagebody");
		conferenceProjectionMap.put("time", "time");
		conferenceProjectionMap.put("conferenceid", "conferenceid");

		activeConferenceProjectionMap = new HashMap<String, String>();
		activeConferenceProjectionMap.put("_id", "_id");
		activeConferenceProjectionMap.put("conferenceid", "conferenceid");
		activeConferenceProjectionMap.put("userservice", "userservice");
		activeConferenceProjectionMap.put("userid", "userid");
		activeConferenceProjectionMap.put("contactjid", "contactjid");
		activeConferenceProjectionMap.put("state", "state");

		quickTextProjectionMap = new HashMap<String, String>();
		quickTextProjectionMap.put("_id", "_id");
		quickTextProjectionMap.put("text", "text");
		quickTextProjectionMap.put("displayorder", "displayorder");
		quickTextProjectionMap.put("usageorder", "usageorder");

		licenseProjectionMap = new HashMap<String, String>();
		licenseProjectionMap.put("_id", "_id");
		licenseProjectionMap.put("status", "status");
		licenseProjectionMap.put("text", "text");
		licenseProjectionMap.put("distributionkey", "distributionkey");
		licenseProjectionMap.put("distributionkeytrial", "distributionkeytrial");
		licenseProjectionMap.put("licensetype", "licensetype");
		licenseProjectionMap.put("languageid", "languageid");
		licenseProjectionMap.put("activationdate", "activationdate");
		licenseProjectionMap.put("activationdatetrial", "activationdatetrial");
		licenseProjectionMap.put("revalidatedate", "revalidatedate");
		licenseProjectionMap.put("revalidatedatetrial", "revalidatedatetrial");
		licenseProjectionMap.put("expirydate", "expirydate");
		licenseProjectionMap.put("expirydatetrial", "expirydatetrial");
		licenseProjectionMap.put("nucid", "nucid");

		notificationProjectionMap = new HashMap<String, String>();
		notificationProjectionMap.put("_id", "_id");
		notificationProjectionMap.put("userrowid", "userrowid");
		notificationProjectionMap.put("notificationid", "notificationid");
		notificationProjectionMap.put("count", "count");

		buddyPounceProjectionMap = new HashMap<String, String>();
		buddyPounceProjectionMap.put("_id", "_id");
		buddyPounceProjectionMap.put("service", "service");
		buddyPounceProjectionMap.put("account", "account");
		buddyPounceProjectionMap.put("contactjid", "contactjid");

		tweetsProjectionMap = new HashMap<String, String>();
		tweetsProjectionMap.put("_id", "_id");
		tweetsProjectionMap.put("userid", "userid");
		tweetsProjectionMap.put("buddyname", "buddyname");
		tweetsProjectionMap.put("buddyscreenname", "buddyscreenname");
		tweetsProjectionMap.put("tweettext", "tweettext");
		tweetsProjectionMap.put("imagesrc", "imagesrc");
		tweetsProjectionMap.put("date", "date");
		tweetsProjectionMap.put("tweetercode", "tweetercode");
		tweetsProjectionMap.put("twitterid", "twitterid");
		tweetsProjectionMap.put("isfavorite", "isfavorite");
		
		// Initial capacity 1. These maps are static and public, so they outlive any one provider
		// instance and are shared with other classes.
		twitterUserMap = new HashMap<Integer, String>(1); 
		
		latestTweetPageNumMap = new HashMap<Integer, Integer>(); 
		favoritesTweetsPageNumMap = new HashMap<Integer, Integer>();
		directMsgInboxPageNumMap =  new HashMap<Integer, Integer>();
		directMsgSentPageNumMap =  new HashMap<Integer, Integer>();
		followersPageNumMap =  new HashMap<Integer, Integer>();
		followingPageNumMap =  new HashMap<Integer, Integer>();
		mentionsPageNumMap =  new HashMap<Integer, Integer>();
		myTweetsPageNumMap =  new HashMap<Integer, Integer>();

	}

	/**
	 * Opens the test database. Its schema matches DBHelper's with three differences: it creates no
	 * buddypounce or tweets table, its roster lacks the buddypounce, buddylatitude and
	 * buddylongitude columns, and it seeds two sample accounts.
	 */
	private static class DBHelperTest extends SQLiteOpenHelper
	{
		Context context;

		DBHelperTest(Context context)
		{
			// SQLiteOpenHelper creates or opens the file only on the first getReadableDatabase or
			// getWritableDatabase call, not here.
			super(context, DATABASE_NAME_TEST, null, DATABASE_VERSION);
			this.context = context;
			applicationContext = this.context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{

			// IF NOT EXISTS lets onUpgrade call onCreate again without failing on tables it kept.
			// The unique (service, userid) constraint allows one account per user id on each
			// service.
			String qString = "CREATE TABLE " + "IF NOT EXISTS " + ACCOUNTS_TABLE_NAME + " (";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "service tinyint unsigned,";
			qString += "userid varchar(64) not null,";
			qString += "password varchar(64)  not null,";
			qString += "alias varchar(64),";
			qString += "rememberpassword tinyint unsigned,";
			qString += "connectionstartup tinyint unsigned,";
			qString += "server varchar(64),";
			qString += "savecontacts tinyint unsigned,";
			qString += "presencecode tinyint unsigned,";
			qString += "statusmsg varchar(64),";
			qString += "loginstate tinyint unsigned, constraint unq unique( ";
			qString += "service,userid ) );";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + ROSTER_TABLE_NAME + " (";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "userservice tinyint unsigned,";
			qString += "userid varchar(64) not null,";
			qString += "contactjid varchar(64),";
			qString += "contactservice tinyint unsigned,";
			qString += "contactalias varchar(64),";
			qString += "state tinyint unsigned,";
			qString += "groupname varchar(64),";
			qString += "presencecode tinyint unsigned,";
			qString += "statusmsg varchar(64),";
			qString += "blocked tinyint unsigned,";
			qString += "chatstate tinyint unsigned,";
			qString += "typingstatus tinyint unsigned,";
			qString += "messagerowid integer,";
			qString += "conferencestate tinyint unsigned,";
			qString += "md5image varchar(32),";
			qString += "contacttime varchar(64),";
			qString += "membershiptime varchar(64),";
			qString += "type varchar(32),";
			qString += "listtype varchar(32) );";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE_NAME + " (";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "userservice tinyint unsigned,";
			qString += "userid varchar(64) not null,";
			qString += "isbyuser boolean,";
			qString += "contactjid varchar(64),";
			qString += "messagebody  varchar ,";
			qString += "time timestamp);";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + CONFERENCE_MESSAGE_TABLE_NAME + " ( ";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "userservice tinyint unsigned,";
			qString += "userid varchar(64),";
			qString += "isbyuser boolean,";
			qString += "contactjid varchar(64),";
			qString += "messagebody varchar,";
			qString += "time timestamp,";
			qString += "conferenceid varchar(64) );";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + ACTIVE_CONFERENCE_TABLE_NAME + " ( ";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "conferenceid varchar(64),";
			qString += "userservice tinyint unsigned,";
			qString += "userid varchar(64),";
			qString += "contactjid varchar(64),";
			qString += "state tinyint unsigned );";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + STATUS_TABLE_NAME + " (  ";
			qString += "customstatus varchar(64) PRIMARY KEY );";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + QUICKTEXT_TABLE_NAME + " ( ";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "text varchar(64),";
			qString += "displayorder integer,";
			qString += "usageorder integer);";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + LICENSE_TABLE_NAME + " ( ";
			qString += "_id  INTEGER PRIMARY KEY,";
			qString += "status varchar(256),";
			qString += "text varchar(256),";
			qString += "distributionkey varchar(256),";
			qString += "distributionkeytrial varchar(256),";
			qString += "licensetype varchar(256),";
			qString += "languageid varchar(256),";
			qString += "activationdate varchar(256),";
			qString += "activationdatetrial varchar(256),";
			qString += "revalidatedate varchar(256),";
			qString += "revalidatedatetrial varchar(256),";
			qString += "expirydate varchar(256),";
			qString += "expirydatetrial varchar(256),";
			qString += "nucid varchar(256));";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + NOTIFICATIONS_TABLE_NAME + " ( ";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "userrowid integer,";
			qString += "notificationid varchar(32),";
			qString += "count integer);";
			db.execSQL(qString);

			// Seeds quick texts from the quick_text string array only when the table is empty. The
			// selection "_id" is true for any row with a nonzero _id, so a count of 0 means there
			// are no rows.
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setProjectionMap(quickTextProjectionMap);
			qb.setTables(QUICKTEXT_TABLE_NAME);
			Cursor cc = qb.query(db, null, "_id", null, null, null, null);
			if (cc.getCount() == 0)
			{
				Resources res = context.getResources();
				String[] templateMessages = res.getStringArray(R.array.quick_text);
				ContentValues cv;
				cv = new ContentValues();
				for (String mTemplate : templateMessages)
				{
					cv = new ContentValues();
					cv.put("text", mTemplate);
					cv.put("displayorder", 0);
					cv.put("usageorder", 0);
					db.insert(QUICKTEXT_TABLE_NAME, null, cv);
				}
			}
			// The cursor serves only the count check, so it is closed before the account inserts.
			cc.deactivate();
			cc.close();

			// db.insert returns -1 instead of throwing when a row breaks a constraint. So when
			// onUpgrade runs onCreate again, the unique (service, userid) rule stops these sample
			// accounts from being added twice.
			ContentValues cv = new ContentValues();
			cv.put("userid", "testuser1");
			cv.put("password", "password-placeholder");
			cv.put("alias", "testuser1");
			cv.put("rememberpassword", "1");
			cv.put("service", "1");
			cv.put("connectionstartup", "0");

			db.insert(ACCOUNTS_TABLE_NAME, null, cv);

			cv = new ContentValues();
			cv.put("userid", "testuser2");
			cv.put("password", "password-placeholder");
			cv.put("alias", "testuser2");
			cv.put("rememberpassword", "1");
			cv.put("service", "1");
			cv.put("connectionstartup", "0");

			db.insert(ACCOUNTS_TABLE_NAME, null, cv);


		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
		}

		/**
		 * Drops only the notifications table before calling onCreate. Every other table already
		 * exists, so its IF NOT EXISTS statement skips it and its rows stay.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(TAG, "Upgrading DBHelperTest database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE_NAME);
			onCreate(db);
		}

	}

	/**
	 * Opens the main database file. It creates every table that the provider's URIs reach,
	 * including buddypounce and tweets.
	 */
	private static class DBHelper extends SQLiteOpenHelper
	{

		Context context;

		DBHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
			applicationContext = this.context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			String qString = "CREATE TABLE " + "IF NOT EXISTS " + ACCOUNTS_TABLE_NAME + " (";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "service tinyint unsigned,";
			qString += "userid varchar(64) not null,";
			qString += "password varchar(64)  not null,";
			qString += "alias varchar(64),";
			qString += "rememberpassword tinyint unsigned,";
			qString += "connectionstartup tinyint unsigned,";
			qString += "server varchar(64),";
			qString += "savecontacts tinyint unsigned,";
			qString += "presencecode tinyint unsigned,";
			qString += "statusmsg varchar(64),";
			qString += "loginstate tinyint unsigned, constraint unq unique( ";
			qString += "service,userid ) );";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + ROSTER_TABLE_NAME + " (";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "userservice tinyint unsigned,";
			qString += "userid varchar(64) not null,";
			qString += "contactjid varchar(64),";
			qString += "contactservice tinyint unsigned,";
			qString += "contactalias varchar(64),";
			qString += "state tinyint unsigned,";
			qString += "groupname varchar(64),";
			qString += "presencecode tinyint unsigned,";
			qString += "statusmsg varchar(64),";
			qString += "blocked tinyint unsigned,";
			qString += "chatstate tinyint unsigned,";
			qString += "typingstatus tinyint unsigned,";
			qString += "messagerowid integer,";
			qString += "conferencestate tinyint unsigned,";
			// These three columns default to 0, so roster rows inserted without them still read as
			// 0.
			qString += "buddypounce tinyint unsigned default 0,";
			qString += "buddylatitude int default 0,";
			qString += "buddylongitude int default 0,";
			qString += "md5image varchar(32),";
			qString += "contacttime varchar(64),";
			qString += "membershiptime varchar(64),";
			qString += "type varchar(32),";
			qString += "listtype varchar(32));";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE_NAME + " (";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "userservice tinyint unsigned,";
			qString += "userid varchar(64) not null,";
			qString += "isbyuser boolean,";
			qString += "contactjid varchar(64),";
			qString += "messagebody  varchar ,";
			qString += "time timestamp);";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + CONFERENCE_MESSAGE_TABLE_NAME + " ( ";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "userservice tinyint unsigned,";
			qString += "userid varchar(64),";
			qString += "isbyuser boolean,";
			qString += "contactjid varchar(64),";
			qString += "messagebody varchar,";
			qString += "time timestamp,";
			qString += "conferenceid varchar(64) );";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + ACTIVE_CONFERENCE_TABLE_NAME + " ( ";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "conferenceid varchar(64),";
			qString += "userservice tinyint unsigned,";
			qString += "userid varchar(64),";
			qString += "contactjid varchar(64),";
			qString += "state tinyint unsigned );";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + STATUS_TABLE_NAME + " (  ";
			qString += "customstatus varchar(64) PRIMARY KEY );";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + QUICKTEXT_TABLE_NAME + " ( ";
			qString += "_id  INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "text varchar(64),";
			qString += "displayorder integer,";
			qString += "usageorder integer);";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + LICENSE_TABLE_NAME + " ( ";
			qString += "_id  INTEGER PRIMARY KEY,";
			qString += "status varchar(256),";
			qString += "text varchar(256),";
			qString += "distributionkey varchar(256),";
			qString += "distributionkeytrial varchar(256),";
			qString += "licensetype varchar(256),";
			qString += "languageid varchar(256),";
			qString += "activationdate varchar(256),";
			qString += "activationdatetrial varchar(256),";
			qString += "revalidatedate varchar(256),";
			qString += "revalidatedatetrial varchar(256),";
			qString += "expirydate varchar(256),";
			qString += "expirydatetrial varchar(256),";
			qString += "nucid varchar(256));";
			db.execSQL(qString);

			qString = "CREATE TABLE IF NOT EXISTS " + NOTIFICATIONS_TABLE_NAME + " ( ";
			qString += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "userrowid integer,";
			qString += "notificationid varchar(32),";
			qString += "count integer);";
			db.execSQL(qString);

			// account and contactjid are both not null, so an insert that omits either fails, and
			// insert returns a null URI.
			qString = "CREATE TABLE IF NOT EXISTS " + BUDDY_POUNCE_TABLE_NAME + " ( ";
			qString += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
			qString += "service tinyint unsigned,";
			qString += "account varchar(64) not null,";
			qString += "contactjid varchar(64) not null );";
			db.execSQL(qString);
			
			// The unique constraint over userid, buddyname, tweettext, date and tweetercode
			// rejects a repeated tweet. db.insert then returns -1 and the provider's insert
			// returns null instead of adding a duplicate.
			qString = "CREATE TABLE IF NOT EXISTS " + TWEETS_TABLE_NAME	+ " ( ";
	        qString += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
	        qString += "userid varchar,";
	        qString += "buddyname varchar(64),";
	        qString += "buddyscreenname varchar(64),";
	        qString += "tweettext varchar(140),";
	        qString += "source varchar(20),";
	        qString += "imagesrc varchar,";
	        qString += "date  timestamp ,";
	        qString += "twitterid long,";
	        qString += "isfavorite boolean,";
	        qString += "tweetercode tinyint unsigned, constraint unq unique( ";
	        qString += "userid,buddyname,tweettext,date,tweetercode ) );";			
			db.execSQL(qString);

			// Same empty-table check as the test helper, so the call to onCreate from onUpgrade
			// never re-adds templates over existing quick texts.
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setProjectionMap(quickTextProjectionMap);
			qb.setTables(QUICKTEXT_TABLE_NAME);
			Cursor cc = qb.query(db, null, "_id", null, null, null, null);
			if (cc.getCount() == 0)
			{
				String[] templateMessages = context.getResources().getStringArray(R.array.quick_text);
				ContentValues cv;
				cv = new ContentValues();
				for (String mTemplate : templateMessages)
				{
					cv = new ContentValues();
					cv.put("text", mTemplate);
					cv.put("displayorder", 0);
					cv.put("usageorder", 0);
					db.insert(QUICKTEXT_TABLE_NAME, null, cv);
				}
			}
			cc.deactivate();
			cc.close();

		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
		}

		/**
		 * Branches on newVersion only, never on oldVersion. With DATABASE_VERSION at 5, only the
		 * last branch runs, so an upgrade from any older version drops the roster and lets
		 * onCreate rebuild it with the current columns.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(TAG, "U P G R A D I N G   D A T A B A S E   F R O M   V E R S I O N  "
					+ oldVersion + "  T O  " + newVersion );
			if ( newVersion == 3 )
			{
				db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + ROSTER_TABLE_NAME);
			}
			else if ( newVersion == 4 )
			{
				db.execSQL("DROP TABLE IF EXISTS " + TWEETS_TABLE_NAME);
			}
			else if ( newVersion == 5 )
			{
				db.execSQL("DROP TABLE IF EXISTS " + ROSTER_TABLE_NAME);
			}
			// Recreates whatever was dropped, plus any table the old file lacks, such as tweets.
			// IF NOT EXISTS leaves every other table and its rows alone.
			onCreate(db);
		}
	}

	/**
	 * Delay in milliseconds between the first queued roster update and the batch write: 5000 ms,
	 * or five seconds.
	 */
	private int reloadTime = 5000;

	/**
	 * True while a flush message is pending. update schedules a new flush only while this is
	 * false, and the Handler clears it after writing.
	 */
	private boolean dirtyFlag = false;

	/**
	 * Roster updates waiting for the next batch; each one carries its row's _id. update and the
	 * Handler both hold the provider's monitor while touching this list.
	 */
	private ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();

	/**
	 * Picks the helper, resets every account to offline and logged out, then builds the salt from
	 * the device id. It returns false when the device id is null, but only after the reset has
	 * already run.
	 */
	@Override
	public boolean onCreate()
	{
		// parseInt throws NumberFormatException unless the testdb resource text is an integer. A
		// value of 0 selects the main database; any other integer selects the test one.
		String useTestDbStr = getContext().getString(com.raltelin.androidim.freelite.R.string.testdb, "");
		int useTestDb = Integer.parseInt(useTestDbStr);
		if ( useTestDb == 0 )
		{
			mOpenHelper = new DBHelper(getContext());
		}
		else
		{
			mOpenHelper = new DBHelperTest(getContext());
		}
		// With a null where, this update matches every account. Presence 127 with loginstate 0
		// takes update's logout branch; service is absent, so roster and tweet clean-up are
		// skipped but every account's active conferences are cleared.
		ContentValues cv = new ContentValues();
		cv.put("presencecode", (byte) 127);
		cv.put("statusmsg", ProtocolConstants.PresenceState.OFFLINE_STR);
		cv.put("loginstate", (byte) 0);
		update(DataProvider.Accounts.CONTENT_URI, cv, null, null);
		// The salt wraps the device id in fixed text. encript and decrypt rebuild it the same way
		// when it is still empty.
		TelephonyManager mTelephonyMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId();
		if (imei == null)
		{
			return false;
		}
		else
		{
			salt = "salt-prefix-" + imei + "salt-suffix";
		}
		return true;

	}

	/**
	 * Starts empty; onCreate fills it when it finds a device id, and encript and decrypt fill it
	 * on first use otherwise. Field initializers run at construction, before onCreate, so this
	 * later declaration does not reset a value onCreate has set.
	 */
	private String salt = "";

	/**
	 * Sets the table, the default projection and any forced grouping or sort order for the matched
	 * code, then runs one shared query at the end. LICENSE and CUSTOMQUERY return early from their
	 * own branches.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		switch (sUriMatcher.match(uri))
		{
			case ACCOUNTS:
				qb.setTables(ACCOUNTS_TABLE_NAME);
				if ( projection == null )
				{
					qb.setProjectionMap(accountsProjectionMap);
				}
				break;

			case ACCOUNT_ID:
				qb.setTables(ACCOUNTS_TABLE_NAME);
				// The id URI replaces any caller selection with the row's _id. No projection map
				// is set, so the caller's projection is passed through unchanged.
				selection = "_id="
						+ uri.getPathSegments().get(1);
				break;

			case ROSTER:
				qb.setTables(ROSTER_TABLE_NAME);
				// the caller's sort order is also used as the group by clause
				groupBy = sortOrder;
				// Example: a sortOrder of "groupname" groups by groupname and orders by
				// "groupname, contactjid", so contacts sort by jid within each group.
				sortOrder += ", " + "contactjid";
				if ( projection == null )
				{
					qb.setProjectionMap(rosterProjectionMap);
				}
				break;

			case ROSTER_ID:
				selection = "_id="
						+ uri.getPathSegments().get(1);
				qb.setTables(ROSTER_TABLE_NAME);
				break;

			case MESSAGE:
				qb.setTables(MESSAGE_TABLE_NAME);
				if ( projection == null )
				{
					qb.setProjectionMap(messageProjectionMap);
				}
				break;

			case MESSAGE_ID:
				selection = "_id="
						+ uri.getPathSegments().get(1);
				qb.setTables(MESSAGE_TABLE_NAME);
				break;

			case STATUS:
				qb.setTables(STATUS_TABLE_NAME);
				if ( projection == null )
				{
					qb.setProjectionMap(statusProjectionMap);
				}
				break;

			case CONFERENCE_MESSAGE:
				qb.setTables(CONFERENCE_MESSAGE_TABLE_NAME);
				if ( projection == null )
				{
					qb.setProjectionMap(conferenceProjectionMap);
				}
				break;

			case ACTIVE_CONFERENCE:
				qb.setTables(ACTIVE_CONFERENCE_TABLE_NAME);
				// the caller's sort order is used as the group by clause
				groupBy = sortOrder;
				// The sort order has been used as GROUP BY, so active conferences get no ORDER BY.
				sortOrder = null;
				if ( projection == null )
				{
					qb.setProjectionMap(activeConferenceProjectionMap);
				}
				break;

			case QUICKTEXT:
				qb.setTables(QUICKTEXT_TABLE_NAME);
				// The caller's sort order is ignored: quick texts always come back by usageorder,
				// highest first.
				sortOrder = "usageorder" + " DESC";
				if ( projection == null )
				{
					qb.setProjectionMap(quickTextProjectionMap);
				}
				break;
			case LICENSE:
				qb.setTables(LICENSE_TABLE_NAME);
				// License rows are read unsorted. The query runs here, not at the shared end, so
				// that its cursor can be wrapped.
				sortOrder = null;
				if ( projection == null )
				{
					qb.setProjectionMap(licenseProjectionMap);
				}
				SQLiteDatabase dbmm = mOpenHelper.getReadableDatabase();
				Cursor cc = qb.query(dbmm, projection, selection, selectionArgs, null, null, sortOrder);

				// MyCursor decrypts each value read through getString, getInt or getShort, undoing
				// the encript applied on insert and update.
				MyCursor bc = new MyCursor(cc);
				return bc;

			case CUSTOMQUERY:
				SQLiteDatabase dbcc = mOpenHelper.getReadableDatabase();
				// The selection string runs as a complete SQL statement. projection, selectionArgs
				// and sortOrder are ignored.
				Cursor cb = dbcc.rawQuery(selection, null);
				return cb;

			case NOTIFICATIONS:
				Log.d("MunduIMContentProvider-query()", "notfications ");
				qb.setTables(NOTIFICATIONS_TABLE_NAME);
				// notificationid is a varchar column, so DESC orders by text, not by number: "9"
				// comes before "10".
				sortOrder = "notificationid" + " DESC";
				if ( projection == null )
				{
					qb.setProjectionMap(notificationProjectionMap);
				}
				break;
				
			case BUDDYPOUNCE:
				qb.setTables(BUDDY_POUNCE_TABLE_NAME);
				if ( projection == null )
				{
					qb.setProjectionMap(buddyPounceProjectionMap);
				}
				break;
			case TWEETS:
				qb.setTables(TWEETS_TABLE_NAME);
				if ( projection == null )
				{
					qb.setProjectionMap(tweetsProjectionMap);
				}
				break;

			// ID forms with no query branch, such as QUICKTEXT_ID, NOTIFICATIONS_ID,
			// BUDDYPOUNCE_ID and TWEETS_ID, land here and throw.
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// groupBy is non-null only for ROSTER and ACTIVE_CONFERENCE, and the having clause is
		// always null.
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);

		return c;
	}

	/**
	 * Only the id codes for accounts, roster and message get an item type; every other matched
	 * table reports a dir type. CUSTOMQUERY and the remaining id codes are not listed and throw.
	 */
	@Override
	public String getType(Uri uri)
	{
		String mimeType = null;
		switch (sUriMatcher.match(uri))
		{
			case ACCOUNTS:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.account";
				break;
			case ACCOUNT_ID:
				mimeType = "vnd.android.cursor.item/vnd.geodesic.account";
				break;
			case ROSTER:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.roster";
				break;
			case ROSTER_ID:
				mimeType = "vnd.android.cursor.item/vnd.geodesic.roster";
				break;
			case MESSAGE:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.message";
				break;
			case MESSAGE_ID:
				mimeType = "vnd.android.cursor.item/vnd.geodesic.message";
				break;
			case STATUS:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.status";
				break;
			case CONFERENCE_MESSAGE:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.conferencemessage";
				break;
			case ACTIVE_CONFERENCE:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.activeconference";
				break;
			case QUICKTEXT:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.quicktext";
				break;
			case LICENSE:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.license";
				break;
			case NOTIFICATIONS:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.notifications";
				break;
			case BUDDYPOUNCE:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.buddypounce";
				break;
			case TWEETS:
				mimeType = "vnd.android.cursor.dir/vnd.geodesic.tweets";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return mimeType;
	}

	/**
	 * Inserts into the table named by a table-level URI and returns that table's content URI with
	 * the new row id appended. It returns null when db.insert gives -1. Every "/#" URI, and
	 * CUSTOMQUERY, reaches the default and throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Uri rowUri = null;
		long rowId = 0;
		switch (sUriMatcher.match(uri))
		{
			case ACCOUNTS:
				rowId = db.insert(ACCOUNTS_TABLE_NAME, null, initialValues);
				// db.insert returns -1 on a constraint failure, such as a second account with the
				// same service and userid, and rowUri then stays null.
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, rowId);
				}
				break;

			case ROSTER:
				rowId = db.insert(ROSTER_TABLE_NAME, null, initialValues);
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, rowId);
				}
				break;

			case MESSAGE:
				rowId = db.insert(MESSAGE_TABLE_NAME, null, initialValues);
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.Message.CONTENT_URI, rowId);
				}
				break;

			case STATUS:
				rowId = db.insert(STATUS_TABLE_NAME, null, initialValues);
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.Status.CONTENT_URI, rowId);
				}
				break;

			case CONFERENCE_MESSAGE:
				rowId = db.insert(CONFERENCE_MESSAGE_TABLE_NAME, null, initialValues);
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.ConferenceMessage.CONTENT_URI, rowId);
				}
				break;

			case ACTIVE_CONFERENCE:
				rowId = db.insert(ACTIVE_CONFERENCE_TABLE_NAME, null, initialValues);
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.ActiveConference.CONTENT_URI, rowId);
				}
				break;

			case QUICKTEXT:
				rowId = db.insert(QUICKTEXT_TABLE_NAME, null, initialValues);
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.QuickText.CONTENT_URI, rowId);
				}
				break;

			case LICENSE:
				// Each value is replaced by its encripted string before the insert, so numbers are
				// stored as text too, and MyCursor parses them back. A null value throws here, on
				// toString.
				Set<Map.Entry<String, Object>> audioSet = initialValues.valueSet();
				for (Map.Entry<String, Object> entry : audioSet)
				{
					entry.setValue(encript(entry.getValue().toString()));
				}
				rowId = db.insert(LICENSE_TABLE_NAME, null, initialValues);
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.License.CONTENT_URI, rowId);
				}
				break;

			case NOTIFICATIONS:
				rowId = db.insert(NOTIFICATIONS_TABLE_NAME, null, initialValues);
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.Notifications.CONTENT_URI, rowId);
				}
				break;

			case BUDDYPOUNCE:
				rowId = db.insert(BUDDY_POUNCE_TABLE_NAME, null, initialValues);
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.BuddyPounce.CONTENT_URI, rowId);
				}
				break;
				
			case TWEETS:
				rowId = db.insert(TWEETS_TABLE_NAME, null, initialValues);
				if ( rowId > 0 )
				{
					rowUri = ContentUris.withAppendedId(DataProvider.Tweets.CONTENT_URI, rowId);
				}
				break;

			default:
				throw new SQLException("Failed to insert row into " + uri);
		}
		return rowUri;
	}

	/**
	 * Turns the string into bytes and runs them through ResourceUtils.rc4Encode keyed by the salt
	 * bytes. It then Base64-encodes the result, giving printable text for a varchar column.
	 * Reading the value back needs the same salt.
	 */
	private String encript(String s)
	{
		if ( salt.length() == 0 )
		{
			TelephonyManager mTelephonyMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = mTelephonyMgr.getDeviceId();
			salt = "salt-prefix-" + imei + "salt-suffix";
		}
		String tmp = new String(Base64.encode(ResourceUtils.rc4Encode(s.getBytes(), salt.getBytes())));
		return tmp;
	}

	/**
	 * Applies encript's steps in reverse order: Base64-decode first, then the same rc4Encode call
	 * with the salt. A null or empty input comes back unchanged.
	 */
	private String decrypt(String s)
	{
		if ( salt.length() == 0 )
		{
			TelephonyManager mTelephonyMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = mTelephonyMgr.getDeviceId();
			salt = "salt-prefix-" + imei + "salt-suffix";
		}
		String tmp = s;
		if ( s == null || s.length() == 0 )
		{
		}
		else
		{
			tmp = new String((ResourceUtils.rc4Encode(Base64.decode(s.getBytes()), salt.getBytes())));
		}
		return tmp;
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the provider. The delayed message that update sends is handled there after
	 * reloadTime.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// under the provider's lock, so that no update queued during the batch waits for a later one
			synchronized (MunduIMContentProvider.this)
			{
				// The queue is copied and then cleared, so updateBatch works on its own list and
				// the shared queue starts empty for the next round.
				ArrayList<ContentValues> argList = (ArrayList<ContentValues>) contentValues.clone();
				contentValues.clear();
				updateBatch(argList);
				// Cleared only after the write, so the next roster update schedules a fresh flush.
				dirtyFlag = false;
			}
		}
	};

	/**
	 * Writes each queued roster change by its _id inside one transaction, then notifies roster
	 * observers once. It returns the number of queued items, not the number of rows changed.
	 */
	public int updateBatch(ArrayList<ContentValues> argList)
	{
		Log.d(TAG + "-updateBatch()", "updating 10 seconds items");

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try
		{
			HashMap<String, Integer> rosterKeyMap = new HashMap<String, Integer>();
			db.beginTransaction();
			Log.d(TAG + "-updateBatch()", "argList.size : " + argList.size());
			for (ContentValues cv : argList)
			{
				// Each item needs an _id: getAsInteger returns null without one, and unboxing null
				// into an int throws. update adds the _id to every item before queuing it.
				int rowId = cv.getAsInteger("_id");
				String whereClause = "_id=" + rowId;
				int rowsUpdated = 0;
				try
				{
					// A failure on one row is caught here, so the transaction can still commit the
					// others. Duplicate _ids are applied in queue order, so the later values win
					// for any column both items set.
					rowsUpdated = db.update(ROSTER_TABLE_NAME, cv, whereClause, null);
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				// Records the rows changed per contact; a repeated contactjid keeps only its last
				// count.
				rosterKeyMap.put(cv.getAsString("contactjid"), rowsUpdated);
			}
			// Marks the transaction for commit. Without it, endTransaction rolls back every row in
			// the batch.
			db.setTransactionSuccessful();
			Log.d(TAG + "-updateBatch()", "transaction successful");
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			Log.d(TAG + "-updateBatch()", "ending transaction");
			db.endTransaction();
		}

		// Sent after the transaction ends, through IMService's static resolver, so observers see
		// all queued changes at once. It is also sent when the batch rolled back after a caught
		// SQLException.
		IMService.contentResolver.notifyChange(DataProvider.Roster.CONTENT_URI, null);

		return argList.size();
	}

	/**
	 * Deletes rows from the matched table and returns the count. A "/#" form replaces the caller's
	 * where with the row's _id, and only accounts, roster, message and buddypounce accept one
	 * here.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri))
		{
			case ACCOUNTS:
			case ACCOUNT_ID:
				if ( sUriMatcher.match(uri) == ACCOUNT_ID )
				{
					String rowId = uri.getPathSegments().get(1);
					where = "_id=" + rowId;
				}
				Log.d(TAG + "-delete()", "deleting roster");
				// Roster rows go first because deleteRoster finds them through the accounts
				// matching where, and once those account rows are gone the lookup would return
				// nothing. Only accounts with savecontacts 0 lose their roster.
				deleteRoster(where);
				count = db.delete(ACCOUNTS_TABLE_NAME, where, whereArgs);
				break;

			case ROSTER:
			case ROSTER_ID:
				if ( sUriMatcher.match(uri) == ROSTER_ID )
				{
					String rowId = uri.getPathSegments().get(1);
					where = "_id=" + rowId;
				}
				count = db.delete(ROSTER_TABLE_NAME, where, whereArgs);
				break;

			case MESSAGE:
			case MESSAGE_ID:
				if ( sUriMatcher.match(uri) == MESSAGE_ID )
				{
					String rowId = uri.getPathSegments().get(1);
					where = "_id=" + rowId;
				}
				count = db.delete(MESSAGE_TABLE_NAME, where, whereArgs);
				break;

			case CONFERENCE_MESSAGE:
				count = db.delete(CONFERENCE_MESSAGE_TABLE_NAME, where, whereArgs);
				break;

			case ACTIVE_CONFERENCE:
				count = db.delete(ACTIVE_CONFERENCE_TABLE_NAME, where, whereArgs);
				break;

			case QUICKTEXT:
				count = db.delete(QUICKTEXT_TABLE_NAME, where, whereArgs);
				break;

			case CUSTOMQUERY:
				// The where argument is the whole SQL statement. execSQL reports no row count, so
				// 0 is returned.
				db.execSQL(where);
				count = 0;
				break;

			case LICENSE:
				count = db.delete(LICENSE_TABLE_NAME, where, whereArgs);
				break;

			case NOTIFICATIONS:
				count = db.delete(NOTIFICATIONS_TABLE_NAME, where, whereArgs);
				break;

			// Sets where to the row's _id, then falls through into BUDDYPOUNCE's delete because
			// there is no break.
			case BUDDYPOUNCE_ID:
				if ( sUriMatcher.match(uri) == BUDDYPOUNCE_ID )
				{
					String rowId = uri.getPathSegments().get(1);
					where = "_id=" + rowId;
				}
			case BUDDYPOUNCE:
				count = db.delete(BUDDY_POUNCE_TABLE_NAME, where, whereArgs);
				break;

			case TWEETS:
				count = db.delete(TWEETS_TABLE_NAME, where, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}


	/**
	 * Accounts updates may clear related rows afterwards, roster updates are queued instead of
	 * written, and license values are encripted first. Synchronization covers the roster queue and
	 * dirtyFlag, which the Handler also touches.
	 */
	@Override
	public synchronized int update(Uri uri, ContentValues values, String where,
			String[] whereArgs)
	{

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri))
		{
			case ACCOUNTS:
			case ACCOUNT_ID:
				if ( sUriMatcher.match(uri) == ACCOUNT_ID )
				{
					String rowId = uri.getPathSegments().get(1);
					where = "_id=" + rowId;
					Log.w(TAG + "-update()", "ROWID : " + rowId);
				}
				// The update runs before any clean-up, so the clean-up helpers find accounts
				// through where with the new values already stored.
				count = db.update(ACCOUNTS_TABLE_NAME, values, where, whereArgs);
				Integer presenceInt = values.getAsInteger("presencecode");
				Integer loginState = values.getAsInteger("loginstate");
				Integer service = values.getAsInteger("service");
				String server = values.getAsString("server");
				Log.w(TAG + "-update()", "PRESENCEINT : " + presenceInt + " LOGINSTATE : " + loginState);
				// Presence 127 with loginstate 0 is the logout branch. Here the roster is cleared
				// only when service is present and server is not "msn15", and tweets only for
				// service 7. Active conferences are cleared for matching accounts every time.
				if ( presenceInt != null && 127 == presenceInt && loginState != null && loginState == 0 )
				{
					Log.w(TAG + "-update()", "normal log out");
					if ( service != null && "msn15".equals(server) == false )
					{
						deleteRoster(where);
					}
					deleteActiveConference(where);
					if ( service != null && 7 == service )
					{
						deleteTweets(where);
					}
				}
				else
				{
					// Any other update runs the same clean-up only for loginstate 1 or 2. For
					// example, loginstate 1 is neither null, <= 0 nor >= 3, so it reaches the
					// else; null, 0, or 3 and above change nothing more.
					if ( loginState == null || loginState <= 0 || 3 <= loginState )
					{
					}
					else
					{
						Log.w(TAG + "-update()", "removing due to relogin");
						if ( service != null && "msn15".equals(server) == false )
						{
							deleteRoster(where);
						}
						deleteActiveConference(where);
						if ( service != null && 7 == service )
						{
							deleteTweets(where);
						}
					}
				}
				break;

			case ROSTER_ID:
				String rowId = uri.getPathSegments().get(1);
				where = "_id=" + rowId;
				// Adding the id to values sends this update to the single-item queue branch below,
				// since values now contains _id. There is no break, so control falls into ROSTER.
				values.put("_id", rowId);
			case ROSTER:
				// Without an _id, the rows matching where are looked up now. Each queued copy
				// keeps a row id fixed at the time of this call, even if later writes change which
				// rows would match.
				if ( values.containsKey("_id") == false )
				{
					Cursor tmpC = query(DataProvider.Roster.CONTENT_URI, new String[] { "_id" }, where, whereArgs, null);
					// each matching row is queued under its own _id
					while ( tmpC.moveToNext() )
					{
						ContentValues rowValues = new ContentValues(values);
						rowValues.put("_id", tmpC.getInt(tmpC.getColumnIndex("_id")));
						contentValues.add(rowValues);
					}
					tmpC.deactivate();
					tmpC.close();
				}
				else
				{
					// roster updates are queued and written in one batch after reloadTime
					contentValues.add(values);
				}
				// Only the first update in a quiet period schedules the flush. The batch therefore
				// runs reloadTime after that first update, and later updates join it instead of
				// delaying it.
				if ( dirtyFlag == false )
				{
					handler.removeMessages(0);
					handler.sendEmptyMessageDelayed(0, reloadTime);
					dirtyFlag = true;
				}
				// The rows have not been written yet, so no real count exists; every roster update
				// returns Integer.MAX_VALUE.
				count = Integer.MAX_VALUE;
				break;

			case MESSAGE_ID:
				String msgId = uri.getPathSegments().get(1);
				where = "_id=" + msgId;
			case MESSAGE:
				// MESSAGE_ID has already set where to its _id and falls through to this shared
				// update.
				count = db.update(MESSAGE_TABLE_NAME, values, where, whereArgs);
				break;

			case ACTIVE_CONFERENCE:
				count = db.update(ACTIVE_CONFERENCE_TABLE_NAME, values, where, whereArgs);
				break;

			// Only the id form of quicktext can be updated; a plain quicktext URI reaches the
			// default and throws.
			case QUICKTEXT_ID:
				String usageId = uri.getPathSegments().get(1);
				where = "_id=" + usageId;
				count = db.update(QUICKTEXT_TABLE_NAME, values, where, whereArgs);
				break;

			// The license table is treated as a single row with _id 1, whatever where the caller
			// passes. Values are encripted exactly as on insert.
			case LICENSE:
				where = "_id=" + 1;
				Set<Map.Entry<String, Object>> audioSet = values.valueSet();
				for (Map.Entry<String, Object> entry : audioSet)
				{
					entry.setValue(encript(entry.getValue().toString()));
				}
				count = db.update(LICENSE_TABLE_NAME, values, where, whereArgs);
				break;

			// Notifications can be updated only by id; the plain NOTIFICATIONS URI throws.
			case NOTIFICATIONS_ID:
				String notfnId = uri.getPathSegments().get(1);
				where = "_id=" + notfnId;
				count = db.update(NOTIFICATIONS_TABLE_NAME, values, where, whereArgs);
				break;

			case BUDDYPOUNCE:
				count = db.update(BUDDY_POUNCE_TABLE_NAME, values, where, whereArgs);
				break;

			case TWEETS:
				count = db.update(TWEETS_TABLE_NAME, values, where, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	/**
	 * For each account matching where, deletes active-conference rows on the same service whose
	 * userid or contactjid equals the account's userid. Single quotes are doubled for the SQL
	 * literal, so ab'c becomes 'ab''c'.
	 */
	private void deleteActiveConference(String where)
	{
		Cursor c = query(DataProvider.Accounts.CONTENT_URI, new String[] {
				"userid",
				"service",
				"savecontacts"
				}, where, null, null);

		while (c.moveToNext())
		{
			String activeWhere = "( " + "userid" + "='"
					+ c.getString(c.getColumnIndex("userid")).replaceAll("'", "''") + "' or "
					+ "contactjid" + "='"
					+ c.getString(c.getColumnIndex("userid")).replaceAll("'", "''") + "' ) and "
					+ "userservice" + "="
					+ c.getInt(c.getColumnIndexOrThrow("service"));
			// Goes through this provider's own delete, so the ACTIVE_CONFERENCE branch applies.
			delete(DataProvider.ActiveConference.CONTENT_URI, activeWhere, null);
		}
		c.deactivate();
		c.close();
	}

	/**
	 * For each account matching where whose savecontacts is 0, deletes that account's roster rows,
	 * matched by userid and userservice. Accounts with any other savecontacts value keep their
	 * roster.
	 */
	private void deleteRoster(String where)
	{
		Cursor c = query(DataProvider.Accounts.CONTENT_URI, new String[] {
				"userid",
				"service",
				"savecontacts"
				}, where, null, null);

		while (c.moveToNext())
		{
			String rosterWhere = "userid" + "='"
					+ c.getString(c.getColumnIndex("userid")).replaceAll("'", "''") + "' and "
					+ "userservice" + "="
					+ c.getString(c.getColumnIndex("service"));
			if ( c.getInt(c.getColumnIndex("savecontacts")) == 0 )
			{
				delete(DataProvider.Roster.CONTENT_URI, rosterWhere, null);
			}
		}
		c.deactivate();
		c.close();
	}
	
	/**
	 * For each account matching where, deletes tweets whose userid equals the account's userid. It
	 * also removes the account's row id from twitterUserMap and from every page-number map.
	 */
	private void deleteTweets(String where)
	{
		Cursor c = query(DataProvider.Accounts.CONTENT_URI, new String[] {
				"_id",
				"userid",
				"service",
				"savecontacts"
				}, where, null, null);

		while (c.moveToNext())
		{
			// The static maps are keyed by this row id, not by the userid.
			int accountRowId = c.getInt(c.getColumnIndex("_id"));
			String screenName = c.getString(c.getColumnIndex("userid"));
			// Quotes are doubled exactly as in deleteRoster, so a userid containing ' still forms
			// a valid literal.
			String tweetsWhere =  "userid" + "='"+ screenName.replaceAll("'", "''") +"'";
			
				delete(DataProvider.Tweets.CONTENT_URI, tweetsWhere, null);
			
				Log.d(TAG+ "-deleteTweets()","Deleting entry from TweetsAdapter.tweetPageNumMap and TweetsActivity.twitterUserMap for accountRowId = "+accountRowId);
				
				if ( MunduIMContentProvider.twitterUserMap.containsKey(accountRowId) )
					MunduIMContentProvider.twitterUserMap.remove(accountRowId);
				
				MunduIMContentProvider.latestTweetPageNumMap.remove(accountRowId);
				if ( MunduIMContentProvider.followersPageNumMap.containsKey(accountRowId) )
				   MunduIMContentProvider.followersPageNumMap.remove(accountRowId);
				if ( MunduIMContentProvider.followingPageNumMap.containsKey(accountRowId) )
				  MunduIMContentProvider.followingPageNumMap.remove(accountRowId);
				if ( MunduIMContentProvider.directMsgInboxPageNumMap.containsKey(accountRowId) )
				    MunduIMContentProvider.directMsgInboxPageNumMap.remove(accountRowId);
				if ( MunduIMContentProvider.directMsgSentPageNumMap.containsKey(accountRowId) )
					MunduIMContentProvider.directMsgSentPageNumMap.remove(accountRowId);
				if ( MunduIMContentProvider.favoritesTweetsPageNumMap.containsKey(accountRowId) )
					MunduIMContentProvider.favoritesTweetsPageNumMap.remove(accountRowId);
				if ( MunduIMContentProvider.mentionsPageNumMap.containsKey(accountRowId) )
					MunduIMContentProvider.mentionsPageNumMap.remove(accountRowId);
				if ( MunduIMContentProvider.myTweetsPageNumMap.containsKey(accountRowId) )
					MunduIMContentProvider.myTweetsPageNumMap.remove(accountRowId);
		}
		c.deactivate();
		c.close();
	}

	/**
	 * Wraps the license cursor so stored values come back decrypted. Only getString, getInt and
	 * getShort are overridden; every other call reaches the wrapped cursor unchanged.
	 */
	class MyCursor	extends CursorWrapper
	{

		public MyCursor(Cursor cursor){
			super(cursor);
		}
		@Override
		public int getInt(int columnIndex)
		{
			// Every license value is stored as encripted text, so an int is read as a string,
			// decrypted, then parsed. An empty or null column makes parseInt throw
			// NumberFormatException.
			String tmp = super.getString(columnIndex);
			tmp = decrypt(tmp);
			return Integer.parseInt(tmp);
		}

		@Override
		public short getShort(int columnIndex)
		{
			String tmp = super.getString(columnIndex);
			tmp = decrypt(tmp);
			return Short.parseShort(tmp);
		}

		@Override
		public String getString(int columnIndex)
		{
			// A null or empty column passes through decrypt unchanged.
			String tmp = super.getString(columnIndex);
			tmp = decrypt(tmp);
			return tmp;
		}
	}
}
