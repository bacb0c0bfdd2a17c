/*
 * Adapter for the file browser list: it reads one directory's children once, at construction, with
 * all folders first and then files, each group in the order listFiles returns. Each row shows the
 * entry's path relative to that directory, with a folder or file icon, and is tagged with its File
 * so FileBrowserListView's click handler can tell which entry was chosen.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserListViewAdapter extends BaseAdapter {

	private ArrayList<File> directoryEntries = new ArrayList<File>();
	/**
	 * Stays at the root if the given path is not a directory, and then the list is empty.
	 */
	private File currentDirectory = new File("/");
	private Activity context;
	private int layout;
	private LayoutInflater inflater;

	public FileBrowserListViewAdapter(Activity argContext, int argLayout,
			File argDirectory) {
		// browseTo does not touch context or inflater, so running it before they are set is
		// harmless.
		browseTo(argDirectory);
		context = argContext;
		layout = argLayout;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return directoryEntries.size();
	}

	@Override
	public Object getItem(int argPosition) {
		return directoryEntries.get(argPosition);
	}

	@Override
	public long getItemId(int argPosition) {
		return argPosition;
	}

	@Override
	public View getView(int argPosition, View argConvertView,
			final ViewGroup argParent) {
		View v = null;
		if (argConvertView == null) {
			v = inflater.inflate(layout, argParent, false);
		} else {
			v = (View) argConvertView;
		}
		File file = directoryEntries.get(argPosition);
		TextView textView = (TextView) v.findViewById(R.id.filename);
		ImageView imgView = (ImageView) v.findViewById(R.id.icon);
		// For directory "/sdcard", the child "/sdcard/Music" shows as "/Music". For the root,
		// whose path length is 1, "/etc" shows as "etc".
		int currentPathStringLenght = currentDirectory.getAbsolutePath()
				.length();
		textView.setText(file.getAbsolutePath().substring(
				currentPathStringLenght));
		if (!file.isDirectory()) {
			imgView.setImageResource(R.drawable.file);
		} else {
			imgView.setImageResource(R.drawable.folder);
		}
		v.setTag(file);
		return v;
	}

	private void fill(File[] files) {
		directoryEntries.clear();
		// listFiles returns null when the directory cannot be read, which leaves an empty list.
		if (files != null) {
			ArrayList<File> tmpDirEntries = new ArrayList<File>();
			ArrayList<File> tmpFileEntries = new ArrayList<File>();
			for (File file : files) {
				if (file.isDirectory()) {
					tmpDirEntries.add(file);
				} else {
					tmpFileEntries.add(file);
				}
			}
			directoryEntries.addAll(tmpDirEntries);
			directoryEntries.addAll(tmpFileEntries);
		}
	}

	private void browseTo(File aDirectory) {
		if (aDirectory.isDirectory()) {
			this.currentDirectory = aDirectory;
			fill(aDirectory.listFiles());
		}
	}
}
