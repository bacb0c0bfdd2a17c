package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.AccountValue;

/**
 * Spinner adapter over the signed-in accounts a contact can be added to. The item is the
 * account's userid and each row view carries the account's AccountValue as its tag.
 */
public class AccountsIdSpinnerAdapter extends BaseAdapter {

	private Cursor cursor;
	private int layout;
	private LayoutInflater inflater;

	public AccountsIdSpinnerAdapter(Activity argContext, int argLayout) {
		layout = argLayout;
		inflater = LayoutInflater.from(argContext);
		// Twitter (7) and Facebook (8) accounts take no new contacts. The owner rebuilds the
		// adapter when the accounts change, and the activity closes this managed cursor.
		cursor = argContext.managedQuery(DataProvider.Accounts.CONTENT_URI, null,
				"presencecode < 127 AND loginstate = 0 AND service != 7 AND service != 8", null, null);
	}

	public int getCount() {
		return cursor.getCount();
	}

	public Object getItem(int argPosition) {
		cursor.moveToPosition(argPosition);
		return cursor.getString(cursor.getColumnIndexOrThrow("userid"));
	}

	public long getItemId(int argPosition) {
		cursor.moveToPosition(argPosition);
		return cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	}

	/**
	 * Shows the service icon and the userid; the drop-down rows use the same view.
	 */
	public View getView(int argPosition, View argConvertView, ViewGroup argParent) {
		if (argConvertView == null)
			argConvertView = inflater.inflate(layout, argParent, false);
		cursor.moveToPosition(argPosition);
		AccountValue accountValue = new AccountValue();
		accountValue.populateAccountValue(cursor);
		((ImageView) argConvertView.findViewById(R.id.service_img)).setImageResource(ResourceUtils
				.getServiceIcon(accountValue.service));
		((TextView) argConvertView.findViewById(R.id.account_name)).setText(accountValue.userName);
		argConvertView.setTag(accountValue);
		return argConvertView;
	}
}
