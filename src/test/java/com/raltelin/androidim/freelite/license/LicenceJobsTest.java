package com.raltelin.androidim.freelite.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.retail.SplashScreen;
import com.raltelin.androidim.freelite.stubs.licence.LicenceServers;
import com.raltelin.androidim.freelite.ui.AccountsListActivity;
import com.raltelin.androidim.freelite.ui.UpgradeActivity;
import com.raltelin.androidim.freelite.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The licence and upgrade screens as the accounts menu opens them, against the stand-in licence
 * server, which has sold no key: every licence request is refused and the build stays unpurchased.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {

	private AccountsListActivity accounts;

	@Before
	public void setUp() throws Exception {
		LicenceServers.start();
		Host.startService();
		// The service is started before the list is built, so the list's bind reaches a created
		// service.
		accounts = Robolectric.buildActivity(AccountsListActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// nothing in these jobs may make the build purchased or store a licence
		assertFalse(Config.isPurchased);
		assertEquals(0, Host.count(DataProvider.License.CONTENT_URI, null));
		Host.stopService();
		LicenceServers.stop();
	}

	/** Opens the next screen the accounts menu item starts. */
	private <T extends android.app.Activity> T open(int item, Class<T> screen) {
		// A menu item carrying only the id is enough for the selection handler.
		accounts.onOptionsItemSelected(new RoboMenuItem(item));
		return Host.next(accounts, screen);
	}

	/**
	 * Opens the licence screen and its activation dialog, pastes a key (which enables activation),
	 * leaves what a cut without key presses leaves, and clicks activate; returns the toast shown.
	 */
	private String activate(String pasted, String left) {
		ActivateLicenseActivity screen = open(R.id.license, ActivateLicenseActivity.class);
		// The screen first shows the trial text; the resource string is trimmed before the
		// contains check.
		assertTrue(Host.visibleText(screen).contains(screen.getString(R.string.trial_version_text).trim()));
		screen.findViewById(R.id.btn_activate).performClick();
		ActivateLicenseDialog dialog = screen.getDialog();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		View button = dialog.findViewById(R.id.btn_activate);
		// With an empty key field the activate button stays disabled.
		assertFalse("no key yet", button.isEnabled());
		EditText key = (EditText) dialog.findViewById(R.id.activationkey);
		key.setText(pasted);
		assertTrue("a whole key enables activation", button.isEnabled());
		// Replacing the text after the button is enabled, with the same key or with nothing,
		// decides what the click sends.
		key.setText(left);
		button.performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aKeyIsRefusedWithTheServersMessage() {
		String toast = activate("ABCD1234EFGH5678", "ABCD1234EFGH5678");
		// The toast is the invalid_license_key text, a newline, and the server's message naming
		// the key and the build id.
		assertEquals(accounts.getString(R.string.invalid_license_key) + "\nThe licence key ABCD1234EFGH5678 is not valid for build "
				+ accounts.getString(R.string.buildid) + ".", toast);
	}

	@Test
	public void anEmptyKeyGetsTheCodesMessage() {
		// An empty key gives only the resource text and a newline, with no server message.
		assertEquals(accounts.getString(R.string.invalid_license_key) + "\n", activate("ABCD1234EFGH5678", ""));
	}

	@Test
	public void migrationIsOfferedOnlyForAValidLicenceAndAsksFirst() {
		ActivateLicenseActivity screen = open(R.id.license, ActivateLicenseActivity.class);
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// The menu item is disabled, but selecting it directly still shows the confirmation.
		assertFalse("no valid licence to migrate", menu.findItem(R.id.migratelicense).isEnabled());
		AlertDialog confirm = confirmMigration(screen);
		// Cancelling the confirmation closes it.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(confirm.isShowing());
	}

	private static AlertDialog confirmMigration(ActivateLicenseActivity screen) {
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.migratelicense));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.deactivate_license), shadowOf(confirm).getMessage().toString());
		return confirm;
	}

	@Test
	public void deactivationIsRefusedByTheServer() {
		ActivateLicenseActivity screen = open(R.id.license, ActivateLicenseActivity.class);
		AlertDialog confirm = confirmMigration(screen);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The server's refusal reaches only the log, under this tag.
		assertTrue(ShadowLog.getLogsForTag("MunduLicense-deactivate()").get(0).msg.contains("No licence key is active on device"));
		// The latest dialog is still the confirmation, so no other dialog followed it.
		assertSame("no success dialog", confirm, ShadowDialog.getLatestDialog());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theUpgradeCheckShowsWhatTheServerSaid() {
		UpgradeActivity upgrade = open(R.id.upgrade, UpgradeActivity.class);
		String buildId = accounts.getString(R.string.buildid);
		assertEquals("Build " + buildId + " is the latest version.", ((TextView) upgrade.findViewById(R.id.message)).getText().toString());
		assertEquals(buildId, ((TextView) upgrade.findViewById(R.id.build)).getText().toString());
		String shown = Host.visibleText(upgrade);
		assertTrue(shown, shown.startsWith(upgrade.getString(R.string.no_upgrade_available)));
		// With no upgrade available, the button for the upgrade URL is hidden.
		assertEquals(View.GONE, upgrade.findViewById(R.id.btn_upgrade_url).getVisibility());
		upgrade.findViewById(R.id.btn_ok).performClick();
		assertTrue(upgrade.isFinishing());
	}

	@Test
	public void theSplashLeavesTheLicenceAsConfigSetsIt() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Moves the main looper clock on three seconds; after that the splash screen has started
		// the accounts list and is finishing.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(AccountsListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// No toast was shown, so the licence check raised no error.
		assertNull("no licence-server error", ShadowToast.getTextOfLatestToast());
	}
}
