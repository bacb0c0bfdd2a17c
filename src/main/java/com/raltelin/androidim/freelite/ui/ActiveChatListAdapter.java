/*
 * Feeds one list from three cursors laid end to end: roster chats first, then active conferences,
 * then conference invitations. getCount adds the three counts. getItem, getItemId and getView map
 * a list position to one cursor by subtracting the counts of the cursors before it. getView moves
 * the chosen cursor to its row and records cursorPosition, and the populate methods then read that
 * cursor's current row. Invitation rows carry accept and deny buttons that call the IM service,
 * rewrite the active conference table, start another activity and finish this one, while
 * RowObserver requeries every cursor on content changes.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.ConferenceValue;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.HashSet;

public class ActiveChatListAdapter extends BaseAdapter
{
	/**
	 * Host activity; it runs the managed queries, supplies the content resolver, starts the next
	 * activity and is finished after an accept or deny.
	 */
	private Activity context;
	/**
	 * Row layout for chat and conference rows; invitation rows inflate their own fixed layout
	 * instead.
	 */
	private int layout;
	private Cursor messageCursor, conferenceInvitationCursor;
	/**
	 * Active conferences, placed after the chat rows and before the invitation rows.
	 */
	private Cursor conferenceCursor;
	private LayoutInflater inflater;
	/**
	 * Row index inside whichever cursor getView picked; populateConferenceView reads it to move
	 * back to the same row after a requery.
	 */
	private int cursorPosition;
	/**
	 * Created on the constructing thread, so that thread needs a Looper, and the observers'
	 * onChange calls are delivered on it.
	 */
	private Handler handler = null;
	// Conferences already accepted from this list, so a row drawn again before the requery
	// accepts once.
	private HashSet<String> acceptedConferences = new HashSet<String>();
	
	

	
	/**
	 * Builds the three managed queries, whose lifecycle the activity handles, and attaches
	 * observers so that changes requery the cursors.
	 */
	public ActiveChatListAdapter ( Activity argContext, int argLayout)
	{
		 handler = new Handler();

		
		context = argContext;
		layout = argLayout;

		//gets the message list
		String rosterWhere = "chatstate < 127";
		// Only roster rows whose chatstate is below 127 are listed as chats, in provider order.
		messageCursor = context.managedQuery(DataProvider.Roster.CONTENT_URI, null,
				rosterWhere, null,
				null);
		// This observer fires on roster changes and requeries all three cursors, not only this
		// one.
		RowObserver observer = new RowObserver(handler, DataProvider.Roster.CONTENT_URI);
		
        messageCursor.registerContentObserver(observer);
        // Binding the cursor to the roster URI lets a notifyChange on that URI, such as the one in
        // the deny path, reach the observer.
        messageCursor.setNotificationUri(context.getContentResolver(), DataProvider.Roster.CONTENT_URI);
        
        //list of active conferences, conversation in progress
		String conferenceWhere = "contactjid is null and userid!='' and (state < 3 or state is null )";
		// Active conferences are rows with no contactjid, a non-empty userid and a state below 3
		// or null, sorted by conferenceid.
		conferenceCursor = context.managedQuery(
				DataProvider.ActiveConference.CONTENT_URI, null,
				conferenceWhere, null,
				"conferenceid");
		RowObserver observer1 = new RowObserver(handler, DataProvider.ActiveConference.CONTENT_URI);
		
        conferenceCursor.registerContentObserver(observer1);
        conferenceCursor.setNotificationUri(context.getContentResolver(), DataProvider.ActiveConference.CONTENT_URI);
	
        //list of conferences-pending
		String conferenceInvitationRecd = "state = 3 and userid!='' and contactjid != '' ";
		// Invitations are rows in state 3 that have an inviter contactjid, in the same table as
		// active conferences.
		conferenceInvitationCursor = context.managedQuery(
				DataProvider.ActiveConference.CONTENT_URI, null,
				conferenceInvitationRecd, null,
				"conferenceid");
		// A second observer for the same URI; onChange requeries all three cursors whichever
		// observer fires, so the invitation cursor is refreshed as well.
		RowObserver observer2 = new RowObserver(handler, DataProvider.ActiveConference.CONTENT_URI);
        conferenceCursor.registerContentObserver(observer2);
        conferenceCursor.setNotificationUri(context.getContentResolver(), DataProvider.ActiveConference.CONTENT_URI);

        
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
				
	}

	//quotes a value for use inside a where clause
	private static String quote(String value)
	{
		// String.valueOf turns null into the text null before escaping, and sqlEscapeString wraps
		// the value in single quotes and doubles inner quotes, so O'Neil becomes 'O''Neil'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}


	/**
	 * With 2 chats, 3 conferences and 1 invitation the list has 6 rows.
	 */
	@Override
	public int getCount() 
	{
		//chats + active conferences + pending invitations
		return messageCursor.getCount() + conferenceCursor.getCount()
					+ conferenceInvitationCursor.getCount();
	}

	/**
	 * Chat positions yield a RosterValue and conference positions a ConferenceValue; invitation
	 * positions fall through and return null.
	 */
	@Override
	public Object getItem(int position) {

		//initial if loop to get the message row call
		Object toReturn = null;
		// Each call moves the shared cursor, so its position afterwards is this row, not the one
		// getView last used.
		if(position < messageCursor.getCount()){
			messageCursor.moveToPosition(position);
			RosterValue rosterValue = new RosterValue();
			rosterValue.populateRosterValue(messageCursor);
			toReturn = rosterValue;
			
		}
		else if(conferenceCursor.getCount()>0 && position  < (messageCursor.getCount() + conferenceCursor.getCount())){
			
			//int i var to get the conference active list from the messagecursor row position
			int i = position - messageCursor.getCount();
			// With 2 chats, position 3 gives i = 1, the second active conference.
			conferenceCursor.moveToPosition(i);
			ConferenceValue conferenceValue = new ConferenceValue();
			conferenceValue.conferenceid = conferenceCursor.getString(conferenceCursor.getColumnIndexOrThrow("conferenceid"));
			conferenceValue.userservice = (byte) conferenceCursor.getInt(conferenceCursor.getColumnIndexOrThrow("userservice"));
			conferenceValue.userid = conferenceCursor.getString(conferenceCursor.getColumnIndexOrThrow("userid"));
			// role receives the raw state column here, unlike populateConferenceView, which maps
			// state 0 to role 1.
			conferenceValue.role = (byte) conferenceCursor.getInt(conferenceCursor.getColumnIndexOrThrow("state"));
			toReturn = (Object) conferenceValue;
			
		}
		
		return toReturn;
	}

	@Override
	public long getItemId(int position) 
	{
		//rows outside the chat and conference lists get id 0
		long toReturn = 0;
		if(position < messageCursor.getCount()){
			messageCursor.moveToPosition(position);

			// The _id column is read through getInt, so an id above the int range would be
			// truncated.
			try
			{
				toReturn = messageCursor.getInt(messageCursor.getColumnIndexOrThrow(
				"_id"));
			}
			//sometime stale error occurs
			//set the cursor to the position 
			catch(StaleDataException e)
			{
				// On stale data the cursor is requeried and moved back to the same position before
				// a single retry; a second failure propagates to the caller.
				messageCursor.requery();
				messageCursor.moveToPosition(position);
				toReturn = messageCursor.getInt(messageCursor.getColumnIndexOrThrow(
				"_id"));	
			}
			
		}
		else if(conferenceCursor.getCount()>0 && position < (messageCursor.getCount() + conferenceCursor.getCount())){
			int i = position - messageCursor.getCount();
			conferenceCursor.moveToPosition(i);
			
			try
			{
				toReturn = conferenceCursor.getInt(conferenceCursor.getColumnIndexOrThrow(
				"_id"));
			}
			catch(StaleDataException e)
			{
				// Same retry as for chats, using the index inside the conference cursor.
				conferenceCursor.requery();
				conferenceCursor.moveToPosition(i);				
				toReturn = conferenceCursor.getInt(conferenceCursor.getColumnIndexOrThrow(
				"_id"));	
			}
		}
		Log.d("ActiveChatListAdapter-getItemId()", "toReturn " + toReturn);
		return toReturn;
	}

	//populate the view-row to its category + countNotifications for each rows
	 public View getView(int position, View view, ViewGroup parent) 
	{		
		// A new view is inflated on every call, so the recycled view passed in is not reused.
		if(position < messageCursor.getCount()){
			// Set before populateMessageView runs, since the populate methods read the cursor at
			// this position.
			cursorPosition = position;
			messageCursor.moveToPosition(cursorPosition);
			messageCursor.getInt(messageCursor.getColumnIndex(
					"_id"));

			view = inflater.inflate(layout, parent, false);
			populateMessageView(view);
		}
		else if(conferenceCursor.getCount()>0 && position < (messageCursor.getCount() + conferenceCursor.getCount())){
			// Conference index is the position minus the chat count.
			cursorPosition = position - messageCursor.getCount();
			conferenceCursor.moveToPosition(cursorPosition);
			view = inflater.inflate(layout, parent, false);
			populateConferenceView(view);
		}
		else
		{
			// Positions past chats and conferences go to invitations: with 2 chats and 3
			// conferences, position 5 maps to invitation 0.
			cursorPosition = position - (messageCursor.getCount() + conferenceCursor.getCount());
			conferenceInvitationCursor.moveToPosition(cursorPosition);
			// Invitation rows use a layout with accept and deny buttons, which
			// populateInvitationRecdView wires up.
			view = inflater.inflate(R.layout.conference_invite_recd_row, parent, false);
			populateInvitationRecdView(view);			
		}
		
		return view;
	 }
	
	 //conference view 
	 //conference cursor 
	 
	private void populateConferenceView(View rowView) 
	{
		TextView textView = (TextView) rowView.findViewById(R.id.contact_name);
		
		String conferenceid = null;
		
		// Reads from the row getView selected; on stale data it requeries and returns to
		// cursorPosition, and the later reads use that repositioned cursor.
		try
		{
			conferenceid = conferenceCursor.getString(
						conferenceCursor.getColumnIndexOrThrow(
						"conferenceid"));
		}
		catch(StaleDataException e)
		{
			conferenceCursor.requery();
			conferenceCursor.moveToPosition(cursorPosition);
			conferenceid = conferenceCursor.getString(
				conferenceCursor.getColumnIndexOrThrow(
				"conferenceid"));
		}
		
		byte service = (byte) conferenceCursor.getInt(
							conferenceCursor.getColumnIndexOrThrow(
							"userservice"));
		String userId = conferenceCursor.getString(
						conferenceCursor.getColumnIndexOrThrow(
						"userid"));
		byte role = (byte) conferenceCursor.getInt(
					conferenceCursor.getColumnIndexOrThrow(
					"state"));
		// Unread count is keyed by conferenceid plus CONFIM; zero shows the bare id, while a count
		// of 4 shows "room (4)" for a conference named room.
		int count  = MunduIMNotificationManager.getCountForNotificationID(conferenceid + "CONFIM");
		if(count ==0){
			textView.setText(conferenceid);
		}
		else{
			textView.setText(conferenceid + " ("+count+")");
		}
		ImageView serviceImg = (ImageView)rowView.findViewById(R.id.service_img);
		int resourceServiceIcon = ResourceUtils.getServiceIcon(service);
		serviceImg.setImageResource(resourceServiceIcon);
		
		ConferenceValue cValue = new ConferenceValue();
		cValue.conferenceid = conferenceid;
		cValue.userservice = service;
		cValue.userid = userId;
		// State 0 is stored as role 1; any other state leaves role at its default.
		if(role == 0)
		{
			cValue.role = 1;
		}
		
		// The tag holds the row's conference data on the view.
		rowView.setTag(cValue);
	}
	//message-list view
	private void populateMessageView(View rowView) 
	{
				
		// Fills a RosterValue from the message cursor's current row, set by getView.
		RosterValue rValue = new RosterValue();
		rValue.populateRosterValue(messageCursor);
		
		// Looks up the account matching the chat's userid and service; moveToFirst is not checked,
		// so a matching account row must exist.
		Cursor accountCursor = context.getContentResolver().query(
					DataProvider.Accounts.CONTENT_URI, null,
					"userid=" + quote(rValue.userid) + " and " +
					"service=" + (int) rValue.userservice, null,
					null);
		accountCursor.moveToFirst();
		int accountRowId = accountCursor.getInt(
							accountCursor.getColumnIndex(
							"_id"));
		accountCursor.close();

		
		rValue.accountrowid = accountRowId;
		
		TextView textView = (TextView) rowView.findViewById(R.id.contact_name);
		
		// Chat unread counts are keyed by the roster row id plus CHATIM.
		int count  = MunduIMNotificationManager.getCountForNotificationID(rValue.rosterRowId + "CHATIM");
		if(count ==0){
			textView.setText(rValue.contactalias);
		}
		else {
			textView.setText(rValue.contactalias + " ("+count+")");
		}
		
		rowView.setTag(rValue);
		
		ImageView serviceImg = (ImageView)rowView.findViewById(R.id.service_img);
		// The icon comes from the contact's service, whereas conference rows use the user's
		// service.
		int resourceServiceIcon = ResourceUtils.getServiceIcon(rValue.contactservice);
		serviceImg.setImageResource(resourceServiceIcon);
	
	}

	//conference invitation recd
	/**
	 * Populate the details of the Muc Invitation.
	 * 
	 * @param rowView
	 */
	private void populateInvitationRecdView(View rowView)
	{
		TextView textView = (TextView) rowView.findViewById(R.id.contact_name);
		ImageView serviceImg = (ImageView)rowView.findViewById(R.id.service_img);
	
		Button btnAccept = (Button) rowView.findViewById(R.id.btn_accept);
		Button btnDeny = (Button) rowView.findViewById(R.id.btn_deny);
		
		// All values here come from the invitation cursor row that getView moved to.
		byte service = (byte) conferenceInvitationCursor.getInt(
						conferenceInvitationCursor.getColumnIndexOrThrow(
						"userservice"));
		int resourceServiceIcon = ResourceUtils.getServiceIcon(service);
		serviceImg.setImageResource(resourceServiceIcon);
		
		String inviterJid = conferenceInvitationCursor.getString(
				conferenceInvitationCursor.getColumnIndexOrThrow(
				"contactjid"));
		
		String userId = conferenceInvitationCursor.getString(
				conferenceInvitationCursor.getColumnIndexOrThrow(
				"userid"));
		
		
		// Shows the localized prefix followed by the inviter's jid.
		textView.setText(context.getString(R.string.conf_invitation_from) + 
							" " + inviterJid);
		
		ConferenceValue conferenceValue = new ConferenceValue(); 
		
		conferenceValue.conferenceid = conferenceInvitationCursor.getString(
				conferenceInvitationCursor.getColumnIndexOrThrow(
				"conferenceid"));
		conferenceValue.userservice = service;
		conferenceValue.userid = userId;
		conferenceValue.contactjid = inviterJid;
		
		// Same account lookup as for chats, with only _id projected.
		Cursor accountCursor = context.getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI, 
				new String[] {"_id" },
				"userid=" + quote(userId) +
				" and " + 
				"service=" + service, null, null);
		accountCursor.moveToFirst();
		int accountIdColumnIndex = accountCursor.getColumnIndex("_id");
		int accountRowid = accountCursor.getInt(accountIdColumnIndex);
		conferenceValue.accountrowid = accountRowid;
		accountCursor.deactivate();
		accountCursor.close();
		accountCursor.deactivate();
		accountCursor.close();
		
		// The accept listener is attached first so the performClick below runs it.
		btnAccept.setOnClickListener(new ConferenceInvitationListener(conferenceValue));
		
		//invitations on service 2 are accepted right away, once each
		if(service == 2 && acceptedConferences.add(conferenceValue.conferenceid)){
			// performClick runs the accept handler at once, updating rows, starting
			// ConferenceActivity and finishing the activity; the add call returns false for a
			// conference already in the set, so a redraw does not accept again.
			btnAccept.performClick();
			// Deletes the stored notification keyed by conferenceid plus CONFIM, the same key the
			// conference row counts.
			String notificationID= conferenceInvitationCursor.getString(
					conferenceInvitationCursor.getColumnIndexOrThrow(
							"conferenceid")).concat("CONFIM");
			ContentResolver contentResolver = context.getContentResolver();
			String notificationWhere = "notificationid=" + quote(notificationID);
			contentResolver.delete(DataProvider.Notifications.CONTENT_URI,notificationWhere,null);
			
			
		}
		
		// Both buttons share a listener that tells them apart by view id.
		btnDeny.setOnClickListener(new ConferenceInvitationListener(conferenceValue));
	}
	
	/**
	 * One listener handles accept and deny for a single invitation, choosing the action by the
	 * clicked view's id.
	 */
	class ConferenceInvitationListener implements android.view.View.OnClickListener
	{
		ConferenceValue conferenceValue;
		
		public ConferenceInvitationListener(ConferenceValue argConferenceValue) 
		{
			this.conferenceValue = argConferenceValue;
		}
		
		@Override
		public void onClick(View v) 
		{
			try
			{
				// Pending invitation notifications, keyed by conferenceid plus CONFINV, are
				// cleared before either action; an init failure is only printed and the click goes
				// on.
				MunduIMNotificationManager.clearResetPendingNotifications(conferenceValue.conferenceid + "CONFINV");
			}
			catch(NotificationManagerInitException nmie)
			{
					nmie.printStackTrace();
			}
			
			
			// Used only by the accept branch.
			ContentValues cv = new ContentValues();
			switch(v.getId())
			{
				
				case R.id.btn_deny:
					// Deny informs the service, then deletes the invitation row matching
					// conference, user and inviter.
					IMServiceConnection.getIMService().denyConference
					(
							conferenceValue.accountrowid,
							conferenceValue.conferenceid,
							conferenceValue.contactjid
					);
					ContentValues confValues = new ContentValues();
					String whereClause = "conferenceid=" + quote(conferenceValue.conferenceid) 
					+ " AND userid=" + quote(conferenceValue.userid) + " AND " +
							"contactjid=" + quote(conferenceValue.contactjid);
					context.getContentResolver().
					delete(DataProvider.ActiveConference.CONTENT_URI, whereClause, null);
					// The service's current chat value picks the next screen: an Integer roster
					// row id reopens that chat, a ConferenceValue reopens the conference, and
					// anything else, null included, returns to the contacts list.
					Object obj = IMServiceConnection.getIMService().getValueForChat();
					ContentResolver cr = context.getContentResolver();
					if(obj instanceof Integer)
					{
						int rowId = (Integer)IMServiceConnection.getIMService().getValueForChat();
						Uri rosterInfoUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, rowId);
						RosterValue rosterValue = null;
						// Loads the single roster row by its id and reads its first row.
						Cursor tempCursor = cr.query(rosterInfoUri, null, null, null, null);
						tempCursor.moveToFirst();
						rosterValue = new RosterValue();
						rosterValue.populateRosterValue(tempCursor);
						tempCursor.close();
						tempCursor.deactivate();
						String where = "userid=" + quote(rosterValue.userid) + " and " + 
						"contactjid=" + quote(rosterValue.contactjid) + " and " 
						+ "userservice=" + (int)rosterValue.userservice;
						// The message row id is fetched before the chatstate update below.
						String msgRowId = ContactsListActivity.getMessageRowId(context, rosterValue);
						ContentValues roster = new ContentValues();
						// Sets chatstate 2 for that contact and notifies the roster URI so
						// observers requery.
						roster.put("chatstate", Byte.valueOf((byte) 2));
						cr.update(DataProvider.Roster.CONTENT_URI, roster,	where, null);
						cr.notifyChange(DataProvider.Roster.CONTENT_URI, null);
						Intent intent = new Intent(context, MessageActivity.class);
	        			// NEW_TASK with CLEAR_TOP, and finish() then closes this list.
	        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			intent.putExtra("messagerowid", msgRowId);
	        			intent.putExtra("contactlist", "true");        			
	        			intent.putExtra("rostervalue", rosterValue);
	        			context.startActivity(intent);
						context.finish();
					}
					else if(obj instanceof ConferenceValue)
					{
						Intent intent = new Intent(context, ConferenceActivity.class);
	        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.putExtra("conferencevalue", (ConferenceValue)obj);
	        			context.startActivity(intent);
						context.finish();
					}
					else
					{
						Intent intent = new Intent(context, ContactsListActivity.class);
	        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			intent.putExtra("from", "ChatActivity");
	        			context.startActivity(intent);
	        			context.finish();
					}
				break;
				
				case R.id.btn_accept:
					// Accept tells the service to join, then updates two rows.
					IMServiceConnection.getIMService().acceptConference
					(
							conferenceValue.accountrowid,
							conferenceValue.conferenceid
					);
					// State 2 removes the invitation row from the state-3 query; its set
					// contactjid keeps it out of the active conference query too.
					cv.put("state", Byte.valueOf((byte) 2));
					String where = "conferenceid=" + quote(conferenceValue.conferenceid) 
					+ " AND userid=" + quote(conferenceValue.userid) + " AND " +
					"contactjid=" + quote(conferenceValue.contactjid);
					context.getContentResolver().
					update(DataProvider.ActiveConference.CONTENT_URI, cv, where, null);
					// The conference row with a null contactjid for the same conference and user
					// gets state 2, which the active query (state below 3) still lists.
					ContentValues mycv = new ContentValues();
					mycv.put("state", Byte.valueOf((byte) 2));
					where = "conferenceid=" + quote(conferenceValue.conferenceid) 
					+ " AND userid=" + quote(conferenceValue.userid) +
					" AND " +
					"contactjid is null";
					context.getContentResolver().
					update(DataProvider.ActiveConference.CONTENT_URI, mycv, where, null);

					// Opens the accepted conference and finishes this activity.
					Intent intent = new Intent(context, ConferenceActivity.class);
        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("conferencevalue", conferenceValue);
        			context.startActivity(intent);
        			
					
					context.finish();
				break;
				
				// Other view ids do nothing beyond the notification clear above.
				default:
				
			}
		
			
			
		}
		
	}


	//update the UI
	/**
	 * On any change in the observed content, requeries the cursors
	 * and refreshes the list.
	 */
	class RowObserver extends ContentObserver
	{
		/**
		 * Kept only for the log lines.
		 */
		private Uri uri = null;
		public RowObserver(Handler handler, Uri uri)
		{
			super(handler);	
			this.uri = uri;
			Log.d("ActiveChatListAdapter-RowObserver-()", "uri " + this.uri);
		}

		public void onChange(boolean selfChange) 
		{
			
			// Managed cursors may already be closed by the activity, so only open cursors are
			// requeried.
			if(!messageCursor.isClosed())
			{
				messageCursor.requery();
			}
			if(!conferenceCursor.isClosed())
			{
				conferenceCursor.requery();
			}
			if(!conferenceInvitationCursor.isClosed())
			{
				conferenceInvitationCursor.requery();				
			}
					
			// The list then calls getCount again, picking up the requeried counts.
			notifyDataSetChanged();
			Log.d("ActiveChatListAdapter-onChange()", "uri " + this.uri);
		}
		
	}
}
