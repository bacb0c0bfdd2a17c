/*
 * Drives the launcher flow under Robolectric. start() brings up the service, runs the splash
 * screen until its delayed hand-off fires, and builds the accounts list from the intent the splash
 * started. One test uses that list's options menu to check which entries exist and which screen
 * each selected id starts. The other test writes an account row through the content provider
 * before calling start(), then checks the icons and texts on the first list row. The service
 * started in start() is stopped after each test.
 */
package com.raltelin.androidim.freelite.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.license.ActivateLicenseActivity;
import com.raltelin.androidim.freelite.preferences.SettingsMainActivity;
import com.raltelin.androidim.freelite.ui.AccountsListActivity;
import com.raltelin.androidim.freelite.ui.AddEditAccountActivity;
import com.raltelin.androidim.freelite.ui.MunduAboutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The program's start: the launcher's splash screen, then the accounts list with its menu and rows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs after each test so a service left running cannot carry into the next one.
	 */
	@After
	public void tearDown() {
		Host.stopService();
	}

	/** Starts the launcher activity and returns the screen it opens, as a phone would show it. */
	private static AccountsListActivity start() {
		Host.startService();
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Advances the main looper by three seconds so the splash screen's delayed start of the
		// next screen has run before the started intent is read.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull("the splash screen opens a screen", next);
		assertTrue(splash.isFinishing());
		// Builds the list from the splash's own intent, so any extras it carries reach the list as
		// they would on a device.
		AccountsListActivity accounts = Robolectric.buildActivity(AccountsListActivity.class, next).setup().get();
		System.out.println("Screen: " + accounts.getClass().getSimpleName() + "\n" + Host.visibleText(accounts));
		return accounts;
	}

	@Test
	public void splashOpensTheAccountsListWhoseMenuOpensEachScreen() {
		AccountsListActivity accounts = start();
		// With no rows in the provider, the list shows its empty-state text.
		assertTrue(Host.visibleText(accounts).contains(accounts.getString(R.string.no_accounts)));

		RoboMenu menu = new RoboMenu(accounts);
		accounts.onCreateOptionsMenu(menu);
		for (int id : new int[] { R.id.addAccount, R.id.settings, R.id.about, R.id.quit }) {
			assertNotNull(menu.findItem(id));
		}
		// the code takes the licence and upgrade entries out of this menu
		assertNull(menu.findItem(R.id.license));

		// Each pair is a menu id and the activity class its selection must start. The licence id
		// is included even though it is absent from the menu, because onOptionsItemSelected still
		// handles it.
		Object[][] screens = { { R.id.addAccount, AddEditAccountActivity.class }, { R.id.settings, SettingsMainActivity.class },
				{ R.id.about, MunduAboutActivity.class }, { R.id.license, ActivateLicenseActivity.class } };
		for (Object[] screen : screens) {
			accounts.onOptionsItemSelected(new RoboMenuItem((Integer) screen[0]));
			assertEquals(((Class<?>) screen[1]).getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
		}
		// Quit is checked last because it finishes the activity, ending any further menu checks.
		accounts.onOptionsItemSelected(new RoboMenuItem(R.id.quit));
		assertTrue("quit with no account signed in ends the program", accounts.isFinishing());
	}

	@Test
	public void anAccountRowShowsItsServiceIconAndPresence() {
		// The returned row id addresses this account's row in the provider update below.
		int row = Host.addAccount(1, "alice", "pw1");
		ContentValues online = new ContentValues();
		online.put("presencecode", 1);
		online.put("statusmsg", "at work");
		online.put("alias", "Alice");
		// Writing presence code, status message and alias straight into the row lets the list show
		// them without any network sign-in.
		RuntimeEnvironment.getApplication().getContentResolver().update(
				ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, row), online, null, null);

		AccountsListActivity accounts = start();
		ListView list = (ListView) accounts.findViewById(R.id.accountsListView);
		// Asks the adapter for position 0's view directly, so the check does not depend on the
		// ListView having laid out its children.
		View first = list.getAdapter().getView(0, null, list);
		// getCreatedFromResId gives the drawable resource the image was loaded from, so the icon
		// choice is checked without comparing bitmaps; presence code 1 must give the available
		// icon.
		assertEquals(R.drawable.yahoo, shadowOf(((ImageView) first.findViewById(R.id.service_img)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.available, shadowOf(((ImageView) first.findViewById(R.id.login_state)).getDrawable()).getCreatedFromResId());
		assertEquals("Alice", ((TextView) first.findViewById(R.id.user_alias)).getText().toString());
		assertEquals("at work", ((TextView) first.findViewById(R.id.custom_status)).getText().toString());
	}
}
