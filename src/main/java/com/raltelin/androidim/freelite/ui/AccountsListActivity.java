/*
 * Runs the account list screen of the instant-messaging client. It shows the stored accounts
 * through AccountsListAdapter, lets the user tick offline accounts for login, manages accounts
 * through option and context menus backed by dialogs, and opens the contacts or tweets screens by
 * tap or fling on two bottom views. Context-menu handlers pass the target row to onCreateDialog by
 * writing "rowid" and "username" extras into the activity's own intent before calling showDialog.
 * The quitApplicationOnStop flag is cleared whenever the screen opens another screen of its own
 * and is set again in onRestart. When it is set and no account is online or in login states 1 to
 * 6, stopping the screen or pressing back stops the background service and kills the process.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.license.ActivateLicenseActivity;
import com.raltelin.androidim.freelite.license.MunduLicense;
import com.raltelin.androidim.freelite.preferences.SettingsMainActivity;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.MunduLocationLocator;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

/**
 * Registers itself as both the gesture listener and the touch listener, so touches on the two
 * bottom views pass through onTouch into the shared gestureDetector and end in onFling.
 */
public class AccountsListActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener
{
   /**
    * Dialog ids for onCreateDialog. These three are public, while the three ids below are private;
    * the values 4 to 6 do not overlap the private 1 to 3, so each switch case in onCreateDialog is
    * distinct.
    */
   public static final byte PROMPT_PASSWORD = 4;

   public static final byte SHOWPROGRESS = 5;

   public static final byte LOGOUT_ALL = 6;

   private ListView listView;

   /**
    * Created in onCreate on the main thread and used only to defer the message cleanup. The
    * set-status dialog builds its own local handler of the same name.
    */
   private Handler handler = null;

   private Menu menu;

   /**
    * Private dialog ids, each rebuilt on every showing because every button handler calls
    * removeDialog with its id.
    */
   private static final byte DIALOG_QUIT = 1;

   private static final byte DIALOG_SET_STATUS = 2;

   private static final byte DIALOG_REMOVE_ACCOUNT = 3;

   private TextView lblNoAccounts;

   private View tweetView;

   private View contactView;

   private LinearLayout contactLayout;

   private LinearLayout tweetLayout;

   private GestureDetector gestureDetector;

   /**
    * Set on ACTION_DOWN in onTouch, with only one of the pair true at a time, and read in onFling
    * to pick which screen a fling opens.
    */
   private boolean flingTweets = false;

   private boolean flingContacts = false;

   /**
    * When true, onStop checks for active accounts and may quit the process. It is cleared before
    * opening the add, edit, settings, about, license and upgrade screens, and on the call and
    * search keys, so leaving for those screens keeps the process alive. onRestart sets it again.
    */
   private boolean quitApplicationOnStop = true;

   /**
    * The last AlertDialog built by onCreateDialog. It still refers to that dialog after
    * removeDialog, and the progress dialog never replaces it.
    */
   private AlertDialog currentAlertDialog;

   /**
    * Only logs. The activity is therefore not rebuilt for configuration changes that the platform
    * routes to this method.
    */
   public void onConfigurationChanged(Configuration argNewConfig)
   {
      super.onConfigurationChanged(argNewConfig);
      Log.d("AccountsListActivity-onConfigurationChanged()", "");
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // Starts the background service before anything else, so it is running by the time the
      // adapter and the menus call IMServiceConnection.getIMService(). onRestart starts it again
      // after onStop has unbound it.
      IMServiceConnection.startService(this);
      super.onCreate(savedInstanceState);
      Log.d("AccountsListActivity-onCreate()", "o n C r e a t e");
      MunduLocationLocator.init(this);
      handler = new Handler();
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.accounts_list);
      // Posted rather than run inline, so the cleanup runs on the main thread only after onCreate
      // and the rest of the current startup message have finished.
      handler.post(new Runnable()
      {
         public void run()
         {
            // The "Log Chats" preference holds a day count as a string, 30 by default, and a
            // non-numeric value throws here. Only calendar dates are compared, so with 30 a
            // message from 31 days ago gives 31 > 30 and is deleted, while one from exactly 30
            // days ago is kept. The complete SQL statement is handed to the provider as the
            // selection for its custom-query URI.
            int days = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(AccountsListActivity.this)
                  .getString("Log Chats", "30"));
            // Delete the message older than the 'days'
            String deleteWhereClause = "delete from message "
                  + "where julianday(strftime('%Y-%m-%d','now'))-julianday(strftime('%Y-%m-%d',time)) > "
                  + days;
            Log.d("AccountsListActivity-onCreate()", "DELETE WHERE CLAUSE : " + deleteWhereClause);
            getContentResolver().delete(DataProvider.CUSTOMQUERY, deleteWhereClause, null);
         }
      });
      Log.d("AccountsListActivity-onCreate()", "oncreate");
      // Animate
      final Animation slide_in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
      findViewById(R.id.accountsListView).startAnimation(slide_in_left);
      // Enable context menu
      listView = (ListView) findViewById(R.id.accountsListView);
      // The adapter supplies each row view with its AccountValue as the view tag. The click
      // listener, the context menu and onContextItemSelected all read that tag back.
      listView.setAdapter(new AccountsListAdapter(this, R.layout.accounts_row));
      registerForContextMenu(listView);
      // A tap on an offline account row ticks it for the login button, or unticks it.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         public void onItemClick(AdapterView<?> argParent, View argView, int argPosition, long argId)
         {
            // A row without a tag gives null. Neither branch then applies, and only the redraw
            // runs.
            AccountValue value = (AccountValue) argView.getTag();
            AccountsListAdapter adapter = (AccountsListAdapter) listView.getAdapter();
            if (value != null && AccountsListAdapter.accountsToLoginMap.containsKey(value.rowId))
            {
               adapter.removeAccountsToLogin(value.rowId);
            }
            else if (value != null && value.presenceCode == 127 && !value.inLoginProcess)
            {
               value.toLogin = true;
               adapter.addAccountsToLogin(value);
            }
            adapter.notifyDataSetChanged();
         }
      });
      // The bar that holds the contacts and tweets views. INVISIBLE hides it but keeps its layout
      // space.
      View accountsLayout = findViewById(R.id.accounts_to_screens);
      // get the view which is associated for twitter and contact
      tweetView = findViewById(R.id.accounts_to_tweets);
      contactView = findViewById(R.id.accounts_to_buddies);
      // get the tweet and contact layouts
      contactLayout = (LinearLayout) findViewById(R.id.layout_contact_list);
      tweetLayout = (LinearLayout) findViewById(R.id.layout_tweets_list);
      // initializing the gesture detector
      gestureDetector = new GestureDetector(this);
      gestureDetector.setIsLongpressEnabled(false);
      // Both views get the same touch listener, which records which one was pressed, and a click
      // listener that opens the matching screen.
      contactView.setOnTouchListener(this);
      tweetView.setOnTouchListener(this);
      contactView.setOnClickListener(new ContactsListListener((AccountsListActivity) this));
      tweetView.setOnClickListener(new ContactsListListener((AccountsListActivity) this));
      // bring up no accounts text
      lblNoAccounts = (TextView) findViewById(R.id.lbl_no_accounts);
      Log.d("AccountsListActivity-onCreate()", "============================> listView.getCount() "
            + listView.getCount());
      // With accounts present, the empty-list label is hidden; without them, the bottom bar is
      // hidden instead. onResume and onRestart repeat this check after the adapter refreshes.
      if (listView.getCount() > 0)
      {
         lblNoAccounts.setVisibility(View.GONE);
      }
      else
      {
         accountsLayout.setVisibility(View.INVISIBLE);
      }
      // Only unpurchased builds get an ad banner. It is created in code, added to the ad bar, and
      // that bar is made visible.
      if (!Config.isPurchased)
      {
         // Look up the AdView as a resource and load a request.
         AdView adView = new AdView(this, AdSize.BANNER, getString(R.string.admob_publisher_current_in_use));
         LinearLayout layout = (LinearLayout) findViewById(R.id.adbar_accounts);
         layout.setVisibility(View.VISIBLE);
         layout.addView(adView);
         adView.loadAd(new AdRequest());
      }
   }

   /**
    * setting the buddies and tweets layout
    */
   protected void setTwitterAndContactsLayout()
   {
      // Each view shows only while the adapter counts at least one logged-in account of its kind,
      // and the remaining layout is recentred. With one logged-in account of service type 7 and no
      // other: the contacts view goes, the tweets view stays, and the tweets layout is centred.
      if (((AccountsListAdapter) listView.getAdapter()).getLoggedInTwitterAccountCount() == 0)
      {
         Log.d("AccountsListActivity-setTwitterAndContactsLayout()",
               "!@#!@#@!#!# setting tweetView to invisible");
         tweetView.setVisibility(View.GONE);
         contactLayout.setGravity(Gravity.CENTER);
      }
      else
      {
         Log.d("AccountsListActivity-setTwitterAndContactsLayout()",
               "!@#!@#@!#!# setting tweetView to visible");
         tweetView.setVisibility(View.VISIBLE);
         contactLayout.setGravity(Gravity.BOTTOM);
      }
      if (((AccountsListAdapter) listView.getAdapter()).getLoggedInNontwitterAccountCount() == 0)
      {
         Log.d("AccountsListActivity-setTwitterAndContactsLayout()",
               "!@#!@#@!#!# setting contactView to invisible");
         contactView.setVisibility(View.GONE);
         tweetLayout.setGravity(Gravity.CENTER);
      }
      else
      {
         Log.d("AccountsListActivity-setTwitterAndContactsLayout()",
               "!@#!@#@!#!# setting contactView to visible");
         contactView.setVisibility(View.VISIBLE);
         tweetLayout.setGravity(Gravity.TOP);
      }
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // Skipped when the screen stopped because it opened one of its own screens, so the check
      // runs mainly when the user leaves the app another way.
      if (quitApplicationOnStop)
      {
         // SQL binds AND tighter than OR, so this reads presencecode != 127 OR (loginstate between
         // 1 and 6). An account with presence 127 and loginstate 3 still counts as active; one
         // with presence 127 and loginstate 0 does not, and only a zero count quits.
         Cursor loggedInAccountsCursor = getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null,
               "presencecode != 127 or loginstate > 0 and loginstate <= 6", null, null);
         if (loggedInAccountsCursor.getCount() == 0)
         {
            Log.d("AccountsListActivity-onStop()", "Quit munduIM since no online account");
            quitMunduIM();
         }
         loggedInAccountsCursor.deactivate();
         loggedInAccountsCursor.close();
      }
      // Unbinding happens on every stop, whether or not the quit check ran.
      IMServiceConnection.unBindService(this);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
   }

   @Override
   protected void onRestart()
   {
      // Coming back to this screen re-arms the quit-on-stop check that the last opened screen had
      // disabled.
      quitApplicationOnStop = true;
      super.onRestart();
      IMServiceConnection.startService(this);
      ((AccountsListAdapter) listView.getAdapter()).notifyDataSetChanged();
      if (listView.getCount() > 0)
      {
         lblNoAccounts.setVisibility(View.GONE);
      }
      else
      {
         findViewById(R.id.accounts_to_screens).setVisibility(View.INVISIBLE);
      }
   }

   @Override
   protected void onDestroy()
   {
      ((AccountsListAdapter) listView.getAdapter()).destroy();
      // The adapter is released before the activity finishes its own teardown.
      super.onDestroy();
      Log.d("AccountsListActivity-onDestroy()", "");
   }

   /*
    * (non-Javadoc)
    * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu argMenu)
   {
      // Returning true lets the menu show on every press of the menu key.
      menu = argMenu;
      return true;
   }

   /*
    * (non-Javadoc)
    * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
    */
   @Override
   public boolean onCreateOptionsMenu(Menu argMenu)
   {
      Log.d("AccountsListActivity-onCreateOptionsMenu()", "create");
      menu = argMenu;
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.accounts_menu, menu);
      // The inflated menu resource has license and upgrade entries, and they are removed each time
      // the menu is created.
      argMenu.removeItem(R.id.license);
      argMenu.removeItem(R.id.upgrade);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem argItem)
   {
      Log.d("AccountsListActivity-onOptionsItemSelected()", "item selected");
      switch (argItem.getItemId())
      {
         // The add/edit screen keeps its form state in static fields. They are blanked before
         // launch so that nothing from an earlier add or edit carries over.
         case R.id.addAccount:
            Intent addAccountIntent = new Intent(getBaseContext(), AddEditAccountActivity.class);
            addAccountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addAccountIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AddEditAccountActivity.USER_ALIAS = "";
            AddEditAccountActivity.USER_NAME = "";
            AddEditAccountActivity.USER_TWITTER_PIN = "";
            AddEditAccountActivity.SERVICE_SELECTED = "";
            AddEditAccountActivity.CONNECT_ON_START = false;
            startActivity(addAccountIntent);
            quitApplicationOnStop = false;
            break;
         case R.id.settings:
            Intent settingsActivityIntent = new Intent(getBaseContext(), SettingsMainActivity.class);
            settingsActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(settingsActivityIntent);
            quitApplicationOnStop = false;
            break;
         case R.id.about:
            Intent aboutActiviytIntent = new Intent(getBaseContext(), MunduAboutActivity.class);
            aboutActiviytIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            aboutActiviytIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(aboutActiviytIntent);
            quitApplicationOnStop = false;
            break;
         case R.id.license:
            Intent mundulicenseActivityIntent = new Intent(getBaseContext(), ActivateLicenseActivity.class);
            mundulicenseActivityIntent.putExtra("sourceactivity", "accounts");
            mundulicenseActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mundulicenseActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mundulicenseActivityIntent);
            quitApplicationOnStop = false;
            break;
         case R.id.upgrade:
            // doUpgradeRequest runs first because the upgrade fields read into the extras below
            // are taken from the license object after that call.
            MunduLicense license = new MunduLicense(this);
            license.doUpgradeRequest();
            Intent upgradeActivityIntent = new Intent(getBaseContext(), UpgradeActivity.class);
            upgradeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            upgradeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            upgradeActivityIntent.putExtra("upgradeMsg", license.upgradeMsg);
            upgradeActivityIntent.putExtra("upgradeURL", license.upgradeURL);
            upgradeActivityIntent.putExtra("upgradeBuildId", license.upgradeBuildId);
            upgradeActivityIntent.putExtra("upgradeBuildSize", license.upgradeBuildSize);
            upgradeActivityIntent.putExtra("upgradeStatus", license.upgradeStatus);
            upgradeActivityIntent.putExtra("sourceactivity", "accounts");
            startActivity(upgradeActivityIntent);
            quitApplicationOnStop = false;
            break;
         case R.id.quit:
            // Only accounts whose presence differs from 127 count here, which is narrower than the
            // active-account query in onStop. With at least one such account the user is asked
            // first; otherwise the app quits directly.
            Cursor accountsCursor = getContentResolver().query(DataProvider.Accounts.CONTENT_URI,
                  new String[] { "_id" }, "presencecode != 127", null, null);
            if (accountsCursor.getCount() > 0)
            {
               showDialog(DIALOG_QUIT);
            }
            else
            {
               accountsCursor.deactivate();
               accountsCursor.close();
               quitMunduIM();
            }
            accountsCursor.deactivate();
            accountsCursor.close();
            break;
      }
      // Returning false for every item leaves any further menu handling to the platform.
      return false;
   }

   @Override
   protected Dialog onCreateDialog(int argId)
   {
      Dialog dialog = null;
      Intent intent = getIntent();
      // The row is read from the activity's own intent, which onContextItemSelected updates before
      // each showDialog. Because every dialog is removed after use, this method runs again and
      // picks up the current row.
      final int rowId = intent.getIntExtra("rowid", 0);
      switch (argId)
      {
         case DIALOG_QUIT:
            currentAlertDialog = new AlertDialog.Builder(AccountsListActivity.this)
                  .setIcon(R.drawable.question)
                  .setTitle(R.string.alert_dialog_two_buttons_title)
                  .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
                  {

                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        Log.d("AccountsListActivity -onClick()", "Quit the application.");
                        IMServiceConnection.getIMService().logoutAllAccounts();
                        quitMunduIM();
                        removeDialog(DIALOG_QUIT);
                     }
                  }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
                  {

                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        Log.d("AccountsListActivity -onClick()", "Not to quit the application.");
                        removeDialog(DIALOG_QUIT);
                     }
                  }).create();
            dialog = currentAlertDialog;
            break;
         case DIALOG_SET_STATUS:
            Log.d("AccountsListActivity-onCreateDialog()", "clicked on change status");
            LayoutInflater factory = LayoutInflater.from(AccountsListActivity.this);
            // A missing extra gives 0. Row 0 still goes through the lookup below, but the OK
            // button then refuses to send and shows a toast.
            final int statusRowId = getIntent().getIntExtra("rowid", 0);
            Uri tempUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, statusRowId);
            Cursor currentCursor = getContentResolver().query(tempUri,
                  new String[] { "statusmsg", "presencecode", "service" }, null, null, null);
            // The current status message, presence and service of the row prefill the dialog.
            currentCursor.moveToFirst();
            String currentStatusMsg = currentCursor.getString(currentCursor.getColumnIndexOrThrow("statusmsg"));
            final int currentPresenceCode = currentCursor.getInt(currentCursor.getColumnIndexOrThrow("presencecode"));
            int currentService = currentCursor.getInt(currentCursor.getColumnIndexOrThrow("service"));
            currentCursor.deactivate();
            currentCursor.close();
            Log.d("AccountsListActivity-onCreateDialog()", "presence code : " + currentPresenceCode
                  + " status msg : " + currentStatusMsg);
            final View statusView = factory.inflate(R.layout.custom_status_dialog, null);
            // For service 4 the invisible row and its radio button are hidden, so only available
            // and busy can be picked.
            if (currentService == 4)
            {
               statusView.findViewById(R.id.status_invisible).setVisibility(View.GONE);
               statusView.findViewById(R.id.option3).setVisibility(View.GONE);
            }
            else
            {
               statusView.findViewById(R.id.status_invisible).setVisibility(View.VISIBLE);
               statusView.findViewById(R.id.option3).setVisibility(View.VISIBLE);
            }
            final AutoCompleteTextView statusTextView = (AutoCompleteTextView) statusView
                  .findViewById(R.id.custom_status_edit);
            statusTextView.setText(currentStatusMsg);
            final RadioGroup statusRadioGroup = (RadioGroup) statusView.findViewById(R.id.group1);
            // Presence codes outside 1, 2 and 5 leave no button checked. Pressing OK with nothing
            // checked closes the dialog without sending.
            switch (currentPresenceCode)
            {
               case 1:
                  statusRadioGroup.check(R.id.option1);
                  break;
               case 2:
                  statusRadioGroup.check(R.id.option2);
                  break;
               case 5:
                  // the invisible option is hidden for service 4
                  if (currentService != 4)
                  {
                     statusRadioGroup.check(R.id.option3);
                  }
                  break;
               default:
                  Log.d("AccountsListActivity-onCreateDialog()", "should not reach here");
            }
            // Earlier custom status texts, read from the first column of each row of the status
            // table, become the suggestions for the text box.
            Cursor statusCursor = getContentResolver().query(DataProvider.Status.CONTENT_URI, null, null, null,
                  null);
            ArrayList<String> statusArrayList = new ArrayList<String>();
            if (statusCursor.moveToFirst())
            {
               do
               {
                  final String customStatus = statusCursor.getString(0);
                  statusArrayList.add(customStatus);
               }
               while (statusCursor.moveToNext());
            }
            statusCursor.deactivate();
            statusCursor.close();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                  statusArrayList);
            statusTextView.setAdapter(adapter);
            LinearLayout ly = (LinearLayout) statusView.findViewById(R.id.status_dialog_layout);
            final RadioGroup radioGroup = (RadioGroup) ly.getChildAt(0);
            int count = radioGroup.getChildCount();
            // presence codes for available, busy and invisible, one per radio button
            byte[] arr = { 1, 2, 5 };
            // Radio buttons sit at even child indices. With five children, i runs 0, 2, 4 and j
            // runs 0, 1, 2, so the buttons are tagged 1, 2 and 5. The OK handler reads these tags
            // back as the presence to send.
            for (int i = 0, j = 0; i < count; i += 2, j++)
            {
               radioGroup.getChildAt(i).setTag(new Byte(arr[j]));
            }
            // Code to implement the Status selection using the tap.
            final Handler handler = new Handler()
            {
               public void handleMessage(Message msg)
               {
                  statusView.findViewById(R.id.status_available).setBackgroundColor(0);
                  statusView.findViewById(R.id.status_busy).setBackgroundColor(0);
                  statusView.findViewById(R.id.status_invisible).setBackgroundColor(0);
                  RadioButton rButton = (RadioButton) msg.obj;
                  rButton.setBackgroundColor(0);
               }
            };
            class PresenceSelectListener implements View.OnClickListener
            {
               RadioButton radioButton;

               public PresenceSelectListener(RadioButton argButton)
               {
                  radioButton = argButton;
               }

               public void onClick(View argView)
               {
                  // highlight the tapped row, check its button and clear the highlight shortly after
                  argView.setBackgroundColor(Color.rgb(247, 127, 0));
                  radioButton.setBackgroundColor(Color.rgb(247, 127, 0));
                  radioButton.setChecked(true);
                  // The message carries the tapped button, and the 150 ms delay keeps the
                  // highlight visible briefly before the handler resets it.
                  Message message = new Message();
                  message.obj = radioButton;
                  handler.sendMessageDelayed(message, 150L);
               }
            }
            // Uses the same child indices 0, 2 and 4 as the tag loop, so each tappable row checks
            // the button that carries its presence code.
            RadioButton rb1 = (RadioButton) radioGroup.getChildAt(0);
            statusView.findViewById(R.id.status_available).setOnClickListener(new PresenceSelectListener(rb1));
            RadioButton rb2 = (RadioButton) radioGroup.getChildAt(2);
            statusView.findViewById(R.id.status_busy).setOnClickListener(new PresenceSelectListener(rb2));
            RadioButton rb3 = (RadioButton) radioGroup.getChildAt(4);
            statusView.findViewById(R.id.status_invisible).setOnClickListener(new PresenceSelectListener(rb3));
            // End of the Presence selection part
            currentAlertDialog = new AlertDialog.Builder(AccountsListActivity.this)
                  .setTitle(R.string.presence_dialog)
                  .setIcon(R.drawable.disable_bg).setView(statusView)
                  .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
                  {

                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        String newStatusText = statusTextView.getText().toString().trim();
                        // -1 means no button is checked. The dialog is removed and nothing is
                        // sent.
                        if (radioGroup.getCheckedRadioButtonId() == -1)
                        {
                           removeDialog(DIALOG_SET_STATUS);
                           return;
                        }
                        // Presence 5, tagged on the invisible button, always goes out with an
                        // empty status text.
                        byte presenceStatusSend = ((Byte) statusView.findViewById(
                              radioGroup.getCheckedRadioButtonId()).getTag()).byteValue();
                        if (presenceStatusSend == 5)
                        { // Invisible;
                           newStatusText = "";
                        }
                        if (statusRowId > 0)
                        {
                           IMServiceConnection.getIMService().sendPresence(statusRowId, presenceStatusSend,
                                 newStatusText);
                           // Only non-empty texts are stored in the status table. Invisible, with
                           // its emptied text, therefore never adds a suggestion.
                           if (newStatusText.length() > 0)
                           {
                              ContentValues values = new ContentValues();
                              values.put("customstatus", newStatusText);
                              getContentResolver().insert(DataProvider.Status.CONTENT_URI, values);
                           }
                        }
                        else
                        {
                           Toast.makeText(AccountsListActivity.this, R.string.presence_not_set, Toast.LENGTH_SHORT)
                                 .show();
                        }
                        removeDialog(DIALOG_SET_STATUS);
                     }
                  }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                  {

                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        removeDialog(DIALOG_SET_STATUS);
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener()
                  {

                     public void onCancel(DialogInterface dialog)
                     {
                        removeDialog(DIALOG_SET_STATUS);
                     }
                  }).create();
            dialog = currentAlertDialog;
            break;

         case DIALOG_REMOVE_ACCOUNT:
            String username = intent.getStringExtra("username");
            currentAlertDialog = new AlertDialog.Builder(AccountsListActivity.this)
                  .setIcon(R.drawable.question)
                  .setTitle(getString(R.string.delete_title, username))
                  .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface argDialog, int argWhich)
                     {
                        // rowId was fixed when this dialog was built. The row is deleted from the
                        // provider, dropped from the login selection and then from the adapter,
                        // and the empty-list label comes back when no rows remain.
                        Uri rowUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, rowId);
                        getContentResolver().delete(rowUri, null, null);
                        Log.d("AccountsListActivity-onContextItemSelected()", "deleted");
                        ((AccountsListAdapter) listView.getAdapter()).removeAccountsToLogin(rowId);
                        ((AccountsListAdapter) listView.getAdapter()).remove(rowId);
                        if (listView.getCount() == 0)
                        {
                           lblNoAccounts.setVisibility(View.VISIBLE);
                        }
                        removeDialog(DIALOG_REMOVE_ACCOUNT);
                     }
                  }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
                  {

                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        removeDialog(DIALOG_REMOVE_ACCOUNT);
                        Log.d("AccountsListActivity-onContextItemSelected()", "clicked cancel");
                     }
                  }).create();

            dialog = currentAlertDialog;
            break;
         case PROMPT_PASSWORD:
            LayoutInflater factory1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The account comes from the adapter, or from the database when the adapter has no
            // value for the row. The same listener instance handles both buttons and tells them
            // apart by the button id.
            AccountValue accValue = getAccountValue(rowId);
            String mEnterPwd = getString(R.string.password_dialog, accValue.userName);
            View textEntryView = factory1.inflate(R.layout.enter_password, null);
            MyDialogInterfaceListener dialogInterfaceListener = new MyDialogInterfaceListener(rowId);
            currentAlertDialog = new AlertDialog.Builder(AccountsListActivity.this).setIcon(
                  ResourceUtils.getServiceIcon(accValue.service)).setView(textEntryView).setTitle(mEnterPwd)
                  .setPositiveButton(R.string.btn_ok, dialogInterfaceListener).setNegativeButton(
                        R.string.btn_cancel, dialogInterfaceListener).create();
            // Opens the soft keyboard with the dialog, so the password field can be typed into
            // straight away.
            currentAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog = currentAlertDialog;
            break;
         case SHOWPROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.show_progress));
            progressDialog.setIndeterminate(true);
            // The user cannot cancel this dialog, so it stays until code dismisses or removes it.
            progressDialog.setCancelable(false);
            dialog = progressDialog;
            break;
         case LOGOUT_ALL:
            // Asks before logging out every account through the service. Unlike the quit dialog,
            // the process keeps running.
            currentAlertDialog = new AlertDialog.Builder(AccountsListActivity.this)
                  .setIcon(R.drawable.question)
                  .setTitle(R.string.logout_all_accounts)
                  .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        IMServiceConnection.getIMService().logoutAllAccounts();
                        removeDialog(LOGOUT_ALL);
                     }
                  }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
                  {

                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                        removeDialog(LOGOUT_ALL);
                     }
                  }).create();
            dialog = currentAlertDialog;
            break;
      }
      return dialog;
   }

   @Override
   public boolean onContextItemSelected(MenuItem argItem)
   {
      // The row view that was long-pressed carries the account as its tag, as in the click
      // listener.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) argItem.getMenuInfo();
      AccountValue value = (AccountValue) info.targetView.getTag();
      switch (argItem.getItemId())
      {
         case R.id.logout:
            // Log Out this particular account when there is a network failure.
            IMServiceConnection.getIMService().logout(value.rowId, ProtocolConstants.PresenceState.OFFLINE_STR);
            ((AccountsListAdapter) listView.getAdapter()).removeAccountsToLogin(value.rowId);
            // If nothing remains logged in, the whole bottom bar is hidden; otherwise each of the
            // two views is shown or hidden by its own logged-in count.
            int loggedInCount = ((AccountsListAdapter) listView.getAdapter()).getLoggedInAccountcount();
            if (loggedInCount == 0)
            {
               findViewById(R.id.accounts_to_screens).setVisibility(View.INVISIBLE);
            }
            else
            {
               setTwitterAndContactsLayout();
            }
            break;
         case R.id.edit_account:
            // An account under edit is taken out of the login selection so that no stale entry is
            // logged in afterwards.
            AccountsListAdapter.accountsToLoginMap.remove(Integer.valueOf(value.rowId));
            Intent editAccountIntent = new Intent(getBaseContext(), AddEditAccountActivity.class);
            quitApplicationOnStop = false;
            editAccountIntent.putExtra("rowid", value.rowId);
            editAccountIntent.putExtra("isEdit", true);
            editAccountIntent.putExtra("service", value.service);
            AddEditAccountActivity.USER_ALIAS = "";
            AddEditAccountActivity.USER_NAME = "";
            AddEditAccountActivity.USER_TWITTER_PIN = "";
            AddEditAccountActivity.SERVICE_SELECTED = "";
            AddEditAccountActivity.CONNECT_ON_START = false;
            editAccountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            editAccountIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(editAccountIntent);
            break;
         case R.id.remove_account:
            // onCreateDialog reads these extras, so they must be set before showDialog.
            getIntent().putExtra("rowid", value.rowId);
            getIntent().putExtra("username", value.userName);
            showDialog(DIALOG_REMOVE_ACCOUNT);
            break;
         case R.id.set_status:
            getIntent().putExtra("rowid", value.rowId);
            showDialog(DIALOG_SET_STATUS);
            break;
         case R.id.logout_all:
            showDialog(LOGOUT_ALL);
            break;
         case R.id.show_tweets:
            Toast.makeText(this, R.string.wait_message, Toast.LENGTH_SHORT).show();
            Intent twitterTweetsIntent = new Intent(getBaseContext(), TwitterLatestTweetsActivity.class);
            twitterTweetsIntent.putExtra("selectedAccount", value.userName);
            twitterTweetsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            twitterTweetsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(twitterTweetsIntent);
            break;
         case R.id.do_not_reconnect:
            // Marks the account offline in the database, with loginstate 0, presence 127 and the
            // offline status text, and notifies observers of that row so the list redraws. The
            // account also leaves the login selection.
            ContentValues loginValues = new ContentValues();
            loginValues.put("loginstate", (byte) 0);
            loginValues.put("presencecode", (byte) 127);
            loginValues.put("statusmsg", ProtocolConstants.PresenceState.OFFLINE_STR);
            Uri accountURI = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, value.rowId);
            getContentResolver().update(accountURI, loginValues, null, null);
            getContentResolver().notifyChange(accountURI, null);
            ((AccountsListAdapter) listView.getAdapter()).removeAccountsToLogin(value.rowId);
            break;
         case R.id.do_not_reconnect_all:
            loginValues = new ContentValues();
            loginValues.put("loginstate", (byte) 0);
            loginValues.put("presencecode", (byte) 127);
            loginValues.put("statusmsg", ProtocolConstants.PresenceState.OFFLINE_STR);
            // Only accounts in login state 1 or 6 are reset, although the whole login selection is
            // cleared afterwards.
            String where = "loginstate=1 or loginstate=6";
            getContentResolver().update(DataProvider.Accounts.CONTENT_URI, loginValues, where, null);
            getContentResolver().notifyChange(DataProvider.Accounts.CONTENT_URI, null);
            ((AccountsListAdapter) listView.getAdapter()).getAccounstToLoginMap().clear();
            break;
         default:
            Log.d("AccountsListActivity-onContextItemSelected()", "SHOULD NOT REACH HERE");
            break;
      }
      return true;
   }

   @Override
   public void onCreateContextMenu(ContextMenu argMenu, View argView, ContextMenu.ContextMenuInfo argMenuInfo)
   {
      MenuInflater inflater = getMenuInflater();
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) argMenuInfo;
      AccountValue value = (AccountValue) info.targetView.getTag();
      // No menu opens for an account that is currently logging in.
      if (!value.inLoginProcess)
      {
         // Login states 1 to 5 get the failure menu, whose do-not-reconnect title ends with the
         // user name. State 6, which the quit queries count as active, falls through to the
         // presence-based choice instead.
         if (value.loginState > 0 && value.loginState < 6)
         { // Logging failure
            inflater.inflate(R.menu.accounts_context_menu_network_failure, argMenu);
            MenuItem item = argMenu.findItem(R.id.do_not_reconnect);
            item.setTitle(item.getTitle() + " " + value.userName);
         }
         else
         {
            switch (value.presenceCode)
            {
               case 127:
                  ImageView imgView = (ImageView) info.targetView.findViewById(R.id.login_state);
                  // For an offline account the normal menu opens only while the row's login-state
                  // image carries no tag.
                  if (imgView.getTag() == null)
                     inflater.inflate(R.menu.accounts_context_menu, argMenu);
                  break;
               default:
                  // do this check for showing tweets
                  if (value.service == 7)
                  {
                     inflater.inflate(R.menu.accounts_context_menu_loggedin_twitter, argMenu);
                  }
                  else
                  {
                     inflater.inflate(R.menu.accounts_context_menu_loggedin, argMenu);
                  }
            }
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      ((AccountsListAdapter) listView.getAdapter()).notifyDataSetChanged();
      Log.d("AccountsListActivity-onResume()", "============================> listView.getCount() "
            + listView.getCount());
      // Redraws the rows after returning to the screen and applies the same label or bottom-bar
      // visibility rule as onCreate.
      if (listView.getCount() > 0)
      {
         lblNoAccounts.setVisibility(View.GONE);
      }
      else
      {
         findViewById(R.id.accounts_to_screens).setVisibility(View.INVISIBLE);
      }
   }

   /**
    * The adapter's value for the row. Sometimes the adapter has none, so the account details are
    * then loaded from the database.
    */
   private AccountValue getAccountValue(int argRowId)
   {
      // Prefers the adapter's value. Otherwise it builds a fresh AccountValue from the provider
      // row, so edits to that fallback value do not reach the adapter.
      AccountValue accValue = ((AccountsListAdapter) listView.getAdapter()).getAccountValue(argRowId);
      if (accValue == null)
      {
         Uri rowUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, argRowId);
         Cursor cursor = getContentResolver().query(rowUri, null, null, null, null);
         cursor.moveToFirst();
         accValue = new AccountValue();
         accValue.populateAccountValue(cursor);
         cursor.deactivate();
         cursor.close();
      }
      return accValue;
   }

   /**
    * Handles both buttons of the password prompt for a single row. The OK path fills in the
    * password for login, and the cancel path drops the account from the login selection.
    */
   class MyDialogInterfaceListener implements DialogInterface.OnClickListener
   {
      private int rowId;

      public MyDialogInterfaceListener(int argRowId)
      {
         this.rowId = argRowId;
      }

      public void onClick(DialogInterface argDialog, int argWhich)
      {
         // Removing the dialog first means the next prompt is rebuilt for its own row. The dialog
         // passed in can still be searched for its fields.
         removeDialog(PROMPT_PASSWORD);
         AccountValue accValue = getAccountValue(rowId);
         switch (argWhich)
         {
            case Dialog.BUTTON_POSITIVE:
               accValue.password = ((EditText) ((AlertDialog) argDialog).findViewById(R.id.password)).getText()
                     .toString();
               CheckBox remberPassword = (CheckBox) ((AlertDialog) argDialog).findViewById(R.id.remember_me);
               // The password is stored in the database only when it is non-empty and remember is
               // checked. An empty password is neither stored nor given to the login selection.
               if ((accValue.password.length() != 0) && remberPassword.isChecked())
               {
                  ContentValues values = new ContentValues();
                  values.put("password", accValue.password);
                  values.put("rememberpassword", true);
                  Uri rowUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, accValue.rowId);
                  getContentResolver().update(rowUri, values,
                        "_id = " + accValue.rowId, null);
                  getContentResolver().notifyChange(rowUri, null);
               }
               if (accValue.password.length() != 0)
               {
                  // The entry in the login selection receives the typed password and the row is
                  // marked as confirmed. The entry is expected to exist, because the prompt is
                  // shown for accounts selected for login.
                  AccountValue tmpAccValue = AccountsListAdapter.accountsToLoginMap.get(accValue.rowId);
                  tmpAccValue.password = accValue.password;
                  AccountsListAdapter.accountsToLoginMap.put(accValue.rowId, tmpAccValue);
                  ((AccountsListAdapter) listView.getAdapter()).isOkButtonCliked.add(accValue.rowId);
               }
               ((AccountsListAdapter) listView.getAdapter()).checkForPassword();
               break;
            case Dialog.BUTTON_NEGATIVE:
               // On cancel the account is unticked, dropped from the login selection and the list
               // redrawn. checkForPassword still runs so the remaining selected accounts carry on.
               accValue.toLogin = false;
               ((AccountsListAdapter) listView.getAdapter()).removeAccountsToLogin(accValue.rowId);
               ((AccountsListAdapter) listView.getAdapter()).checkForPassword();
               ((AccountsListAdapter) listView.getAdapter()).notifyDataSetChanged();
               break;
         }
      }
   }

   /**
    * Returning false on ACTION_DOWN makes the detector report the touch unhandled, so the view
    * still sees it and its click listener can fire.
    */
   public boolean onDown(MotionEvent argE)
   {
      return false;
   }

   /**
    * This method loads the contact list when the UI screen is clicked.
    */

   private void loadContactList()
   {
      // Both the tap path and the fling path open the contacts screen through this method.
      Intent contactsListIntent = new Intent(this, ContactsListActivity.class);
      contactsListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      contactsListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(contactsListIntent);
   }

   /**
    * This method loads the tweets list
    */

   private void loadTweetsList()
   {
      @SuppressWarnings("unused")
      Intent twitterLatestTweetsIntent = new Intent();
      Toast.makeText(this, R.string.wait_message, Toast.LENGTH_SHORT).show();
      Intent twitterTweetsIntent = new Intent(this, TwitterLatestTweetsActivity.class);
      twitterTweetsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      twitterTweetsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(twitterTweetsIntent);
   }

   /**
    * The flags come from the last ACTION_DOWN in onTouch. A fling that began on the contacts view
    * opens contacts, one that began on the tweets view opens tweets, and with neither flag set
    * nothing opens.
    */
   public boolean onFling(MotionEvent argE1, MotionEvent argE2, float argVelocityX, float argVelocityY)
   {
      Log.d("AccountsListActivity-onFling()", "X : " + argVelocityX + " Y : " + argVelocityY + " " + argE1
            + "  " + argE2);
      if (flingContacts)
      {
         loadContactList();
      }
      else if (flingTweets)
      {
         loadTweetsList();
      }
      return false;
   }

   public void onLongPress(MotionEvent argE)
   {
      // do nothing
   }

   public boolean onScroll(MotionEvent argE1, MotionEvent argE2, float argDistanceX, float argDistanceY)
   {
      return false;
   }

   public void onShowPress(MotionEvent argE)
   {
      // do nothing
   }

   public boolean onSingleTapUp(MotionEvent argE)
   {
      return false;
   }

   /**
    * Sends a click on either bottom view to the matching loader by view id. Other ids are ignored.
    */
   class ContactsListListener implements View.OnClickListener
   {
      Activity ctx;

      public ContactsListListener(Activity argContext)
      {
         this.ctx = argContext;
      }

      public void onClick(View argView)
      {
         Log.d("ContactsListListener-onClick()", "" + argView);
         switch (argView.getId())
         {
            case R.id.accounts_to_buddies:
               loadContactList();
               break;
            case R.id.accounts_to_tweets:
               loadTweetsList();
               break;
         }
      }
   }

   /**
    * Swaps each view's button image between pressed and unpressed on down and up, and on down
    * records which view a following fling belongs to. Views that are not LinearLayouts skip this
    * and go straight to the detector.
    */
   public boolean onTouch(View argV, MotionEvent argEvent)
   {
      Log.d("AccountsListActivity-onTouch()", argV + " - " + argEvent.getAction());
      if (argV instanceof LinearLayout)
      {
         switch (argV.getId())
         {
            case R.id.accounts_to_buddies:
               Log.d("AccountsListActivity-onTouch()", "THIS IS ACCOUNTS TO BUDDIES LAYOUT");
               View rl = argV.findViewById(R.id.btn_contact_list);
               switch (argEvent.getAction())
               {
                  case MotionEvent.ACTION_DOWN:
                     ((ImageView) rl).setImageResource(R.drawable.buddies_press);
                     flingContacts = true;
                     flingTweets = false;
                     break;
                  case MotionEvent.ACTION_UP:
                     ((ImageView) rl).setImageResource(R.drawable.buddies_unpress);
                     break;
               }
               break;
            case R.id.accounts_to_tweets:
               Log.d("AccountsListActivity-onTouch()", "THIS IS ACCOUNTS TO TWEETS LAYOUT");
               View rl1 = argV.findViewById(R.id.btn_tweets_list);
               switch (argEvent.getAction())
               {
                  case MotionEvent.ACTION_DOWN:
                     ((ImageView) rl1).setImageResource(R.drawable.tweets_press);
                     flingTweets = true;
                     flingContacts = false;
                     break;
                  case MotionEvent.ACTION_UP:
                     ((ImageView) rl1).setImageResource(R.drawable.tweets_unpress);
                     break;
               }
               break;
         }
      }
      // The callbacks above all return false, so the detector's result is false here and the view
      // goes on to handle the touch, clicks included.
      return gestureDetector.onTouchEvent(argEvent);
   }

   /**
    * Gives other code the last alert dialog this screen built, which may already have been
    * removed.
    */
   public AlertDialog getCurrentAlertDialog()
   {
      return currentAlertDialog;
   }

   /**
    * Stops the service, clears notifications (a failure there is only printed), finishes the
    * screen and then kills its own process. It ends the whole app, not just this activity.
    */
   private void quitMunduIM()
   {
      Log.d("AccountsListActivity-quitMunduIM()", "quiting the application");
      IMServiceConnection.stopService(this);
      try
      {
         MunduIMNotificationManager.clearAllNotfications();
      }
      catch (NotificationManagerInitException e)
      {
         e.printStackTrace();
      }
      finish();
      int pid = android.os.Process.myPid();
      android.os.Process.killProcess(pid);
   }

   /**
    * 
    * Capture the back key pressed
    */
   @Override
   public boolean onKeyDown(int argKeyCode, KeyEvent argEvent)
   {
      // Back quits the process only when the same active-account query as onStop returns no rows.
      // Otherwise the key goes on to the default handling below.
      if (argKeyCode == KeyEvent.KEYCODE_BACK)
      {
         Cursor loggedInAccountsCursor = getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null,
               "presencecode != 127 or loginstate > 0 and loginstate <= 6", null, null);
         if (loggedInAccountsCursor.getCount() == 0)
         {
            Log.d("AccountsListActivity-onKey()", "Quit munduIM since no online account");
            quitMunduIM();
         }
         loggedInAccountsCursor.deactivate();
         loggedInAccountsCursor.close();
      }
      else if ((argKeyCode == KeyEvent.KEYCODE_CALL) || (argKeyCode == KeyEvent.KEYCODE_SEARCH))
      {
         // The call and search keys hand the screen to another app, and clearing the flag stops
         // onStop from quitting the process when that happens.
         quitApplicationOnStop = false;
      }
      // Every key, back included, still reaches the default handling, so back also closes the
      // screen when the app did not quit.
      return super.onKeyDown(argKeyCode, argEvent);
   }
}
