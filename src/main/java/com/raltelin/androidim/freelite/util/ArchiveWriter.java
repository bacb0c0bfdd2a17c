/*
 * Exports stored chat messages as plain text files under an archive folder on external storage,
 * one file per day of a conversation. exportArchive reads a viewLevel extra from the intent. Level
 * 0 queries one row per day for each conversation row and passes them to levelTwo, level 1 runs
 * levelTwo on the given cursor, and level 2 writes the given cursor directly. For each day,
 * levelTwo queries that day's messages and hands them to a fresh ArchiveWriter, so every file gets
 * its own writer thread. writeArchive builds the path, opens the file and starts the drain thread,
 * then queues formatted lines and signals the end through the thread object's monitor.
 */
package com.raltelin.androidim.freelite.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;

import com.raltelin.androidim.freelite.db.DataProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ArchiveWriter implements Runnable{
	private FileWriter fileWriter;
	/**
	 * Lines formatted by writeArchive wait here until the drain thread polls them. The lock-free
	 * queue lets add and poll run on different threads without a lock.
	 */
	private ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue();
	private Thread thread;
	/**
	 * Set by writeArchive after the last line is queued and reset by createFile before each thread
	 * start. It is read and written under the thread's monitor, so the drain thread sees it
	 * together with the notify.
	 */
	private volatile boolean finished;
	private ContentResolver contentResolver;
	Intent intent;
	/**
	 * Every path built here starts at this root, and isInsideRoot compares against its canonical
	 * form.
	 */
	private String DIRPATHROOT = Environment.getExternalStorageDirectory() + "/mundumsgr/archive";
	/**
	 * Relative to DIRPATHROOT. setExportFileName builds it up as service, then user, then buddy,
	 * and createFile appends it to the root.
	 */
	private String dirPath = "";
	private String fileName = "";
	
	
	/**
	 * Creates the root, service and user folders when absent, but leaves the buddy folder to
	 * createFile. For example, service name "svc", user "me", buddy "you" and day "D" give dirPath
	 * "svc/me/you" and fileName "D.txt".
	 */
	public void setExportFileName(int argService, String argBuddyName, String argUsername, String argDay)
	{
		String service = ResourceUtils.getServicename(argService);
		
		dirPath = "";
		fileName = argDay+".txt";
		
		//
		// start from root.
		//
		File file = new File(DIRPATHROOT);
		// mkdirs also creates missing parents of the root. The deeper levels use mkdir because
		// each parent has just been ensured.
		if(!file.exists()){
			Log.d("ArchiveWriter-setExportFileName()", "DIRPATHROOT DID NOT EXIST!! CREATING..");
			file.mkdirs();
		}
		dirPath = service;
		
		file = new File(DIRPATHROOT + File.separator + dirPath);
		if(!file.exists()){
			Log.d("ArchiveWriter-setExportFileName()", "SERVICE ROOT DID NOT EXIST!! CREATING..");
			file.mkdir();
		}

		dirPath += File.separator + argUsername;
		file = new File(DIRPATHROOT + File.separator + dirPath);
		// The user folder is created only when its canonical path lies below the root, so a name
		// with ".." segments makes no folder elsewhere.
		if(!file.exists() && isInsideRoot(file)){
			Log.d("ArchiveWriter-setExportFileName()", "USERNAME ROOT DID NOT EXIST!! CREATING..");
			file.mkdir();
		}
		
		dirPath += File.separator + argBuddyName;
		Log.d("ArchiveWriter-setExportFileName()", "dirPath : "+dirPath);
		Log.d("ArchiveWriter-setExportFileName()", "fileName : "+fileName);
	}
	
	/**
	 * Must run after setExportFileName. It opens the day file with append set to false, so an
	 * existing file for that day is replaced. Path or open failures are only logged, and the
	 * thread is started either way.
	 */
	private void createFile()
	{
		try {
			String currentDirPath = DIRPATHROOT + File.separator +dirPath;
			File file = new File(currentDirPath);
			Log.d("ArchiveWriter-createFile()", "file  : "+file);
			if(!isInsideRoot(file)){
				throw new IOException("path outside archive folder : "+file);
			}
			if(!file.exists()){
				Log.d("ArchiveWriter-createFile()", "BUDDY ROOT DID NOT EXIST!! CREATING..");
				file.mkdir();
			}
			
			file = new File(currentDirPath + File.separator + fileName);
			Log.d("ArchiveWriter-createFile()", "file  : "+file);
			if(!isInsideRoot(file)){
				throw new IOException("path outside archive folder : "+file);
			}
			fileWriter = new FileWriter(file, false);
		} catch (FileNotFoundException e) {
			Log.d("ArchiveWriter-createFile()", "FileNotFoundException : "+e);
		} catch (IOException e) {
			Log.d("ArchiveWriter-createFile()", "IOException : "+e);
		}
		
		// Cleared before the thread starts, so the new thread waits for lines instead of leaving
		// on a value left over from an earlier export.
		finished = false;
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void run() {
		try {
			// Leaves once the queue is drained and marked finished, or through an exception; then
			// fileWriter is closed and cleared.
			while (true) {
				String log = queue.poll();
				while (log != null) {
				    fileWriter.write(log);
				    log = queue.poll();
				}
				
				//
				// bringing this thread to the waiting state when there are no
				// message on the list
				//
				fileWriter.flush();
				// The emptiness check and the wait share the monitor that writeArchive holds while
				// setting finished and notifying. A notify therefore cannot fall between the check
				// and the wait and be lost.
				synchronized (thread) {
					if (queue.isEmpty()) {
						// Leaves only when the queue is empty as well as finished, so every line
						// queued before finished was set has been written.
						if (finished) break;
						thread.wait();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fileWriter != null) {
			try {
				fileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fileWriter = null;
	}
	
	
	/**
	 * private method which writes the chat archive.
	 * @param cursor
	 * @param day
	 */
	private void writeArchive(Cursor cursor,String day)
	{
		// The path comes from the first row only. Later rows go into the same file whatever their
		// user or contact.
		cursor.moveToFirst();
		Log.d("ArchiveWriter-writeArchive()", "FileWriter : "+fileWriter);
		
		setExportFileName(cursor.getInt(cursor.getColumnIndex("userservice")), cursor.getString(cursor.getColumnIndexOrThrow("contactjid")), cursor.getString(cursor.getColumnIndexOrThrow("userid")),day);
		createFile();
		
		// A do-while, because moveToFirst has already placed the cursor on the first row.
		do
		{
			StringBuilder writeStr = new StringBuilder();
			int isByUser =  cursor.getInt(cursor.getColumnIndex("isbyuser"));
			
			String time = cursor.getString(cursor.getColumnIndex("time"));
			// The time column is split on spaces and the second part kept, so "X 10:15:00" yields
			// "10:15:00".
			String[] timeArray = time.split(" ");
			String timeStamp = timeArray[1];
			
			Log.d("ArchiveWriter-writeArchive()", "timeStamp : "+timeStamp);
			
			String msgBody = cursor.getString(cursor.getColumnIndex("messagebody"));
			String username = cursor.getString(cursor.getColumnIndex("userid"));
			
			// With isbyuser equal to 0 the line is attributed to the contact, otherwise to the
			// user. A resulting line reads "10:15:00 - me - hi" followed by a newline.
			if(isByUser == 0)
			{
				username = cursor.getString(cursor.getColumnIndex("contactjid"));
			}
			
			writeStr.append(timeStamp);
			writeStr.append(" - ");
			writeStr.append(username);
			writeStr.append(" - ");
			writeStr.append(msgBody);
			writeStr.append("\n");
			
			queue.add(writeStr.toString());
		}while(cursor.moveToNext());
		
		// Marks the queue finished and wakes the drain thread once every line of this cursor is queued.
		synchronized (thread) {
			finished = true;
			thread.notify();
		}
	}
	
	/**
	 * method which help in figuring out the view level of message export
	 * @param cursor
	 * @param intent
	 * @param contentResolver
	 */
	public void exportArchive(Cursor cursor,Intent intent,ContentResolver contentResolver)
	{
		// Kept for levelTwo, which runs its per-day queries through this resolver.
		this.contentResolver = contentResolver;
		this.intent = intent;
		
		final Bundle bundle = intent.getExtras();
		int viewLevel = bundle.getInt("viewLevel");
		
		// Rewinding to before the first row lets the moveToNext loops below visit row 0.
		cursor.moveToPosition(-1);
		
		switch (viewLevel) {
		case 0:
			Log.d("ArchiveWriter-export()", "full export");
			
			while(cursor.moveToNext()){
				
				String userid = cursor.getString(cursor.getColumnIndexOrThrow("userid"));
				String contactjid = cursor.getString(cursor.getColumnIndexOrThrow("contactjid"));
				int userservice = cursor.getInt(cursor.getColumnIndexOrThrow("userservice"));
				
				// Grouping by the day of time returns one row per calendar day of the
				// conversation. levelTwo then turns each of those rows into one file.
				String query = "select * from message where userid='"+escapeSql(userid)+"' and contactjid='"+escapeSql(contactjid)+"' and userservice="+userservice+" group by strftime( '%d/%m/%Y', time)";
				
				// The whole SQL statement goes to DataProvider.CUSTOMQUERY as the selection
				// argument.
				Cursor queryCursor = contentResolver.query(DataProvider.CUSTOMQUERY, null, query, null, null);
				levelTwo(queryCursor);
				queryCursor.close();
			}
			
			break;
		case 1:
			Log.d("ArchiveWriter-export()", "contact level export");
			
			this.levelTwo(cursor);
			break;
			
		case 2:
			//chat level.
			Log.d("ArchiveWriter-export()", "chat level export");
			// The day extra becomes the file name, because this cursor carries no separate day
			// value.
			writeArchive(cursor,intent.getExtras().getString("day"));
			break;

		default:
			Log.d("ArchiveWriter-export()", "error");
			break;
		}
	}
	
	/**
	 * For each row, takes the date part of time, queries every message of that conversation on
	 * that date and writes them through a new ArchiveWriter. This instance's own thread and file
	 * are not used.
	 */
	private void levelTwo(Cursor cursor)
	{
		cursor.moveToPosition(-1);
		
		while(cursor.moveToNext()){
			
			String userid = cursor.getString(cursor.getColumnIndexOrThrow("userid"));
			String contactjid = cursor.getString(cursor.getColumnIndexOrThrow("contactjid"));
			int userservice = cursor.getInt(cursor.getColumnIndexOrThrow("userservice"));
			
			String day = cursor.getString(cursor.getColumnIndex("time"));
			String[] daySplit = day.split(" ");
			// Keeps the text before the first space, so "A B" gives "A". It matches only when that
			// text has the '%Y-%m-%d' form that strftime produces in the query.
			day = daySplit[0].trim();
			
			Log.d("ArchiveWriter-levelTwo()", "day : "+day);
			
			String query = "select * from message where userid='"+escapeSql(userid)+"' and contactjid='"+escapeSql(contactjid)+"' and userservice="+userservice+" and "+ "strftime( '%Y-%m-%d',time)" + " = '" + day + "'";
			
			Cursor queryCursor = contentResolver.query(DataProvider.CUSTOMQUERY, null, query, null, null);
			new ArchiveWriter().writeArchive(queryCursor,day);
			queryCursor.close();
		}
	}
	
	/**
	 * doubles single quotes so the value can sit inside a quoted SQL literal
	 */
	private static String escapeSql(String value)
	{
		// String.valueOf turns null into the text "null". A quote is doubled, so "it's" becomes
		// "it''s".
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * tells whether the given file lies below the archive root folder
	 */
	private boolean isInsideRoot(File file)
	{
		// Canonical paths resolve ".." and links before the comparison. Appending the separator
		// means neither the root itself nor a sibling such as "archive2" counts as inside. If
		// resolving fails, the result is false.
		try {
			String root = new File(DIRPATHROOT).getCanonicalPath();
			return file.getCanonicalPath().startsWith(root + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
