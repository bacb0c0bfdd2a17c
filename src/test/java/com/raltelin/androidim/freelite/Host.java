package com.raltelin.androidim.freelite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the phone does around the program and Robolectric leaves to the test: a device id, the
 * IMService that IMServiceConnection binds, and waiting for session threads while the main
 * looper runs.
 */
public final class Host {

	public static IMService service;

	private static ServiceController<IMService> controller;

	/** Gives the phone its id and makes bindService(IMService) reach a created service. */
	public static IMService startService() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		controller = Robolectric.buildService(IMService.class).create();
		service = controller.get();
		Intent intent = new Intent(app, IMService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, IMService.class), service.onBind(intent));
		// as an activity's IMServiceConnection.startService does, so that sessions reach the service
		app.bindService(intent, IMServiceConnection.mConnection, Context.BIND_AUTO_CREATE);
		ShadowLooper.idleMainLooper();
		return service;
	}

	/** Adds an account row as the add-account screen stores it, password remembered, and returns its row id. */
	public static int addAccount(int service, String user, String password) {
		ContentValues values = new ContentValues();
		values.put("userid", user);
		values.put("password", password);
		values.put("rememberpassword", 1);
		values.put("service", service);
		values.put("presencecode", 127);
		values.put("loginstate", 0);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.Accounts.CONTENT_URI, values);
		return Integer.parseInt(uri.getLastPathSegment());
	}

	/** The value of one column of an account row. */
	public static String account(int rowId, String column) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.Accounts.CONTENT_URI,
				new String[] { column }, "_id = ?", new String[] { String.valueOf(rowId) }, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** The owner's roster row for the contact as the screens read it, for the account row given. */
	public static RosterValue contact(int account, String owner, String contact) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.Roster.CONTENT_URI, null,
				"userid = ? and contactjid = ?", new String[] { owner, contact }, null);
		cursor.moveToFirst();
		RosterValue value = new RosterValue();
		value.populateRosterValue(cursor);
		cursor.close();
		value.accountrowid = account;
		return value;
	}

	/** Signs the account in through IMService, as the accounts list does, and waits until it is available. */
	public static void signIn(int rowId) throws Exception {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, rowId), null, null, null, null);
		cursor.moveToFirst();
		AccountValue account = new AccountValue();
		account.populateAccountValue(cursor);
		cursor.close();
		service.login(account);
		waitFor("sign-in of account " + rowId, 30, () -> "1".equals(account(rowId, "presencecode")));
	}

	/** Signs every account out and ends the service, so no session thread outlives the test. */
	public static void stopService() {
		if (service != null) {
			service.logoutAllAccounts();
			ShadowLooper.idleMainLooper();
			controller.destroy();
			IMServiceConnection.mConnection.onServiceDisconnected(null);
			service = null;
		}
	}

	/**
	 * Runs the main looper, its clock moving on half a second a round (the provider writes roster
	 * changes in delayed batches), until the condition holds, for at most the given seconds.
	 */
	public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The visible text of an activity's views, one line each. */
	public static String visibleText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
