/*
 * A list of one directory's entries that is also the navigation logic of the file browser. Tapping
 * a folder, a breadcrumb button or the back button leads to refreshNavigationPanel, which stores
 * the directory in the static currentDirectory, installs a fresh FileBrowserListViewAdapter and
 * rebuilds the breadcrumb row in the sibling navigation layout. checkNavigationPanelLayout then
 * fits that row to the screen width. Tapping a file dismisses the browser dialog, shows a progress
 * bar and hands the file to a FileTransferThread.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.util.FileTransferThread;
import com.raltelin.androidim.freelite.util.Log;

import java.io.File;

public class FileBrowserListView extends ListView implements AdapterView.OnItemClickListener {

	/**
	 * Counts folders opened from the list, and the back button lowers it but never below zero.
	 */
	private int mStepsBack;
	Activity context;
	/**
	 * Static, so the last directory is shared by all instances and by FileBrowserDialog, and
	 * outlives each dialog.
	 */
	protected static File currentDirectory = new File("/");
	LinearLayout navigationPanel;
	private View progressbar;

	/**
	 * Each breadcrumb button carries its target File as its tag, and a click opens that directory.
	 */
	class ButtonBrowseListener implements OnClickListener {

		@Override
		public void onClick(View argView) {
			File file = (File) argView.getTag();
			refreshNavigationPanel(file);
		}

	}

	@SuppressWarnings("deprecation")
	public FileBrowserListView(Context argContext, AttributeSet argAttrs) {
		super(argContext, argAttrs);
		// Requires an Activity, since dismissDialog, findViewById and getWindowManager are called
		// on it later.
		context = (Activity) argContext;
		// Falls back to the root if the remembered directory has been removed since the last
		// browse.
		if (!currentDirectory.exists())
			currentDirectory = new File("/");
		FileBrowserListViewAdapter adapter = new FileBrowserListViewAdapter(
				context, R.layout.file_browser_row,
				currentDirectory);
		setAdapter(adapter);
		setOnItemClickListener(this);
	}

	@SuppressWarnings("deprecation")
	protected void refreshNavigationPanel(File argFile) {
		currentDirectory = argFile;
		// Requires the parent to be a LinearLayout that contains the navigation row.
		navigationPanel = (LinearLayout) ((LinearLayout) getParent())
				.findViewById(R.id.navigation);
		Button btnHome = (Button) navigationPanel.findViewById(R.id.btn_home);
		navigationPanel.removeAllViews();
		// A button created here has no id, so findViewById cannot find it next time and it is
		// created again on every refresh.
		if (btnHome == null) {
			btnHome = new Button(context);
			btnHome.setText(context.getString(R.string.home_file_transfer));
			btnHome.setTag(new File("/"));
			btnHome.setOnClickListener(new ButtonBrowseListener());
			navigationPanel.addView(btnHome);
		} else {
			navigationPanel.addView(btnHome);
		}
		FileBrowserListViewAdapter adapter = new FileBrowserListViewAdapter(
				context, R.layout.file_browser_row,
				argFile);
		setAdapter(adapter);
		// For "/sdcard/Music" the split gives "", "sdcard" and "Music", and starting at 1 skips
		// the empty first part. tmpPath becomes "//sdcard" and then "//sdcard/Music", which File
		// reduces to single slashes. For the root no buttons are added.
		String[] path = (argFile.getAbsolutePath()).split("[/]");
		String tmpPath = "/";
		for (int i = 1; i < path.length; i++) {
			tmpPath = tmpPath + "/" + path[i];
			Button btn = new Button(context);
			btn.setOnClickListener(new ButtonBrowseListener());
			btn.setText(path[i]);
			btn.setTag(new File(tmpPath));
			navigationPanel.addView(btn);
		}
		checkNavigationPanelLayout();
	}

	private void checkNavigationPanelLayout() {
		// The whole spec is UNSPECIFIED with size 0, so each child reports its natural width
		// without limit.
		int spec = MeasureSpec.UNSPECIFIED;
		navigationPanel.measure(spec, spec);
		int requiredwidth = navigationPanel.getMeasuredWidth();
		int width = context.getWindowManager().getDefaultDisplay().getWidth();
		// Example: display 480, crumbs 600 and back button 60 give 660. The back button goes in at
		// index 0, so index 1 (the home button, then the shallowest crumbs) is removed,
		// subtracting each width, until the row fits.
		if (requiredwidth > width) {
			int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
			ImageButton ib = new ImageButton(context);
			ib.setImageResource(R.drawable.back);
			ib.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
			ib.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					upOneLevel();
				}
			});
			navigationPanel.addView(ib, 0);
			ib.measure(spec, spec);
			requiredwidth += ib.getMeasuredWidth();
			// Stopping at two children always keeps the back button and the deepest crumb, even if
			// they still overflow.
			while (requiredwidth > width && navigationPanel.getChildCount() > 2) {
				View view = navigationPanel.getChildAt(1);
				requiredwidth -= view.getMeasuredWidth();
				navigationPanel.removeViewAt(1);
			}
		}
	}

	private void upOneLevel() {
		if (mStepsBack > 0) {
			mStepsBack--;
		}
		// At the root getParent is null, so the back button does nothing there.
		if (currentDirectory.getParent() != null) {
			refreshNavigationPanel(currentDirectory.getParentFile());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onItemClick(AdapterView<?> argParent, View argView,
			int argPosition, long argId) {
		// The adapter's getView tags each row with its File.
		File file = (File) argView.getTag();
		Log.d("FileBrowserListView-onItemClick()", "file : "
				+ file.getAbsolutePath());
		if (file.isDirectory()) {
			currentDirectory = file;
			mStepsBack++;
			refreshNavigationPanel(file);
		} else {
			context.dismissDialog(R.string.DIALOG_SEND_FILE_BY_BROWSER);
			if(progressbar == null) {
				try{
					// The first inflate replaces the stub, so a later lookup returns null, inflate
					// throws, and the catch finds the already inflated layout by its id.
					ViewStub viewStub = (ViewStub) context.findViewById(R.id.progressbar_layout);
					progressbar = viewStub.inflate();
				} catch(NullPointerException npe) {
					/*Progressbar already inflated*/
					progressbar = context.findViewById(R.id.progressbar_inflated);
				}
			}
			progressbar.setVisibility(View.VISIBLE);
			final TextView filenameText = (TextView) context.findViewById(R.id.filename);
			filenameText.setText(context.getString(R.string.sending_file,file.getName()));
			// A failed notification is only logged, and the transfer still starts.
			try {
				MunduIMNotificationManager.notifySendingFile();
			} catch (NotificationManagerInitException e) {
				e.printStackTrace();
			}
			// The thread gets the progress bar view.
			FileTransferThread fileTransferThread = new FileTransferThread(file, context, progressbar);
			fileTransferThread.start();
		}
	}
}
