/*
 * Runs one file transfer on its own thread. It prepares a Looper so code on this thread can use a
 * Handler, creates a MunduFileTransfer for the file and calls getFileDownLoadURL. On any throwable
 * it clears the sending-file notification, then on the UI thread hides the progress view, logs the
 * error and shows a toast. A StringIndexOutOfBoundsException gets the connection-failure text, and
 * every other throwable gets the not-enough-memory text.
 */
package com.raltelin.androidim.freelite.util;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.ui.MunduFileTransfer;

import java.io.File;

public class FileTransferThread extends Thread {
	
	
	File file;
	Activity activity;
	
	private View progressbar;
	public FileTransferThread(File file, Activity activity, View progressbar) {

		this.file = file;
		this.activity = activity;
		this.progressbar = progressbar;
	}

	@Override
	public void run() {
		try{
			Looper.prepare();

			MunduFileTransfer fileTransfer = new MunduFileTransfer(activity,file);
		
			fileTransfer.getFileDownLoadURL();
			
		} catch(final Throwable e){
			MunduIMNotificationManager.clearNotifySendingFile();
			
			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					
					progressbar.setVisibility(View.INVISIBLE);
					Log.e("FileBrowserListView-run()", "File Transfer Exception "+e);
					LogWriter.info((new StringBuilder("File Transfer Exception ")).append(e).toString());	
					if(e instanceof StringIndexOutOfBoundsException){
						Toast.makeText(activity, activity.getString(R.string.file_transfer_connection_failure), Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(activity, activity.getString(R.string.file_transfer_not_enough_memory), Toast.LENGTH_LONG).show();
					}
				}
				
			});
		}
	}
}
