package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.ui.widgets.RosterAccountsWrapperCursor;
import com.raltelin.androidim.freelite.ui.widgets.RosterCursor;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.RosterValue;

/**
 * Contact list rows over the sorted roster cursor of ContactsListActivity. The first contact of
 * each group also shows the group header (group name, service or account, after the group-by
 * setting); that row is tagged with the header text and its first_child part with the contact's
 * RosterValue, every other row with the RosterValue itself. Typing in the list filters it by
 * alias or id. While the roster has no rows, a RosterCursor lists the signed-in accounts as
 * headers instead.
 */
public class ContactListAdapter extends CursorAdapter {

	private ContactsListActivity context;
	private LayoutInflater inflater;
	private String globalWhere;
	private int sortOrder;

	/** The activity's managed cursor. The filter swaps it out but never closes it. */
	private Cursor sortedCursor;

	/** Non-null only while the roster cursor is shown and empty. */
	private RosterCursor emptyRosterCursor;

	public ContactListAdapter(ContactsListActivity argContext, Cursor argCursor,
			boolean argAutoRequery, String argGlobalWhere, int argSortOrder) {
		super(argContext, argCursor, argAutoRequery);
		context = argContext;
		inflater = LayoutInflater.from(argContext);
		globalWhere = argGlobalWhere;
		sortOrder = argSortOrder;
		sortedCursor = argCursor;
		// The provider sets no notification uri, so roster changes reach the requery only
		// through this.
		argCursor.setNotificationUri(argContext.getContentResolver(),
				DataProvider.Roster.CONTENT_URI);
		checkEmptyRoster();
	}

	private void checkEmptyRoster() {
		if (getCursor() == sortedCursor && sortedCursor.getCount() == 0) {
			if (emptyRosterCursor == null) {
				// Its queries complete later and call notifyDataSetChanged.
				emptyRosterCursor = new RosterCursor(context, this, globalWhere, sortOrder);
			} else {
				emptyRosterCursor.requery();
			}
		} else if (emptyRosterCursor != null) {
			emptyRosterCursor.close();
			emptyRosterCursor = null;
		}
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		checkEmptyRoster();
		// The requery has already notified, but with the count from before the check above.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return emptyRosterCursor != null ? emptyRosterCursor.getCount() : super.getCount();
	}

	@Override
	public View getView(int argPosition, View argConvertView, ViewGroup argParent) {
		Cursor cursor;
		boolean firstOfGroup;
		byte groupBy;
		if (emptyRosterCursor != null) {
			// There every group, and the accounts list, is a cursor of its own.
			cursor = emptyRosterCursor.moveToPosition(argPosition);
			firstOfGroup = cursor.getPosition() == 0;
			groupBy = emptyRosterCursor.getGroupBy();
		} else {
			cursor = getCursor();
			firstOfGroup = argPosition == 0
					|| !groupOf(cursor, argPosition - 1).equals(groupOf(cursor, argPosition));
			cursor.moveToPosition(argPosition);
			groupBy = (byte) sortOrder;
		}
		View view = argConvertView != null ? argConvertView : newView(context, cursor, argParent);
		View child = view.findViewById(R.id.first_child);

		if (cursor instanceof RosterAccountsWrapperCursor) {
			String userId = cursor.getString(cursor.getColumnIndexOrThrow("userid"));
			showHeader(view, userId, ResourceUtils.getServiceIcon(cursor.getInt(cursor
					.getColumnIndexOrThrow("service"))));
			child.setVisibility(View.GONE);
			child.setTag(null);
			view.setTag(userId);
			return view;
		}

		child.setVisibility(View.VISIBLE);
		bindView(view, context, cursor);
		if (firstOfGroup) {
			RosterValue rosterValue = (RosterValue) child.getTag();
			String headerText;
			switch (groupBy) {
			case 2:
				headerText = ResourceUtils.getServicename(rosterValue.userservice);
				showHeader(view, headerText, ResourceUtils.getServiceIcon(rosterValue.userservice));
				break;
			case 3:
				headerText = rosterValue.userid;
				showHeader(view, headerText, ResourceUtils.getServiceIcon(rosterValue.userservice));
				break;
			default:
				headerText = rosterValue.contactGroup;
				if (headerText == null || headerText.length() == 0)
					headerText = context.getString(R.string.buddies);
				showHeader(view, headerText, 0);
				break;
			}
			view.setTag(headerText);
		} else {
			view.findViewById(R.id.parent_backgroundimage).setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * The grouping key of a row, the same columns ContactsListActivity orders by first.
	 */
	private String groupOf(Cursor argCursor, int argPosition) {
		argCursor.moveToPosition(argPosition);
		switch ((byte) sortOrder) {
		case 2:
			return argCursor.getString(argCursor.getColumnIndexOrThrow("userservice"));
		case 3:
			return argCursor.getString(argCursor.getColumnIndexOrThrow("userid")) + ","
					+ argCursor.getString(argCursor.getColumnIndexOrThrow("userservice"));
		default:
			return String.valueOf(argCursor.getString(argCursor.getColumnIndexOrThrow("groupname")));
		}
	}

	private void showHeader(View argView, String argText, int argIcon) {
		argView.findViewById(R.id.parent_backgroundimage).setVisibility(View.VISIBLE);
		((TextView) argView.findViewById(R.id.parent_text)).setText(argText);
		ImageView icon = (ImageView) argView.findViewById(R.id.parent_image);
		if (argIcon == 0) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(argIcon);
		}
	}

	@Override
	public View newView(Context argContext, Cursor argCursor, ViewGroup argParent) {
		return inflater.inflate(R.layout.contact_parent_list, argParent, false);
	}

	/**
	 * Fills the contact part of a row and tags the row and that part with the RosterValue.
	 */
	@Override
	public void bindView(View argView, Context argContext, Cursor argCursor) {
		RosterValue rosterValue = new RosterValue();
		rosterValue.populateRosterValue(argCursor);

		TextView name = (TextView) argView.findViewById(R.id.buddy_name);
		if (rosterValue.contactalias == null || rosterValue.contactalias.length() == 0)
			name.setText(rosterValue.contactjid);
		else
			name.setText(rosterValue.contactalias);

		TextView status = (TextView) argView.findViewById(R.id.status_msg);
		status.setText(rosterValue.statusmsg);
		status.setVisibility(rosterValue.statusmsg == null || rosterValue.statusmsg.length() == 0
				? View.GONE : View.VISIBLE);

		((ImageView) argView.findViewById(R.id.first_child_presence)).setImageResource(ResourceUtils
				.getStatusImage(rosterValue.contactPresencecode));
		((ImageView) argView.findViewById(R.id.contact_service_img)).setImageResource(ResourceUtils
				.getServiceIcon(rosterValue.contactservice));

		// Blocked first, then typing, then a chat in progress (chat state below 127).
		ImageView state = (ImageView) argView.findViewById(R.id.first_child_state);
		if (rosterValue.contactBlockCode == 1)
			state.setImageResource(R.drawable.block);
		else if (rosterValue.typingStatus == 1)
			state.setImageResource(R.drawable.pencil);
		else if (rosterValue.chatState < 127)
			state.setImageResource(R.drawable.message_icon);
		else
			state.setImageDrawable(null);

		argView.findViewById(R.id.first_child).setTag(rosterValue);
		argView.setTag(rosterValue);
	}

	/**
	 * The list's type-to-search: roster rows of the same filter whose alias or id contain the
	 * typed text, grouped as the list is. An empty text goes back to the activity's cursor.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence argConstraint) {
		if (argConstraint == null || argConstraint.length() == 0) {
			if (getCursor() != sortedCursor)
				sortedCursor.requery();
			return sortedCursor;
		}
		String groupColumns;
		switch ((byte) sortOrder) {
		case 2:
			groupColumns = "userservice";
			break;
		case 3:
			groupColumns = "userid,userservice";
			break;
		default:
			groupColumns = "groupname";
			break;
		}
		String like = "%" + argConstraint + "%";
		// The provider also groups roster queries by the sort order, so _id keeps every row.
		Cursor filtered = context.getContentResolver().query(DataProvider.Roster.CONTENT_URI,
				null, globalWhere + " and (contactalias like ? or contactjid like ?)",
				new String[] { like, like }, groupColumns + ",LOWER(contactalias),_id");
		filtered.setNotificationUri(context.getContentResolver(), DataProvider.Roster.CONTENT_URI);
		return filtered;
	}

	/**
	 * Closes a replaced filter cursor, but never the activity's managed one.
	 */
	@Override
	public void changeCursor(Cursor argCursor) {
		Cursor old = swapCursor(argCursor);
		if (old != null && old != sortedCursor)
			old.close();
		checkEmptyRoster();
		notifyDataSetChanged();
	}
}
