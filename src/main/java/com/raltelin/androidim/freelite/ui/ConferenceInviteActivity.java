/*
 * Lets the user pick online contacts to invite to a conference chat, then either adds them to an
 * existing conference or starts a new one, and opens ConferenceActivity. The contact list and the
 * current selection live in ConferenceInviteListViewAdapter, which the ConferenceInviteListView in
 * the layout creates. This activity only reads that selection when Done is pressed. onPostCreate
 * sets the starting state of the Done button and swaps an empty list for a message. The IM service
 * is started in onCreate and onRestart and unbound in onStop.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.value.ConferenceValue;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ConferenceInviteActivity extends Activity {

  private Button btnDone;
  private ListView listView;
  private boolean flagDone = false;
  /**
   * Null means a new conference is created on Done. After sendConferenceInvitation it holds the
   * returned id, so the ConferenceValue passed on carries it.
   */
  public String conferenceId;

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.d("ConferenceInviteActivity-onConfigurationChanged()", "");
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.conference_invite);

    // Paired with the unbind in onStop and the restart in onRestart.
    IMServiceConnection.startService(this);

    btnDone = (Button)findViewById(R.id.btn_done);
    listView = (ListView)findViewById(R.id.conferencelist);
    
    // getExtras() must not be null. The adapter reads its other keys from the same extras. A
    // missing "conferenceid" leaves null, which selects the new-conference path.
    this.conferenceId = this.getIntent().getExtras().getString("conferenceid");
    
    Log.d("ConferenceInviteActivity-onCreate()", "============================> conferenceId " + this.conferenceId);

    btnDone.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {

        listView = (ListView)findViewById(R.id.conferencelist);
        // The cast holds only because ConferenceInviteListView installs a
        // ConferenceInviteListViewAdapter in its constructor.
        HashMap<String, RosterValue> contactToInviteList = ((ConferenceInviteListViewAdapter)listView.getAdapter())
            .getContactsToInviteList();

        int cnt = contactToInviteList.size();
        // An empty selection shows a toast instead of navigating. The adapter also disables Done
        // whenever the selection becomes empty.
        if (cnt != 0) {
          Log.d("ConferenceInviteActivity-onClick()", "contactToInviteList : " + contactToInviteList);
          Intent intent = new Intent(ConferenceInviteActivity.this, ConferenceActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // CLEAR_TOP reuses an existing ConferenceActivity in the task and removes activities
          // stacked above it, rather than piling up a second copy.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

          // Jids are copied in the map's unordered iteration order. rosterValue ends as the last
          // entry visited, and its account, service and user fields are used for the whole
          // invitation. This works because the adapter stamps every entry with the same
          // accountRowId.
          String arrContact[] = new String[cnt];
	  RosterValue rosterValue = null;
          int i = 0;

          Set<String> keys = contactToInviteList.keySet();
          Iterator<String> itr = keys.iterator();
          while (itr.hasNext()) {
            String contactJId = (String)itr.next();
            rosterValue = contactToInviteList.get(contactJId);
            arrContact[i] = rosterValue.contactjid;
            i++;
          }

          if (conferenceId != null) {
            IMServiceConnection.getIMService().sendAdditionalInvitation(rosterValue.accountrowid, conferenceId, arrContact);
          } else {
            conferenceId = IMServiceConnection.getIMService().sendConferenceInvitation(rosterValue.accountrowid, arrContact);
          }

          ConferenceValue conferenceValue = new ConferenceValue();
          conferenceValue.accountrowid = rosterValue.accountrowid;
          conferenceValue.conferenceid = conferenceId;
          conferenceValue.userservice = rosterValue.userservice;
          conferenceValue.userid = rosterValue.userid;
          conferenceValue.role = 1;

          // ConferenceMessageAdapter reads this extra back with getParcelable("conferencevalue").
          intent.putExtra("conferencevalue", conferenceValue);
          startActivity(intent);
          flagDone = true;
          // Finishing removes the picker, so Back from the conference does not return here.
          finish();
        }
        else {
          Toast.makeText(ConferenceInviteActivity.this, R.string.select_ppl_to_invite, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // This runs after onCreate has inflated the layout, so the adapter has already run its roster
    // query and the list count is known.
    TextView t = (TextView)findViewById(R.id.message);
    ListView listView = (ListView)findViewById(R.id.conferencelist);

    int count = listView.getCount();
    if (count == 0) {
      btnDone.setEnabled(false);
      listView.setVisibility(View.GONE);
      t.setVisibility(View.VISIBLE);
    } else {
      ConferenceInviteListViewAdapter listViewAdapter = (ConferenceInviteListViewAdapter)listView.getAdapter();
      // The set can already be non-empty because the adapter preselects the contact named by the
      // "contactid" extra.
      if (listViewAdapter.contactsToInvite.size() == 0)
        btnDone.setEnabled(false);
      else
        btnDone.setEnabled(true);
      listView.setVisibility(View.VISIBLE);
      t.setVisibility(View.GONE);
    }
  }

  protected void onDestroy() {
    super.onDestroy();
  }

  protected void onStop() {
    super.onStop();
    IMServiceConnection.unBindService(this);
  }

  protected void onRestart() {
    super.onRestart();
    IMServiceConnection.startService(this);
  }
}
