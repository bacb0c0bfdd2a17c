/*
 * Appends timestamped lines to a log file on external storage through one background thread. info
 * passes the text to the shared instance. When logging is enabled, logInfo adds a date prefix,
 * queues the line and notifies the thread. run drains the queue into the file, flushes, and waits
 * on the thread object until the next notify. Logging stays off until setLogEnabled(true) is
 * called.
 */
package com.raltelin.androidim.freelite.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogWriter implements Runnable {

	private SimpleDateFormat dateFormat;
	private Date date;
	private FileWriter fileWriter;
	private final boolean logDebug = true;
	private ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue();
	private Thread thread;
	private String dirPath = "/sdcard/mundumsgr",
			fileName = "munduim.txt";
	/**
	 * Created at class load, so the file is opened and the thread started even if logging is never
	 * enabled.
	 */
	static LogWriter logWriter = new LogWriter();
	private static boolean isLogEnabled = false;
	
	public static void setLogEnabled(boolean argLogEnabled) {
		isLogEnabled = argLogEnabled;
	}
    
	
	private LogWriter(){
		dateFormat = new SimpleDateFormat(
				  "dd-MM-yy HH:mm:ss:SSS "
				);
		try {
			File file = new File(dirPath);
			if(!file.exists())
				file.mkdir();
			file = new File(dirPath  + File.separator + fileName);
			// Opened in append mode, so earlier log lines are kept across runs.
			fileWriter = new FileWriter(file, true);
		} catch (FileNotFoundException e) {
			Log.d("LogWriter-LogWriter()", "FileNotFoundException : "+e);
		} catch (IOException e) {
			Log.d("LogWriter-LogWriter()", "IOException : "+e);
		}
		
		thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void run() {
		try {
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
				try {
					fileWriter.flush();
				} catch (IOException e) {
				}
				// Checking for an empty queue and waiting under the monitor that logInfo uses for
				// notify keeps a notify from falling between the check and the wait.
				synchronized (thread) {
					if (queue.isEmpty())
						thread.wait();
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
			}
		}
		fileWriter = null;
	}
	
	
	public static void info(String arglog) {
		logWriter.logInfo(arglog);
	}
	
	private void logInfo(String arglog){
		
		if (isLogEnabled) {
			// When the shared instance has no open writer, a new instance with its own file and
			// thread replaces it for later calls.
			if(fileWriter == null){
				logWriter = new LogWriter();
			}
			String dateTime;
			// SimpleDateFormat is not thread-safe, so formatting is serialized on it. The
			// pattern's trailing space separates the timestamp from the text.
			synchronized (dateFormat) {
				date = new Date();
				dateTime = dateFormat.format(date);
			}
			StringBuilder writeStr = new StringBuilder();
			writeStr.append(dateTime);
			writeStr.append(arglog);
			writeStr.append("\n");
			queue.add(writeStr.toString());

			synchronized (thread) {
				thread.notify();
			}
		}
	}
	
	
}
