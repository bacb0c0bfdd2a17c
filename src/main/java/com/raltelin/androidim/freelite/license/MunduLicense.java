/*
 * Keeps the app's stored license record in step with a remote license server over HTTP. Each
 * public entry point sets the shared `operation` field, builds a query, fetches a reply through
 * getResponse and parses the pipe-separated fields into instance fields. The DB helpers then write
 * those fields to the license table. The instance fields are shared state: populateData loads them
 * from the stored row, the response parsers overwrite them and the DB writers persist them, so
 * calls must keep that order. License queries are passed through ResourceUtils.rc4Encode with a
 * key made of a fixed prefix plus a two-digit number, and replies are decoded the same way except
 * for upgrade replies.
 */
package com.raltelin.androidim.freelite.license;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.ui.UpgradeActivity;
import com.raltelin.androidim.freelite.util.Base64;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MunduLicense {
	/**
	 * The yyyyMMdd pattern makes getCurrentDate return an eight-digit int whose numeric order
	 * matches calendar order, so it can be compared directly with the stored activation,
	 * revalidation, expiry and NUCD values.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Chooses between live and test URLs in connetToLicenseServer, activateLicense and deactivate;
	 * nothing in this class reassigns it, so the live URLs are used.
	 */
	private boolean isLive = true;

	// operations
	private final byte ACTIVATION = 1;

	private final byte VALIDATION = 2;

	/**
	 * Set only by deactivate, which builds its own URL instead of going through
	 * connetToLicenseServer.
	 */
	private final byte DEACTIVATION = 3;
	
	/**
	 * getResponse, upgrade and doUpgradeRequest compare with or assign the literal 4 rather than
	 * this constant, so the two must stay equal.
	 */
	private final byte UPGRADE = 4;

	// status
	private final byte SUCCESS = 0;

	private final byte WARNING = 1;

	private final byte MESSAGE = 2;

	/**
	 * Status is the first field of every license reply; processResponse and
	 * processDeactivationResponse accept SUCCESS, WARNING and MESSAGE alike and treat FATAL or any
	 * unknown code as failure.
	 */
	private final byte FATAL = 3;

	private static final String SERVER_URL = "http://licensing.vendor.example:80/LKM/Webapp/public_html/";

	private static final String TEST_SERVER_URL = "http://s-licensing.vendor.example:80/LKM/Webapp/public_html/";

	/**
	 * Used by activateLicense and deactivate; connetToLicenseServer instead appends the script
	 * name to SERVER_URL itself.
	 */
	private static final String URL1 = SERVER_URL + "activatelicense.php";

	private static final String URL3 = SERVER_URL + "deactivatelicense.php";

	private static final String TEST_URL1 = TEST_SERVER_URL + "activatelicense.php";

	private static final String TEST_URL3 = TEST_SERVER_URL + "deactivatelicense.php";

	/**
	 * Starts empty, so an ACTIVATION request from connetToLicenseServer sends an empty DSTK; the
	 * VALIDATION branch overwrites it with the stored key.
	 */
	private String distributionKeyInput = "";

	/**
	 * Default value; the constructor replaces it with the buildid string resource.
	 */
	private String buildId = "12298";

	private String deviceId = ":A:000000000000000:";

	private final String languageIdInput = "en";

	// output
	private byte status = 0;

	private String text = "";

	private String distributionKeyOutPut = "";

	private char licenseType = 'E';

	private String languageIdOutput = "";

	private int activationDate = 1;

	private int revalidateDate = 1;

	private int expiryDate = 1;
	
	/**
	 * A yyyyMMdd-style int compared with getCurrentDate in upgrade(); it is loaded from the
	 * "nucid" column and replaced by the fifth field of an upgrade reply.
	 */
	private int NUCD = 1;

	private int activationDateTrial = 1;

	private int revalidateDateTrial = 1;

	private int expiryDateTrial = 1;

	private Context context = null;

	/**
	 * connetToLicenseServer, processResponse and getResponse all branch on this, so it must be set
	 * before any request is sent.
	 */
	private byte operation = 1;
	
	/**
	 * Set by loadMunduIM; the upgrade fields below it are filled by processUpgradeResponse from
	 * the server reply.
	 */
	public boolean showUpgrade = false;
	
	public String upgradeMsg = "";
	
	public String upgradeURL = "";
	
	public String upgradeBuildId = "";
	
	public String upgradeBuildSize = "";
	
	public byte upgradeStatus = 0;

	/**
	 * The device id is sent in the DVCI parameter wrapped as ":A:<id>:".
	 */
	public MunduLicense(Context thisObj) {

		context = thisObj;
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = ":A:" + mTelephonyMgr.getDeviceId() + ":";
		
		buildId = context.getString(R.string.buildid);
		Log.d("MunduLicense-MunduLicense() ", "[deviceid]" + deviceId + " [buildid]" + buildId);
	}

	/**
	 * setOperation decides whether a server round trip is needed. When it returns false the stored
	 * license counts as usable and true is returned; otherwise the result of processResponse is
	 * returned. Network and parse exceptions propagate to the caller.
	 */
	public boolean activateValidate() throws Exception {
		boolean flag = false;

		flag = setOperation();
		if (flag) {
			String response = connetToLicenseServer();
			Log.d("MunduLicense-activateValidate()", "Response: " + response);
			
			flag = processResponse(response);
			// if the license is invalid, show the server's message
			if (!flag) {
				if (text != null && text.trim().length() > 0) {
					Log.d("MunduLicense-activateValidate()", "TOAST: " + context);
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// No request was needed, either because a trial is not yet due for revalidation or
			// because the license is purchased.
			flag = true;
		}

		return flag;
	}
	
	public String getText() {
		return text;
	}

	public byte getStatus() {
		return status;
	}

	/**
	 * Returns false whenever activateValidate fails. If upgrade() allows proceeding, returns true
	 * and raises showUpgrade when the build id stored under the UpgradeActivity key differs from
	 * upgradeBuildId. If upgrade() blocks, returns true only when that stored id matches
	 * upgradeBuildId; otherwise it raises showUpgrade and returns false.
	 */
	public boolean loadMunduIM() throws Exception
	{
		if(activateValidate())
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context
					.getApplicationContext());
			
			if(upgrade())
			{
				Log.d("MunduLicense-loadMunduIM()", "( 1 ) " + upgradeBuildId + " preference " + prefs.getString(UpgradeActivity.class.toString(), ""));
				if(!prefs.getString(UpgradeActivity.class.toString(), "").equals(upgradeBuildId))
				{	
					Log.d("MunduLicense-loadMunduIM", "( 5 )");
					showUpgrade = true;
				}
				return true;
			}
			else
			{
				Log.d("MunduLicense-loadMunduIM()", "( 2 ) " + UpgradeActivity.showUpgrade );
				// For statuses 1 and 2 processUpgradeResponse has just set this preference to "",
				// so the check passes then only if upgradeBuildId is also empty.
				if(prefs.getString(UpgradeActivity.class.toString(), "").equals(upgradeBuildId))
				{
					Log.d("MunduLicense-loadMunduIM()", "(4 )");
					showUpgrade = false;
					return true;
				}
				else
				{
					Log.d("MunduLicense-loadMunduIM()", "( 3 )");
					showUpgrade = true;
				}
			}
			
		}
		return false;
		
	}
	
		
	/**
	 * Unlike upgrade(), this queries regardless of NUCD. populateData runs first so the query
	 * carries the stored distribution key. A NumberFormatException from parsing the reply, or any
	 * other failure, yields false.
	 */
	public boolean doUpgradeRequest()
	{
		try
		{
			operation = 4;
			populateData();
			String response = connetToLicenseServer();
			return processUpgradeResponse(response);
		}
		catch(NumberFormatException e)
		{
			Log.d("MunduLicense-doUpgradeRequest()", "Number format exception as no upgrade is available");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Queries only when NUCD is on or before today; otherwise, and on any exception, returns true,
	 * meaning the app may proceed. After insertLicenseDB has stored nucid 0, the next call always
	 * queries, because 0 is smaller than any yyyyMMdd value.
	 */
	private boolean upgrade() 
	{
		try 
		{
			if(NUCD <= getCurrentDate())
			{
				operation = 4;
				populateData();
				String response = connetToLicenseServer();
				return processUpgradeResponse(response);
			}
		}
		catch(NumberFormatException e)
		{
			Log.d("MunduLicense-upgrade()", "Number format exception as no upgrade is available");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		

		return true;
	}

	/**
	 * A reply has the form status|url|buildId|size|NUCD|message. A reply with fewer than two
	 * fields returns true. The new NUCD is stored through upgradeDB before the status switch, so
	 * it is saved even when false is returned. Statuses 1 to 4 return false; 5 and every other
	 * value return true.
	 */
	private boolean processUpgradeResponse(String response) 
	{
		String[] responseArr = response.split("[|]");
		if (responseArr.length < 2) 
		{
			return true;
		}
		
		upgradeStatus = Byte.parseByte(responseArr[0]);
		upgradeURL = responseArr[1];
		upgradeBuildId = responseArr[2];
		upgradeBuildSize = responseArr[3];
		NUCD = Integer.parseInt(responseArr[4]);
		upgradeMsg = responseArr[5];
		upgradeDB();

		switch (upgradeStatus) 
		{
		case 1:
		case 2:
			Log.d("MunduLicense-processUpgradeResponse()", "Cant proceed further");
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context
					.getApplicationContext()).edit();
			// Clearing the acknowledged build id makes loadMunduIM raise the upgrade prompt again.
			editor.putString(UpgradeActivity.class.toString(), "");
			editor.commit();
			// falls through
		case 3:
		case 4:
			return false;
		case 5:
			Log.d("MunduLicense-processUpgradeResponse()", "some error while upgrading");
			break;
		default:
			break;
		}

		return true;
	}
	
	/**
	 * Any non-fatal status resets the stored license through deleteLicenseDB and returns true.
	 * FATAL, an unknown status or a reply with a single field returns false, and the row is left
	 * unchanged.
	 */
	private boolean processDeactivationResponse(String response) {
		boolean flag = true;
		String[] responseArr = response.split("[|]");
		if (responseArr.length < 2) {
			return false;
		}
		status = Byte.parseByte(responseArr[0]);
		text = responseArr[1];
		switch (status) {
		case SUCCESS:
		case MESSAGE:
		case WARNING:
			deleteLicenseDB();
			break;
		case FATAL:
		default:
			return false;
		}

		return flag;
	}
	
	/**
	 * A license reply has the form status|text|key|type|language|activation|revalidation|expiry.
	 * For the accepted statuses the fields are copied and the row is then inserted or updated for
	 * ACTIVATION or VALIDATION. Any other operation returns false after the fields have been
	 * parsed.
	 */
	private boolean processResponse(String response) {
		String[] responseArr = response.split("[|]");
		if (responseArr.length < 2) {
			return false;
		}
		status = Byte.parseByte(responseArr[0]);
		text = responseArr[1];

		switch (status) {
		case SUCCESS:
		case MESSAGE:
		case WARNING:
			distributionKeyOutPut = responseArr[2];
			licenseType = responseArr[3].charAt(0);
			languageIdOutput = responseArr[4];
			activationDate = Integer.parseInt(responseArr[5]);
			revalidateDate = Integer.parseInt(responseArr[6]);
			expiryDate = Integer.parseInt(responseArr[7]);

			Cursor cursor = null;
			switch (operation) {
			case ACTIVATION:
				cursor = context.getContentResolver().query(DataProvider.License.CONTENT_URI, null, null, null, null);
				boolean insert = false;
				// An empty table means this is the first license, so a row is inserted; with any
				// existing row, updateLicenseDB rewrites the row with _id=1.
				if (cursor.getCount() == 0) {
					insert = true;
				}
				cursor.deactivate();
				cursor.close();

				if (insert) {
					Log.d("MunduLicense-processResponse()", "activation insert");
					insertLicenseDB();
				} else {
					Log.d("MunduLicense-processResponse()", "activation update");
					updateLicenseDB();
				}
				break;

			case VALIDATION:

				cursor = context.getContentResolver().query(DataProvider.License.CONTENT_URI, null, null, null, null);
				insert = false;
				if (cursor.getCount() == 0) {
					insert = true;
				}
				cursor.deactivate();
				cursor.close();

				if (insert) {
					Log.d("MunduLicense-processResponse()", "validation insert");
					insertLicenseDB();
				} else {
					Log.d("MunduLicense-processResponse()", "validation update");
					updateLicenseDB();
				}

				if (this.text != null && this.text.trim().length() > 0) {
					Log.d("MunduLicense-processResponse()", "TOAST: " + context);
					Toast.makeText(context, this.text, Toast.LENGTH_LONG).show();
					Toast.makeText(context, this.text, Toast.LENGTH_LONG).show();
				}
				
				// Both sides are yyyyMMdd ints. An expiry of yesterday is smaller than today's
				// value and fails, while an expiry of today passes.
				int currentDate = getCurrentDate();
				if (expiryDate < currentDate) {
					Log.d("MunduLicense-processResponse()", "expirydate " + expiryDate + " current date "
							+ currentDate);
					return false;
				}
				break;
			default:
				return false;
			}// switch
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * licenseType is set to 'V' before populateData, so when the table is empty no case matches
	 * and the method returns true with ACTIVATION. The same happens for any other stored type,
	 * such as the 'M' written by deleteLicenseDB. 'E' asks for validation once the revalidation
	 * date is reached, and 'R' marks the app purchased and skips the request.
	 */
	private boolean setOperation() {
		operation = ACTIVATION;
		boolean flag = true;
		licenseType = 'V';
		populateData();

		Log.d("MunduLicense-setOperation()",
				"License info from db " + status + "|" + text + "|" + distributionKeyOutPut + "|" + licenseType + "|"
						+ languageIdOutput + "|" + activationDate + "|" + revalidateDate + "|" + expiryDate);

		switch (licenseType) {
		
		case 'E':
			int currentDate = getCurrentDate();
			// expired, so need to revalidate again
			if (revalidateDate <= currentDate) {
				operation = VALIDATION;
				flag = true;
			}

			else {
				flag = false;
				Log.d("MunduLicense-setOperation()", "The user is using trial version is its not expired");
			}
			break;
		case 'R':
			
			LogWriter.info("MunduLicense-setOperation()- Purchased Licence -Changing Config.IsPurchased to true");
			Log.d("MunduLicense-setOperation()", "Purchased Licence -Changing Config.IsPurchased to true");
			Config.isPurchased = true;
			flag = false;
			break; 
		}

		return flag;
	}

	/**
	 * Copies each row into the fields, so with several rows the last one wins. With no rows every
	 * field keeps its previous value.
	 */
	private void populateData() {
		Cursor cursor = context.getContentResolver().query(DataProvider.License.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			status = (byte) cursor.getShort(cursor.getColumnIndex("status"));
			text = cursor.getString(cursor.getColumnIndex("text"));
			distributionKeyOutPut = cursor.getString(cursor.getColumnIndex("distributionkey"));
			licenseType = cursor.getString(cursor.getColumnIndex("licensetype")).charAt(0);
			languageIdOutput = cursor.getString(cursor.getColumnIndex("languageid"));
			activationDate = cursor.getInt(cursor.getColumnIndex("activationdate"));
			activationDateTrial = cursor.getInt(cursor.getColumnIndex("activationdatetrial"));
			revalidateDate = cursor.getInt(cursor.getColumnIndex("revalidatedate"));
			revalidateDateTrial = cursor.getInt(cursor.getColumnIndex("revalidatedatetrial"));
			expiryDate = cursor.getInt(cursor.getColumnIndex("expirydate"));
			expiryDateTrial = cursor.getInt(cursor.getColumnIndex("expirydatetrial"));
			NUCD = cursor.getInt(cursor.getColumnIndex("nucid"));
		}
		cursor.deactivate();
		cursor.close();
	}

	
	/**
	 * Uses the device clock and the default time zone.
	 */
	public static int  getCurrentDate() {
		Date date = new Date();
		return Integer.parseInt(dateFormat.format(date));
	}

	/**
	 * Sent without encryption, and unlike getQueryString it already starts with "?".
	 */
	private String getUpgradeQueryString() {
		String query = "?BLID=" + buildId + "&DSTK=" + distributionKeyOutPut + "&DVCI=" + deviceId + "&UPID=1&LNID="
				+ languageIdInput;
		Log.d("MunduLicense-getUpgradeQueryString()", "QUERY : " + query);
		return query;
	}

	/**
	 * The plain parameters are encoded with a key formed from the fixed prefix and a two-digit
	 * number, then Base64 encoded and URL encoded. The number is appended unencoded so the server
	 * can rebuild the key.
	 */
	private String getQueryString(String distributionKey) {
		String query = "BLID=" + buildId + "&DSTK=" + distributionKey + "&DVCI=" + deviceId + "&PRID=4&LNID="
				+ languageIdInput;

		// random two-digit value, used in the RC4 key and sent along with the data
		byte random = (byte) (ResourceUtils.getRandomNumber() % 100);
		// For a remainder of 7 this gives 17, while 42 stays 42, so any non-negative remainder
		// yields exactly two digits.
		if (random < 10) {
			random = (byte) (10 + random);
		}
		String password = "SALT_PLACEHOLDER:" + random;
		Log.d("MunduLicense-getQueryString()", "QUERY 1: " + query);
		query = new String(Base64.encode(ResourceUtils.rc4Encode(query.getBytes(), password.getBytes())));
		Log.d("MunduLicense-getQueryString()", "ENCODE: " + query + " random " + random);
		query = "?DATA=" + ResourceUtils.URLUTF8encode(query) + random;
		Log.d("MunduLicense-getQueryString()", "QUERY 2: " + query);
		return query;
	}

	/**
	 * Sets operation to 2 (VALIDATION), so processResponse writes the row, shows the server text
	 * and rejects an already expired license. The given key is sent in place of the stored one.
	 */
	public boolean activateLicense(String distributionKey) throws Exception {
		boolean flag = false;
		String response;

		operation = 2;
		String strURL = isLive ? URL1 : TEST_URL1;
		strURL = strURL + getQueryString(distributionKey);

		response = getResponse(strURL);

		Log.d("MunduLicense-activateLicense()", "Response: " + response);
		// process response
		flag = processResponse(response);
		return flag;
	}

	/**
	 * The operation selects the script and the query. VALIDATION reuses the distribution key
	 * loaded by populateData.
	 */
	private String connetToLicenseServer() throws Exception {
		String strURL = isLive ? SERVER_URL : TEST_SERVER_URL;
		String query = null;

		Log.d("MunduLicense-connetToLicenseServer()", "URL : " + strURL);

		switch (operation) {
		case ACTIVATION:
			strURL = strURL + "activatelicense.php";
			query = getQueryString(distributionKeyInput);
			break;
		case VALIDATION:
			distributionKeyInput = distributionKeyOutPut;
			strURL = strURL + "activatelicense.php";
			query = getQueryString(distributionKeyInput);
			break;
		case UPGRADE:
			strURL = strURL + "getupgradeinfo.php";
			query = getUpgradeQueryString();
			break;
		}

		Log.d("MunduLicense-connetToLicenseServer()", "URL : " + strURL);

		return getResponse(strURL + query);
	}

	/**
	 * Reads the whole body one byte at a time and turns it into a String with the platform default
	 * charset. Except for upgrade replies, the last two characters are the key suffix and the rest
	 * is Base64 text. That text is decoded with the same rc4Encode call and the same prefix that
	 * getQueryString uses, then read as UTF-8.
	 */
	private String getResponse(String strURL) throws Exception {
		String result = "";
		URL url;
		url = new URL(strURL);

		Log.d("MunduLicense-getResponse()", "URL : " + url);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.connect();
		
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] data1;
		int data = is.read();
		while (data != -1) {
			baos.write(data);
			data = is.read();
		}
		data1 = baos.toByteArray();
		result = new String(data1);
		Log.d("MunduLicense-getResponse()", "Response: " + result);
		
		// all but upgrade responses are encrypted; the last two characters complete the key
		if(operation != 4){
			String password = "SALT_PLACEHOLDER:" + result.substring(result.length() - 2);
			Log.d("MunduLicense-getResponse()", "salt " + password);

			String str = result.substring(0, result.length() - 2);
			Log.d("MunduLicense-getResponse()", "str " + str);

			byte[] encode = Base64.decode(str.getBytes());
			encode = ResourceUtils.rc4Encode(encode, password.getBytes());
			result = new String(encode, "UTF-8");
		}


		return result;
	}

	/* DB related functions */

	private void insertLicenseDB() {
		// The trial columns receive the same values as the main ones, and nucid 0 makes the next
		// upgrade() check query the server.
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("text", text);

		values.put("distributionkey", distributionKeyOutPut);
		values.put("distributionkeytrial", distributionKeyOutPut);

		values.put("licensetype", licenseType + "");
		values.put("languageid", languageIdOutput);
		
		values.put("activationdate", activationDate);
		values.put("activationdatetrial", activationDate);
		
		values.put("revalidatedate", revalidateDate);
		values.put("revalidatedatetrial", revalidateDate);
		
		values.put("expirydate", expiryDate);
		values.put("expirydatetrial", expiryDate);
		
		values.put("nucid", 0);

		context.getContentResolver().insert(DataProvider.License.CONTENT_URI, values);
	}

	
	/**
	 * The selection is null, so nucid is written to every row of the table.
	 */
	private void upgradeDB() 
	{
		ContentValues values = new ContentValues();
		values.put("nucid", NUCD);
		
		context.getContentResolver().update(DataProvider.License.CONTENT_URI, values, null, null);
	}
	
	/**
	 * Updates only the row with _id=1. The trial revalidation date follows the main one only while
	 * the license type is 'E'.
	 */
	private void updateLicenseDB() {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("text", text);

		values.put("distributionkey", distributionKeyOutPut);

		values.put("licensetype", licenseType + "");
		values.put("languageid", languageIdOutput);
		
		values.put("activationdate", activationDate);
		values.put("revalidatedate", revalidateDate);
		if (licenseType == 'E') {
			values.put("revalidatedatetrial", revalidateDate);
		}

		values.put("expirydate", expiryDate);
		String where = "_id=1";
		context.getContentResolver().update(DataProvider.License.CONTENT_URI, values, where, null);
	}

	/**
	 * Resets the row with _id=1 to type 'M' with an empty key and zero dates, keeping the reply's
	 * status and text. With type 'M', the next setOperation finds no matching case and requests a
	 * fresh activation.
	 */
	private void deleteLicenseDB(){
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("text", text);

		values.put("distributionkey", "");

		values.put("licensetype", "M");
		values.put("languageid", languageIdOutput);
		
		values.put("activationdate", 0);
		values.put("revalidatedate", 0);

		values.put("expirydate", 0);
		String where = "_id=1";
		context.getContentResolver().update(DataProvider.License.CONTENT_URI, values, where, null);
		
		Config.isPurchased = false;
		
		Log.d("MunduLicense-deleteLicenseDB()",	"L I C E N S E   M I G R A T E D");
		LogWriter.info("MunduLicense-deleteLicenseDB() - LICENSE MIGRATED");
	}
	
	/**
	 * populateData loads the stored fields first, so deleteLicenseDB writes back the stored
	 * language id. Because operation is 3, getResponse decodes the reply.
	 */
	public boolean deactivate(String distributionKey) throws Exception {
		boolean flag = false;
		String response = "";

		operation = DEACTIVATION;
		
		populateData();
		
		String strURL = isLive ? URL3 : TEST_URL3;
		strURL = strURL + getQueryString(distributionKey);

		response = getResponse(strURL);

		Log.d("MunduLicense-deactivate()", "Response: " + response);
		// process response
		flag = processDeactivationResponse(response);
		return flag;
	}

}
