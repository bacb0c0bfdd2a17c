/*
 * Wraps android.util.Log: the two-argument d, w and i print only while MunduAnalytics.isDevMode is
 * set, while both e overloads and the three-argument d always print.
 */
package com.raltelin.androidim.freelite.util;

public class Log {
	
	public static void d(String tag,String msg){
		if(com.raltelin.androidim.freelite.util.MunduAnalytics.isDevMode)
			android.util.Log.d(tag, msg);
	}
	
	public static void w(String tag,String msg){
		if(com.raltelin.androidim.freelite.util.MunduAnalytics.isDevMode)
			android.util.Log.w(tag, msg);
	}
	
	public static void i(String tag,String msg){
		if(com.raltelin.androidim.freelite.util.MunduAnalytics.isDevMode)
			android.util.Log.i(tag, msg);
	}
	
	public static void e(String tag,String msg){
		android.util.Log.e(tag, msg);
	}
	
	public static void e(String tag,String msg,Throwable tr){
		android.util.Log.e(tag, msg,tr);
	}
	
	public static void d(String tag,String msg,Throwable tr){
		android.util.Log.d(tag, msg,tr);
	}

}
