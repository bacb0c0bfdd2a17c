/*
 * Cursor-backed adapter that lists the user's online roster contacts for a conference invite and
 * tracks which of them are selected. The constructor reads account, user, service, contact and
 * conference values from the activity's intent. It queries the roster, excluding members already
 * in the conference when a conference id is given, and preselects the "contactid" contact.
 * contactsToInvite is the selection that ConferenceInviteActivity reads. selectedBuddiesMap
 * mirrors its keys so that recycled rows redraw their checkbox correctly. RowObserver requeries on
 * roster changes, closes the activity when the account drops, and removes contacts that went
 * offline from the selection.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.HashMap;

public class ConferenceInviteListViewAdapter extends BaseAdapter {

  private ConferenceInviteActivity context;
  private Cursor cursor;
  private int layout;
  private LayoutInflater inflater;
  /**
   * Keyed by contact jid, so selecting the same contact twice replaces the entry instead of
   * duplicating it.
   */
  protected HashMap<String, RosterValue> contactsToInvite = new HashMap<String, RosterValue>();
  /**
   * Only the keys matter; values are always null. It must gain and lose keys in step with
   * contactsToInvite.
   */
  private HashMap<String, String> selectedBuddiesMap = new HashMap<String, String>(1);
  private String userid, contactId;
  private byte userservice;
  /**
   * Copied onto every RosterValue built here. The activity later sends the invitation under this
   * account.
   */
  int accountRowId = 0;

  public ConferenceInviteListViewAdapter(ConferenceInviteActivity context2, int layout) {
    this.context = context2;
    this.layout = layout;

    Intent intent = context.getIntent();
    // getInt yields 0 if the extra is absent.
    this.accountRowId = intent.getExtras().getInt("accountrowid");
    userid = intent.getExtras().getString("userid");
    contactId = intent.getExtras().getString("contactid");
    userservice = intent.getExtras().getByte("userservice");
    String conferenceid = intent.getExtras().getString("conferenceid");
    // Online roster contacts that are not already invited to this conference
    String additionalinvite = "select * from roster where " + "userid = " + quote(userid) + " and "
        + "userservice" + " = " + userservice + " and " + "presencecode" + " < "
        + 127 + " and " + "contactjid" + " not in ( select "
        + "contactjid" + " from activeconference where " + "conferenceid" + " = "
        + quote(conferenceid) + " and " + "state" + " = " + 2 + ")";
    // This string is built every time but queried only when conferenceid is non-null.
    Log.d("ConferenceInviteListViewAdapter-ConferenceInviteListViewAdapter()", "=========== additional : " + additionalinvite);
    String where = "userid=" + quote(userid) + " AND " + "userservice" + "=" + userservice + " AND "
        + "presencecode" + " < " + 127;

    cursor = context.getContentResolver().query(DataProvider.Roster.CONTENT_URI, null, where, null, null);

    // When adding to an existing conference, the plain roster cursor is closed. It is replaced by
    // the custom query that also leaves out jids already recorded for this conference with state
    // 2.
    if (conferenceid != null) {
      context.stopManagingCursor(cursor);
      cursor.deactivate();
      cursor.close();
      cursor = context.getContentResolver().query(DataProvider.CUSTOMQUERY, null, additionalinvite, null, null);
    }

    Log.d("ConferenceInviteListViewAdapter-ConferenceInviteListViewAdapter()", "============================> WHERE  " + where);

    // The observer is attached to whichever cursor was kept and is fired by changes to the Roster
    // URI.
    RowObserver rowObserver = new RowObserver(new Handler(), DataProvider.Roster.CONTENT_URI);
    cursor.registerContentObserver(rowObserver);
    cursor.setNotificationUri(context.getContentResolver(), DataProvider.Roster.CONTENT_URI);

    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // quote turns a missing "contactid" into the literal 'null', so without the extra only a jid
    // spelled null could match.
    String tempWhere = "select * from roster where " + "contactjid" + "=" + quote(contactId);

    Cursor tempCursor = context.getContentResolver().query(DataProvider.CUSTOMQUERY, null, tempWhere, null, "");

    if (tempCursor.getCount() > 0) {
      tempCursor.moveToFirst();
      RosterValue rosterValue = new RosterValue();
      rosterValue.populateRosterValue(tempCursor);
      rosterValue.accountrowid = accountRowId;
      // addToInviteList null-checks the Done button because the layout may still be inflating
      // while this constructor runs.
      addToInviteList(rosterValue);
    }
    tempCursor.close();

  }

  @Override
  public int getCount() {
    return cursor.getCount();
  }

  @Override
  public Object getItem(int position) {
    // The single cursor is shared by every accessor, so each one positions it before reading.
    cursor.moveToPosition(position);
    return cursor.getString(cursor.getColumnIndex("contactalias"));
  }

  @Override
  public long getItemId(int position) {
    cursor.moveToPosition(position);
    int temp = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
    return temp;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    cursor.moveToPosition(position);
    // Recycled rows are safe to reuse because populateView resets the text, the image and both
    // tags.
    if (convertView == null) {
      convertView = inflater.inflate(layout, parent, false);
    }
    return populateView(convertView);
  }

  private View populateView(View row) {
    RosterValue rosterValue = new RosterValue();
    rosterValue.populateRosterValue(cursor);
    rosterValue.accountrowid = accountRowId;
    TextView tv = (TextView)row.findViewById(R.id.contact_name);
    tv.setText(rosterValue.contactalias);
    ImageView flagSelected = (ImageView)row.findViewById(R.id.check_invite);
    // Selection comes from the map rather than the old view, so a checked contact stays checked
    // after scrolling.
    if (selectedBuddiesMap.containsKey(rosterValue.contactjid)) {
      flagSelected.setImageResource(R.drawable.tick_box);
      flagSelected.setTag("true");
    }
    else {
      flagSelected.setImageResource(R.drawable.box);
      flagSelected.setTag("false");
    }
    // ConferenceInviteListView.onItemClick reads this tag to know which contact was tapped.
    row.setTag(rosterValue);
    return row;
  }

  protected void addToInviteList(RosterValue rosterValue) {
    contactsToInvite.put(rosterValue.contactjid, rosterValue);
    selectedBuddiesMap.put(rosterValue.contactjid, null);
    Button btnDone = (Button)context.findViewById(R.id.btn_done);
    if (btnDone != null)
      btnDone.setEnabled(true);

    Log.d("ConferenceInviteListViewAdapter-addToInviteList()", "AFTER ADD : " + contactsToInvite);
  }

  protected void removeFromInviteList(RosterValue rosterValue) {
    contactsToInvite.remove(rosterValue.contactjid);
    selectedBuddiesMap.remove(rosterValue.contactjid);

    int count = contactsToInvite.size();

    Button btnDone = (Button)context.findViewById(R.id.btn_done);
    // Done stays enabled exactly while at least one contact is selected.
    if (count == 0)
      btnDone.setEnabled(false);
    else
      btnDone.setEnabled(true);

    Log.d("ConferenceInviteListViewAdapter-removeFromInviteList()", "AFTER REMOVE : " + contactsToInvite);
  }

  protected HashMap<String, RosterValue> getContactsToInviteList() {
    return contactsToInvite;
  }

  private static String quote(String value) {
    // String.valueOf maps null to "null". sqlEscapeString wraps the value in single quotes and
    // doubles inner quotes, so it's becomes 'it''s'.
    return DatabaseUtils.sqlEscapeString(String.valueOf(value));
  }

  class RowObserver extends ContentObserver {

    /**
     * Creates a content observer.
     * 
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public RowObserver(Handler handler, Uri uri_) {
      // The uri argument is not kept; only the handler is used.
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      if (!cursor.isClosed()) {
        cursor.requery();
        // The account row is reread on every roster change to detect a disconnect.
        Cursor tempCursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI,
            new String[]{"presencecode", "loginstate"}, "_id" + "=" + accountRowId, null, null);
        tempCursor.moveToFirst();
        int presencecode = tempCursor.getInt(tempCursor.getColumnIndexOrThrow("presencecode"));
        int loginstate = tempCursor.getInt(tempCursor.getColumnIndexOrThrow("loginstate"));

        // 127 is the same presence value the roster queries exclude; any loginstate above 0 is
        // also treated as disconnected. The method continues after finish(), so the views below
        // are still updated.
        if (presencecode == 127 || loginstate > 0) {
          Log.d("RowObserver-onChange()", "account has been disconnected!!!");
          tempCursor.deactivate();
          tempCursor.close();
          context.finish();
        }

        TextView t = (TextView)context.findViewById(R.id.message);
        ListView listView = (ListView)context.findViewById(R.id.conferencelist);
        Button btnDone = (Button)context.findViewById(R.id.btn_done);

        int count = cursor.getCount();
        if (count == 0) {
          btnDone.setEnabled(false);
          listView.setVisibility(View.GONE);
          t.setVisibility(View.VISIBLE);
        } else {
          listView.setVisibility(View.VISIBLE);
          t.setVisibility(View.GONE);
        }
        
        // Contacts that went offline are dropped from the selection
        String where = "userid=" + quote(userid) + " AND "+"userservice" + "=" + userservice + " AND " + "presencecode" + " == "
            + 127 ;

        tempCursor.close();
        tempCursor = context.getContentResolver().query(DataProvider.Roster.CONTENT_URI,
            new String[]{"_id", "contactjid", "presencecode"}, where, null, null);

        while (tempCursor.moveToNext()) {

          String contactjid = tempCursor.getString(tempCursor
              .getColumnIndexOrThrow("contactjid"));
          
          // Clearing contactId means the preselected contact is no longer tied to this screen once
          // it goes offline.
          if (contactjid.equals(contactId)) {
            contactId = null;
          }
          
          contactsToInvite.remove(contactjid);
          selectedBuddiesMap.remove(tempCursor.getString(tempCursor
                  .getColumnIndexOrThrow("contactjid")));
        }

        if (contactsToInvite.size() == 0) {
          btnDone.setEnabled(false);

        }

        // This redraws the rows from the requeried cursor and the pruned selection.
        notifyDataSetChanged();

        tempCursor.deactivate();
        tempCursor.close();

      }
    }
  }

}
