/*
 * Abstract base activity for a chat screen: it builds the shared message layout and wires the text
 * box, send button, smiley dialog, quick-text dialogs, active-chats panel and contacts strip. A
 * subclass supplies sendMessage() and sets chatObject to a RosterValue for a single contact or a
 * ConferenceValue for a group chat, and most handlers branch on that type. The static CHAT_MESSAGE
 * and CHAT_ID fields hold the unsent draft and the current chat id across activity instances. The
 * panel toggles dereference fields that onCreate assigns, so onCreate must run first, and btnClose
 * must be assigned by the subclass before the side panel is toggled. Closing a chat or flinging
 * right opens ContactsListActivity and finishes this one.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.value.ConferenceValue;
import com.raltelin.androidim.freelite.value.RosterValue;

/**
 * The activity is its own touch and gesture listener, so touches on the contacts strip and the
 * chat-list button swap their pressed images and also go to one GestureDetector, whose rightward
 * fling opens the contacts list.
 */
public abstract class ChatActivity extends Activity implements
		View.OnTouchListener, GestureDetector.OnGestureListener {

	/**
	 * Every branch here tests for RosterValue or ConferenceValue; any other value, including null,
	 * skips those branches.
	 */
	protected Object chatObject = null;

	/** Chat message */
	protected static String CHAT_MESSAGE;

	/** Chat ID */
	protected static String CHAT_ID;

	/**
	 * Both the Enter key in txtMsg and the send button route here.
	 */
	abstract void sendMessage();

	protected static final int DIALOG_QUICK_TEXT = 2;

	protected static final int DIALOG_ADDEDIT_QUICK_TEXT = 3;

	/**
	 * onConfigurationChanged and the smiley click handlers pass the literal 1 instead of this
	 * constant, so the two must stay equal.
	 */
	private static final int DIALOG_SMILIES = 1;

	/**
	 * Reinflated from the landscape or portrait layout whenever the orientation is read, so it
	 * always matches the current screen.
	 */
	protected View smiliesView;

	/**
	 * Child of smiliesView with id smiley; its children are LinearLayout rows, each holding
	 * ImageView smileys.
	 */
	protected LinearLayout smiliesLayout;

	/** Typing timeout Handler */
	protected Handler typingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 1 clears the typing status of the current contact's roster row; it casts
			// chatObject to RosterValue, so it only works in one-to-one chats. Runnables posted to
			// this handler run directly and never reach this method.
			switch (msg.what) {
			case 1:
				ContentValues values = new ContentValues();
				values.put("typingstatus", (byte) 0);
				ChatActivity.this.getContentResolver().update(
						DataProvider.Roster.CONTENT_URI, values,
						"_id="
								+ ((RosterValue) chatObject).rosterRowId, null);
				// Observers of the roster URI re-query only after this notification.
				ChatActivity.this.getContentResolver().notifyChange(
						DataProvider.Roster.CONTENT_URI, null);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** Set to indicate typing indicator is on */
	protected boolean isTypingDisplayed;

	/**
	 * Must be set to true by a subclass before any typing notification is sent from the key
	 * listener.
	 */
	protected boolean sendTypingStatus;

	/** Message log count */
	private int logChats;

	/** List view to display chat messages */
	protected MessageList messageList;

	/** Text box containing message to be sent */
	public EditText txtMsg;

	protected Button btnSendMsg;

	/** Bottom panel enable status */
	protected boolean isBottomPanelEnabled = true;

	/** Side panel status */
	protected boolean isSidePanelEnabled = true;

	protected ImageView btnChatList;

	protected ImageView btnSmilies;

	protected ImageView btnClose;

	protected View btnContactList;

	protected View topPanel;

	protected LinearLayout chatsToContactsLayout;

	protected LinearLayout activeChatsLayout;

	private GestureDetector gestureDetector;

	/**
	 * Read by code that must know whether input is currently allowed.
	 */
	public boolean isBottomPanelEnabled() {
		return isBottomPanelEnabled;
	}

	/**
	 * Shared by the quick-text list dialog and the add/edit dialog; it holds whichever was created
	 * last.
	 */
	protected AlertDialog alertDialog;

	protected AlertDialog smiliesDialog;

	/**
	 * The text-only android.text ClipboardManager, used by the context menu to copy message text.
	 */
	private ClipboardManager clipboardManager;

	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Assign the respective view
		setContentView(R.layout.message_activity);

		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The preference is stored as a string; the default "30" gives 30, and a value of 0 makes
		// closing a chat delete its messages. A non-numeric value throws NumberFormatException
		// here.
		logChats = Integer.valueOf(preferences.getString(
				"Log Chats", "30"));

		topPanel = (LinearLayout) findViewById(R.id.chats_top_panel);

		// Message text box
		txtMsg = (EditText) findViewById(R.id.send_msg);

		// Smiley Settings
		btnSmilies = (ImageView) findViewById(R.id.smilies);

		// Its adapter is a MessageAdapter or a ConferenceMessageAdapter, depending on chatObject,
		// and the handlers read its accountsCursor to decide whether input is allowed.
		messageList = (MessageList) findViewById(R.id.messagelist);

		btnChatList = (ImageView) findViewById(R.id.btn_open_chatlist);

		activeChatsLayout = (LinearLayout) findViewById(R.id.active_chats_layout);
		// Send button to send message typed in TextView
		btnSendMsg = (Button) findViewById(R.id.btn_send_msg);

		chatsToContactsLayout = (LinearLayout) findViewById(R.id.chats_to_contacts);

		btnContactList = findViewById(R.id.btn_contact_list);
		btnSendMsg.setOnClickListener(new SendMessageListener());

		gestureDetector = new GestureDetector(this);
		// With long press off, onLongPress is never called, so a held finger does not end gesture
		// tracking before a fling.
		gestureDetector.setIsLongpressEnabled(false);

		// The touch listener swaps the buddies image and feeds the gesture detector. This view's
		// id is not btn_close, so a click here skips the close branch and only opens the contacts
		// list.
		chatsToContactsLayout.setOnTouchListener(this);
		chatsToContactsLayout.setOnClickListener(new ContactsListListener());

		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right);

		// One animation instance slides all three panels in together.
		findViewById(R.id.chats_top_panel).startAnimation(anim);
		messageList.startAnimation(anim);
		findViewById(R.id.message_bottom_panel).startAnimation(anim);

		/** Set on key listener to the text box. */
		txtMsg.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down events act, so each key press is handled once. DPAD_CENTER and
				// MENU fall through to return false and keep their default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {

					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_MENU:
						break;

					case KeyEvent.KEYCODE_ENTER:
						// Returning true consumes Enter, so no newline is inserted after sending.
						sendMessage();
						return true;

					default:
						// Sends at most one typing notification every 20 seconds: keys at 0 s, 5 s
						// and 21 s send at 0 s and 21 s, because the flag stays set until the
						// delayed Runnable clears it.
						if (chatObject instanceof RosterValue
								&& !isTypingDisplayed && sendTypingStatus) {
							// No typing notification for service type 8
							if (((RosterValue) chatObject).contactservice != 8) {
								IMServiceConnection.getIMService()
										.sendTypingNotification(
												(RosterValue) chatObject,
												1);
								isTypingDisplayed = true;
								// Allow a new typing notification after 20 seconds
								typingHandler
										.postDelayed(new Runnable() {
											public void run() {
												isTypingDisplayed = false;
											}
										}, 20000L);
							}
						}
					}
				}
				return false;
			}

		});

		Configuration config = getResources().getConfiguration();

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			smiliesView = LayoutInflater.from(this)
					.inflate(R.layout.smileys_landscape, null);

		} else {
			smiliesView = LayoutInflater.from(this).inflate(
					R.layout.smileys_potrait, null);
		}

		// showDialog caches the dialog until removeDialog is called. Each smiley pick and each
		// cancel removes it, so the next showDialog rebuilds it through onCreateDialog.
		btnSmilies.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_SMILIES);
			}
		});

		setSmileyListener();

		// Final so the click listener below can change its background.
		final LinearLayout activeChatsButton = (LinearLayout) findViewById(R.id.active_chats_button);
		btnChatList.setOnTouchListener(this);
		btnChatList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/**
				 * Hide the active chats list if it is visible, otherwise show
				 * it and disable the chat panels
				 */
				if (activeChatsLayout.getVisibility() == View.VISIBLE) {

					activeChatsButton.setBackgroundDrawable(null);

					activeChatsLayout.startAnimation(AnimationUtils
							.loadAnimation(ChatActivity.this,
									R.anim.slide_out_right));
					btnChatList.startAnimation(AnimationUtils.loadAnimation(
							ChatActivity.this, R.anim.slide_out_right));
					activeChatsLayout.setVisibility(View.GONE);
					btnChatList.setImageResource(R.drawable.active_chats);

					if (chatObject instanceof RosterValue) {

						// The adapter cast must match the chatObject type, and accountsCursor must
						// already be set, or this throws.
						Cursor accountsCursor = ((MessageAdapter) messageList
								.getAdapter()).accountsCursor;
						// Input is enabled only when the contact is not blocked (code 1) and the
						// cursor has at least one account.
						if (((RosterValue) chatObject).contactBlockCode != 1
								&& accountsCursor.getCount() > 0) {
							Log
									.d(
											"ChatActivity-btnChatList-onClick()",
											"========> BOTTON PANEL : TRUE ");
							setBottomPanelEnabled(true);
						} else {
							Log
									.d(
											"ChatActivity-btnChatList-onClick()",
											"========> BOTTON PANEL : FALSE ");
							setBottomPanelEnabled(false);
						}

						// Disable input for service type 8 contacts with presence code 127
						if (((RosterValue) chatObject).contactservice == 8
								&& ((RosterValue) chatObject).contactPresencecode == 127) {
							setBottomPanelEnabled(false);
						}
					} else if (chatObject instanceof ConferenceValue) {
						Cursor accountsCursor = ((ConferenceMessageAdapter) messageList
								.getAdapter()).accountsCursor;
						if (accountsCursor.getCount() > 0) {
							Log
									.d(
											"ChatActivity-btnChatList-onClick()",
											"========> BOTTON PANEL : TRUE ");
							setBottomPanelEnabled(true);
						} else {
							Log
									.d(
											"ChatActivity-btnChatList-onClick()",
											"========> BOTTON PANEL : FALSE ");
							setBottomPanelEnabled(false);
						}
					}

					setSidePanelEnabled(true);

				} else {

					// Saves the draft into the shared static and records which chat was open; a
					// roster row id of 42 becomes "42".
					CHAT_MESSAGE = txtMsg.getText().toString();

					if (chatObject instanceof RosterValue) {
						// Value 0 is sent on leaving the chat view, while the key listener sends 1
						// while typing.
						IMServiceConnection.getIMService()
								.sendTypingNotification(
										(RosterValue) chatObject,
										0);
						CHAT_ID = ((RosterValue) chatObject).rosterRowId + "";
					} else if (chatObject instanceof ConferenceValue) {
						CHAT_ID = ((ConferenceValue) chatObject).conferenceid;
					}

					activeChatsButton.setBackgroundResource(R.drawable.disable_bg);

					activeChatsLayout.startAnimation(AnimationUtils
							.loadAnimation(ChatActivity.this,
									R.anim.slide_in_right));
					btnChatList.startAnimation(AnimationUtils.loadAnimation(
							ChatActivity.this, R.anim.slide_in_right));
					activeChatsLayout.setVisibility(View.VISIBLE);
					activeChatsLayout.requestFocus();
					btnChatList.setImageResource(R.drawable.active_chats_back);
					Log
							.d("ChatActivity-btnChatList-onClick()",
									"========> BOTTON PANEL : FALSE ");
					setBottomPanelEnabled(false);
					// Locking both panels keeps input and navigation off while the list covers the
					// chat.
					setSidePanelEnabled(false);
				}
			}
		});

	}

	public AlertDialog getAlertDialog() {
		return alertDialog;
	}

	public AlertDialog getSmiliesDialog() {
		return smiliesDialog;
	}

	/**
	 * Rebuilds the smiley view for the new orientation and, if the smiley dialog is open, removes
	 * and reshows it so onCreateDialog inflates the matching layout. A removed dialog keeps its
	 * reference but is no longer showing.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Configuration config = getResources().getConfiguration();

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			smiliesView = LayoutInflater.from(this)
					.inflate(R.layout.smileys_landscape, null);
			setSmileyListener();
		} else {
			smiliesView = LayoutInflater.from(this).inflate(
					R.layout.smileys_potrait, null);
			setSmileyListener();
		}

		if (smiliesDialog != null && smiliesDialog.isShowing()) {
			removeDialog(1);
			showDialog(1);

		}
	}

	/**
	 * Walks rows, then smileys, and casts every row to LinearLayout and every cell to ImageView,
	 * so the smiley layouts must keep that two-level shape.
	 */
	private void setSmileyListener() {
		smiliesLayout = (LinearLayout) smiliesView.findViewById(R.id.smiley);
		int noOfSmilies = smiliesLayout.getChildCount();
		for (int i = 0; i < noOfSmilies; i++) {
			LinearLayout singleLayout = (LinearLayout) smiliesLayout
					.getChildAt(i);
			int noOfSingleSmilies = singleLayout.getChildCount();
			for (int j = 0; j < noOfSingleSmilies; j++) {
				ImageView singleSmiley = (ImageView) singleLayout.getChildAt(j);
				singleSmiley.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						// The tag holds the text to insert; a null tag is appended as the text
						// "null".
						final String smile = ((ImageView) view).getTag() + "";
						txtMsg.append(smile);
						txtMsg.requestFocus();
						// Dismisses and discards the dialog so the next open builds a fresh one.
						removeDialog(1);
					}
				});
			}
		}
	}

	/** Creates the smileys and quick text dialogs */
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(this);
		Dialog result = null;
		switch (id) {
		case DIALOG_SMILIES:
			// Inflates and binds its own smiley view, separate from the one bound in onCreate, so
			// the dialog always uses the current orientation.
			Configuration config = getResources().getConfiguration();

			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				smiliesView = LayoutInflater.from(this).inflate(
						R.layout.smileys_landscape, null);

			} else {
				smiliesView = LayoutInflater.from(this).inflate(
						R.layout.smileys_potrait, null);
			}
			smiliesLayout = (LinearLayout) smiliesView.findViewById(R.id.smiley);
			int noOfSmilies = smiliesLayout.getChildCount();
			for (int i = 0; i < noOfSmilies; i++) {
				LinearLayout singleLayout = (LinearLayout) smiliesLayout
						.getChildAt(i);
				int noOfSingleSmilies = singleLayout.getChildCount();
				for (int j = 0; j < noOfSingleSmilies; j++) {
					ImageView singleSmiley = (ImageView) singleLayout
							.getChildAt(j);
					singleSmiley.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {

							final String smile = ((ImageView) view).getTag()
									+ "";
							txtMsg.append(smile);
							txtMsg.requestFocus();
							removeDialog(1);
						}
					});
				}
			}
			// Canceling also removes the dialog so it is rebuilt next time.
			smiliesDialog = new android.app.AlertDialog.Builder(this)
					.setView(smiliesView).setIcon(R.drawable.disable_bg)
					.setTitle(R.string.smileys).setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									removeDialog(DIALOG_SMILIES);
								}
							}).create();
			result = smiliesDialog;
			break;
		case DIALOG_QUICK_TEXT:
			final View quickTextView = factory.inflate(R.layout.quicktext_dialog, null);
			alertDialog = new AlertDialog.Builder(ChatActivity.this).setTitle(
					R.string.quicktext).setView(quickTextView).create();
			result = alertDialog;
			break;
		case DIALOG_ADDEDIT_QUICK_TEXT:
			/*
			 * This method is called in two cases, either to add a new quick
			 * message or to modify an existing quick message The calling method
			 * has to ensure whether it is add or modification
			 */
			final View textEntryView = factory.inflate(R.layout.enter_text,
					null);

			// Requires the launching intent to carry extras; a "quicktext" extra selects edit mode
			// and its absence selects add mode.
			final String quicktext = getIntent().getExtras().getString(
					"quicktext");

			DialogueClickListener dialogueClickListener = new DialogueClickListener();
			DialogCancelListener dialogCancelListener = new DialogCancelListener();
			if (quicktext != null) {

				// Extra has the form "rowid|text"
				final int seperator = quicktext.indexOf('|');
				String rowid = quicktext.substring(0, seperator);
				String quickTxt = quicktext.substring(seperator + 1);

				((EditText) textEntryView).setText(quickTxt);

				// The row id in the tag tells the click listener to update or delete that row
				// instead of inserting.
				textEntryView.setTag(rowid);

				// Edit mode offers Save and Delete; add mode below offers Save and Cancel, and
				// leaves the tag unset so the negative button does nothing.
				alertDialog = new AlertDialog.Builder(ChatActivity.this)
						.setTitle(R.string.quicktext).setView(textEntryView)
						.setPositiveButton(R.string.btn_save,
								dialogueClickListener).setNegativeButton(
								R.string.delete, dialogueClickListener)
						.setOnCancelListener(dialogCancelListener).create();

			} else {

				((EditText) textEntryView).setText("");

				alertDialog = new AlertDialog.Builder(ChatActivity.this)
						.setTitle(R.string.quicktext).setView(textEntryView)
						.setPositiveButton(R.string.btn_save,
								dialogueClickListener).setNegativeButton(
								R.string.btn_cancel, dialogueClickListener)
						.setOnCancelListener(dialogCancelListener).create();

			}

			result = alertDialog;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/** Callback class to capture the Cancel events of the quicktext dialog */
	class DialogCancelListener implements DialogInterface.OnCancelListener {
		public void onCancel(DialogInterface dialog) {
			final AlertDialog alert = (AlertDialog) dialog;
			final EditText txt = (EditText) alert.findViewById(R.id.enter_text);
			txt.setTag(null);

			// Removing the intent extra
			getIntent().removeExtra("quicktext");

			removeDialog(DIALOG_ADDEDIT_QUICK_TEXT);
		}
	}

	/** Callback class to capture the button events of the quicktext dialog */
	class DialogueClickListener implements DialogInterface.OnClickListener {
		/**
		 * Every button ends with the same cleanup below, so the dialog is always rebuilt and the
		 * next one starts in add mode.
		 */
		public void onClick(DialogInterface dialog, int in) {
			/*
			 * Clicking Ok will save and add a new quick message to the database
			 * Clicking delete will remove the existing message from db, the row
			 * id is obtained from the object set in the calling method.
			 * Clicking Cancel/back button will not perform any action
			 */

			AlertDialog alert = (AlertDialog) dialog;

			final EditText txt = (EditText) alert.findViewById(R.id.enter_text);
			final String entered = txt.getText().toString();
			ContentValues values;
			Object obj;
			switch (in) {
			// Positive button: empty text saves nothing. A row id in the tag updates that row, for
			// example tag "12" updates QuickText row 12; without a tag a new row is inserted.
			case DialogInterface.BUTTON1:
				/** Adding a quick text message **/
				if (entered.length() > 0) {
					values = new ContentValues();
					obj = txt.getTag();
					if (obj != null) {
						final Uri rowUri = ContentUris
								.withAppendedId(
										DataProvider.QuickText.CONTENT_URI,
										Integer.parseInt(obj.toString()));
						values.put("text", entered);
						ChatActivity.this.getContentResolver().update(rowUri,
								values, null, null);
					} else {
						values.put("text", entered);
						ChatActivity.this.getContentResolver().insert(
								DataProvider.QuickText.CONTENT_URI, values);
					}
					// Lets quick-text lists re-query after the write.
					ChatActivity.this.getContentResolver().notifyChange(
							DataProvider.QuickText.CONTENT_URI, null);
				}
				break;
			// Negative button: deletes only when a row id is present, so in add mode it acts as
			// Cancel.
			case DialogInterface.BUTTON2:
				obj = txt.getTag();
				if (obj != null) {
					ChatActivity.this.getContentResolver().delete(
							DataProvider.QuickText.CONTENT_URI,
							"_id=" + obj,
							null);
					ChatActivity.this.getContentResolver().notifyChange(
							DataProvider.QuickText.CONTENT_URI, null);
				}
				break;
			default:
				break;
			}
			// Removing the intent extra
			getIntent().removeExtra("quicktext");

			txt.setTag(null);
			removeDialog(DIALOG_ADDEDIT_QUICK_TEXT);
		}
	}

	protected void onPause() {
		// Keeps the draft in the static field so it outlives this instance.
		CHAT_MESSAGE = txtMsg.getText().toString();
		super.onPause();
	}

	/**
	 * Enables or disables the side panel.
	 * 
	 * @param enable
	 */
	public void setSidePanelEnabled(boolean enable) {
		// Called from the chat-list button; btnClose must already be assigned or this throws.
		this.isSidePanelEnabled = enable;
		btnClose.setEnabled(enable);
		chatsToContactsLayout.setEnabled(enable);
		btnContactList.setEnabled(enable);
	}

	/**
	 * Enables or disables the bottom panel.
	 * 
	 * @param enable
	 */
	protected void setBottomPanelEnabled(boolean enable) {
		Log.d("ChatActivity-setBottomPanelEnabled()",
				"======> BOTTOM PANEL : " + enable);
		this.isBottomPanelEnabled = enable;
		btnSmilies.setEnabled(enable);
		txtMsg.setEnabled(enable);
		btnSendMsg.setEnabled(enable);
		// Focus moves to the text box only on enabling, so disabling leaves focus where it was.
		if (enable) {
			txtMsg.requestFocus();
		}
	}

	public boolean onDown(MotionEvent e) {

		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		Log.d("ChatActivity-onFling()", "X : " + velocityX + " Y : "
				+ velocityY + " " + e1 + "  " + e2);

		// Only horizontal velocity counts: 800 opens the contacts list and finishes this screen,
		// while -800 or a purely vertical fling does nothing.
		if (velocityX > 0) {
			showContactsList();
		}

		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onTouch(View v, MotionEvent event) {

		// The LinearLayout case is the contacts strip; btnChatList is an ImageView and is matched
		// by id below.
		if (v instanceof LinearLayout) {

			final View view = v.findViewById(R.id.btn_contact_list);

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				((ImageView) view).setImageResource(R.drawable.buddies_press_1);
				break;

			case MotionEvent.ACTION_UP:
				((ImageView) view)
						.setImageResource(R.drawable.buddies_unpress_1);
				break;

			default:
				break;
			}

		} else if (v.getId() == R.id.btn_open_chatlist) {

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// The pressed image shows only while the list is hidden. On release the click
				// handler runs after this listener and sets the final image for the new state.
				if (activeChatsLayout.getVisibility() != View.VISIBLE) {
					((ImageView) v)
							.setImageResource(R.drawable.active_chats_press);
				}
				break;

			case MotionEvent.ACTION_UP:
				((ImageView) v).setImageResource(R.drawable.active_chats);
				break;

			default:
				break;
			}
		}

		// The detector's result comes from the callbacks above, which all return false, so the
		// view still gets the event and fires its click.
		return gestureDetector.onTouchEvent(event);
	}

	/** Copies the selected message text to the clipboard */
	public boolean onContextItemSelected(MenuItem item) {

		// Assumes the context menu came from an adapter view whose rows are TextViews.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		TextView targetView = (TextView) info.targetView;

		final String selected = targetView.getText().toString();
		String selectedText = selected;
		if (selected.contains(" : ")) {

			// Drops everything up to and including the first " : ", so "me : hi : there" copies
			// "hi : there"; text without the separator is copied whole.
			selectedText = selected.substring(selected.indexOf(" : ") + 3);

			Log
					.d("ChatActivity-onContextItemSelected()",
							"Selected text : " + selectedText);
		}
		clipboardManager.setText(selectedText);

		return true;
	}

	/**
	 * Appends the text to the text box
	 * 
	 * @param message
	 */
	public void setText(CharSequence message) {
		// Appends rather than replaces, keeping the existing draft.
		txtMsg.setText(txtMsg.getText().toString() + message);
	}

	class SendMessageListener implements View.OnClickListener {
		public void onClick(View v) {
			sendMessage();
		}
	}

	private void showContactsList() {
		Intent contactsList = new Intent(this, ContactsListActivity.class);
		// NEW_TASK with CLEAR_TOP brings the contacts list to the front, and finish() removes this
		// chat from the back stack.
		contactsList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		contactsList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		contactsList.putExtra("from", "ChatActivity");
		startActivity(contactsList);
		finish();
	}

	class ContactsListListener implements View.OnClickListener {

		public void onClick(View view) {
			// Only the close button ends the chat; any other view just opens the contacts list
			// below.
			if (view.getId() == R.id.btn_close) {

				if (chatObject instanceof RosterValue) {
					CHAT_MESSAGE = "";
					// "-1" marks that no one-to-one chat is open; the conference branch uses ""
					// instead.
					CHAT_ID = "-1";

					final RosterValue rosterValue = ((RosterValue) chatObject);

					// Values are quoted by sqlEscapeString; a null userid or contactjid matches
					// the literal text "null".
					final String where = "userid="
							+ DatabaseUtils.sqlEscapeString(String.valueOf(rosterValue.userid))
							+ " and contactjid="
							+ DatabaseUtils.sqlEscapeString(String.valueOf(rosterValue.contactjid))
							+ " and userservice="
							+ rosterValue.userservice;

					ContentValues values = new ContentValues();
					// Resets the roster row's chat state to 127 and detaches its message row.
					values.put("chatstate", (byte) 127);
					values.put("messagerowid", 0);
					getContentResolver().update(
							DataProvider.Roster.CONTENT_URI, values, where,
							null);

					IMServiceConnection.getIMService().setValueForChat(null);
					IMServiceConnection.getIMService().closeMessage(
							rosterValue);
					txtMsg.setText("");

					// Chat logging disabled, so remove the messages of this chat
					if (logChats == 0) {

						final String delete = "contactjid="
								+ DatabaseUtils.sqlEscapeString(String.valueOf(rosterValue.contactjid))
								+ " and userid="
								+ DatabaseUtils.sqlEscapeString(String.valueOf(rosterValue.userid))
								+ " and userservice="
								+ rosterValue.userservice;

						getContentResolver().delete(
								DataProvider.Message.CONTENT_URI, delete, null);
					}

				} else if (chatObject instanceof ConferenceValue) {
					Cursor cursor = ((ConferenceMessageAdapter) messageList
							.getAdapter()).accountsCursor;
					// Leaving on the server and deleting local rows happen only when an account is
					// present; otherwise only the local chat state is cleared.
					if (cursor.getCount() > 0) {

						final ConferenceValue conferenceValue = (ConferenceValue) chatObject;

						// Sending Exit to the server
						IMServiceConnection.getIMService().leaveConference(
								conferenceValue.accountrowid,
								conferenceValue.conferenceid);

						// Deleting from the active conference table
						String where = "conferenceid="
								+ DatabaseUtils.sqlEscapeString(String.valueOf(conferenceValue.conferenceid));
						getContentResolver().delete(
								DataProvider.ActiveConference.CONTENT_URI,
								where, null);

						getContentResolver().delete(
								DataProvider.ConferenceMessage.CONTENT_URI,
								"conferenceid="
										+ DatabaseUtils.sqlEscapeString(String.valueOf(conferenceValue.conferenceid)),
								null);
					}
					IMServiceConnection.getIMService().setValueForChat(null);
					CHAT_MESSAGE = "";
					CHAT_ID = "";
				}

			}
			// Runs for every click, whether or not the chat was closed.
			showContactsList();
		}
	}
}
