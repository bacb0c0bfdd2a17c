/*
 * Exercises the accounts list's jobs through its real screens under Robolectric. Shared helpers
 * build the list, open the screen it has just started, fill and save the add or edit form, pick
 * context-menu items on rows, and read the accounts table back through the content resolver. The
 * list's controller and activity are kept in fields so that open() can pause and stop the list
 * while a screen is on top, and back() can restart and resume it, as a device would; each open()
 * must follow the menu or context item that started the screen. Sign-in tests run a local
 * YahooServer and poll the rows' AccountValue tags until the states arrive. setUp points DNS at a
 * closed local port before the service starts, and tearDown undoes that and clears the adapter's
 * static login map.
 */
package com.raltelin.androidim.freelite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.stubs.yahoo.YahooServer;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.ResolverConfig;

/** The accounts jobs from the accounts list: add, edit, remove, sign in and out, status. */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {

	/**
	 * Kept so open() and back() can drive the list through pause, stop, restart and resume.
	 */
	private ActivityController<AccountsListActivity> list;

	private AccountsListActivity accounts;

	private YahooServer yahoo;

	/**
	 * Accounts-table row ids, filled by twoYahooAccounts or rowOf, used to read provider columns
	 * and match list rows.
	 */
	private int alice, bob;

	@Before
	public void setUp() {
		// the phone's DNS server is a closed port, so the Jabber SRV lookup fails at once whatever this machine's DNS does
		System.setProperty("dns.server", "127.0.0.1");
		// The resolver configuration is re-read so the dns.server property takes effect for
		// lookups made after this point.
		ResolverConfig.refresh();
		// Started after the DNS change, so the service's lookups already go to the closed port.
		Host.startService();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopService(() -> {
			// The login map is static, so rows ticked in one test would otherwise still be marked
			// in the next.
			AccountsListAdapter.accountsToLoginMap.clear();
			System.clearProperty("dns.server");
			ResolverConfig.refresh();
			// Only tests that started the server have set this field.
			if (yahoo != null) {
				yahoo.stop();
			}
		});
	}

	private void showList() {
		// setup() takes the activity through create, start and resume, so the list is showing with
		// its adapter filled.
		list = Robolectric.buildActivity(AccountsListActivity.class).setup();
		accounts = list.get();
	}

	/** The Yahoo stand-in with alice and bob, each on the other's buddy list, and their account rows. */
	private void twoYahooAccounts() throws Exception {
		// Each account has the other on its buddy list, so after both sign in each sees the other
		// as a contact.
		yahoo = YahooServer.start();
		yahoo.addAccount("alice", "pw1");
		yahoo.addAccount("bob", "pw2");
		yahoo.addBuddy("alice", "Friends", "bob");
		yahoo.addBuddy("bob", "Friends", "alice");
		// The rows are written before showList so the list is built with both accounts in it.
		alice = Host.addAccount(1, "alice", "pw1");
		bob = Host.addAccount(1, "bob", "pw2");
		showList();
	}

	/** Ticks the rows at the given positions and presses the login button below them. */
	private void signIn(int... argPositions) {
		// Clicking a row marks it for sign-in, which shows as its login_state image turning into
		// the tick box.
		for (int position : argPositions) {
			listView().performItemClick(row(position), position, listView().getAdapter().getItemId(position));
			assertEquals(R.drawable.tick_box, shadowOf(((ImageView) row(position).findViewById(R.id.login_state)).getDrawable())
					.getCreatedFromResId());
		}
		// The login button is in the adapter's last row, after the account rows; with seven
		// accounts the count is eight, as the add test checks.
		row(listView().getAdapter().getCount() - 1).findViewById(R.id.btn_login).performClick();
		// Runs the work the login click posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the list shows the account with the given presence and login state. */
	private void waitForRow(int argRow, int argPresence, int argLoginState) throws Exception {
		// Sign-in completes after the click returns, so Host.waitFor re-checks with a limit of 20,
		// reading each row's AccountValue from a freshly built view.
		Host.waitFor("account " + argRow + " shown with presence " + argPresence + " and login state " + argLoginState, 20, () -> {
			// Stops one short of the count so the trailing login row is skipped.
			for (int i = 0; i < listView().getAdapter().getCount() - 1; i++) {
				AccountValue value = (AccountValue) row(i).getTag();
				if (value.rowId == argRow) {
					return value.presenceCode == argPresence && value.loginState == argLoginState;
				}
			}
			// An account not yet in the list counts as not ready, so waiting continues.
			return false;
		});
	}

	/** Opens the screen the accounts list has just started, leaving the list stopped behind it. */
	private <T extends android.app.Activity> T open(Class<T> argScreen) {
		// The list leaves the foreground first, then the new screen is built from the intent the
		// list last started; with no started intent there is nothing to build it from.
		list.pause().stop();
		return Robolectric.buildActivity(argScreen, shadowOf(accounts).getNextStartedActivity()).setup().get();
	}

	/** Comes back to the accounts list from the screen on top of it. */
	private void back() {
		// Reverses open(), then idles so whatever the resume posted has run before the test reads
		// the list.
		list.restart().resume();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the add screen from the accounts list's menu and picks the service by its spinner name. */
	private AddEditAccountActivity addScreen(String argService) {
		// Lets a test call addScreen without building the list first.
		if (accounts == null) {
			showList();
		}
		accounts.onOptionsItemSelected(new RoboMenuItem(R.id.addAccount));
		AddEditAccountActivity add = open(AddEditAccountActivity.class);
		Spinner spinner = (Spinner) add.findViewById(R.id.account_service);
		// The spinner is set by the display name's position in its adapter, so the names passed
		// must match the adapter's entries exactly.
		spinner.setSelection(((ArrayAdapter<CharSequence>) spinner.getAdapter()).getPosition(argService));
		// Lets the selection listener run so the form switches to that service's fields before
		// anything is typed.
		ShadowLooper.idleMainLooper();
		return add;
	}

	private static void type(AddEditAccountActivity argScreen, int argField, String argText) {
		((EditText) argScreen.findViewById(argField)).setText(argText);
	}

	private static void save(AddEditAccountActivity argScreen) {
		// Clears earlier toasts so getTextOfLatestToast reports only what this save shows.
		ShadowToast.reset();
		argScreen.findViewById(R.id.accept_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Service, user name and server of every account row. */
	private static String rows() {
		StringBuilder rows = new StringBuilder();
		// Ordered by _id so the lines follow insertion order. The first column is the service
		// value, not the row id.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.Accounts.CONTENT_URI,
				new String[] { "service", "userid", "server" }, null, null, "_id");
		while (cursor.moveToNext()) {
			rows.append(cursor.getString(0)).append(' ').append(cursor.getString(1)).append(' ').append(cursor.getString(2)).append('\n');
		}
		cursor.close();
		return rows.toString();
	}

	private ListView listView() {
		return (ListView) accounts.findViewById(R.id.accountsListView);
	}

	@Test
	public void addsAnAccountOfEachService() {
		// Each pair is a spinner name and the user name typed for it.
		String[][] entries = { { "Yahoo", "alice" }, { "MSN", "erin@hotmail.com" }, { "GTalk", "frank" }, { "XMPP", "bob@example.org" },
				{ "AIM", "dave" }, { "ICQ", "123456" }, { "Facebook", "carol" } };
		for (String[] entry : entries) {
			AddEditAccountActivity add = addScreen(entry[0]);
			type(add, R.id.account_username, entry[1]);
			// Times the save; more than five seconds fails the test as a sign of waiting on the
			// network.
			long start = System.currentTimeMillis();
			save(add);
			assertTrue("saving waits on no network", System.currentTimeMillis() - start < 5000);
			assertEquals(add.getString(R.string.account_added), ShadowToast.getTextOfLatestToast());
			assertTrue(add.isFinishing());
			back();
		}
		// the Jabber server comes from the user's domain when the SRV lookup fails
		assertEquals("1 alice \n2 erin@hotmail.com \n3 frank@gmail.com \n4 bob@example.org example.org:5222\n5 dave \n6 123456 \n"
				+ "8 carol@chat.facebook.com \n", rows());
		assertEquals("seven rows and the login row", 8, listView().getAdapter().getCount());
	}

	/** The view the list shows for a row, with its AccountValue as its tag. */
	private View row(int argPosition) {
		// Builds a fresh view on each call, so its tag carries the adapter's current data rather
		// than a cached row.
		return listView().getAdapter().getView(argPosition, null, listView());
	}

	/** Long-presses an account row and picks the item with the given title from the context menu it gets. */
	private void contextMenu(int argPosition, int argTitle) {
		// Builds the same menu info the list would pass on a long press: the row's view, position
		// and id.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(argPosition), argPosition,
				listView().getAdapter().getItemId(argPosition));
		ContextMenuBuilder menu = new ContextMenuBuilder(accounts);
		accounts.onCreateContextMenu(menu, listView(), info);
		for (int i = 0; i < menu.size(); i++) {
			// Titles are matched by prefix, so a title with more text after the resource string
			// still matches.
			if (menu.getItem(i).getTitle().toString().startsWith(accounts.getString(argTitle))) {
				// Host.contextItem is given this menu info together with the chosen item's id.
				Host.contextItem(accounts, info, menu.getItem(i).getItemId());
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// No title matched, so the test fails with the missing title in the message.
		throw new AssertionError("no " + accounts.getString(argTitle) + " in the context menu");
	}

	@Test
	public void editsAndRemovesAnAccount() {
		AddEditAccountActivity add = addScreen("XMPP");
		type(add, R.id.account_username, "bob@example.org");
		save(add);
		back();

		// The new XMPP account is the only row, so it is at position 0.
		contextMenu(0, R.string.edit_account);
		AddEditAccountActivity edit = open(AddEditAccountActivity.class);
		assertTrue(Host.visibleText(edit).startsWith(edit.getString(R.string.edit_account) + "\nXMPP\n"));
		// While editing, the service can no longer be changed, but the server button stays visible
		// for XMPP.
		assertFalse(edit.findViewById(R.id.account_service).isEnabled());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.account_server_button).getVisibility());
		type(edit, R.id.account_alias, "Bob");
		type(edit, R.id.account_password, "secret");
		// Ticks remember-password, so the typed password is stored; the check below expects
		// rememberpassword as 1.
		edit.findViewById(R.id.check_rem_pwd).performClick();
		save(edit);
		assertEquals(edit.getString(R.string.edited_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		// Editing alias and password keeps the row's service, user id and server as saved.
		assertEquals("4 bob@example.org example.org:5222\n", rows());
		int row = ((AccountValue) row(0).getTag()).rowId;
		assertEquals("Bob secret 1", Host.account(row, "alias") + " " + Host.account(row, "password") + " "
				+ Host.account(row, "rememberpassword"));
		back();

		contextMenu(0, R.string.remove_account);
		// Removal asks for confirmation with a title naming the user id.
		assertEquals("Remove bob@example.org?", Host.dialogTitle());
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", rows());
		// With no account rows there is no login row either, so the count is 0 and the empty label
		// shows.
		assertEquals(0, listView().getAdapter().getCount());
		assertEquals(View.VISIBLE, accounts.findViewById(R.id.lbl_no_accounts).getVisibility());
	}

	@Test
	public void theAddScreensFieldChecksRefuseWhatTheyMust() {
		showList();
		// The first three refused saves all expect this same toast.
		String refused = accounts.getString(R.string.enter_valid_username_password);
		AddEditAccountActivity add = addScreen("Yahoo");
		save(add);
		assertEquals("an empty user name", refused, ShadowToast.getTextOfLatestToast());
		type(add, R.id.account_username, "alice");
		// Ticks remember-password while the password is still empty.
		add.findViewById(R.id.check_rem_pwd).performClick();
		save(add);
		assertEquals("an empty password that is to be remembered", refused, ShadowToast.getTextOfLatestToast());
		// Unticks it again so that only sign-in on start is in play for the next save.
		add.findViewById(R.id.check_rem_pwd).performClick();
		add.findViewById(R.id.check_con_on_start).performClick();
		assertFalse("sign in on start leaves nothing to remember", add.findViewById(R.id.check_rem_pwd).isEnabled());
		save(add);
		assertEquals("an empty password for signing in on start", refused, ShadowToast.getTextOfLatestToast());
		// None of the refused saves closed the form.
		assertFalse(add.isFinishing());

		add = addScreen("MSN");
		type(add, R.id.account_username, "erin");
		save(add);
		assertEquals("an MSN name without its domain", add.getString(R.string.invalid_username), ShadowToast.getTextOfLatestToast());

		// a Jabber name without a domain asks for the server, and the account takes the server's domain
		add = addScreen("XMPP");
		type(add, R.id.account_username, "bob");
		save(add);
		// The save stops to ask for the server, so the server dialog is the latest alert.
		AlertDialog server = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(add.getString(R.string.server_setting), shadowOf(server).getTitle().toString());
		((EditText) server.findViewById(R.id.server_text)).setText("jabber.org");
		// Confirms the server; the second save then succeeds and the form finishes.
		Host.click(AlertDialog.BUTTON_POSITIVE);
		save(add);
		assertTrue(add.isFinishing());
		back();

		// Twitter asks for no user name but for a PIN got through its button
		add = addScreen("Twitter");
		assertEquals(View.GONE, add.findViewById(R.id.account_username).getVisibility());
		assertEquals(View.VISIBLE, add.findViewById(R.id.get_twitterpin_button).getVisibility());
		save(add);
		assertEquals(add.getString(R.string.enter_twitter_pin), ShadowToast.getTextOfLatestToast());
		// A typed PIN is still refused, with a toast asking for a new one.
		type(add, R.id.twitter_pin, "1234567");
		save(add);
		assertEquals(add.getString(R.string.get_new_twitter_pin), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// the free build keeps one account per service
		add = addScreen("XMPP");
		type(add, R.id.account_username, "alice@jabber.org");
		save(add);
		// A second XMPP account brings up the limit dialog instead of being saved, and the rows
		// still hold only the one saved earlier.
		assertEquals(add.getString(R.string.account_limit_title), Host.dialogTitle());
		// The earlier account took the domain typed into the server dialog, with port 5222.
		assertEquals("4 bob@jabber.org jabber.org:5222\n", rows());
	}

	@Test
	public void aJabberServerSavedWithoutItsPortOpensForEditAndSignsInOnTheDefaultPort() throws Exception {
		AddEditAccountActivity add = addScreen("XMPP");
		type(add, R.id.account_username, "alice");
		type(add, R.id.account_password, "secret");
		save(add);
		AlertDialog server = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) server.findViewById(R.id.server_text)).setText("jabber.org");
		((EditText) server.findViewById(R.id.port_text)).setText("");
		Host.click(AlertDialog.BUTTON_POSITIVE);
		save(add);
		back();
		// With the port blank, the server column ends at the colon.
		assertEquals("4 alice@jabber.org jabber.org:\n", rows());
		// The account was saved with a password, so it signs in without a click; presence 1 with
		// login state 0 is the pair the other tests wait for after connecting.
		waitForRow(rowOf("alice@jabber.org"), 1, 0);
		// Signs the account out before opening it for editing.
		contextMenu(0, R.string.logout);
		contextMenu(0, R.string.edit_account);
		AddEditAccountActivity edit = open(AddEditAccountActivity.class);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.account_server_button).getVisibility());
	}

	/** The row id of the account with the given user name. */
	private static int rowOf(String argUser) {
		// Host.value returns the column as text, so the id is parsed.
		return Integer.parseInt(Host.value(DataProvider.Accounts.CONTENT_URI, "_id", "userid = ?", argUser));
	}

	@Test
	public void signsInAndOutFromTheList() throws Exception {
		yahoo = YahooServer.start();
		yahoo.addAccount("alice", "pw1");
		yahoo.addAccount("bob", "pw2");
		// an account added with its password signs in at once; the purchased build takes two of a service
		Config.isPurchased = true;
		try {
			for (String[] user : new String[][] { { "alice", "pw1" }, { "bob", "pw2" } }) {
				AddEditAccountActivity add = addScreen("Yahoo");
				type(add, R.id.account_username, user[0]);
				type(add, R.id.account_password, user[1]);
				// Only the second account remembers its password, so signing out treats the two
				// differently below.
				if (user[0].equals("bob")) {
					add.findViewById(R.id.check_rem_pwd).performClick();
				}
				save(add);
				back();
				waitForRow(rowOf(user[0]), 1, 0);
			}
		} finally {
			Config.isPurchased = false;
		}
		alice = rowOf("alice");
		bob = rowOf("bob");

		// Signs out only the account at position 0; the other keeps presence 1.
		contextMenu(0, R.string.logout);
		assertEquals("127", Host.account(alice, "presencecode"));
		assertEquals("a password not to be remembered goes with signing out", "", Host.account(alice, "password"));
		assertEquals("1", Host.account(bob, "presencecode"));

		// signing in again from the list asks for the password
		signIn(0);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(accounts.getString(R.string.password_dialog, "alice"), shadowOf(prompt).getTitle().toString());
		((EditText) prompt.findViewById(R.id.password)).setText("pw1");
		Host.click(AlertDialog.BUTTON_POSITIVE);
		waitForRow(alice, 1, 0);

		// Picked from the second row, but after confirmation it signs out both accounts.
		contextMenu(1, R.string.logout_all);
		assertEquals(accounts.getString(R.string.logout_all_accounts), Host.dialogTitle());
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("127 127", Host.account(alice, "presencecode") + " " + Host.account(bob, "presencecode"));
		// The first password is empty, so the joined string starts with a space.
		assertEquals("only the remembered password stays", " pw2", Host.account(alice, "password") + " " + Host.account(bob, "password"));
	}

	@Test
	public void setsStatusThroughThePresenceDialog() throws Exception {
		twoYahooAccounts();
		// Ticks both rows and presses login once for both.
		signIn(0, 1);
		waitForRow(alice, 1, 0);
		waitForRow(bob, 1, 0);

		contextMenu(0, R.string.set_status);
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(accounts.getString(R.string.presence_dialog), shadowOf(status).getTitle().toString());
		// Before any change the dialog has its first option checked.
		assertTrue(((RadioButton) status.findViewById(R.id.option1)).isChecked());
		status.findViewById(R.id.status_busy).performClick();
		((EditText) status.findViewById(R.id.custom_status_edit)).setText("in a meeting");
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2 in a meeting", Host.account(alice, "presencecode") + " " + Host.account(alice, "statusmsg"));
		// bob sees it
		Host.waitFor("alice busy on bob's list", 10, () -> "2 in a meeting".equals(Host.roster("bob", "alice", "presencecode") + " "
				+ Host.roster("bob", "alice", "statusmsg")));

		// the dialog opens on the status set, offers the message typed, and invisible sends no message
		contextMenu(0, R.string.set_status);
		status = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog now opens with the second option checked, matching the busy status set above.
		assertTrue(((RadioButton) status.findViewById(R.id.option2)).isChecked());
		AutoCompleteTextView message = (AutoCompleteTextView) status.findViewById(R.id.custom_status_edit);
		assertEquals("in a meeting", message.getText().toString());
		assertEquals("in a meeting", message.getAdapter().getItem(0));
		status.findViewById(R.id.status_invisible).performClick();
		Host.click(AlertDialog.BUTTON_POSITIVE);
		// Choosing invisible stores presence code 5 and empties the status message, leaving a
		// trailing space in the joined string.
		assertEquals("5 ", Host.account(alice, "presencecode") + " " + Host.account(alice, "statusmsg"));
	}

	@Test
	public void doesNotReconnectAfterANetworkFailure() throws Exception {
		twoYahooAccounts();
		signIn(0, 1);
		waitForRow(alice, 1, 0);
		waitForRow(bob, 1, 0);
		// Stopping the server drops both connections; each row keeps presence 1 while its login
		// state goes to 1.
		yahoo.stop();
		waitForRow(alice, 1, 1);
		waitForRow(bob, 1, 1);

		// Applies only to the account at position 0: its login state goes to 0 and its presence to
		// 127, while the second account stays at login state 1.
		contextMenu(0, R.string.do_not_reconnect);
		assertEquals("0 127", Host.account(alice, "loginstate") + " " + Host.account(alice, "presencecode"));
		assertEquals("1", Host.account(bob, "loginstate"));
		contextMenu(1, R.string.do_not_reconnect_all);
		assertEquals("0 127", Host.account(bob, "loginstate") + " " + Host.account(bob, "presencecode"));
	}
}
