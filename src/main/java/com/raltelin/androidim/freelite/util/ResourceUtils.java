package com.raltelin.androidim.freelite.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Helpers shared by the screens, sessions and provider. Service numbers: 1 Yahoo, 2 MSN, 3 GTalk,
 * 4 Jabber (XMPP), 5 AIM, 6 ICQ, 7 Twitter, 8 Facebook.
 */
public class ResourceUtils {

	/**
	 * The request token of the last Twitter PIN request; login exchanges it with the PIN for an
	 * access token.
	 */
	public static RequestToken requestToken;

	private static final Random random = new Random();

	public static int getServiceIcon(int argService) {
		switch (argService) {
		case 1:
			return R.drawable.yahoo;
		case 2:
			return R.drawable.msn;
		case 3:
			return R.drawable.gtalk;
		case 4:
			return R.drawable.jabber;
		case 5:
			return R.drawable.aim;
		case 6:
			return R.drawable.icq;
		case 7:
			return R.drawable.twitter;
		case 8:
			return R.drawable.facebook;
		default:
			return R.drawable.messenger;
		}
	}

	/**
	 * Service name for archives and analytics, e.g. 4 gives "Jabber"; "" for an unknown number.
	 */
	public static String getServicename(int argService) {
		return serviceName(argService, "Jabber");
	}

	/**
	 * Service name as listed in the services spinner of the account screen, e.g. 4 gives "XMPP".
	 */
	public static String getServiceNameForAddEditAccounts(int argService) {
		return serviceName(argService, "XMPP");
	}

	private static String serviceName(int argService, String argJabberName) {
		switch (argService) {
		case 1:
			return "Yahoo";
		case 2:
			return "MSN";
		case 3:
			return "GTalk";
		case 4:
			return argJabberName;
		case 5:
			return "AIM";
		case 6:
			return "ICQ";
		case 7:
			return "Twitter";
		case 8:
			return "Facebook";
		default:
			return "";
		}
	}

	public static int getStatusImage(int argPresenceCode) {
		switch (argPresenceCode) {
		case 1:
		case 4:
			return R.drawable.available;
		case 2:
			return R.drawable.busy;
		case 3:
			return R.drawable.away;
		default:
			return R.drawable.offline;
		}
	}

	public static int getStatusText(int argPresenceCode) {
		switch (argPresenceCode) {
		case 1:
			return R.string.str_available;
		case 2:
			return R.string.str_busy;
		case 3:
			return R.string.str_away;
		case 4:
			return R.string.str_custom;
		case 5:
			return R.string.str_invisible;
		default:
			return R.string.str_offline;
		}
	}

	/**
	 * A blank (null, empty or only spaces) value shows argMessage as a toast and gives false.
	 */
	public static boolean validateFieldAgainstBlankEntry(Context argContext, String argMessage, String argValue) {
		if (argValue == null || argValue.trim().length() == 0) {
			Toast.makeText(argContext, argMessage, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * An account name has no spaces and at most one '@' with text on both sides. MSN names must
	 * carry their domain with a dot ("name@host.tld"); the others may leave the domain out (the
	 * account screen appends the Jabber server's, GTalk's or Facebook's).
	 */
	public static boolean validateAccountNameJID(String argName, int argService) {
		return isValidName(argName, argService == 2)
				&& (argService != 2 || argName.lastIndexOf('.') > argName.indexOf('@') + 1);
	}

	/**
	 * Same rule as for accounts; MSN, GTalk and Jabber contacts must carry their domain.
	 */
	public static boolean validateContactNameJID(String argName, int argService) {
		return isValidName(argName, argService == 2 || argService == 3 || argService == 4);
	}

	private static boolean isValidName(String argName, boolean argDomainNeeded) {
		if (argName == null || argName.length() == 0 || argName.matches(".*\\s.*")) {
			return false;
		}
		int at = argName.indexOf('@');
		if (at == -1) {
			return !argDomainNeeded;
		}
		return at > 0 && at < argName.length() - 1 && argName.indexOf('@', at + 1) == -1;
	}

	public static boolean checkForSDCard(Context argContext) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A new conference (room) name of lower-case letters and digits, e.g. "conf1700000000000123".
	 */
	public static String generateConferenceId() {
		return "conf" + System.currentTimeMillis() + (getRandomNumber() % 1000);
	}

	/**
	 * A random number from 0 to Integer.MAX_VALUE - 1.
	 */
	public static int getRandomNumber() {
		return random.nextInt(Integer.MAX_VALUE);
	}

	/**
	 * RC4 with the given key. Encoding and decoding are the same operation.
	 */
	public static byte[] rc4Encode(byte[] argData, byte[] argKey) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (argKey[i % argKey.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[argData.length];
		for (int k = 0, i = 0, j = 0; k < argData.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[k] = (byte) (argData[k] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	/**
	 * URL-encodes text as UTF-8 ("a b/c" gives "a+b%2Fc").
	 */
	public static String URLUTF8encode(String argText) {
		try {
			return java.net.URLEncoder.encode(argText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Replaces every occurrence of argFind in argSource with argReplace.
	 */
	public static String replace(String argSource, String argFind, String argReplace) {
		return argSource.replace(argFind, argReplace);
	}

	/**
	 * Asks Twitter for a new request token, keeps it in requestToken and returns the page where
	 * the user gets the PIN, or "" when Twitter cannot be reached.
	 */
	public static String getTwitterOauthURL(Context argContext) {
		try {
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(argContext.getString(R.string.twitter_oauth_consumer_key),
					argContext.getString(R.string.twitter_oauth_consumer_secret));
			requestToken = twitter.getOAuthRequestToken();
			return requestToken.getAuthorizationURL();
		} catch (Exception e) {
			Log.d("ResourceUtils-getTwitterOauthURL()", "unable to get the request token : " + e);
			return "";
		}
	}
}
