/*
 * Exercises DataProvider through a ContentResolver under Robolectric: accounts are unique per
 * service and user id, licence values are stored encrypted but read back clear, and roster updates
 * are batched, applied by where clause and cleared on sign-out. Projections join columns with
 * SQL's || and column() joins the first column of every row, so each check compares a single
 * string. The roster test sets the static IMService.contentResolver, and tearDown clears it.
 */
package com.raltelin.androidim.freelite.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.raltelin.androidim.freelite.controller.IMService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The provider's rules the jobs rest on, through DataProvider's URIs as the screens and IMService use them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@After
	public void tearDown() {
		IMService.contentResolver = null;
	}

	private Uri account(int service, String user) {
		ContentValues values = new ContentValues();
		values.put("service", service);
		values.put("userid", user);
		values.put("password", "s3cret");
		// savecontacts 0 means the sign-out in the roster test removes this account's contacts.
		values.put("savecontacts", 0);
		return resolver.insert(DataProvider.Accounts.CONTENT_URI, values);
	}

	private void contact(String user, String jid) {
		ContentValues values = new ContentValues();
		values.put("userservice", 4);
		values.put("userid", user);
		values.put("contactjid", jid);
		values.put("presencecode", 127);
		resolver.insert(DataProvider.Roster.CONTENT_URI, values);
	}

	/** The first column of every row, joined by spaces. */
	private String column(Cursor cursor) {
		StringBuilder text = new StringBuilder();
		while (cursor.moveToNext()) {
			// The separator goes only between values, so an empty cursor yields ""; the cursor is
			// closed here, so callers can pass a query result straight in.
			text.append(text.length() > 0 ? " " : "").append(cursor.getString(0));
		}
		cursor.close();
		return text.toString();
	}

	@Test
	public void anAccountIsStoredOncePerServiceAndName() {
		Uri alice = account(4, "alice@jabber.org");
		assertEquals("alice@jabber.org s3cret", column(resolver.query(alice, new String[] { "userid || ' ' || password" }, null, null, null)));
		// the add-account screen shows account_exists when the insert gives no row
		assertNull(account(4, "alice@jabber.org"));
		// The same user id under service 3 counts as a different account and is stored.
		assertNotNull(account(3, "alice@jabber.org"));
	}

	@Test
	public void licenceValuesAreStoredEncryptedAndReadClear() {
		ContentValues values = new ContentValues();
		values.put("text", "KEY-1234");
		resolver.insert(DataProvider.License.CONTENT_URI, values);
		values = new ContentValues();
		values.put("status", "active");
		resolver.update(DataProvider.License.CONTENT_URI, values, null, null);

		// CUSTOMQUERY runs the raw SQL passed as the selection and returns the stored values,
		// while the License URI query below returns them in clear.
		String stored = column(resolver.query(DataProvider.CUSTOMQUERY, null, "select text || ' ' || status from license", null, null));
		assertFalse(stored, stored.contains("KEY-1234") || stored.contains("active"));
		assertEquals("KEY-1234 active", column(resolver.query(DataProvider.License.CONTENT_URI, new String[] { "text" }, null, null, null))
				+ " " + column(resolver.query(DataProvider.License.CONTENT_URI, new String[] { "status" }, null, null, null)));
	}

	@Test
	public void aRosterUpdateReachesEveryRowTheWhereClauseMatchesAndSignOutClearsTheRoster() {
		// Sets the static resolver that IMService holds, for this test only.
		IMService.contentResolver = resolver;
		Uri alice = account(4, "alice@jabber.org");
		contact("alice@jabber.org", "bob@jabber.org");
		contact("alice@jabber.org", "carol@jabber.org");
		contact("dave@jabber.org", "erin@jabber.org");
		String[] columns = { "contactjid || ' ' || presencecode" };

		ContentValues values = new ContentValues();
		values.put("presencecode", 1);
		resolver.update(DataProvider.Roster.CONTENT_URI, values, "userid = ?", new String[] { "alice@jabber.org" });
		// An update whose where clause matches no row; the assert below shows it changed nothing.
		resolver.update(DataProvider.Roster.CONTENT_URI, values, "userid = ?", new String[] { "nobody" });
		// the provider writes roster changes in one batch, five seconds later
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Both of alice's contacts became 1, while dave's contact erin keeps 127.
		assertEquals("bob@jabber.org 1 carol@jabber.org 1 erin@jabber.org 127",
				column(resolver.query(DataProvider.Roster.CONTENT_URI, columns, null, null, null)));

		// signing out (as IMService marks it) drops the account's contacts unless it keeps them
		values = new ContentValues();
		values.put("service", 4);
		values.put("presencecode", 127);
		values.put("loginstate", 0);
		resolver.update(alice, values, null, null);
		// After the sign-out only dave's contact is left, and the next assert shows that alice's
		// account row itself remains.
		assertEquals("erin@jabber.org 127", column(resolver.query(DataProvider.Roster.CONTENT_URI, columns, null, null, null)));
		assertEquals(ContentUris.parseId(alice) + "", column(resolver.query(DataProvider.Accounts.CONTENT_URI, new String[] { "_id" }, null, null, null)));
	}
}
