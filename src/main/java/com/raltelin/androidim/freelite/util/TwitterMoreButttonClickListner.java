package com.raltelin.androidim.freelite.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.NetworkBroadcastReceiver;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.db.MunduIMContentProvider;

/**
 * OnClickListener implementation for "More" buttons.
 *
 */
public class TwitterMoreButttonClickListner implements View.OnClickListener{

    /**
     * Reference to context in which this onClick is called.
     */
    Context context;

    /**
     * Indicates the user's selection: latest tweets, my tweets, following, followers, favorites, etc.
     * based on which the appropriate page no. is to be incrmented and for which the corresponding timeline 
     * request is to be initiated.
     */
    int optionSelected;

    /**
     * Constructor.
     *
     * @param argContext The Android Context within which this onClick is called.
     * @param argOptionSelected The option selected by the user, i.e. latest tweets, my tweets, following, followers,
     * favorites, etc.
     */
    public TwitterMoreButttonClickListner(Context argContext,int argOptionSelected) {
        this.context = argContext;
        this.optionSelected = argOptionSelected;
    }

    /**
     * String holding user id.
     */
    String userId;
    
    /**
     * Implementation of onClick method for all TwitterMoreButton instances.
     * Request for next page of the corresponding timeline is issued through
     * the IMService based on the option user selected, etc.
     */
    @Override
    public void onClick(View v) {

        // The view's tag must be the account's row ID stored as an Integer, because the cast
        // unboxes it; a null tag or another type throws before anything else runs.
        int rowID = (Integer)v.getTag();
        // This toast is shown before the network check, so an offline click shows both this
        // message and the unavailable message.
        Toast.makeText(context, R.string.wait_message, Toast.LENGTH_LONG).show();

        //If network is down we return alerting the user, else we proceed to get the needed page no.
        if(!NetworkBroadcastReceiver.isNetworkAvailable) {

            Toast.makeText(context, context.getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
            // Returning here leaves the page maps, the button state and the account row untouched,
            // so the same page is asked for again once the network is back.
            return;
        
        } else {

            // Page 1 counts as already shown, so an account with no stored entry asks for page 2.
            // For example, the first click requests page 2 and stores 2, and the next click reads
            // 2 and requests and stores 3.
            int pageNum = 1;

            // Options 5 and any other value outside these cases request nothing and leave every
            // page map unchanged. The button is still disabled and the account row is still
            // updated below.
            switch (optionSelected) {
           
            //Getting the next set of latest tweets
            case 0:

                //User selected to see page no.= pageNum + 1.
                if(MunduIMContentProvider.latestTweetPageNumMap.containsKey(rowID)){
                    pageNum = MunduIMContentProvider.latestTweetPageNumMap.get(rowID);
                    // Removing and then putting afterwards means the map ends up holding the last
                    // page requested for this account. If the request call throws in between, the
                    // entry stays removed and the next click starts again at page 2.
                    MunduIMContentProvider.latestTweetPageNumMap.remove(rowID);//removing pairing so that it can be reset later on
                }

                Log.d("MoreButtonClickListener-onClick()","Getting Latest Tweets of page no.= " + (pageNum + 1) + "  for Account with rowID: "+rowID);
                IMServiceConnection.getIMService().getNextSetOfLatestTweets(rowID,pageNum + 1);

                MunduIMContentProvider.latestTweetPageNumMap.put(rowID,pageNum + 1);
                break;

            case 1:

                //User selected to see page no.= pageNum + 1.
                if(MunduIMContentProvider.myTweetsPageNumMap.containsKey(rowID)){
                    pageNum = MunduIMContentProvider.myTweetsPageNumMap.get(rowID);
                    MunduIMContentProvider.myTweetsPageNumMap.remove(rowID);//removing pairing so that it can be reset later on
                }

                Log.d("MoreButtonClickListener-onClick()","Getting My Tweets of page no.= " + (pageNum + 1) +
                                                          "  for Account with rowID: "+rowID);
                IMServiceConnection.getIMService().getNextSetOfMyTweets(rowID,pageNum + 1);

                MunduIMContentProvider.myTweetsPageNumMap.put(rowID,pageNum + 1);
                break;

            case 2:
                //User selected to see page no.= pageNum + 1.
                if(MunduIMContentProvider.followingPageNumMap.containsKey(rowID)){
                    pageNum = MunduIMContentProvider.followingPageNumMap.get(rowID);
                    MunduIMContentProvider.followingPageNumMap.remove(rowID);//removing pairing so that it can be reset later on
                }

                Log.d("MoreButtonClickListener-onClick()","Getting Following of page no.= " + (pageNum + 1) +
                                                          "  for Account with rowID: "+rowID);

                //No further following are fetched; only the user is informed.
                Toast.makeText(context, R.string.no_more_following, Toast.LENGTH_LONG).show();

                // No request is made for following, yet the counter still advances. Repeated
                // clicks therefore keep raising the stored page number.
                MunduIMContentProvider.followingPageNumMap.put(rowID,pageNum + 1);
                break;

            case 3:
                //User selected to see page no.= pageNum + 1.
                if(MunduIMContentProvider.followersPageNumMap.containsKey(rowID)){
                    pageNum = MunduIMContentProvider.followersPageNumMap.get(rowID);
                    MunduIMContentProvider.followersPageNumMap.remove(rowID);//removing pairing so that it can be reset later on
                }
                Log.d("MoreButtonClickListener-onClick()","Getting Follower of page no.= " + (pageNum + 1) +
                                                          "  for Account with rowID: "+rowID);

                //No further followers are fetched; only the user is informed.
                Toast.makeText(context, R.string.no_more_followers, Toast.LENGTH_LONG).show();

                // As with following, the follower page number advances even though nothing is
                // fetched.
                MunduIMContentProvider.followersPageNumMap.put(rowID,pageNum + 1);
                break;

            case 4:
                //User selected to see page no.= pageNum + 1.
                if(MunduIMContentProvider.mentionsPageNumMap.containsKey(rowID)){
                    pageNum = MunduIMContentProvider.mentionsPageNumMap.get(rowID);
                    MunduIMContentProvider.mentionsPageNumMap.remove(rowID);//removing pairing so that it can be reset later on
                }
                Log.d("MoreButtonClickListener-onClick()","Getting Mentions of page no.= " + (pageNum + 1) +
                                                          "  for Account with rowID: "+rowID);
                IMServiceConnection.getIMService().getNextSetOfMentions(rowID,pageNum + 1);

                MunduIMContentProvider.mentionsPageNumMap.put(rowID,pageNum + 1);
                break;

            case 6:
                //User selected to see page no.= pageNum + 1.
                if(MunduIMContentProvider.favoritesTweetsPageNumMap.containsKey(rowID)){
                    pageNum = MunduIMContentProvider.favoritesTweetsPageNumMap.get(rowID);
                    MunduIMContentProvider.favoritesTweetsPageNumMap.remove(rowID);//removing pairing so that it can be reset later on
                }

                Log.d("MoreButtonClickListener-onClick()","Getting Favorites of page no.= " + (pageNum + 1) +
                                                          "  for Account with rowID: "+rowID);
                IMServiceConnection.getIMService().getNextSetOfFavoriteTweets(rowID,pageNum + 1);

                MunduIMContentProvider.favoritesTweetsPageNumMap.put(rowID,pageNum + 1);
                break;

            case 7:
                //User selected to see page no.= pageNum + 1.
                if(MunduIMContentProvider.directMsgInboxPageNumMap.containsKey(rowID)){
                    pageNum = MunduIMContentProvider.directMsgInboxPageNumMap.get(rowID);
                    MunduIMContentProvider.directMsgInboxPageNumMap.remove(rowID);//removing pairing so that it can be reset later on
                }

                Log.d("MoreButtonClickListener-onClick()","Getting Direct Msg Inbox of page no.= " + (pageNum + 1) +
                                                          "  for Account with rowID: "+rowID);
                IMServiceConnection.getIMService().getNextSetOfDirectMessages(rowID, pageNum + 1);

                MunduIMContentProvider.directMsgInboxPageNumMap.put(rowID,pageNum + 1);
                break;

            case 8:
                //User selected to see page no.= pageNum + 1.
                if(MunduIMContentProvider.directMsgSentPageNumMap.containsKey(rowID)){
                    pageNum = MunduIMContentProvider.directMsgSentPageNumMap.get(rowID);
                    MunduIMContentProvider.directMsgSentPageNumMap.remove(rowID);//removing pairing so that it can be reset later on
                }

                Log.d("MoreButtonClickListener-onClick()","Getting Direct Msg Sent of page no.= " + (pageNum + 1) +
                                                          "  for Account with rowID: "+rowID);
                IMServiceConnection.getIMService().getNextSetOfSentDirectMessages(rowID,pageNum + 1);

                MunduIMContentProvider.directMsgSentPageNumMap.put(rowID,pageNum + 1);
                break;
            }

            //Disable the more button while the next page is requested.
            Log.d("MoreButtonClickListener-onClick()","DISABLING MORE BUTTON");

            // rowID was read from this same tag, so the button is disabled unless its tag changed
            // during the click. Nothing in this listener enables it again.
            if(rowID == (Integer)((View)v).getTag())
                ((View)v).setEnabled(false);

            //Update the account's presence code and notify observers of the change.
            ContentValues values = new ContentValues();
            values.put("presencecode",(byte)2);

            // The URI points at this account's row only, so the update touches just that account.
            Uri iconUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, rowID);
            context.getContentResolver().update(iconUri,values,null,null);
            // Notifying after the update lets observers of this account URI query again and see
            // the new presence code.
            context.getContentResolver().notifyChange(iconUri,null);
        }
    }
}
