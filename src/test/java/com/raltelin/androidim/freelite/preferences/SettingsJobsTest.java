/*
 * Drives the settings screens and the about screen under Robolectric by opening them from the
 * accounts list's options menu. Each test taps preferences, answers dialogs through Host, and then
 * checks what lands in the default SharedPreferences, the message provider, LogWriter's static
 * flag, toasts and started intents. setUp starts the service and builds the accounts screen before
 * each test. Every other screen is built from the intent that a menu tap leaves on that screen's
 * shadow, so the accounts screen must exist first. tearDown stops the service, turns logging off
 * and clears the compatibility overrides, so nothing carries into the next test.
 */
package com.raltelin.androidim.freelite.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.compat.Compatibility;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.ui.AccountsListActivity;
import com.raltelin.androidim.freelite.ui.ContactsListActivity;
import com.raltelin.androidim.freelite.ui.MunduAboutActivity;
import com.raltelin.androidim.freelite.util.LogWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The settings screens and the about screen, opened from the accounts list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * The screen whose options menu opens every other screen; fromMenu reads the intents recorded
	 * on its shadow.
	 */
	private AccountsListActivity accounts;

	/**
	 * The app's default preferences, where the screens write. Reads pass a default opposite to the
	 * expected value, so an unwritten key fails the check.
	 */
	private SharedPreferences preferences;

	/**
	 * The override is set before the accounts screen is built, so the screens created in each test
	 * already see it.
	 */
	@Before
	public void setUp() {
		// a phone leaves out the callback for cleared settings for an app of this target SDK, Robolectric does not
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(119147584L)));
		Host.startService();
		// setup() takes the accounts screen through create, start and resume, so each test begins
		// with it showing.
		accounts = Robolectric.buildActivity(AccountsListActivity.class).setup().get();
		preferences = PreferenceManager.getDefaultSharedPreferences(accounts);
	}

	/**
	 * Reverses setUp. LogWriter's flag is static, so turning it off here keeps a logging test from
	 * leaking into later tests.
	 */
	@After
	public void tearDown() {
		Host.stopService();
		LogWriter.setLogEnabled(false);
		Compatibility.clearOverrides();
	}

	/**
	 * Selects the menu item, takes the intent that selection started, and builds the target screen
	 * from it with a full setup. getNextStartedActivity consumes the intent, so each screen needs
	 * its own menu tap.
	 */
	private <T extends Activity> ActivityController<T> fromMenu(int argItem, Class<T> argScreen) {
		accounts.onOptionsItemSelected(new RoboMenuItem(argItem));
		return Robolectric.buildActivity(argScreen, shadowOf(accounts).getNextStartedActivity()).setup();
	}

	private SettingsMainActivity settings() {
		return fromMenu(R.id.settings, SettingsMainActivity.class).get();
	}

	/** Taps a preference of a screen, as its list does. */
	private static void tap(PreferenceActivity argScreen, Preference argPreference) {
		// The click runs with the screen's root as parent, as the list would pass it. Idling the
		// main looper then lets posted work, such as showing a dialog or writing a value, finish
		// before the caller checks anything.
		argPreference.performClick(argScreen.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Looks the preference up by key, so the key must exist on this screen.
	 */
	private static void tap(PreferenceActivity argScreen, String argKey) {
		tap(argScreen, argScreen.findPreference(argKey));
	}

	/** The preference with the given title, anywhere under the group. */
	private static Preference titled(PreferenceGroup argGroup, String argTitle) {
		// Searches depth first in list order and returns the first match, or null when nothing
		// matches. String.valueOf turns a missing title into the text "null" instead of throwing.
		for (int i = 0; i < argGroup.getPreferenceCount(); i++) {
			Preference preference = argGroup.getPreference(i);
			if (argTitle.equals(String.valueOf(preference.getTitle()))) {
				return preference;
			}
			// Nested groups are searched as soon as they are reached, so a match inside an earlier
			// group wins over a later sibling.
			Preference inside = preference instanceof PreferenceGroup ? titled((PreferenceGroup) preference, argTitle) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	/**
	 * Turning auto start on asks first, and only the positive answer stores true. Unticking the
	 * row's checkbox stores false without a new dialog.
	 */
	@Test
	public void autoStartIsTurnedOnAfterAskingAndOffAtOnce() {
		SettingsMainActivity settings = settings();
		// The lookup uses the string resource as the key, and a null result shows this build adds
		// no such preference.
		assertNull("the free build has no location settings", settings.findPreference(settings.getString(R.string.send_my_location)));
		AutoStartPreference autoStart = (AutoStartPreference) settings.findPreference("Autostart");

		tap(settings, autoStart);
		assertEquals(settings.getString(R.string.auto_start_dialog_text), Host.dialogTitle());
		Host.click(AlertDialog.BUTTON_NEGATIVE);
		// The default is true, so reading false proves the negative answer actually wrote false.
		assertFalse(preferences.getBoolean("Autostart", true));
		tap(settings, autoStart);
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(preferences.getBoolean("Autostart", false));
		// Inflates the row's view to reach its checkbox widget, so the next step clicks the box
		// itself instead of the preference.
		CheckBox box = (CheckBox) autoStart.getView(null, settings.getListView()).findViewById(R.id.checkbox_preference_widget);
		assertTrue(box.isChecked());

		// The latest dialog is remembered before unticking. If the same dialog is still the latest
		// afterwards, no new dialog was shown.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		box.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(preferences.getBoolean("Autostart", true));
		assertTrue("turning it off asks nothing", asked == ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Non-default values are stored first, so the confirmed reset must write "30" and true back.
	 * The screen then starts a fresh SettingsMainActivity to show them.
	 */
	@Test
	public void resetPutsBackTheDefaults() {
		SettingsMainActivity settings = settings();
		preferences.edit().putString("Log Chats", "5").putBoolean("Show Typing Status", false).commit();
		tap(settings, "reset");
		assertEquals(settings.getString(R.string.reset_preferences_dialog), Host.dialogTitle());
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("30", preferences.getString("Log Chats", null));
		assertTrue(preferences.getBoolean("Show Typing Status", false));
		Intent reopened = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingsMainActivity.class.getName(), reopened.getComponent().getClassName());
	}

	@Test
	public void clearArchiveDeletesEveryArchivedMessage() {
		// Inserts two archived messages through the provider, so the negative answer must leave a
		// count of 2 and the positive answer a count of 0.
		for (String body : new String[] { "hi", "bye" }) {
			ContentValues message = new ContentValues();
			message.put("userservice", 1);
			message.put("userid", "alice");
			message.put("contactjid", "bob");
			message.put("isbyuser", 1);
			message.put("messagebody", body);
			accounts.getContentResolver().insert(DataProvider.Message.CONTENT_URI, message);
		}
		SettingsMainActivity settings = settings();
		tap(settings, "clear_archive");
		assertEquals(settings.getString(R.string.clear_archive_message), Host.dialogTitle());
		Host.click(AlertDialog.BUTTON_NEGATIVE);
		// A null selection counts every row of the message table.
		assertEquals(2, Host.count(DataProvider.Message.CONTENT_URI, null));
		tap(settings, "clear_archive");
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Host.count(DataProvider.Message.CONTENT_URI, null));
	}

	/**
	 * With storage mounted, a tap switches both the preference and LogWriter's flag, and a second
	 * tap turns them off. With storage removed, the tap shows a toast and leaves the preference,
	 * the box and the flag off. Once storage is back, a single tap is enough again.
	 */
	@Test
	public void loggingNeedsTheSdCard() throws Exception {
		SettingsMainActivity settings = settings();
		String key = settings.getString(R.string.enable_logging);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(settings, key);
		assertTrue(preferences.getBoolean(key, false));
		assertTrue(logging());
		tap(settings, key);
		assertFalse(logging());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(settings, key);
		assertEquals(settings.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
		assertFalse(preferences.getBoolean(key, true));
		assertFalse("the box shows the refusal", ((CheckBoxPreference) settings.findPreference(key)).isChecked());
		assertFalse(logging());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(settings, key);
		assertTrue("with a card one tap turns it on", preferences.getBoolean(key, false));
	}

	/** Whether LogWriter writes what it is given. */
	private static boolean logging() throws Exception {
		// Reads LogWriter's private static flag by reflection. getBoolean(null) works because the
		// field is static.
		java.lang.reflect.Field enabled = LogWriter.class.getDeclaredField("isLogEnabled");
		enabled.setAccessible(true);
		return enabled.getBoolean(null);
	}

	/**
	 * The view-options row is found by its title, since the test looks it up by text and not by
	 * key. Choosing list item 1 stores "2". Showing all contacts controls whether hide-offline is
	 * enabled, and turning sorting on disables sort_by_name. A screen rebuilt from the same intent
	 * reads back the stored choices.
	 */
	@Test
	public void contactViewOptionsKeepTheChosenGroupingAndSort() {
		SettingsMainActivity settings = settings();
		tap(settings, titled(settings.getPreferenceScreen(), settings.getString(R.string.view_options_preference)));
		Intent intent = shadowOf(settings).getNextStartedActivity();
		ActivityController<ContactViewOptions> controller = Robolectric.buildActivity(ContactViewOptions.class, intent).setup();
		ContactViewOptions options = controller.get();

		ViewContactSortPreference groupBy = (ViewContactSortPreference) options.findPreference("view_contact_groupby");
		assertEquals("Group", groupBy.getEntry());
		tap(options, groupBy);
		// Item 1 of the group-by dialog is stored as the value "2", and the rebuilt screen shows
		// that value as the entry "Service".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals("2", preferences.getString("view_contact_groupby", null));
		assertFalse("showing all contacts leaves nothing to hide", options.findPreference("hide_offline_contacts").isEnabled());
		tap(options, "show_all_contacts");
		assertTrue(options.findPreference("hide_offline_contacts").isEnabled());
		tap(options, "enable_sorting");
		assertFalse(options.findPreference("sort_by_name").isEnabled());

		// leaving the options opens the contacts list again
		controller.pause().stop().destroy();
		assertEquals(ContactsListActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
		// A new screen built from the first intent proves the choices were kept in preferences and
		// not just in the destroyed screen.
		options = Robolectric.buildActivity(ContactViewOptions.class, intent).setup().get();
		assertEquals("Service", ((ViewContactSortPreference) options.findPreference("view_contact_groupby")).getEntry());
		assertEquals("1", ((ViewContactSortPreference) options.findPreference("sort_by_name")).getValue());
	}

	@Test
	public void aboutShowsVersionBuildAndAddresses() {
		ActivityController<MunduAboutActivity> controller = fromMenu(R.id.about, MunduAboutActivity.class);
		MunduAboutActivity about = controller.get();
		assertEquals("Version 1.0\nBuild 12298\n\nCopyright.\nAll rights reserved.\nwww.example.com\n\nsupport@example.com\n",
				Host.visibleText(about));
		// The qualifier changes the resources' configuration, and configurationChange then passes
		// that configuration to the running screen.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = about.getResources().getConfiguration();
		controller.configurationChange(landscape);
		assertTrue(Host.visibleText(about).startsWith("Version 1.0 Build 12298\n\nCopyright. All rights reserved."));
	}
}
