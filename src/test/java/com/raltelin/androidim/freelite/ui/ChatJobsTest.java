/*
 * Runs chats between alice and bob, both signed in to one IMService through ContactsJobsTest's
 * setup, and reuses that class's helpers. chat opens a chat by tapping a contact row, send types
 * into the text field and presses send, shown reads every message row as newline-ended text, and
 * tapChat taps an active-chats row by account. The tests cover sending, receiving and the typing
 * indicator; closing the adapter's cursors; quick text and the archive; the active chats list and
 * switching chats in place; and opening a chat from a message notification. settle polls the
 * conditions that depend on asynchronous delivery.
 */
package com.raltelin.androidim.freelite.ui;

import static com.raltelin.androidim.freelite.ui.ContactsJobsTest.click;
import static com.raltelin.androidim.freelite.ui.ContactsJobsTest.icon;
import static com.raltelin.androidim.freelite.ui.ContactsJobsTest.next;
import static com.raltelin.androidim.freelite.ui.ContactsJobsTest.openContacts;
import static com.raltelin.androidim.freelite.ui.ContactsJobsTest.row;
import static com.raltelin.androidim.freelite.ui.ContactsJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.value.RosterValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chat jobs between alice and bob, both signed in to one IMService (see ContactsJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	@Before
	public void signIn() throws Exception {
		// A fresh ContactsJobsTest instance runs its own sign-in, so both classes share one setup.
		new ContactsJobsTest().signIn();
	}

	@After
	public void signOut() throws Exception {
		new ContactsJobsTest().signOut();
	}

	/** A tap on the contact row of that name opens the chat. */
	static MessageActivity chat(ContactsListActivity argContacts, String argName) {
		ListView list = (ListView) argContacts.findViewById(R.id.contactlistview);
		View row = row(argContacts, argName);
		// The position passed is the row's index among the list's children, with an id of 0.
		list.performItemClick(row, list.indexOfChild(row), 0);
		return (MessageActivity) next(argContacts, MessageActivity.class);
	}

	static void send(ChatActivity argChat, String argText) {
		// The text goes straight into the screen's txtMsg field before the send button is clicked.
		argChat.txtMsg.setText(argText);
		argChat.findViewById(R.id.btn_send_msg).performClick();
	}

	static String shown(Activity argChat) {
		ListView messages = (ListView) argChat.findViewById(R.id.messagelist);
		StringBuilder text = new StringBuilder();
		// Each row is built anew with getView(i, null, …), so rows off screen are read too; every
		// row adds a '\n', so an empty chat gives "".
		for (int i = 0; i < messages.getAdapter().getCount(); i++) {
			text.append(((TextView) messages.getAdapter().getView(i, null, messages).findViewById(R.id.msg_row_view))
					.getText()).append('\n');
		}
		return text.toString();
	}

	/** Taps the active-chats row of this account's chat. */
	static void tapChat(ListView argList, String argUser) {
		// Rows match on the account (userid) of the RosterValue in their tag, not on the contact;
		// the first match is tapped, and none throws an AssertionError.
		for (int i = 0; i < argList.getAdapter().getCount(); i++) {
			View view = argList.getAdapter().getView(i, null, argList);
			if (argUser.equals(((RosterValue) view.getTag()).userid)) {
				argList.performItemClick(view, i, 0);
				return;
			}
		}
		throw new AssertionError("no chat of " + argUser);
	}

	@Test
	public void chatSendsReceivesAndShowsTyping() throws Exception {
		ContactsListActivity contacts = openContacts();
		MessageActivity alices = chat(contacts, "bob");
		assertEquals("bob", ((TextView) alices.findViewById(R.id.contactname)).getText().toString());
		send(alices, "hello bob");
		// Bob's roster entry for alice shows chatstate "1" once the message lands.
		settle("bob's copy", () -> "1".equals(Host.roster("bob", "alice", "chatstate")));

		// A second contacts list opens, where "alice" is the contact of bob's account.
		MessageActivity bobs = chat(openContacts(), "alice");
		assertTrue(shown(bobs), shown(bobs).contains("hello bob"));
		// One key press in bob's field is enough for alice's top panel to show the pencil
		// drawable.
		bobs.txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
		settle("typing shown", () -> icon(alices.findViewById(R.id.chats_top_panel), R.id.typing_indicator) == R.drawable.pencil);
		send(bobs, "hi alice");
		settle("reply shown", () -> shown(alices).contains("hi alice"));
	}

	@Test
	public void leavingTheChatClosesItsCursors() throws Exception {
		ContactsListActivity contacts = openContacts();
		ListView list = (ListView) contacts.findViewById(R.id.contactlistview);
		View row = row(contacts, "bob");
		list.performItemClick(row, list.indexOfChild(row), 0);
		ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class,
				shadowOf(contacts).getNextStartedActivity()).setup();
		// The adapter is kept before destroy, so its cursors can be checked afterwards.
		MessageAdapter adapter = (MessageAdapter) ((ListView) chat.get().findViewById(R.id.messagelist)).getAdapter();
		chat.pause().stop().destroy();
		// All three of the adapter's cursors must be closed once the screen is destroyed.
		assertTrue(adapter.cursor.isClosed() && adapter.accountsCursor.isClosed() && adapter.contactRowCursor.isClosed());
	}

	@Test
	public void quickTextAndPastChats() throws Exception {
		ContactsListActivity contacts = openContacts();
		MessageActivity chat = chat(contacts, "bob");
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.quick_text));
		ListView quick = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.quicktextlistview);
		// The last row, tapped with no view, leads to the dialog with the enter_text field where
		// the new quick text is typed.
		quick.performItemClick(null, quick.getAdapter().getCount() - 1, 0);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.enter_text)).setText("On my way");
		click(AlertDialog.BUTTON_POSITIVE);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.quick_text));
		quick = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.quicktextlistview);
		// After the add, the new text is second to last: with n rows, it is at n − 2.
		int last = quick.getAdapter().getCount() - 2;
		quick.performItemClick(quick.getAdapter().getView(last, null, quick), last, 0);
		assertEquals("On my way", chat.txtMsg.getText().toString());
		chat.findViewById(R.id.btn_send_msg).performClick();

		chat.onOptionsItemSelected(new RoboMenuItem(R.id.history));
		ArchiveActivity history = (ArchiveActivity) next(chat, ArchiveActivity.class);
		// The archive must list today's date as yyyy-MM-dd in the default time zone.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertTrue(Host.visibleText(history), Host.visibleText(history).contains(today));
		// Past chats from the context menu start ArchiveActivity with viewLevel 1; the default of
		// 0 makes a missing extra fail.
		ContactsJobsTest.contextItem(contacts, row(contacts, "bob"), R.id.view_past_chats);
		Intent past = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ArchiveActivity.class.getName(), past.getComponent().getClassName());
		assertEquals(1, past.getIntExtra("viewLevel", 0));
	}

	@Test
	public void activeChatsListAndSwitching() throws Exception {
		ContactsListActivity contacts = openContacts();
		send(chat(contacts, "bob"), "one");
		settle("bob's chat", () -> "1".equals(Host.roster("bob", "alice", "chatstate")));
		// A chat with carol, closed again, leaves no current chat.
		chat(contacts, "carol").findViewById(R.id.btn_close).performClick();

		contacts.findViewById(R.id.buddies_to_chats).performClick();
		// buddies_to_chats starts the active chats list for a result.
		ShadowActivity.IntentForResult request = shadowOf(contacts).getNextStartedActivityForResult();
		ActivityController<ActiveChatListActivity> controller = Robolectric.buildActivity(ActiveChatListActivity.class,
				request.intent);
		// The calling activity is set before setup, so the list has somewhere to return its
		// result.
		shadowOf(controller.get()).setCallingActivity(contacts.getComponentName());
		ActiveChatListActivity chats = controller.setup().get();
		ListView list = (ListView) chats.findViewById(R.id.activechatlistview);
		// Two rows: alice's chat with bob and bob's chat with alice; carol's closed chat is not
		// listed.
		assertEquals(2, list.getAdapter().getCount());
		tapChat(list, "bob");
		// Robolectric does not deliver the result by itself, so the list's code and intent are
		// handed back to contacts, which then starts bob's chat.
		shadowOf(contacts).receiveResult(request.intent, shadowOf(chats).getResultCode(), shadowOf(chats).getResultIntent());
		MessageActivity bobs = (MessageActivity) next(contacts, MessageActivity.class);
		assertTrue(shown(bobs), shown(bobs).contains("one"));

		// The chat screen's own list switches to alice's chat in place.
		bobs.findViewById(R.id.btn_open_chatlist).performClick();
		tapChat((ListView) bobs.findViewById(R.id.activechatlistview), "alice");
		// Switching in place keeps the contact name "bob" while rosterValue now belongs to alice's
		// account.
		assertEquals("bob", ((TextView) bobs.findViewById(R.id.contactname)).getText().toString());
		assertEquals("alice", bobs.rosterValue.userid);
		assertTrue(shown(bobs), shown(bobs).contains("one"));
		bobs.findViewById(R.id.chats_to_contacts).performClick();
		next(bobs, ContactsListActivity.class);
	}

	@Test
	public void messageNotificationOpensTheChat() throws Exception {
		// bob writes from his chat; alice is not in hers.
		send(chat(openContacts(), "alice"), "ping");
		// ContactsJobsTest.notified gives the intent of the notification aimed at MessageActivity;
		// it opens alice's chat with bob.
		MessageActivity chat = Robolectric.buildActivity(MessageActivity.class,
				ContactsJobsTest.notified(MessageActivity.class)).setup().get();
		assertEquals("alice", chat.rosterValue.userid);
		assertEquals("bob", chat.rosterValue.contactjid);
		assertTrue(shown(chat), shown(chat).contains("ping"));
		// Opening the chat leaves no notification posted.
		assertEquals(0, shadowOf((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
