/*
 * Checks whether the running Android app was bought and keeps the result on the device.
 * checkLicense may show a notice and a one-time intro dialog, then performLicenseCheck either
 * reports a stored, unexpired key or starts ValidateWithMarketAsyncTask. That task gets an account
 * auth token by reflection, gathers locale, carrier and device details, posts a protobuf request
 * to the Market API and reads the purchased flag from the gzipped reply. A confirmed purchase
 * stores an MD5-derived, device-bound key in shared preferences. A failure adds to a stored
 * counter, and once that counter reaches the policy's maxFailures the configured failure behaviour
 * runs.
 */
package com.galrilor.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;

import com.galrilor.license.api.model.AppsRequest;
import com.galrilor.license.api.model.Request;
import com.galrilor.license.api.model.RequestContext;
import com.galrilor.license.api.model.Response;
import com.galrilor.protobuf.CodedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class LicenseManagerImpl {
	/**
	 * Counts failed validations; storeKey resets it to 0 and registerFailedValidation adds one per
	 * failure.
	 */
	private static final String PREFS_KEY_FAILURE_COUNT = "com.galrilor.license.failureCount";

	/**
	 * Name of the preferences file that holds every key below, opened by getSharedPrefs.
	 */
	public static final String COM_KEYES_LICENSE_PREFS = "com.galrilor.license.prefs";

	/**
	 * Set to true only when the intro dialog's Next button is pressed, so the intro stops
	 * appearing after that.
	 */
	private static final String PREFS_KEY_INITIAL_WELCOME_DISPLAYED = "com.galrilor.license.welcome";

	/**
	 * Holds the uppercase hex key from createKey, which isLicensed recomputes and compares.
	 */
	private static final String PREFS_KEY_LICENSE = "com.galrilor.license";

	/**
	 * Millisecond timestamp of the first successful key store, or 0 once a later store has run;
	 * isLicensed skips the age test for 0.
	 */
	private static final String PREFS_KEY_LICENSE_TIMEOUT = "com.galrilor.license.timeout";

	/**
	 * 1000 * 60 * 60 * 30 = 108,000,000 ms, the longest age a key with a nonzero timestamp stays
	 * valid.
	 */
	private static final long PREFS_LICENSE_TIMEOUT = 1000 * 60L * 60 * 30;// 30hrs

	/**
	 * Minimum gap of 30,000 ms between network purchase checks; inside the gap doInBackground
	 * returns -1 without a request.
	 */
	private static final long PREFS_LAST_PURCHASE_CHECK_DELAY = 1000 * 30L;// 30secs

	/**
	 * Written after every purchase query that returns, whether the app was bought or not.
	 */
	private static final String PREFS_KEY_LAST_PURCHASE_CHECK_TIME = "com.galrilor.license.lastLicenseCheckTime";

	/**
	 * Shared by maxFailuresExceeded and executeFailurePolicy; setValidationPolicy swaps in a new
	 * object instead of changing this one.
	 */
	private static LicenseManager.LicensePolicy sLicensePolicy = new LicenseManager.LicensePolicy();

	/**
	 * Mixed into the createKey input between the device id and the package name, so changing it
	 * makes every stored key stop matching.
	 */
	private static final String LICENSE_KEY_SALT = "Y27uCqwjgFPsDgevB5Mbb3zaZx==";

	private static final String ACCOUNT_TYPE_HOSTED = "HOSTED";

	private static final String ACCOUNT_TYPE_GOOGLE = "GOOGLE";

	private static final String ACCOUNT_TYPE_HOSTED_OR_GOOGLE = "HOSTED_OR_GOOGLE";

	private static final String SERVICE = "android";

	private static String[] sCrackMsg = { "VGhpcyBhcHAgaGFzIGJlZW4gY3JhY2tlZCE=" };

	/**
	 * Sent as the version form field alongside the encoded request.
	 */
	private static final int PROTOCOL_VERSION = 2;

	private static final String URL_LOGIN = "https://www.google.com/accounts/ClientLogin";

	/**
	 * Connect timeout in milliseconds for the store request.
	 */
	private static final int SOCKET_TIMEOUT = 5000;

	/**
	 * Read timeout in milliseconds once connected.
	 */
	private static final int READ_TIMEOUT = 8000;

	/**
	 * Time of the latest checkLicense call; it stays 0 until the first call, which the timer below
	 * depends on.
	 */
	private static long sLicensedChecked = 0;

	static {

		// A no-argument Handler binds to the looper of the thread that loads this class, so the
		// delayed check runs on that thread.
		final Handler lHandler = new Handler();

		// Divides by zero (and so crashes) if checkLicense was never called within 20 seconds.
		lHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Once checkLicense has run, the divisor is a large millisecond count, so the
				// quotient is 0 and is discarded.
				long l = 100 / sLicensedChecked + 1;

			}
		}, 1000 * 20L);
	}

	/**
	 * Everything here is static; the private constructor stops anyone creating instances.
	 */
	private LicenseManagerImpl() {
	}

	/**
	 * failureBehavior is a bit mask read by executeFailurePolicy: 2 reports 0 with no dialog, 1
	 * shows the failure dialog, 4 finishes the activity from its buttons, and 8 disables the
	 * negative button for failureDelay milliseconds.
	 */
	protected static void setValidationPolicy(final int pMaxFailures,
			final int pFailurePolicy, final int pFailureDelay) {
		sLicensePolicy = new LicenseManager.LicensePolicy();
		sLicensePolicy.maxFailures = pMaxFailures;
		sLicensePolicy.failureBehavior = pFailurePolicy;
		sLicensePolicy.failureDelay = pFailureDelay;
	}

	/**
	 * Sends the auth token as the ANDROID cookie and posts version plus the Base64 request as a
	 * form, then unzips the whole body into memory and parses it as a Response. Every failure is
	 * rethrown as LicenseException, including an HTTP status of 400 or more, so a call either
	 * returns a parsed Response or throws.
	 */
	private static Response executeRawHttpQuery(final Request pRequest) {
		try {

			URL url = new URL(
					"https://android.clients.google.com/market/api/ApiRequest");
			HttpsURLConnection lConn = (HttpsURLConnection) url
					.openConnection();

			lConn.setConnectTimeout(SOCKET_TIMEOUT);
			lConn.setReadTimeout(READ_TIMEOUT);
			lConn.setRequestMethod("POST");
			lConn.setDoOutput(true);

			lConn.setRequestProperty("Accept-Charset",
					"ISO-8859-1,utf-8;q=0.7,*;q=0.7");
			lConn.setRequestProperty("Cookie",
					("ANDROID=" + pRequest.getRequestContext().getAuthSubToken()));
			lConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			lConn.setRequestProperty("User-Agent",
					"Android-Market/2 (sapphire PLAT-RC33); gzip");

			String request64 = pRequest.toBase64String();

			String lReqData = ("version=" + PROTOCOL_VERSION);
			lReqData += ("&request=" + request64);

			// A fixed length lets the body be streamed with a known Content-Length instead of
			// chunked encoding.
			lConn.setFixedLengthStreamingMode(lReqData.getBytes("UTF-8").length);

			OutputStream lOutputStream = lConn.getOutputStream();

			lOutputStream.write(lReqData.getBytes());
			lOutputStream.close();

			// The status is checked before getInputStream, which would otherwise throw its own
			// IOException on error codes.
			if (lConn.getResponseCode() >= 400) {
				throw new LicenseException(lConn.getResponseCode()
						+ " - HTTP Response: " + lConn.getResponseMessage());
			}

			InputStream lInputStream = lConn.getInputStream();

			// The body is always read as gzip; a body that is not gzip makes this stream throw,
			// and that surfaces as LicenseException.
			final GZIPInputStream lGZipInputStream = new GZIPInputStream(
					lInputStream);



			final ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();

			final byte[] lBuff = new byte[1024];

			int lByteCount;

			// read returns -1 at the end of the stream, so the loop copies 1024-byte chunks until
			// then.
			while ((lByteCount = lGZipInputStream.read(lBuff)) >= 0) {
				lByteArrayOutputStream.write(lBuff, 0, lByteCount);
			}

			lInputStream.close();
			lConn.disconnect();

			final CodedInputStream lCos = CodedInputStream.newInstance( lByteArrayOutputStream.toByteArray() );



			// parse reads the coded bytes into the Response fields that
			// validatePurchaseAgainstAppStore later walks.
			Response lRet = new Response(lCos);
			lRet.parse();

			return (lRet);
		} catch (Exception ex) {
			throw new LicenseException(ex);
		}
	}

	/**
	 * Writes the key and a zero failure count in one commit. The first store records the current
	 * time as the start of the 30-hour window; any later store writes 0, which isLicensed treats
	 * as no expiry.
	 */
	private static void storeKey(final SharedPreferences pPrefs,
			final String pAndroidId, final String pPackageName) {
		String lL = createKey(pAndroidId, pPackageName);

		final long lLicTimeout = pPrefs.getLong(PREFS_KEY_LICENSE_TIMEOUT, -1);

		SharedPreferences.Editor lEdit = pPrefs.edit();
		lEdit.putString(PREFS_KEY_LICENSE, lL);
		lEdit.putInt(PREFS_KEY_FAILURE_COUNT, 0);

		if (lLicTimeout == -1) {
			lEdit.putLong(PREFS_KEY_LICENSE_TIMEOUT, System
					.currentTimeMillis());
		} else {
			lEdit.putLong(PREFS_KEY_LICENSE_TIMEOUT, 0);
		}

		lEdit.commit();
	}

	/**
	 * MD5 over androidId + salt + packageName + androidId, printed as 32 uppercase hex digits, so
	 * a key only matches on the same device and package. BigInteger drops leading zeros and %032X
	 * puts them back: a digest starting with byte 0x0A still prints as "0A…" at full length.
	 */
	private static String createKey(final String pAndroidId,
			final String pPackageName) {
		String lStr = pAndroidId + LICENSE_KEY_SALT + pPackageName + pAndroidId;
		BigInteger lHash = null;

		try {

			MessageDigest lDigest = MessageDigest.getInstance("MD5");
			byte[] data = lStr.getBytes();
			lDigest.update(data, 0, data.length);
			lHash = new BigInteger(1, lDigest.digest());

		} catch (NoSuchAlgorithmException e) {

			Log.e(LicenseManagerImpl.class.getSimpleName(),
					"Error generating license key.", e);
		}

		return (String.format("%1$032X", lHash));
	}

	/**
	 * Asks the store for up to 10 apps matching "pname:<package>" with extended info and returns
	 * the purchased flag of the app in the reply. A reply without an apps section or an app gives
	 * false, while network and parse errors reach the caller as LicenseException.
	 */
	private static boolean validatePurchaseAgainstAppStore(
			final String pPackageName, final String pAuthToken,
			final String pAndroidId, final String pCountry,
			final String pLanguage, final String pOperatorAlpha,
			final String pOperatorNumeric, final String pSimOperatorAlpha,
			final String pSimOperatorNumeric, final String pDeviceAndSdkVersion) {


		Request lRequest = new Request();

		RequestContext lReqContext = new RequestContext();
		lReqContext.setAndroidId(pAndroidId);
		lReqContext.setAuthSubToken(pAuthToken);
		lReqContext.setOperatorAlpha(pOperatorAlpha);
		lReqContext.setSimOperatorAlpha(pSimOperatorAlpha);
		lReqContext.setOperatorNumeric(pOperatorNumeric);
		lReqContext.setSimOperatorNumeric(pSimOperatorNumeric);
		lReqContext.setDeviceAndSdkVersion(pDeviceAndSdkVersion);
		lReqContext.setUserCountry(pCountry);
		lReqContext.setUserLanguage(pLanguage);

		AppsRequest lAppsRequest = new AppsRequest();
		lAppsRequest.setQuery("pname:" + pPackageName);
		lAppsRequest.setStartIndex(0);
		lAppsRequest.setEntriesCount(10);
		lAppsRequest.setWithExtendedInfo(1);
		lRequest.setRequestContext(lReqContext);
		lRequest.setAppsRequest(lAppsRequest);


		Response lResp = executeRawHttpQuery(lRequest);


		if (lResp == null) {
			return (false);
		} else if (lResp.getAppsResponse() == null) {
			return (false);
		} else if (lResp.getAppsResponse().getApp() == null) {
			return (false);
		} else {
			return (lResp.getAppsResponse().getApp().isPurchased());
		}
	}

	/** The s task. */
	protected static ValidateWithMarketAsyncTask sTask = null;

	/**
	 * Sets the task null.
	 */
	protected synchronized static void setTaskNull() {
		// Called from onPostExecute so the next performLicenseCheck finds no finished task to
		// cancel; it locks on the class, as checkLicense does.
		LicenseManagerImpl.sTask = null;
	}

	/**
	 * Loads AccountManager and its related types by reflection, takes the first "com.google"
	 * account and requests an "android" token, blocking up to 10 seconds on the future, which is
	 * why it runs from doInBackground. If the result holds an intent and UI is allowed, it starts
	 * that intent and returns null; otherwise it returns the "authtoken" entry. Reflection errors
	 * are logged and give null, and errors thrown inside getResult arrive wrapped in
	 * InvocationTargetException.
	 */
	private static String getAuthToken(final Activity pActivity, final boolean pDisplayUi) {
		String lAuthToken = null;
		try {

			final Class<?> lAccMgrClass = Class
					.forName("android.accounts.AccountManager");

			final Method lGetMethod = lAccMgrClass.getDeclaredMethod(
							"get", Context.class);

			final Method lGetAcctsByTypeMethod = lAccMgrClass
					.getDeclaredMethod("getAccountsByType",
							String.class);

			final Object lAm = lGetMethod.invoke(null, pActivity);

			final Object lAccts = lGetAcctsByTypeMethod.invoke(lAm,
					"com.google");

			// With no Google account there is no token to request, and the method returns null.
			if ((lAccts == null) || (Array.getLength(lAccts) == 0)) {

				lAuthToken = null;

			} else {
				final Class lAccClass = Class
						.forName("android.accounts.Account");

				final Class lAccMgrCallbackClass = Class
						.forName("android.accounts.AccountManagerCallback");

				final Method lGetAuthTokenMethod = lAccMgrClass
						.getDeclaredMethod("getAuthToken", lAccClass,
								String.class, Bundle.class, Activity.class,
								lAccMgrCallbackClass, Handler.class);

				// Only the first account is used; options, callback and handler are all null, so
				// the result comes only through the returned future.
				final Object lAmF = lGetAuthTokenMethod.invoke(
						lAm, Array.get(lAccts, 0), "android", null,
						pActivity, null, null);

				final Class<?> lAccMgrFutureClass = Class.
						forName("android.accounts.AccountManagerFuture");

				final Method lGetResultMethod = lAccMgrFutureClass
						.getDeclaredMethod("getResult", long.class,
								TimeUnit.class);

				final Bundle lAuthResult = (Bundle) lGetResultMethod
						.invoke(lAmF, 10L, TimeUnit.SECONDS);

				final Intent lAuthIntent = (Intent) lAuthResult
						.get("intent");

				// With UI off, a result that holds an intent falls through to reading "authtoken"
				// instead of launching anything.
				if ((lAuthIntent != null) && (pDisplayUi)) {


					pActivity.startActivity(lAuthIntent);

					lAuthToken = null;
				} else {

					lAuthToken = (String) lAuthResult
							.get("authtoken");

				}
			}
		} catch (final ClassNotFoundException e) {

			Log.d(LicenseManagerImpl.class
					.getSimpleName(),
					"Error retrieving AuthToken",
					e);

		} catch (final IllegalArgumentException e) {

			Log.d(LicenseManagerImpl.class
					.getSimpleName(),
					"Error retrieving AuthToken",
					e);

		} catch (final IllegalAccessException e) {

			Log.d(LicenseManagerImpl.class
					.getSimpleName(),
					"Error retrieving AuthToken",
					e);

		} catch (final InvocationTargetException e) {

			Log.d(LicenseManagerImpl.class
					.getSimpleName(),
					"Error retrieving AuthToken",
					e);
		} catch (final SecurityException e) {

			Log.d(LicenseManagerImpl.class
					.getSimpleName(),
					"Error retrieving AuthToken",
					e);
		} catch (final NoSuchMethodException e) {

			Log.d(LicenseManagerImpl.class
					.getSimpleName(),
					"Error retrieving AuthToken",
					e);
		}
		return lAuthToken;
	}

	protected synchronized static void checkLicense(final Activity pActivity) {
		// Shorthand that allows UI and passes no callback.
		checkLicense(pActivity, true);
	}

	/**
	 *
	 * @param pActivity the activity
	 * @param pCallback the callback
	 */
	protected synchronized static void checkLicense(final Activity pActivity, final CheckLicenseCallback pCallback) {
		// Shorthand that allows UI and forwards the callback.
		checkLicense(pActivity, true, pCallback);
	}

	protected synchronized static void checkLicense ( final Activity pActivity, final boolean pDisplayUI) {
		// Shorthand without a callback; results are then only visible through stored preferences.
		checkLicense(pActivity, pDisplayUI, null);
	}

	protected synchronized static void checkLicense ( final Activity pActivity, final boolean pDisplayUI, final CheckLicenseCallback pCallback) {
		// Stamped first, so the static 20-second timer sees a nonzero value even if a later step
		// throws.
		sLicensedChecked = System.currentTimeMillis();

		// Without android.accounts the caller gets -1 and no dialog or network work happens.
		if (!checkCompatibleAndroidVersion()) {
			if (pCallback != null) {
				pCallback.licenseResult(-1);
			}
		} else if (!checkValidApplicationLicense("", pActivity.getPackageName())) {
			// The notice cannot be cancelled, so the wizard starts only after OK is pressed.
			AlertDialog.Builder lBuilder = new AlertDialog.Builder(pActivity);
			lBuilder.setTitle("License Manager DEMO Mode!");
			lBuilder
					.setMessage( "You're using a demo version of the LicenseManager which is not licensed for ["+pActivity.getPackageName()+ "]."+
									"  Please feel free to poke around and evaluate but be sure to purchase a license from license-vendor.example before deploying to the Android Market.");
			lBuilder.setCancelable(false);
			lBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface pDialog, final int pWhich) {

					pDialog.dismiss();
					performLicenseWizard(pActivity, pDisplayUI, pCallback);
				}
			});
			lBuilder.show();
		} else {
			performLicenseWizard(pActivity, pDisplayUI, pCallback);
		}
	}

	/**
	 * Replaces each dialog string in LicenseManager with the matching bundle entry; a missing key
	 * keeps the current text, and a null bundle changes nothing.
	 */
	protected static void setMessages(final Bundle pMessagesBundle) {
		if (pMessagesBundle != null) {
			LicenseManager.mMsgDialogTitle_Intro = setMessage(pMessagesBundle.getString("message.dialog.intro.title"), LicenseManager.mMsgDialogTitle_Intro);
			LicenseManager.mMsgDialogBody_Intro = setMessage(pMessagesBundle.getString("message.dialog.intro.body"), LicenseManager.mMsgDialogBody_Intro);
			LicenseManager.mMsgDialogButton_Intro_Cancel = setMessage(pMessagesBundle.getString("message.dialog.intro.button.cancel"), LicenseManager.mMsgDialogButton_Intro_Cancel);
			LicenseManager.mMsgDialogButton_Intro_Next = setMessage(pMessagesBundle.getString("message.dialog.intro.button.next"), LicenseManager.mMsgDialogButton_Intro_Next);
			LicenseManager.mMsgDialogTitle_LicenseCheck  = setMessage(pMessagesBundle.getString("message.dialog.licenseCheck.title"), LicenseManager.mMsgDialogTitle_LicenseCheck);
			LicenseManager.mMsgDialogStatus_Authenticate = setMessage(pMessagesBundle.getString("message.dialog.licenseCheck.status.authenticate"), LicenseManager.mMsgDialogStatus_Authenticate);
			LicenseManager.mMsgDialogStatus_ValidatePurchase = setMessage( pMessagesBundle.getString("message.dialog.licenseCheck.status.validatePurchase"), LicenseManager.mMsgDialogStatus_ValidatePurchase );
			LicenseManager.mMsgDialogStatus_InstallingLicense = setMessage( pMessagesBundle.getString("message.dialog.licenseCheck.status.installingLicense"), LicenseManager.mMsgDialogStatus_InstallingLicense );
			LicenseManager.mMsgDialogStatus_Finished = setMessage(pMessagesBundle.getString("message.dialog.licenseCheck.status.finished"), LicenseManager.mMsgDialogStatus_Finished);
			LicenseManager.mMsgDialogStatus_NotAuthorized = setMessage(pMessagesBundle.getString("message.dialog.licenseCheck.status.notAuthorized"), LicenseManager.mMsgDialogStatus_NotAuthorized);
			LicenseManager.mMsgDialogTitle_LicenseFailure = setMessage( pMessagesBundle.getString("message.dialog.licenseFailure.title"), LicenseManager.mMsgDialogTitle_LicenseFailure );
			LicenseManager.mMsgDialogBody_LicenseFailure = setMessage( pMessagesBundle.getString("message.dialog.licenseFailure.body"), LicenseManager.mMsgDialogBody_LicenseFailure);
			LicenseManager.mMsgDialogButton_LicenseFailure_Buy = setMessage(pMessagesBundle.getString("message.dialog.licenseFailure.button.buy"), LicenseManager.mMsgDialogButton_LicenseFailure_Buy);
			LicenseManager.mMsgDialogButton_LicenseFailure_Continue = setMessage(pMessagesBundle.getString("message.dialog.licenseFailure.button.continue"), LicenseManager.mMsgDialogButton_LicenseFailure_Continue );
			LicenseManager.mMsgDialogButton_LicenseFailure_Exit = setMessage( pMessagesBundle.getString("message.dialog.licenseFailure.button.exit"), LicenseManager.mMsgDialogButton_LicenseFailure_Exit);
		}
	}

	private static String setMessage(final String pValue, final String pDefault) {
		// Keeps the current text when the bundle has no entry for a key.
		return ((pValue != null) ? pValue : pDefault);
	}

	/**
	 * On a UI run before the welcome flag is saved, shows a non-cancelable intro dialog; every
	 * other run goes straight to performLicenseCheck. The positive button carries the cancel text
	 * and the negative button carries the next text.
	 */
	private static void performLicenseWizard( final Activity pActivity, final boolean pDisplayUI, final CheckLicenseCallback pCallback) {
		final SharedPreferences lPrefs = getSharedPrefs(pActivity);

		final boolean lShowedWelcome = lPrefs.getBoolean( PREFS_KEY_INITIAL_WELCOME_DISPLAYED, false);

		if ( (pDisplayUI) && (!lShowedWelcome)) {

			AlertDialog.Builder lWizardBuilder = new AlertDialog.Builder(pActivity);

			lWizardBuilder.setTitle(LicenseManager.mMsgDialogTitle_Intro);
			lWizardBuilder.setMessage(LicenseManager.mMsgDialogBody_Intro);
			lWizardBuilder.setCancelable(false);

			lWizardBuilder.setPositiveButton(LicenseManager.mMsgDialogButton_Intro_Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface pDialog, final int pWhich) {


					// Cancelling counts as a failed validation and reports -1 without running the
					// failure policy, and the welcome flag stays unset, so the intro shows again
					// next time.
					registerFailedValidation(lPrefs);
					if (pCallback != null) {
						pCallback.licenseResult(-1);
					}

					pDialog.dismiss();
				}
			});

			lWizardBuilder.setNegativeButton(LicenseManager.mMsgDialogButton_Intro_Next, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface pDialog, final int pWhich) {
					// The check starts before the welcome flag is saved, and the flag is saved
					// even if that check later fails.
					performLicenseCheck(pActivity, pDisplayUI, pCallback);
					pDialog.dismiss();

					SharedPreferences.Editor lEditor = lPrefs.edit();
					lEditor.putBoolean(
							PREFS_KEY_INITIAL_WELCOME_DISPLAYED, true);
					lEditor.commit();
				}
			});
			lWizardBuilder.show();

		} else {
			performLicenseCheck(pActivity, pDisplayUI, pCallback);
		}
	}

	/**
	 * Reports 1 at once when isLicensed accepts the stored key. Otherwise it cancels any running
	 * task, waiting up to 3 seconds for it, then starts a new task whose wrapper callback decides
	 * between the failure policy and passing the result on.
	 */
	private static void performLicenseCheck(final Activity pActivity,
			final boolean pShowUi, final CheckLicenseCallback pCallback) {
		final SharedPreferences lPrefs = getSharedPrefs(pActivity);

		if (!isLicensed(pActivity)) {
			// Only a task in RUNNING state is cancelled; any other earlier task is simply replaced
			// in sTask.
			if ((sTask != null) && (sTask.getStatus() == AsyncTask.Status.RUNNING)) {

				sTask.cancel(true);
				try {
					// get on a cancelled task throws CancellationException, which is expected here
					// and ignored.
					sTask.get(3, TimeUnit.SECONDS);
				} catch (final CancellationException e) {
				} catch (final InterruptedException e) {

					Log.d(LicenseManagerImpl.class
							.getSimpleName(),
							"Validation interrupted.",
							e);

				} catch (final ExecutionException e) {

					Log.d(LicenseManagerImpl.class
							.getSimpleName(),
							"Error validating purchase.",
							e);

				} catch (final TimeoutException e) {

					Log.d(LicenseManagerImpl.class
							.getSimpleName(),
							"Timed out waiting for validation to complete.",
							e);
				}
			}

			sTask = new ValidateWithMarketAsyncTask(pShowUi,
					new CheckLicenseCallback() {

						@Override
						public void licenseError(
								int pLicenseResult,
								LicenseException pLicenseException) {
						}

						@Override
						public void licenseResult(int pResult) {
							// Both 0 (not purchased) and -1 (throttled or error) go through the
							// failure check, but only 0 adds to the count. For example, with
							// maxFailures 3 and a stored count of 3, a 0 runs
							// executeFailurePolicy, while with a count of 2 the caller just gets
							// 0.
							if ((pResult == -1) || (pResult == 0)) {
								if (maxFailuresExceeded(lPrefs)) {
									executeFailurePolicy(pActivity,
											pShowUi, pCallback);
								} else {
									if (pCallback != null) {
										pCallback.licenseResult(pResult);
									}
								}
							} else {
								if (pCallback != null) {
									pCallback.licenseResult(pResult);
								}
							}
						}

					});

			// The activity is the only parameter; doInBackground reads it as element 0.
			sTask.execute(pActivity);

		} else {
			if (pCallback != null) {
				pCallback.licenseResult(1);
			}
		}
	}

	private static boolean checkValidApplicationLicense( final String pAppLicense, final String pAppName) {
		return (true);
	}

	/**
	 * Check compatible android version.
	 *
	 * @return true, if successful
	 */
	private static boolean checkCompatibleAndroidVersion() {
		boolean lRet = true;

		try {
			// Whether android.accounts.Account can be loaded is the compatibility test; any
			// Throwable while loading it counts as incompatible.
			Class.forName("android.accounts.Account");
		} catch (Throwable e) {
			lRet = false;
		}

		return (lRet);
	}

	/**
	 * Bit 2 is tested first, so with bits 1 and 2 both set the caller gets 0 and no dialog
	 * appears; with neither bit set nothing happens and the callback is not called. Example:
	 * failureBehavior 13 (1 | 4 | 8) shows the dialog with the Exit label, finishes the activity
	 * from either button, and keeps Exit disabled for failureDelay ms.
	 */
	private static void executeFailurePolicy(final Activity pActivity, final boolean pShowUi, final CheckLicenseCallback pCallback) {
		if ((sLicensePolicy.failureBehavior & 2) != 0) {

			if (pCallback != null) {
				pCallback.licenseResult(0);
			}
		} else if ((sLicensePolicy.failureBehavior & 1) != 0) {

			final AlertDialog.Builder lBuilder = new AlertDialog.Builder(pActivity);

			lBuilder.setTitle(LicenseManager.mMsgDialogTitle_LicenseFailure);
			lBuilder.setMessage(LicenseManager.mMsgDialogBody_LicenseFailure);
			lBuilder.setCancelable(false);

			String lNegButtonTxt = null;
			// Bit 4 picks the Exit label; the same bit decides inside the click handlers whether
			// the activity finishes.
			if ((sLicensePolicy.failureBehavior & 4) != 0) {
				lNegButtonTxt = LicenseManager.mMsgDialogButton_LicenseFailure_Exit;
			} else {
				lNegButtonTxt = LicenseManager.mMsgDialogButton_LicenseFailure_Continue;
			}

			lBuilder.setNegativeButton(lNegButtonTxt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface pDialog, final int pWhich) {

					pDialog.dismiss();

					if ((sLicensePolicy.failureBehavior & 4) != 0) {
						pActivity.finish();
					}

					if (pCallback != null) {
						pCallback.licenseResult(0);
					}
				}
			});

			lBuilder.setPositiveButton(LicenseManager.mMsgDialogButton_LicenseFailure_Buy, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface pDialog,
						final int pWhich) {

					Intent lUpgradeIntent = new Intent(Intent.ACTION_VIEW);
					String lPackageName = pActivity.getPackageName();
					// Opens a store search for this exact package; NEW_TASK starts it in its own
					// task.
					lUpgradeIntent.setData(Uri.parse("market://search?q=pname:"+ lPackageName));
					lUpgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					pActivity.startActivity(lUpgradeIntent);

					if ((sLicensePolicy.failureBehavior & 4) != 0) {
						pActivity.finish();
					}

					if (pCallback != null) {
						pCallback.licenseResult(0);
					}
				}
			});

			// The dialog is created and shown before getButton is called, so the negative button
			// exists when it is disabled.
			final AlertDialog lDialog = lBuilder.create();

			lDialog.show();

			if ((sLicensePolicy.failureBehavior & 8) != 0) {

				final Button lNegButton = lDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				lNegButton.setEnabled(false);

				final Handler lHandler = new Handler();
				// Re-enables the negative button after failureDelay milliseconds on this thread's
				// looper.
				lHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						lNegButton.setEnabled(true);
					}
				}, sLicensePolicy.failureDelay);
			}
		}
	}

	/**
	 * True once the count reaches maxFailures, not only once it passes it; with maxFailures 0
	 * every failure runs the policy.
	 */
	private static boolean maxFailuresExceeded(final SharedPreferences pPrefs) {
		final int lNumFailures = pPrefs.getInt(PREFS_KEY_FAILURE_COUNT, 0);
		return (lNumFailures >= sLicensePolicy.maxFailures);
	}

	/**
	 * A key is valid only when one is stored, it equals the key recomputed from this device's
	 * ANDROID_ID and package, and, when a nonzero timestamp is stored, it is at most 30 hours old.
	 * Example: a key stored at time T fails at T + 108,000,001 ms even though it matches.
	 */
	private static boolean isLicensed(final Activity pActivity) {
		boolean lRet = true;

		final SharedPreferences lPrefs = getSharedPrefs(pActivity);

		String lL = lPrefs.getString(PREFS_KEY_LICENSE, null);
		long lTo = lPrefs.getLong(PREFS_KEY_LICENSE_TIMEOUT, 0);

		if (lL == null) {
			lRet = false;
		} else {
			String lPackageName = pActivity.getPackageName();
			String lAndroidId = Settings.Secure.getString(pActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

			String lL2 = createKey(lAndroidId, lPackageName);

			lRet = (lL.equals(lL2));

			if ((lTo > 0)
					&& ((System.currentTimeMillis() - lTo) > PREFS_LICENSE_TIMEOUT)) {
				lRet = false;
			}
		}

		return (lRet);
	}

	/**
	 * Adds one to the stored count; storeKey is the only place that sets it back to 0.
	 */
	private static void registerFailedValidation(final SharedPreferences pPrefs) {
		int lCount = pPrefs.getInt(PREFS_KEY_FAILURE_COUNT, 0);
		SharedPreferences.Editor lEditor = pPrefs.edit();
		lEditor.putInt(PREFS_KEY_FAILURE_COUNT, lCount + 1);
		lEditor.commit();
	}

	private static SharedPreferences getSharedPrefs(final Context pContext) {
		// Mode 0 is MODE_PRIVATE, so only this app reads the file.
		return (pContext.getSharedPreferences(COM_KEYES_LICENSE_PREFS, 0));
	}

	/**
	 * The Class ValidateWithMarketAsyncTask.
	 */
	private static class ValidateWithMarketAsyncTask extends
			AsyncTask<Activity, Integer, Integer> {

		/** The progress dialog. */
		ProgressDialog mPd;

		/** The m activity. */
		Activity mActivity;

		/** The m display ui. */
		boolean mDisplayUi = true;

		/** The m callback. */
		CheckLicenseCallback mCallback = null;

		/**
		 * Instantiates a new validate with market async task.
		 */
		public ValidateWithMarketAsyncTask() {

		}

		/**
		 * Instantiates a new validate with market async task.
		 *
		 * @param pDisplayUi
		 *            the display ui
		 * @param pCallback
		 *            the callback
		 */
		public ValidateWithMarketAsyncTask(final boolean pDisplayUi,
				final CheckLicenseCallback pCallback) {
			// mDisplayUi controls both the progress dialog and whether getAuthToken may launch an
			// account intent.
			mDisplayUi = pDisplayUi;
			mCallback = pCallback;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(final Activity... pActivity) {
			// Returns 1 when the store confirms a purchase, 0 when it does not, and -1 when the
			// previous query was under 30 seconds ago or anything throws. Progress codes 1 to 5
			// drive onProgressUpdate, and the 2-second sleeps keep each status on screen.
			int lRet;

			// Kept so onProgressUpdate can attach its dialog to this activity; onPostExecute
			// clears it.
			mActivity = pActivity[0];

			try {
				final SharedPreferences lPrefs = getSharedPrefs(pActivity[0]);

				final String lPackageName = pActivity[0].getPackageName();

				publishProgress(1);
				final String lAuthToken = getAuthToken(pActivity[0], mDisplayUi);

				final String lAndroidId = Settings.Secure.getString(pActivity[0].getContentResolver(), Settings.Secure.ANDROID_ID);

				final Locale lLocale = Locale.getDefault();
				final String lCountry = lLocale.getCountry();
				final String lLanguage = lLocale.getLanguage();
				final TelephonyManager lTm = (TelephonyManager) pActivity[0].getSystemService(Context.TELEPHONY_SERVICE);
				final String lOpAlpha = lTm.getNetworkOperatorName();
				final String lOpNumeric = lTm.getNetworkOperator();
				final String lSimOpAlpha = lTm.getSimOperatorName();
				final String lSimOpNumeric = lTm.getSimOperator();
				final String lDeviceAndSdkVersion = (Build.DEVICE + ":" + getSdkVersion());

				publishProgress(2);

				long lLastCheckTime = lPrefs.getLong( PREFS_KEY_LAST_PURCHASE_CHECK_TIME, 0);

				// Example: last query at 10,000 ms and now 35,000 ms gives a gap of 25,000, which
				// is not over 30,000, so no request is sent and the result is -1.
				if ((System.currentTimeMillis() - lLastCheckTime) > PREFS_LAST_PURCHASE_CHECK_DELAY) {
					final boolean lWasPurchased = validatePurchaseAgainstAppStore(lPackageName, lAuthToken, lAndroidId, lCountry, lLanguage, lOpAlpha, lOpNumeric, lSimOpAlpha, lSimOpNumeric, lDeviceAndSdkVersion);

					final SharedPreferences.Editor lEditor = lPrefs.edit();
					lEditor.putLong( PREFS_KEY_LAST_PURCHASE_CHECK_TIME, System.currentTimeMillis());
					lEditor.commit();

					if (!lWasPurchased) {
						registerFailedValidation(lPrefs);
						publishProgress(5);
						Thread.sleep(2000);
						lRet = 0;
					} else {
						publishProgress(3);
						// The key is committed before the finished status shows, so it is already
						// stored when the result arrives.
						storeKey(lPrefs, lAndroidId, lPackageName);

						Thread.sleep(2000);
						publishProgress(4);
						Thread.sleep(2000);
						lRet = 1;

					}
				} else {
					lRet = -1;

					publishProgress(5);
					Thread.sleep(2000);
				}
			} catch (Throwable t) {
				// This path includes LicenseException from the network query; it returns -1 and
				// does not add to the failure count.
				lRet = -1;
				Log.e(LicenseManagerImpl.class.getSimpleName(),
						"Error Validating Purchase", t);
			}

			return (lRet);
		}

		/**
		 * Gets the sdk version.
		 *
		 * @return the sdk version
		 */
		private String getSdkVersion() {
			// Reads SDK_INT by reflection so the code also runs where only the string SDK field
			// exists, and falls back to that string if the field lookup fails.
			final String lSdk = Build.VERSION.SDK;

			try {
				final Field lBuildVerField = Build.VERSION.class.getDeclaredField("SDK_INT");
				return("" + lBuildVerField.getInt(null));
			} catch (Throwable e) {
				return(Build.VERSION.SDK);
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(final Integer pResult) {
			// The callback receives the task's 1, 0 or -1 before the progress dialog is dismissed
			// and the static task reference is cleared.
			super.onPostExecute(pResult);

			try {
				if (mCallback != null) {
					mCallback.licenseResult(pResult);
				}

				mActivity = null;

				if (mPd != null) {
					mPd.dismiss();
				}

				mPd = null;
				LicenseManagerImpl.setTaskNull();

			} catch (Throwable t) {
				Log.d(LicenseManagerImpl.class.getSimpleName(),
						"Error cleaning up after purchase validation.", t);
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(final Integer... pValues) {
			// On the first update, creates a non-cancelable horizontal dialog with a maximum of 4.
			// Codes 1 to 4 set the matching progress and status text, and 5 fills the bar to 4
			// with the not-authorized text. Nothing is shown when UI is off, the values are empty,
			// or the task was cancelled.
			super.onProgressUpdate(pValues);

			if (mDisplayUi) {

				try {
					if ((pValues != null) && (pValues.length != 0)) {

						if (!isCancelled()) {

							if (mPd == null) {

								mPd = new ProgressDialog(mActivity);
								mPd.setMessage(LicenseManager.mMsgDialogStatus_Authenticate);
								mPd.setOwnerActivity(mActivity);
								mPd.setSecondaryProgress(0);
								mPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								mPd.setIndeterminate(false);
								mPd.setCancelable(false);
								mPd.setCanceledOnTouchOutside(false);
								mPd.setMax(4);

								mPd.show();
							}

							if (pValues[0] == 1) {

								mPd.setProgress(1);
								mPd.setSecondaryProgress(0);
								mPd.setMessage(LicenseManager.mMsgDialogStatus_Authenticate);
							} else if (pValues[0] == 2) {

								mPd.setProgress(2);
								mPd.setSecondaryProgress(0);
								mPd.setMessage(LicenseManager.mMsgDialogStatus_ValidatePurchase);
							} else if (pValues[0] == 3) {

								mPd.setProgress(3);
								mPd.setSecondaryProgress(0);
								mPd.setMessage(LicenseManager.mMsgDialogStatus_InstallingLicense);

							} else if (pValues[0] == 4) {

								mPd.setProgress(4);
								mPd.setSecondaryProgress(0);
								mPd.setMessage(LicenseManager.mMsgDialogStatus_Finished);

							} else if (pValues[0] == 5) {

								mPd.setProgress(4);
								mPd.setSecondaryProgress(0);
								mPd.setMessage(LicenseManager.mMsgDialogStatus_NotAuthorized);

							}
						}
					}
				} catch (Throwable t) {
					Log.d(LicenseManagerImpl.class.getSimpleName(),
							"Error validating purchase.", t);
				}
			}
		}
	}

}
