/*
 * Backs the accounts list screen with one row per account from the DataProvider accounts table,
 * plus one trailing view that holds the login button. getView binds each row through
 * createAccountValue and populateView, which turn the row's loginstate and presencecode into an
 * icon, a status line and a checkbox, cache the bound AccountValue in accountsMap, and may open
 * the contacts or tweets screen once an account is logged in. Accounts chosen for login live in
 * the static accountsToLoginMap; the login button runs checkForPassword, which either opens a
 * password dialog or calls doLogin. doLogin writes a connecting state to each selected row and
 * asks the IM service to log in, routing some service 8 accounts through Facebook authorization
 * first. Writes to the accounts URI fire AccountObserver, which requeries and redraws the list, so
 * login progress reaches the screen through the database.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.NetworkBroadcastReceiver;
import com.raltelin.androidim.freelite.controller.ServiceCalls;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.AccountValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

public class AccountsListAdapter extends BaseAdapter {

    /**
     * Created in the constructor, so it is bound to the thread that builds the adapter; it
     * delivers AccountObserver callbacks and runs the posted login and panel-update tasks.
     */
    private Handler handler = null;

    /**
     * Managed query over every account row; notifyDataSetChanged replaces it with a fresh query if
     * the activity has closed it.
     */
    private Cursor cursor;

    private LayoutInflater inflater;

    private AccountsListActivity context;

    private int layout;

    private ButtonClickListener buttonClickListener;

    /**
     * Keyed by row _id and filled only by getView, so it holds just the rows that have been bound
     * at least once; checkForPassword walks this map, not the cursor.
     */
    protected HashMap<Integer, AccountValue> accountsMap = new HashMap<Integer, AccountValue>();

    /**
     * Static, so the selected-for-login set outlives any one adapter and is shared by all of them;
     * keyed by row _id with the AccountValue that was selected.
     */
    public static HashMap<Integer, AccountValue> accountsToLoginMap = new HashMap<Integer, AccountValue>(1);

    /**
     * Row ids for which checkForPassword must not prompt again; an id is removed when its row
     * reaches states 3, 4 or 5, or state 7 while unselected.
     */
    public ArrayList<Integer> isOkButtonCliked = new ArrayList<Integer>();

    /**
     * One shared footer view, inflated once from the login layout and returned for the last list
     * position every time.
     */
    private View finalView;

    private Button btnLogin;

    /**
     * Cleared whenever a login is started or the password dialog is shown; doLogin shows the
     * select-an-account toast only if it is still true, then sets it back to true.
     */
    boolean showSelectAccountToLoginToast = true;

    private Dialog invalidAccountAlertDialog;

    private View viewContactAndTwitterList;

    /**
     * Height taken by the account rows above the footer; getView resets it at position 0 and
     * recomputes it when it reaches the footer.
     */
    private int totalAccountViewHeight = 0;

    private ServiceCalls serviceCalls;

    /**
     * Parsed from a string resource in the constructor; a value that is not an integer makes
     * Integer.parseInt throw there.
     */
    private int accountsRowHeight;

    Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the current thread's
     * Looper and throws without one.
     */
    public AccountsListAdapter(AccountsListActivity argContext, int argLayout) {
        handler = new Handler();
        this.context = argContext;
        this.layout = argLayout;
        String orderBy = "";
        // managedQuery ties the cursor's deactivate, requery and close to the activity's
        // lifecycle; the empty orderBy leaves row order to the provider.
        this.cursor = context.managedQuery(DataProvider.Accounts.CONTENT_URI, null, null, null, orderBy);

        AccountObserver accountObserver = new AccountObserver(this.handler);
        // The observer plus the notification URI make any notifyChange on the accounts URI,
        // including the ones this class issues after its own updates, trigger
        // notifyDataSetChanged.
        this.cursor.registerContentObserver(accountObserver);
        this.cursor.setNotificationUri(context.getContentResolver(), DataProvider.Accounts.CONTENT_URI);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.buttonClickListener = new ButtonClickListener();
        finalView = inflater.inflate(R.layout.login, null, false);
        btnLogin = (Button)finalView.findViewById(R.id.btn_login);
        accountsRowHeight = Integer.parseInt(argContext.getString(R.string.accounts_row_height));
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {

        // An empty table yields no items at all, so the login footer is hidden too; otherwise
        // there is one extra slot, e.g. 3 accounts give 4 items and position 3 is the footer.
        int cnt = cursor.getCount();
        return (cnt == 0) ? 0 : cnt + 1;

    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int argPosition) {
        // Any position past the last row is the footer and returns the marker string "login";
        // account rows return their userid column.
        if (argPosition > cursor.getCount() - 1) {
            return "login";
        }
        cursor.moveToPosition(argPosition);

        return cursor.getString(cursor.getColumnIndex("userid"));
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int argPosition) {
        // Besides returning an id, this moves focus: the footer position gives the login button
        // focus and returns Integer.MAX_VALUE, while an account row clears that focus.
        if (argPosition > cursor.getCount() - 1) {
            btnLogin.requestFocus();
            return Integer.MAX_VALUE;
        } else {
            btnLogin.clearFocus();
            cursor.moveToPosition(argPosition);
            int temp = 0;
            try {
                temp = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Log.d("AccountsListAdapter-getItemId()", "temp " + temp);
                return temp;
            } catch (StaleDataException e) {
                LogWriter.info("AccountsListAdapter-getView() " + e.toString());
                Log.e("AccountsListAdapter-getItemId()", "StaleDataException", e);
            }
            // Reached only when the cursor threw StaleDataException; the position stands in as the
            // id so callers still get a value.
            return argPosition;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // A closed cursor cannot be requeried, so a new managed query replaces it; an open one is
        // requeried in place, and only then are the views told to rebind.
        if (cursor.isClosed()) {
            String orderBy = "";
            cursor = context.managedQuery(DataProvider.Accounts.CONTENT_URI, null, null, null, orderBy);
        } else {
            cursor.requery();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Clears only the per-instance cache; selections in the static accountsToLoginMap survive.
     */
    public void destroy() {
        accountsMap.clear();
    }

    /**
     * Builds the row's AccountValue from the cursor's current position, so the caller must have
     * moved the cursor first; it also binds the view before returning.
     */
    private AccountValue createAccountValue(View argView, Cursor argCursor) {

        AccountValue accountValue = new AccountValue();
        accountValue.populateAccountValue(argCursor);

        //accounts To login Map
        if (accountsToLoginMap.containsKey(Integer.valueOf(accountValue.rowId))) {
            accountValue.toLogin = true;
        }
        int loginStatus = argCursor.getInt(argCursor.getColumnIndexOrThrow("loginstate"));
        // Login states 3, 4 and 5 are the ones populateView shows as connecting, authenticating
        // and retrieving roster, so these rows count as already logging in and doLogin skips them.
        if ((3 == loginStatus) || (4 == loginStatus) || (5 == loginStatus)) {
            accountValue.inLoginProcess = true;
        }
        populateView(argView, accountValue);
        return accountValue;
    }

    /**
     * @param argPosition, int value of account selected from the list of values
     * @param argConvertView, object of View get the contents of VIEW
     * @param argParent, ViewGroup
     */
    public View getView(int argPosition, View argConvertView, ViewGroup argParent) {
        View finalView;
        // Position 0 starts a new layout pass, so the running height is reset before the footer
        // recomputes it.
        if (argPosition == 0) {
            totalAccountViewHeight = 0;
        }
        if (argPosition > cursor.getCount() - 1) {

            ListView temp = (ListView)argParent;
            Log.d("AccountsListAdapter-getView()", argPosition + " " + temp.getChildAt(argPosition));
            btnLogin.setOnClickListener(buttonClickListener);
            // Footer binding marks the activity's intent with contactlist "false"; populateView
            // reads this extra but does not use the result.
            context.getIntent().putExtra("contactlist", "false");
            int listHeight = temp.getHeight();
            // Rows above the footer take one row height each plus one pixel per row: with a row
            // height of 60 and the footer at position 3 this gives 183, so a 400-pixel list leaves
            // 217.
            totalAccountViewHeight = (accountsRowHeight * argPosition) + argPosition;
            // The footer fills the leftover space only when more than a row height minus 10
            // remains; in the example 217 exceeds 50 so it gets 217 pixels, but with a 200-pixel
            // list only 17 would remain and it falls back to FILL_PARENT.
            if (listHeight - totalAccountViewHeight > accountsRowHeight - 10) {
                this.finalView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, listHeight
                        - totalAccountViewHeight));
            } else {
                this.finalView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
            }
            finalView = this.finalView;
        } else {
            int rowid;
            cursor.moveToPosition(argPosition);
            try {
                rowid = cursor.getInt(cursor.getColumnIndex("_id"));
            } catch (StaleDataException e) {
                LogWriter.info("AccountsListAdapter-getView() " + e.toString());
                Log.e("AccountsListAdapter-getView()", "StaleDataException", e);
                // On stale data the row is returned unbound, either the recycled view or a fresh
                // inflation, and is not added to accountsMap.
                return (argConvertView != null) ? argConvertView : inflater.inflate(layout, argParent, false);
            }
            // The list may hand back the footer as a recycled view; it has a different layout and
            // is shared, so a new row view is inflated instead of overwriting it.
            if ((argConvertView == null) || (argConvertView == this.finalView)) {
                argConvertView = inflater.inflate(layout, argParent, false);
            }

            AccountValue accountValue = createAccountValue(argConvertView, cursor);
            argConvertView.setTag(accountValue);
            // A later bind of the same row replaces the cached AccountValue, so accountsMap holds
            // the most recent state of each bound row.
            accountsMap.put(rowid, accountValue);
            finalView = argConvertView;
        }
        return finalView;

    }

    /**
     * @function that populates view with account value and object of view
     * @param argView
     * @param argAccountValue
     */
    private void populateView(View argView, AccountValue argAccountValue) {

        Log.d("AccountsListAdapter-populateView()", "argAccountValue : " + argAccountValue + "\n argView : " + argView);

        context.getIntent().getStringExtra("contactlist");

        TextView alias, userName;
        short presenceCode;
        short loginState;

        // Refreshed on every bind; it may be null when no IM service is connected, and the code
        // below checks for that.
        serviceCalls = IMServiceConnection.getIMService();
        alias = (TextView)argView.findViewById(R.id.user_alias);
        userName = (TextView)argView.findViewById(R.id.custom_status);
        ImageView serviceImageView = (ImageView)argView.findViewById(R.id.service_img);
        ImageView onlineStatusImageView = (ImageView)argView.findViewById(R.id.login_state);

        onlineStatusImageView.setVisibility(View.VISIBLE);
        String statusMsg;

        presenceCode = argAccountValue.presenceCode;
        loginState = argAccountValue.loginState;
        statusMsg = argAccountValue.statusMsg;
        serviceImageView.setImageResource(ResourceUtils.getServiceIcon(argAccountValue.service));
        // Service 7 rows get a separate service icon when they are logged in (loginState 0) with
        // presence 1 or 2.
        if ((argAccountValue.service == 7)
                && ((argAccountValue.presenceCode == 1) || (argAccountValue.presenceCode == 2))
                && (argAccountValue.loginState == 0)) {
            serviceImageView.setImageResource(R.drawable.twitter_online);

        }

        // A non-zero loginState takes priority over presence: the checkbox icon is shown and the
        // status text comes from the state rather than the stored message.
        if (loginState > 0) { // means some kind of intermediate state
            Log.w("AccountsListAdapter-populateView()",
                  "=========>  INTERMEDIATE STATE. Accounts to login map " + accountsToLoginMap);
            onlineStatusImageView.setImageResource(R.drawable.box);

            switch (loginState) {
            case 1:
                statusMsg = ProtocolConstants.LoginStateString.NETWORK_FAILURE;
                break;
            case 3:
                if (argAccountValue.service == 8) {
                    Log.d("AccountsListAdapter-populateView()", "setting back to false");
                }
                statusMsg = ProtocolConstants.LoginStateString.CONNECTING;
                // Reaching a connecting state means the password step is over, so the row drops
                // out of isOkButtonCliked; the Integer is looked up with indexOf so that remove
                // takes a list position, not the row id.
                if (isOkButtonCliked.contains(argAccountValue.rowId)) {
                    isOkButtonCliked.remove(isOkButtonCliked.indexOf(Integer.valueOf(argAccountValue.rowId)));
                }
                break;
            case 4:
                statusMsg = ProtocolConstants.LoginStateString.AUTHENTICATING;
                if (isOkButtonCliked.contains(argAccountValue.rowId)) {
                    isOkButtonCliked.remove(isOkButtonCliked.indexOf(Integer.valueOf(argAccountValue.rowId)));
                }
                break;
            case 5:
                statusMsg = ProtocolConstants.LoginStateString.RETRIEVING_ROSTER;
                if (isOkButtonCliked.contains(argAccountValue.rowId)) {
                    isOkButtonCliked.remove(isOkButtonCliked.indexOf(Integer.valueOf(argAccountValue.rowId)));
                }
                break;
            case 6:
                statusMsg = ProtocolConstants.LoginStateString.XMPP_CONNECTION_FAILURE;
                break;
            case 7:
                statusMsg = ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD;
                // After invalid credentials the checkbox keeps the tick if the row is still
                // selected; if it is not, the row must go through the password check again.
                if (accountsToLoginMap.containsKey(Integer.valueOf(argAccountValue.rowId))) {
                    onlineStatusImageView.setImageResource(R.drawable.tick_box);

                } else {
                    onlineStatusImageView.setImageResource(R.drawable.box);
                    if (isOkButtonCliked.contains(argAccountValue.rowId)) {
                        isOkButtonCliked.remove(isOkButtonCliked.indexOf(Integer.valueOf(argAccountValue.rowId)));
                    }
                }
                break;
            default:
                break;
            }

        } else {
            // With loginState 0 the presence code decides: 1 to 5 are shown as logged-in
            // presences, and 127 is the not-logged-in state with a selectable checkbox.
            switch (presenceCode) {
            case 1:
            case 4:
                if (argAccountValue.service == 7) {
                    onlineStatusImageView.setVisibility(View.GONE);
                }
                onlineStatusImageView.setImageResource(R.drawable.available);
                if ((statusMsg == null) || (statusMsg.equals(""))) {
                    statusMsg = ProtocolConstants.PresenceState.AVAILABLE_STR;
                }

                /*
                 * If an account is already logged in,
                 * remove that account from toLogin list
                 */
                argAccountValue.toLogin = false;
                argAccountValue.inLoginProcess = false;
                accountsToLoginMap.remove(Integer.valueOf(argAccountValue.rowId));
                Log.w("AccountsListAdapter-populateView()", "AVAILABLE =========>  Accounts to login map "
                        + accountsToLoginMap);
                break;
            case 3:
                onlineStatusImageView.setImageResource(R.drawable.away);
                if ((statusMsg == null) || (statusMsg.equals(""))) {
                    statusMsg = ProtocolConstants.PresenceState.AWAY_STR;
                }

                /*
                 * If an account is already logged in,
                 * remove that account from toLogin list
                 */
                accountsToLoginMap.remove(Integer.valueOf(argAccountValue.rowId));
                break;
            case 2:
                // Service 7 shows no presence icon and always reads as available when busy.
                if (argAccountValue.service == 7) {
                    onlineStatusImageView.setVisibility(View.GONE);
                    statusMsg = ProtocolConstants.PresenceState.AVAILABLE_STR;
                }
                onlineStatusImageView.setImageResource(R.drawable.busy);
                if ((statusMsg == null) || (statusMsg.equals(""))) {
                    statusMsg = ProtocolConstants.PresenceState.BUSY_STR;
                }

                /*
                 * If an account is already logged in,
                 * remove that account from toLogin list
                 */
                accountsToLoginMap.remove(Integer.valueOf(argAccountValue.rowId));
                break;
            case 5:
                onlineStatusImageView.setImageResource(R.drawable.offline);
                if ((statusMsg == null) || (statusMsg.equals(""))) {
                    statusMsg = ProtocolConstants.PresenceState.INVISIBLE_STR;
                }

                /*
                 * If an account is already logged in,
                 * remove that account from toLogin list
                 */
                accountsToLoginMap.remove(Integer.valueOf(argAccountValue.rowId));
                break;
            case 127:
                Log.w("AccountsListAdapter-populateView()", "=========>  NORMAL STATE. Accounts to login map "
                        + accountsToLoginMap);
                if (accountsToLoginMap.containsKey(Integer.valueOf(argAccountValue.rowId))) {
                    onlineStatusImageView.setImageResource(R.drawable.tick_box);

                } else {
                    onlineStatusImageView.setImageResource(R.drawable.box);
                }
                break;
            default:
                break;
            }

        }

        alias.setText(argAccountValue.alias);
        Log.d("AccountsListAdapter-populateView()", "s t a t u s M s g : " + statusMsg);
        userName.setText(statusMsg);

        // Issues a fresh count query on every row bind, and the posted task below adds two more,
        // so binding N rows runs up to 3N queries.
        int cnt = getLoggedInAccountcount();//!< count of logged-in accounts

        viewContactAndTwitterList = (View)context.findViewById(R.id.accounts_to_screens);
        // With nothing logged in, the IM service's show-contacts flag is reset so the navigation
        // block below cannot fire, and the navigation panel is hidden.
        if (cnt == 0) {
            // no accounts are logged in.
            // Reset show contacts
            if (serviceCalls != null) {
                serviceCalls.resetShowcontacts();
            }

            viewContactAndTwitterList.setVisibility(View.INVISIBLE);

        } else {//!< if logged in account count is not zero
            viewContactAndTwitterList.setVisibility(View.VISIBLE);
            LinearLayout contactLayout = (LinearLayout)context.findViewById(R.id.layout_contact_list);

            LinearLayout tweetLayout = (LinearLayout)context.findViewById(R.id.layout_tweets_list);

            final LinearLayout accountsToBuddies = (LinearLayout)context.findViewById(R.id.accounts_to_buddies);

            final LinearLayout accountsToTweets = (LinearLayout)context.findViewById(R.id.accounts_to_tweets);
            // Posted rather than run inline so the panel layout changes happen after the current
            // bind returns; the two counts are queried again at that point.
            handler.post(new Runnable() {
                public void run() {
                    int nonTwitterCount = getLoggedInNontwitterAccountCount();
                    int twitterCount = getLoggedInTwitterAccountCount();

                    if (nonTwitterCount == 0) {
                        // no non_twitter accounts are logged in.
                        accountsToBuddies.setVisibility(View.GONE);
                        tweetLayout.setGravity(Gravity.CENTER);
                    } else {
                        // At least one non_twitter accounts is logged in.
                        accountsToBuddies.setVisibility(View.VISIBLE);
                        tweetLayout.setGravity(Gravity.TOP);
                    }
                    if (twitterCount == 0) {
                        // no twitter accounts are logged in.
                        accountsToTweets.setVisibility(View.GONE);
                        contactLayout.setGravity(Gravity.CENTER);
                    } else {

                        // At least one twitter account is logged in.
                        accountsToTweets.setVisibility(View.VISIBLE);
                        contactLayout.setGravity(Gravity.BOTTOM);

                    }
                }
            });
        }

        // update the login check box according to the login status

        if ((ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD.equals(statusMsg) != true)
                && (ProtocolConstants.LoginStateString.NETWORK_FAILURE.equals(statusMsg) != true)
                && (ProtocolConstants.LoginStateString.XMPP_CONNECTION_FAILURE.equals(statusMsg) != true)) {
            if (ProtocolConstants.LoginStateString.CONNECTING.equals(statusMsg)
                    || ProtocolConstants.LoginStateString.AUTHENTICATING.equals(statusMsg)
                    || ProtocolConstants.LoginStateString.RETRIEVING_ROSTER.equals(statusMsg)) {
                onlineStatusImageView.setImageResource(R.drawable.tick_box);
            }
        } else {
            argAccountValue.inLoginProcess = false;
            if (!ProtocolConstants.LoginStateString.NETWORK_FAILURE.equals(statusMsg)
                    && !ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD.equals(statusMsg)
                    && !ProtocolConstants.LoginStateString.XMPP_CONNECTION_FAILURE.equals(statusMsg)) {
                accountsToLoginMap.remove(Integer.valueOf(argAccountValue.rowId));
            }
            // Network failure always shows an empty box; the other two failure texts show a tick
            // only while the row is still selected.
            if (!accountsToLoginMap.containsKey(Integer.valueOf(argAccountValue.rowId))
                    || ProtocolConstants.LoginStateString.NETWORK_FAILURE.equals(statusMsg)) {
                onlineStatusImageView.setImageResource(R.drawable.box);
                Log.w("AccountsListAdapter-populateView()", "============================> HERE setting to box ");

            } else {
                onlineStatusImageView.setImageResource(R.drawable.tick_box);
            }
        }

        /*
         * If there is no login_state and presence_code is
         * of a login status then go to contact list screen.
         */

        if (loginState == 0 && presenceCode < 127 && serviceCalls != null && serviceCalls.getShowcontacts()) {
            if (argAccountValue.service == 7) {
                Toast.makeText(context, R.string.wait_message, Toast.LENGTH_SHORT).show();
                Intent twitter = new Intent(context, TwitterLatestTweetsActivity.class);
                twitter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                twitter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(twitter);
            } else {
                if (NetworkBroadcastReceiver.isNetworkAvailable) {
                    Intent contactListIntent = new Intent(context, ContactsListActivity.class);
                    contactListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contactListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(contactListIntent);
                } else {
                    Log.d("AccountsListAdapter-populateView()", "Network is not Available");
                }
            }
        }
    }

    /**
     * Each count helper runs its own query with a literal selection, counting rows with
     * presencecode below 127 and loginstate 0 as logged in, and closes the cursor before
     * returning; this one counts only service 7.
     */
    public int getLoggedInTwitterAccountCount() {
        int count;

        Cursor tempCursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null,
                "presencecode < 127 AND loginstate = 0 AND service = 7", null, "");
        count = tempCursor.getCount();

        tempCursor.deactivate();
        tempCursor.close();
        return count;
    }

    /**
     * Same logged-in test as above, restricted to every service other than 7.
     */
    public int getLoggedInNontwitterAccountCount() {

        int count;

        Cursor tempCursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null,
                "presencecode < 127 AND loginstate = 0 AND service != 7", null, "");

        count = tempCursor.getCount();

        tempCursor.deactivate();
        tempCursor.close();
        return count;
    }

    /**
     * Same logged-in test across all services; populateView uses it to decide whether to show the
     * navigation panel.
     */
    public int getLoggedInAccountcount() {
        int cnt;
        Cursor tempCursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null,
                "presencecode < 127 AND loginstate = 0", null, "");

        cnt = tempCursor.getCount();

        tempCursor.deactivate();
        tempCursor.close();
        return cnt;
    }

    /**
     * Returns null for a row that has not yet been bound by getView.
     */
    protected AccountValue getAccountValue(int argRowid) {

        return accountsMap.get(Integer.valueOf(argRowid));
    }

    /**
     * Runs onChange on the adapter's handler, so every change to the accounts URI requeries and
     * redraws on that thread.
     */
    class AccountObserver extends ContentObserver {

        public AccountObserver(Handler argHandler) {
            super(argHandler);
        }

        /**
         * @see android.database.ContentObserver#onChange(boolean)
         */
        public void onChange(boolean selfChange) {
            notifyDataSetChanged();
        }

    }

    /**
     * Attached to the footer's login button each time the footer is bound.
     */
    class ButtonClickListener implements android.view.View.OnClickListener {

        public void onClick(View view) {
            checkForPassword();
        }

    }

    /**
     *<p> check for password for the accounts in the account to Login Map
     *
     */
    public void checkForPassword() {

        Iterator<Integer> it = accountsMap.keySet().iterator();
        while (it.hasNext()) {
            Integer rowid = it.next();
            final AccountValue accountValue = accountsMap.get(rowid);
            if (accountsToLoginMap.containsKey(Integer.valueOf(accountValue.rowId))
                    && (accountValue.rememberPassword == 0) && (isOkButtonCliked.contains(accountValue.rowId) != true)) {
                if (accountValue.password.length() == 0) {
                    context.getIntent().putExtra("rowid", accountValue.rowId);
                    if (accountValue.service != 7) {
                        context.showDialog(4);
                        showSelectAccountToLoginToast = false;
                        return;
                    }

                }
            }
        }
        doLogin();
    }

    /**
     * <p>
     * do login for the selected accounts from the accountsToLoginMap
     */
    protected void doLogin() {

        // Walks the static selection map; each entry either starts Facebook authorization or goes
        // straight to the IM service, and rows already logging in are skipped.
        final Iterator<Integer> it = accountsToLoginMap.keySet().iterator();
        while (it.hasNext()) {
            Integer rowid = it.next();
            final AccountValue accountValue = accountsToLoginMap.get(rowid);
            Log.w("AccountsListAdapter-doLogin()", "Account : " + accountValue);

            // The Facebook path is taken for selected, idle service 8 rows whose user name lacks
            // "chat.facebook.com" and that either failed with state 7 or have no password.
            if (accountValue.toLogin && !accountValue.inLoginProcess && accountValue.service == 8
                    && !accountValue.userName.contains("chat.facebook.com")
                    && (accountValue.loginState == 7 || accountValue.password
                            .equals(""))) {
                showSelectAccountToLoginToast = false;

                try {
                    /*Clear the cookies*/
                    facebook.logout(IMServiceConnection.currentActivity);
                } catch (Exception e) {

                }
                // The request code -1 is passed to the SDK; a successful result hands off to
                // onFacebookLoginComplete, and errors only show a toast, leaving the row
                // unchanged.
                facebook.authorize(IMServiceConnection.currentActivity, new String[] {"xmpp_login", "email"},
                        -1, new Facebook.DialogListener() {

                            public void onComplete(Bundle values) {
                                onFacebookLoginComplete(accountValue);
                            }

                            public void onFacebookError(FacebookError error) {
                                Toast.makeText(IMServiceConnection.currentActivity,
                                        "Unable to connect to Facebook. Please try later...", Toast.LENGTH_SHORT).show();

                            }

                            public void onError(DialogError e) {
                                Toast.makeText(IMServiceConnection.currentActivity, "Unable to connect.",
                                        Toast.LENGTH_SHORT).show();
                            }

                            public void onCancel() {
                            }
                        });
            } else {
                if (accountValue.toLogin && !accountValue.inLoginProcess) {

                    // The row is marked before the service is called, so a second press or rebind
                    // cannot start it twice.
                    accountValue.inLoginProcess = true;
                    ContentValues initialValues = new ContentValues();
                    // Writing presence 127, loginstate 3 and CONNECTING makes the row show as
                    // connecting with a tick on the next bind, before the service reports
                    // anything.
                    initialValues.put("presencecode", Byte.valueOf((byte) 127));
                    initialValues.put("loginstate", Byte.valueOf((byte) 3));
                    initialValues.put("statusmsg", ProtocolConstants.LoginStateString.CONNECTING);
                    Uri rowUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, accountValue.rowId);
                    context.getContentResolver().update(rowUri, initialValues, null, null);
                    // notifyChange reaches AccountObserver, which requeries and redraws the list
                    // with the new state.
                    context.getContentResolver().notifyChange(rowUri, null);

                    // The login call runs later on the handler; if the IM service is gone by then,
                    // cancelLoginStart puts the row back the way it was.
                    handler.post(new Runnable() {

                        public void run() {
                            ServiceCalls service = IMServiceConnection.getIMService();
                            if (service != null) {
                                service.login(accountValue);
                            } else {
                                cancelLoginStart(accountValue);
                            }
                        }

                    });
                    showSelectAccountToLoginToast = false;
                }
            }
        }
        if (showSelectAccountToLoginToast == true) {
            Toast.makeText(context, R.string.select_account_to_login, Toast.LENGTH_LONG).show();
        }
        // Reset here so the next press of the login button starts with the toast enabled again.
        showSelectAccountToLoginToast = true;
    }

    /**
     * <p>
     * On facebook login complete checking for Account with the same email
     * @param accountValue
     */
    private void onFacebookLoginComplete(final AccountValue accountValue) {
        // Fetches the profile for the new session; a failed request or a missing email leaves
        // email empty, which stops the login with a toast.
        Log.d("AccountListAdpter--onFacebookLoginComplete()", "AccessToken received");
        String jsonUserInfo = "";
        String email = "";
        try {
            jsonUserInfo = facebook.request("me");
            // If the request or parsing fails, email stays empty and the login stops below.
            email = Util.parseJson(jsonUserInfo).getString("email");
            Log.d("AccountListAdpter--onFacebookLoginComplete()", "email :: " + email);
        } catch (JSONException e1) {
        } catch (FacebookError e) {
        } catch (IOException e) {
        }
        if (email.length() == 0) {
            Toast.makeText(IMServiceConnection.currentActivity, "Unable to connect.", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] proj = {"_id", "userid", "service" };
        // Looks for another service 8 row with the same email; the current row's id is excluded so
        // re-authorizing an existing account is not treated as a duplicate.
        Cursor cur =
                context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, proj,
                        "userid=? AND _id!=" + accountValue.rowId + " AND service='8'", new String[] {email}, null);

        // A duplicate shows a toast and stops; the row keeps its old values and no login is
        // started.
        if (cur != null && cur.getCount() > 0) {
            Toast.makeText(IMServiceConnection.currentActivity, R.string.account_exists, Toast.LENGTH_SHORT).show();
            cur.close();
            cur.deactivate();
        } else {
            cur.close();
            cur.deactivate();

            String accessToken = facebook.getAccessToken();
            // The stored password is the second '|'-separated segment of the access token, e.g.
            // "a|b|c" gives "b"; a token without '|' makes this throw.
            accountValue.password = accessToken.split("\\|")[1];
            accountValue.userName = email;
            accountValue.alias = email;
            Log.d("AccountListAdpter--onFacebookLoginComplete()", "Session id received");

            accountValue.inLoginProcess = true;
            // Credentials and the connecting state go into one update, so the next redraw shows
            // the email as alias with CONNECTING.
            ContentValues initialValues = new ContentValues();
            initialValues.put("userid", accountValue.userName);
            initialValues.put("alias", accountValue.alias);
            initialValues.put("password", accountValue.password);
            initialValues.put("presencecode", Byte.valueOf((byte) 127));
            initialValues.put("loginstate", Byte.valueOf((byte) 3));
            initialValues.put("statusmsg", ProtocolConstants.LoginStateString.CONNECTING);
            Uri rowUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, accountValue.rowId);
            context.getContentResolver().update(rowUri, initialValues, null, null);
            context.getContentResolver().notifyChange(rowUri, null);

            handler.post(new Runnable() {

                public void run() {
                    ServiceCalls service = IMServiceConnection.getIMService();
                    if (service != null) {
                        service.login(accountValue);
                    } else {
                        cancelLoginStart(accountValue);
                    }
                }

            });
        }

    }

    /**
     * Writes back the presence, login state and status message from the in-memory AccountValue,
     * which still holds the values read when the row was bound, undoing the connecting state
     * written by doLogin; credentials written in onFacebookLoginComplete are not reverted.
     */
    private void cancelLoginStart(AccountValue argAccountValue) {
        argAccountValue.inLoginProcess = false;
        ContentValues values = new ContentValues();
        values.put("presencecode", Byte.valueOf((byte) argAccountValue.presenceCode));
        values.put("loginstate", Byte.valueOf((byte) argAccountValue.loginState));
        values.put("statusmsg", argAccountValue.statusMsg);
        Uri rowUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, argAccountValue.rowId);
        context.getContentResolver().update(rowUri, values, null, null);
        context.getContentResolver().notifyChange(rowUri, null);
    }

    /**
     * It is called when Account selected for login
     */
    public void addAccountsToLogin(AccountValue argAccountValue) {
        // Keyed by row id, so selecting the same row again replaces the stored AccountValue.
        accountsToLoginMap.put(Integer.valueOf(argAccountValue.rowId), argAccountValue);
    }

    /**
     * It is called when the Account is not selected for login
     */
    public void removeAccountsToLogin(int argRowId) {
        accountsToLoginMap.remove(Integer.valueOf(argRowId));
    }

    /**
     * For getting All the selected Accounts to LoginMap
     * @return Has Map with the Row Id and The AccountValue object
     */
    public HashMap<Integer, AccountValue> getAccounstToLoginMap() {
        return accountsToLoginMap;
    }

    /**
     * Called whent the Account Is Deleted
     * @param argRowId
     */
    public void remove(int argRowId) {
        // Drops the row from the cache and redraws; notifyDataSetChanged requeries again when the
        // cursor is open.
        accountsMap.remove(Integer.valueOf(argRowId));
        cursor.requery();
        notifyDataSetChanged();
    }
}
