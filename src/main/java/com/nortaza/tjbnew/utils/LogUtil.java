/*
 * Wraps android.util.Log behind one switch. isLogOn is private, starts false, and only the
 * constructor writes it, also to false, so these methods never log anything.
 */
package com.nortaza.tjbnew.utils;

import android.util.Log;

public class LogUtil {
	private static boolean isLogOn = false;
	
	public LogUtil(){
		isLogOn = false;
	}
	
	public static void log(String TAG, String msg){
		if (isLogOn) {
			Log.i(TAG, msg);
		}
	}
	
	public static void logV(String TAG, String msg){
		if (isLogOn) {
			Log.v(TAG, msg);
		}
	}
	
	public static void logD(String TAG, String msg){
		if (isLogOn) {
			Log.d(TAG, msg);
		}
	}
	
	public static void logW(String TAG, String msg){
		if (isLogOn) {
			Log.w(TAG, msg);
		}
	}
	
	public static void logE(String TAG, String msg){
		if (isLogOn) {
			Log.e(TAG, msg);
		}
	}
}
