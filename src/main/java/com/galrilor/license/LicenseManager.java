package com.galrilor.license;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * This class provides the minimal interface to use licensing in your application.
 * All work is delegated to {@link LicenseManagerImpl}.
 */
public class LicenseManager {

	/* ---------------------------- Constants --------------------------- */

	public static final int LICENSE_STATE_UNKNOWN = -1;

	/**
	 * The three license states are distinct: -1 is unknown, 0 is unlicensed and 1 is confirmed.
	 */
	public static final int LICENSE_CONFIRMED = 1;

	public static final int UNLICENSED = 0x00000000;

	/** Invite the user to purchase the application. */
	public static final int FAILURE_BEHAVIOR_INVITE = 0x00000001;

	/** Ignore failure to authorize. */
	public static final int FAILURE_BEHAVIOR_IGNORE = 0x00000002;

	/* Block access to the application */
	public static final int FAILURE_BEHAVIOR_BLOCK = 0x00000004;

	/* Nag the user to buy the application. */
	public static final int FAILURE_BEHAVIOR_NAG = 0x00000008;

	/* ---------------------------- Default strings --------------------------- */

	protected static final String MSG_DIALOG_BODY_INTRO = "Your license to run this application will now be verified.  This requires a call to Google APIs using your credentials to validate your purchase from the Android Market.  Thanks for your support, and enjoy!";

	protected static final String MSG_DIALOG_BODY_LICENSE_FAILURE = "We have so far been unable to validate your purchase of this application. If you did not buy this app from the Android market, you may do so by clicking the link below.  Thanks for supporting hard-working Android developers!";

	protected static final String MSG_DIALOG_BUTTON_LICENSE_FAILURE_BUY = "Purchase App!";

	protected static final String MSG_DIALOG_BUTTON_LICENSE_FAILURE_CONTINUE = "Continue";

	protected static final String MSG_DIALOG_BUTTON_LICENSE_FAILURE_EXIT = "Exit";

	protected static final String MSG_DIALOG_INTRO_CANCEL = "Cancel";

	protected static final String MSG_DIALOG_INTRO_NEXT = " Next > ";

	protected static final String MSG_DIALOG_STATUS_AUTHENTICATE = "Authenticating...";

	protected static final String MSG_DIALOG_STATUS_FINISHED = "Success!";

	protected static final String MSG_DIALOG_STATUS_INSTALLING_LICENSE = "Generating license...";

	protected static final String MSG_DIALOG_STATUS_NOT_AUTHORIZED = "Purchase verification failed.";

	protected static final String MSG_DIALOG_STATUS_VALIDATE_PURCHASE = "Verifying purchase...";

	protected static final String MSG_DIALOG_TITLE_INTRO = "License Verification";

	protected static final String MSG_DIALOG_TITLE_LICENSE_CHECK = "Licensing Application";

	protected static final String MSG_DIALOG_TITLE_LICENSE_FAILURE = "License Validation Error";

	/* ---------------------------- Strings for customization --------------------------- */

	// Dialog box strings
	protected static String mMsgDialogTitle_LicenseCheck;

	protected static String mMsgDialogStatus_Authenticate;

	protected static String mMsgDialogStatus_ValidatePurchase;

	protected static String mMsgDialogStatus_InstallingLicense;

	protected static String mMsgDialogStatus_Finished;

	protected static String mMsgDialogStatus_NotAuthorized;

	protected static String mMsgDialogTitle_Intro;

	protected static String mMsgDialogBody_Intro;

	protected static String mMsgDialogButton_Intro_Cancel;

	protected static String mMsgDialogButton_Intro_Next;

	protected static String mMsgDialogTitle_LicenseFailure;

	protected static String mMsgDialogBody_LicenseFailure;

	protected static String mMsgDialogButton_LicenseFailure_Exit;

	protected static String mMsgDialogButton_LicenseFailure_Continue;

	protected static String mMsgDialogButton_LicenseFailure_Buy;


	/* ---------------------------- Static initialization --------------------------- */

	static {
		// Force the implementation class to be loaded up front
		try {
			// Creating one instance forces LicenseManagerImpl to load and run its static setup
			// now, and the instance is then discarded. Any failure, even an Error, is only logged
			// at debug level, so the string setup below still runs.
			Object impl = LicenseManagerImpl.class.newInstance();
			impl.hashCode();
		} catch (Throwable e) {
			Log.d("", "" + e);
		}
		// These run after the load above, so if LicenseManagerImpl's static setup reads these
		// fields, it sees null. Each customizable string starts from its default constant.
		mMsgDialogTitle_LicenseCheck = MSG_DIALOG_TITLE_LICENSE_CHECK;
		mMsgDialogStatus_Authenticate = MSG_DIALOG_STATUS_AUTHENTICATE;
		mMsgDialogStatus_ValidatePurchase = MSG_DIALOG_STATUS_VALIDATE_PURCHASE;
		mMsgDialogStatus_InstallingLicense = MSG_DIALOG_STATUS_INSTALLING_LICENSE;
		mMsgDialogStatus_Finished = MSG_DIALOG_STATUS_FINISHED;
		mMsgDialogStatus_NotAuthorized = MSG_DIALOG_STATUS_NOT_AUTHORIZED;
		mMsgDialogTitle_Intro = MSG_DIALOG_TITLE_INTRO;
		mMsgDialogBody_Intro = MSG_DIALOG_BODY_INTRO;
		mMsgDialogButton_Intro_Cancel = MSG_DIALOG_INTRO_CANCEL;
		mMsgDialogButton_Intro_Next = MSG_DIALOG_INTRO_NEXT;
		mMsgDialogTitle_LicenseFailure = MSG_DIALOG_TITLE_LICENSE_FAILURE;
		mMsgDialogBody_LicenseFailure = MSG_DIALOG_BODY_LICENSE_FAILURE;
		mMsgDialogButton_LicenseFailure_Exit = MSG_DIALOG_BUTTON_LICENSE_FAILURE_EXIT;
		mMsgDialogButton_LicenseFailure_Continue = MSG_DIALOG_BUTTON_LICENSE_FAILURE_CONTINUE;
		mMsgDialogButton_LicenseFailure_Buy = MSG_DIALOG_BUTTON_LICENSE_FAILURE_BUY;
	}

	/**
	 * Perform a license check
	 */
	public synchronized void checkLicense(final Activity pActivity) {
		// synchronized locks this instance, so overlapping checks through one manager wait for
		// each other. The delegated methods are static, so checks through different managers are
		// not serialized against each other.
		LicenseManagerImpl.checkLicense(pActivity);
	}

	/**
	 * Perform a license check with a user defined
	 * callback
	 */
	public synchronized void checkLicense(final Activity pActivity, final CheckLicenseCallback pCallback) {
		LicenseManagerImpl.checkLicense(pActivity, pCallback);
	}

	/**
	 * Perform a license check, optionally displaying UI.
	 */
	public synchronized void checkLicense(final Activity pActivity, final boolean pForceDialog) {
		LicenseManagerImpl.checkLicense(pActivity, pForceDialog);
	}

	/**
	 * Perform a license check, optionally displaying UI, with a user defined callback.
	 */
	public synchronized void checkLicense(final Activity pActivity, final boolean pForceDialog, final CheckLicenseCallback pCallback) {
		LicenseManagerImpl.checkLicense(pActivity, pForceDialog, pCallback);
	}

	/**
	 * Unlike checkLicense, this is not synchronized, so it can run while a check holds this
	 * instance.
	 */
	public void setValidationPolicy(final int pMaxFailures, final int pFailurePolicy, final int pFailureDelay) {
		LicenseManagerImpl.setValidationPolicy(pMaxFailures, pFailurePolicy, pFailureDelay);
	}

	/**
	 * This is not synchronized either, and the bundle is passed on as given.
	 */
	public void setMessages(final Bundle pMessagesBundle) {
		LicenseManagerImpl.setMessages(pMessagesBundle);
	}

	/** Internal class encapsulating how we respond if we determine the application isn't licensed. */
	protected static class LicensePolicy {
		/**
		 * The FAILURE_BEHAVIOR flags are single bits (1, 2, 4, 8), so adding distinct ones equals
		 * OR-ing them. The default NAG + INVITE is 8 + 1 = 9.
		 */
		private static final int DEFAULT_MAX_FAILURES = 5;
		private static final int DEFAULT_FAILURE_DELAY = 15000; // 15 seconds

		/* Set the maximum authorization failures before we complain. */
		public int maxFailures = DEFAULT_MAX_FAILURES;

		/* Set the policy when the number of failures exceeds maxFailures.
		 * see FAILURE_BEHAVIOR in class
		 */
		public int failureBehavior = FAILURE_BEHAVIOR_NAG + FAILURE_BEHAVIOR_INVITE;

		public int failureDelay = DEFAULT_FAILURE_DELAY;
	}


}
