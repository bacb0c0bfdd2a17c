package com.raltelin.androidim.freelite.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This class holds only constants, so the private constructor blocks instances.
 */
public class DataProvider {
    private DataProvider() {
    }

    public static final String AUTHORITY = MunduIMContentProvider.class.getName();
    /**
     * This URI names no table of its own. It is one path under the same authority that the
     * provider can answer separately from the per-table URIs.
     */
    public static final Uri CUSTOMQUERY = Uri
            .parse("content://" + AUTHORITY + "/customquery");

    /**
     * contract for table
     */
    public static final class Accounts implements BaseColumns {
        /**
         * Each table contract holds only constants and is never instantiated.
         */
        private Accounts() {
        }

        /**
         * This is a literal "_id", not BaseColumns._ID, but the value is the same. Android's
         * cursor adapters expect a column of exactly this name, so changing it breaks list binding
         * on account cursors.
         */
        public static final String ID = "_id";
        public static final String SERVICE = "service";
        public static final String USERID = "userid";
        public static final String PASSWORD = "password";
        public static final String SERVER = "server";
        public static final String ALIAS = "alias";
        public static final String REMEMBERPASSWORD = "rememberpassword";
        public static final String CONNECTIONSTARTUP = "connectionstartup";
        public static final String PRESENCECODE = "presencecode";
        public static final String STATUSMSG = "statusmsg";
        public static final String LOGINSTATE = "loginstate";
        public static final String SAVECONTACTS = "savecontacts";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/accounts");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.account";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.account";

    }

    /**
     * contract for table
     */
    public static final class Status implements BaseColumns {
        private Status() {
        }

        /**
         * Status declares a single column of its own. Its row key is the inherited _ID.
         */
        public static final String CUSTOMSTATUS = "customstatus";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/status");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.status";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.status";
    }

    /**
     * contract for table
     */
    public static final class QuickText implements BaseColumns {
        private QuickText() {
        }

        public static final String TEXT = "text";
        /**
         * This holds the same value as the inherited _ID. Both names refer to one column.
         */
        public static final String ID = BaseColumns._ID;
        public static final String DISPLAYORDER = "displayorder";
        public static final String USAGEORDER = "usageorder";


        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/quicktext");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.quicktext";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.quicktext";
    }

    /**
     * contract for table
     */
    public static final class License implements BaseColumns {
        private License() {
        }

        public static final String ID = BaseColumns._ID;
        public static final String TEXT = "text";
        public static final String LANGUAGEID = "languageid";
        public static final String LICENSETYPE = "licensetype";
        public static final String ACTIVATIONDATE = "activationdate";
        public static final String EXPIRYDATE = "expirydate";
        public static final String REVALIDATEDATE = "revalidatedate";
        public static final String ACTIVATIONDATETRIAL = "activationdatetrial";
        public static final String EXPIRYDATETRIAL = "expirydatetrial";
        public static final String REVALIDATEDATETRIAL = "revalidatedatetrial";
        public static final String DISTRIBUTIONKEY = "distributionkey";
        public static final String STATUS = "status";
        /**
         * The constant is NUCD, but the column it names is "nucid". Code must use the constant;
         * searching for the column name will not find it.
         */
        public static final String NUCD = "nucid";
        public static final String DISTRIBUTIONKEYTRIAL = "distributionkeytrial";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/license");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.license";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.license";
    }

    /**
     * contract for table
     */
    public static final class ConferenceMessage implements BaseColumns {
        private ConferenceMessage() {
        }

        public static final String ID = BaseColumns._ID;
        public static final String CONTACTJID = "contactjid";
        public static final String USERSERVICE = "userservice";
        public static final String USERID = "userid";
        public static final String CONFERENCEID = "conferenceid";
        public static final String ISBYUSER = "isbyuser";
        /**
         * The column is "time", not "timestamp". Message.TIMESTAMP uses the same literal, so both
         * tables keep their time in a column with this name.
         */
        public static final String TIMESTAMP = "time";
        public static final String MESSAGEBODY = "messagebody";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/conferencemessage");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.conferencemessage";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.conferencemessage";
    }

    /**
     * contract for table
     */
    public static final class ActiveConference implements BaseColumns {
        private ActiveConference() {
        }

        public static final String ID = BaseColumns._ID;
        public static final String CONTACTJID = "contactjid";
        public static final String CONFERENCEID = "conferenceid";
        public static final String STATE = "state";
        public static final String USERSERVICE = "userservice";
        public static final String USERID = "userid";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/activeconference");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.activeconference";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.activeconference";
    }

    /**
     * contract for table
     */
    public static final class Message implements BaseColumns {
        private Message() {
        }

        public static final String ID = BaseColumns._ID;
        /**
         * Message, ConferenceMessage, ActiveConference and Roster reuse the literals "contactjid",
         * "userservice" and "userid". Any SQL joining these tables has to qualify them by table
         * name.
         */
        public static final String CONTACTJID = "contactjid";
        public static final String USERSERVICE = "userservice";
        public static final String USERID = "userid";
        public static final String ISBYUSER = "isbyuser";
        public static final String TIMESTAMP = "time";
        public static final String MESSAGEBODY = "messagebody";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/message");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.message";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.message";
    }

    /**
     * contract for table
     */
    public static final class Roster implements BaseColumns {
        private Roster() {
        }

        /**
         * The Java name says subscription, but the stored column is "state". A query or
         * ContentValues key written as "state" against the roster table hits this column. The same
         * literal is also ActiveConference.STATE in a different table.
         */
        public static final String CONTACTSUBSCRIPTION = "state";
        public static final String USERSERVICE = "userservice";
        public static final String USERID = "userid";
        public static final String CONTACTJID = "contactjid";
        public static final String CONTACTSERVICE = "contactservice";
        public static final String CONTACTALIAS = "contactalias";
        public static final String PRESENCECODE = "presencecode";
        public static final String STATUSMSG = "statusmsg";
        public static final String CHATSTATE = "chatstate";
        public static final String MESSAGEROWID = "messagerowid";
        public static final String MD5IMAGE = "md5image";
        public static final String TYPINGSTATUS = "typingstatus";
        public static final String BLOCKED = "blocked";
        public static final String CONFERENCESTATE = "conferencestate";
        public static final String GROUPNAME = "groupname";
        /**
         * This column name drops the underscore, giving "contacttime". MEMBERSHIP_TIMESTAMP
         * likewise maps to "membershiptime".
         */
        public static final String CONTACT_TIMESTAMP = "contacttime";
        public static final String MEMBERSHIP_TIMESTAMP = "membershiptime";
        public static final String BUDDYLATITUDE = "buddylatitude";
        public static final String BUDDYLONGITUDE = "buddylongitude";
        /**
         * This roster column and the BuddyPounce table below are independent names. Changing one
         * does not rename the other.
         */
        public static final String BUDDYPOUNCE = "buddypounce";

        /**
         * Microsoft Specific
         */
        public static final String MSN_CONTACT_TYPE = "type";
        public static final String MSN_CONTACT_LIST_TYPE = "listtype";

        public static final String ID = BaseColumns._ID;

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/roster");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.roster";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.roster";
    }

    /**
     * contract for table
     */
    public static final class Notifications implements BaseColumns {
        private Notifications() {
        }

        /**
         * These are the column names of the notifications table. Like the other contracts, they
         * must match the names the provider's table uses, or queries through CONTENT_URI will not
         * find the column.
         */
        public static final String USERROWID = "userrowid";
        public static final String NOTIFICATIONID = "notificationid";
        public static final String COUNT = "count";
        public static final String ID = BaseColumns._ID;

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/notifications");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.notifications";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.notifications";
    }

    /**
     * contract for table
     */
    public static final class BuddyPounce implements BaseColumns {
        private BuddyPounce() {
        }

        /**
         * These are the column names of the buddypounce table. "contactjid" is shared with the
         * roster and message tables.
         */
        public static final String ACCOUNT = "account";
        public static final String SERVICE = "service";
        public static final String CONTACTJID = "contactjid";
        public static final String ID = BaseColumns._ID;

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/buddypounce");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.buddypounce";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.buddypounce";
    }

    /**
     * This is the contract for the tweets table, built like the others: column names, a content
     * URI under AUTHORITY, and a dir/item MIME pair with the "vnd.geodesic.tweets" suffix.
     */
    public static final class Tweets implements BaseColumns {
        private Tweets() {
        }

        /**
         * The ID here is BaseColumns._ID, unlike Accounts, which spells "_id" out; the value is
         * the same.
         */
        public static final String ID = BaseColumns._ID;
        public static final String IMAGE_SRC = "imagesrc";
        public static final String TWITTER_ID = "twitterid";
        public static final String USERID = "userid";
        public static final String SOURCE = "source";
        public static final String TWEET_TEXT = "tweettext";
        public static final String DATE = "date";
        public static final String IS_FAVORITE = "isfavorite";
        public static final String BUDDY_SCREEN_NAME = "buddyscreenname";
        public static final String BUDDY_NAME = "buddyname";
        public static final String TWEETER_CODE = "tweetercode";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/tweets");

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.geodesic.tweets";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.geodesic.tweets";
    }
}
