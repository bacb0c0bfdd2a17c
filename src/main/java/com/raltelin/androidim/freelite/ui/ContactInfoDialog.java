package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.RosterValue;

/**
 * Body of the contact information dialog: alias, id, group, service, presence, status message
 * and whether the contact is blocked, as the given roster value holds them.
 */
public class ContactInfoDialog extends LinearLayout {

	public ContactInfoDialog(Context argContext, AttributeSet argAttrs, RosterValue argRosterValue) {
		super(argContext, argAttrs);
		LayoutInflater.from(argContext).inflate(R.layout.contact_info_dialog, this);

		((TextView) findViewById(R.id.contact_alias_view)).setText(argRosterValue.contactalias);
		((TextView) findViewById(R.id.contact_jid_view)).setText(argRosterValue.contactjid);
		((TextView) findViewById(R.id.contact_group_view)).setText(argRosterValue.contactGroup);
		((ImageView) findViewById(R.id.contact_service_img)).setImageResource(ResourceUtils
				.getServiceIcon(argRosterValue.contactservice));
		((ImageView) findViewById(R.id.presence)).setImageResource(ResourceUtils
				.getStatusImage(argRosterValue.contactPresencecode));
		((TextView) findViewById(R.id.presence_state)).setText(ResourceUtils
				.getStatusText(argRosterValue.contactPresencecode));
		((TextView) findViewById(R.id.status_msg)).setText(argRosterValue.statusmsg);
		// Block code 1 is a blocked contact, as in the contact list's menus.
		((TextView) findViewById(R.id.blocked))
				.setText(argRosterValue.contactBlockCode == 1 ? R.string.btn_yes : R.string.btn_no);
	}
}
