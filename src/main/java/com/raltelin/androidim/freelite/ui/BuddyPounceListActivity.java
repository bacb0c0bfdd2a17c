/*
 * Shows the stored buddy pounces and lets the user delete one of them or all of them after a
 * yes/no confirmation. The ListView from the layout supplies the rows; this activity toggles the
 * empty-list label, enables the remove-all menu item and runs the dialogs. A context-menu choice
 * stores the row's BuddyPounceValue in a field, which the remove dialog reads and then clears on
 * yes, no or cancel. Each deletion removes pounce rows through the content resolver, resets the
 * buddypounce column to 0 on the matching roster rows, and notifies observers of both URIs.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.value.BuddyPounceValue;

/**
 * This class is the main activity for showing buddy pounce buddies
 */
public class BuddyPounceListActivity extends Activity {

    /**
     * Row picked from the context menu; set in onContextItemSelected, read when the remove dialog
     * is built and clicked, and reset to null on every way out of that dialog.
     */
    private BuddyPounceValue selectedbuddyPounceValue = null;
    
    private ListView listView;
    private TextView lblEmptyPounceList;
    
    /**
     * Dialog last built by onCreateDialog; it serves only as that method's return value.
     */
    private AlertDialog currentAlertDialog;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        //start the connection service before anything else starts
        IMServiceConnection.startService(this);
        
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buddypounce_list);
        
        listView = (ListView)findViewById(R.id.buddypounceListView);
        registerForContextMenu(listView);
        
        lblEmptyPounceList = (TextView)findViewById(R.id.lbl_empty_pouncelist);
        
        // Sets the empty-list label from the row count at creation; the adapter updates the same
        // label on later data changes.
        if(listView.getCount() > 0) {
            lblEmptyPounceList.setVisibility(View.GONE);
        } else {
            lblEmptyPounceList.setVisibility(View.VISIBLE);
        }
    }
    
    
    @Override
    protected void onStop() {
        // Unbinding here pairs with startService in onCreate and onRestart, so each visible period
        // has its own service start.
        super.onStop();
        
        //unbind from the service
        IMServiceConnection.unBindService(this);
    }
    

    @Override
    protected void onRestart() {
        super.onRestart();
        
        //start the service
        IMServiceConnection.startService(this);
        
        // The pounce table may have changed while the activity was stopped, so the label is
        // checked again.
        if(listView.getCount() > 0) {
            lblEmptyPounceList.setVisibility(View.GONE);
        } else {
            lblEmptyPounceList.setVisibility(View.VISIBLE);
        }
    }


    /**
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu argMenu) {        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.buddypouncelist_menu, argMenu);
        return true;
    }
    
    
    /**
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu argMenu) {
        // Runs each time the options menu opens, so remove-all is disabled only while the list has
        // no rows.
        if(listView.getCount() == 0) {
            argMenu.findItem(R.id.removeAllPounce).setEnabled(false);
        } else {
            argMenu.findItem(R.id.removeAllPounce).setEnabled(true);
        }
        
        return true;
    }
    
    
    
    /**
     * (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu argMenu, View argView, ContextMenu.ContextMenuInfo argMenuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.buddypouncelist_context_menu, argMenu);
    }
    
    /**
     * (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only removePounce is handled, but every item is reported as consumed by returning true.
        if(item.getItemId() == R.id.removePounce) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The row's tag is the BuddyPounceValue the adapter attached; it must be stored before
            // showDialog because the dialog title and delete both read it.
            selectedbuddyPounceValue = (BuddyPounceValue)info.targetView.getTag();
            // A string resource id is used as the dialog id; the same id is passed to
            // removeDialog.
            showDialog(R.string.DIALOG_REMOVE_POUNCE);
        }
        return true;
    }


    /**
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.removeAllPounce) {
            showDialog(R.string.DIALOG_REMOVE_ALL_POUNCE);
        }
        return true;
    }
    
    
    @Override
    protected Dialog onCreateDialog(int argId) {
        switch(argId) {
        case R.string.DIALOG_REMOVE_POUNCE:
            // With no selected row there is nothing to name or delete, so no dialog is returned.
            if(selectedbuddyPounceValue == null) {
                currentAlertDialog = null;
                break;
            }
            // The title formats the selected contact's jid into remove_pounce_title.
            currentAlertDialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.question)
            .setTitle(getString(R.string.remove_pounce_title, selectedbuddyPounceValue.contactjid))
            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface argDialog, int argWhich) {
                    //Delete the selected buddy pounce
                    Uri rowUri = ContentUris.withAppendedId(DataProvider.BuddyPounce.CONTENT_URI, selectedbuddyPounceValue.rowId);
                    // Deletes one pounce row by appending its id, for example rowId 7 gives
                    // CONTENT_URI followed by /7.
                    getContentResolver().delete(rowUri, null, null);
                    getContentResolver().notifyChange(rowUri, null);
                    
                    ContentValues values = new ContentValues();
                    // Resets buddypounce to 0 on the roster rows for this pounce's account and
                    // contact.
                    values.put("buddypounce", 0);
                    
                    // The account value is matched against the roster's userid column.
                    String where = "userid=? AND contactjid=?";
                    String[] whereArgs = new String[] { selectedbuddyPounceValue.account, selectedbuddyPounceValue.contactjid };
                    
                    getContentResolver().update(DataProvider.Roster.CONTENT_URI, values, where, whereArgs);
                    getContentResolver().notifyChange(DataProvider.Roster.CONTENT_URI, null);
                    
                    // removeDialog instead of dismiss, because Android otherwise reuses the first
                    // built dialog for this id and would keep showing the old contact in the
                    // title.
                    removeDialog(R.string.DIALOG_REMOVE_POUNCE);
                    // Cleared only after the dialog is removed, since the handler reads it up to
                    // this point.
                    selectedbuddyPounceValue = null;
                }
            })
            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    removeDialog(R.string.DIALOG_REMOVE_POUNCE);
                    selectedbuddyPounceValue = null;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Back-key cancel takes the same cleanup path as the no button.
                public void onCancel(DialogInterface dialog) {
                    removeDialog(R.string.DIALOG_REMOVE_POUNCE);
                    selectedbuddyPounceValue = null;
                }
            })
            .create();
            break;
            
        case R.string.DIALOG_REMOVE_ALL_POUNCE:
            currentAlertDialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.question)
            .setTitle(getString(R.string.clear_pouncelist))
            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface argDialog, int argWhich) {
                    //Delete all buddy pounces
                    getContentResolver().delete(DataProvider.BuddyPounce.CONTENT_URI, null, null);
                    getContentResolver().notifyChange(DataProvider.BuddyPounce.CONTENT_URI, null);
                    
                    ContentValues values = new ContentValues();
                    values.put("buddypounce", 0);      
                    // No where clause, so the flag is reset on every roster row.
                    getContentResolver().update(DataProvider.Roster.CONTENT_URI, values, null, null);
                    getContentResolver().notifyChange(DataProvider.Roster.CONTENT_URI, null);
                    
                    removeDialog(R.string.DIALOG_REMOVE_ALL_POUNCE);
                }
            })
            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    removeDialog(R.string.DIALOG_REMOVE_ALL_POUNCE);
                }
            })
            .create();
            break;
        // Unknown ids produce no dialog.
        default:
           currentAlertDialog = null; 
        }
        
        return currentAlertDialog;
    }
    
    
    
}
