/*
 * A full-screen layout for browsing files, built from the file_browser view whose list is a
 * FileBrowserListView. Its home button clears the breadcrumb row back to the home button alone,
 * resets the static FileBrowserListView.currentDirectory to the root and gives the list a new
 * adapter for it. Because that directory is static, a new dialog reopens wherever the last browse
 * stopped, so the constructor rebuilds the breadcrumb for it.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.raltelin.androidim.freelite.R;

import java.io.File;

public class FileBrowserDialog extends LinearLayout {

	private Context context;
	private LayoutInflater inflater;

	public FileBrowserDialog(final Context argContext, AttributeSet argAttrs) {
		super(argContext, argAttrs);
		context = argContext;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View inflate = inflater.inflate(R.layout.file_browser,
				null);
		addView(inflate);
		final FileBrowserListView fileList = (FileBrowserListView) inflate
				.findViewById(R.id.filelist);
		final Button btnHome = (Button) inflate.findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View argV) {
				LinearLayout navigationPanel = (LinearLayout) inflate
						.findViewById(R.id.navigation);
				// Clearing and re-adding the same button leaves the home button as the only
				// breadcrumb, matching a list that shows the root.
				navigationPanel.removeAllViews();
				navigationPanel.addView(btnHome);
				// Writing the shared static field makes later list instances start from the root
				// as well.
				FileBrowserListView.currentDirectory = new File("/");
				// The cast requires an Activity context, or the click throws ClassCastException.
				FileBrowserListViewAdapter adapter = new FileBrowserListViewAdapter(
						(Activity) context,
						R.layout.file_browser_row,
						FileBrowserListView.currentDirectory);
				fileList.setAdapter(adapter);
			}
		});

		// The breadcrumb row reflects the remembered static directory, not only the root the list
		// was built with.
		if (FileBrowserListView.currentDirectory != null)
			fileList.refreshNavigationPanel(FileBrowserListView.currentDirectory);
	}

	@Override
	protected void onMeasure(int argWidthMeasureSpec, int argHeightMeasureSpec) {
		super.onMeasure(argWidthMeasureSpec, argHeightMeasureSpec);
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The parent's measure specs are ignored, so the view always claims the whole display size
		// in pixels.
		this.setMeasuredDimension((int) (display.getWidth()),
				(int) (display.getHeight()));
	}
}
