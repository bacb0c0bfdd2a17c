package com.raltelin.androidim.freelite.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.retail.SplashScreen;
import com.raltelin.androidim.freelite.stubs.yahoo.YahooServer;
import com.raltelin.androidim.freelite.ui.AccountsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The broadcasts the phone sends: boot completed and connectivity changes. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private YahooServer yahoo;

	private int alice, bob;

	@Before
	public void setUp() throws Exception {
		yahoo = yahoo();
		alice = Host.addAccount(1, "alice", "pw1");
		bob = Host.addAccount(1, "bob", "pw2");
	}

	@After
	public void tearDown() throws Exception {
		// Host.stopService runs the server's stop in a finally, so the server is stopped even when
		// signing out throws.
		Host.stopService(yahoo::stop);
		// isNetworkAvailable is static and network(false) leaves it false; resetting it keeps
		// later tests from starting with the network marked down.
		NetworkBroadcastReceiver.isNetworkAvailable = true;
	}

	private static YahooServer yahoo() throws Exception {
		YahooServer yahoo = YahooServer.start();
		yahoo.addAccount("alice", "pw1");
		yahoo.addAccount("bob", "pw2");
		return yahoo;
	}

	@Test
	public void bootStartsTheProgramWhichSignsInTheAccountsToConnectOnStartup() throws Exception {
		ContentValues onStart = new ContentValues();
		onStart.put("connectionstartup", 1);
		// Only alice is marked to connect at startup, so bob is the account that should stay
		// signed out.
		app.getContentResolver().update(ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, alice), onStart, null, null);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// Without the Autostart preference, the boot broadcast starts no activity.
		assertNull("nothing starts unless the user asked for it", shadowOf(app).getNextStartedActivity());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Autostart", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
		// The splash is started from a receiver rather than an activity, which Android allows only
		// with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// the phone has booted: it has its id, and the splash screen opens the accounts list
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		SplashScreen splashScreen = Robolectric.buildActivity(SplashScreen.class, splash).setup().get();
		// Moves the main looper clock on three seconds; after that the splash screen has started
		// the accounts list, whose intent is read next.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent list = shadowOf(splashScreen).getNextStartedActivity();
		// Android creates the service that the accounts list starts and binds
		Host.startService();
		AccountsListActivity accounts = Robolectric.buildActivity(AccountsListActivity.class, list).setup().get();
		assertEquals(IMService.class.getName(), shadowOf(accounts).getNextStartedService().getComponent().getClassName());
		Host.waitFor("alice signed in on start", 20, () -> "1".equals(Host.account(alice, "presencecode")));
		// bob keeps the presence code 127 he was added with.
		assertEquals("127", Host.account(bob, "presencecode"));
	}

	/** Sends the broadcast Android sends when the network goes or comes back. */
	private void network(boolean argConnected) {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(argConnected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, argConnected,
				argConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// When disconnected there is no active network, and the mobile network is cleared as well,
		// so nothing reports a connection.
		connectivity.setActiveNetworkInfo(argConnected ? wifi : null);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !argConnected);
		// Toasts are cleared so that getTextOfLatestToast reads the one this broadcast shows.
		ShadowToast.reset();
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void networkComingBackSignsInTheAccountsItDropped() throws Exception {
		Host.startService();
		Host.signIn(alice);

		// The server is stopped before the broadcast, so alice's session fails and her loginstate
		// becomes 1.
		yahoo.stop();
		network(false);
		assertFalse(NetworkBroadcastReceiver.isNetworkAvailable);
		assertEquals(app.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
		Host.waitFor("alice's network failure", 10, () -> "1".equals(Host.account(alice, "loginstate")));

		// A fresh server with the same two accounts is stored back in the field, so tearDown stops
		// this one.
		yahoo = yahoo();
		network(true);
		assertTrue(NetworkBroadcastReceiver.isNetworkAvailable);
		assertEquals(app.getString(R.string.network_available), ShadowToast.getTextOfLatestToast());
		// Reconnected means loginstate back to 0 and presencecode 1, checked together in one
		// string.
		Host.waitFor("alice signed in again", 20, () -> "0 1".equals(Host.account(alice, "loginstate") + " " + Host.account(alice, "presencecode")));
		assertEquals("an account that was not signed in stays out", "127", Host.account(bob, "presencecode"));
	}
}
