/*
 * Keeps one process-wide SharedPreferences file in a static field and wraps typed reads and writes
 * to it. getSharedPreferences(Context) must run before the rest: the first call with a non-null
 * context opens the file, and later calls return the cached instance and ignore their context.
 * Each setter writes one key with a synchronous commit, and each getter returns the stored value
 * or the caller's default. Until the file is open, both kinds catch the NullPointerException, log
 * it, and then either write nothing or return the default.
 */
package com.nortaza.tjbnew.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**  
 * @fileName ConfigTools.java  
 * 
 */
public class ConfigTools {
	public static final String TAG = ConfigTools.class.getSimpleName();
	private static Context mContext;
	private static SharedPreferences sd;

	public static SharedPreferences getSharedPreferences(Context context)
	{
		// There is no cached file and no context to open one, so the call fails at once instead of
		// returning null.
		if (sd == null && context == null) {
			throw new NullPointerException();
		} else if (sd == null && context != null) {
			mContext = context;
			sd = context.getSharedPreferences("tjb_share_preference", Context.MODE_PRIVATE);
		}
		return sd;
	}
	
	/**
	 * Returns null until the Context overload has opened the file.
	 */
	public static SharedPreferences getSharedPreferences()
	{
		return sd;
	}
	
	/**
	 * commit writes the change before returning, so a read right after this call sees the new
	 * value.
	 */
	public static void setConfigValue(String ConfigName, String ConfigValue) {
		try {
			SharedPreferences.Editor preference = sd.edit();
			preference.putString(ConfigName, ConfigValue);
			preference.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}
	
	/**
	 * A null Boolean is unboxed by putBoolean and throws NullPointerException as well, so it lands
	 * in the same catch and nothing is written; the Float and Long overloads behave the same way.
	 */
	public static void setConfigValue(String ConfigName, Boolean ConfigValue) {
		try {
			SharedPreferences.Editor preference = sd.edit();
			preference.putBoolean(ConfigName, ConfigValue);
			preference.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}
	
	public static void setConfigValue(String ConfigName, Float ConfigValue) {
		try {
			SharedPreferences.Editor preference = sd.edit();
			preference.putFloat(ConfigName, ConfigValue);
			preference.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}
	
	public static void setConfigValue(String ConfigName, int ConfigValue) {
		try {
			SharedPreferences.Editor preference = sd.edit();
			preference.putInt(ConfigName, ConfigValue);
			preference.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}
	
	public static void setConfigValue(String ConfigName, Long ConfigValue) {
		try {
			SharedPreferences.Editor preference = sd.edit();
			preference.putLong(ConfigName, ConfigValue);
			preference.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}
	
	/**
	 * Removes every key in the file in a single commit.
	 */
	public static void setConfigValueClear() {
		try {
			SharedPreferences.Editor preference = sd.edit();
			preference.clear();
			preference.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}

	public static String getConfigValue(String ConfigName,
			String defaultConfigValue) {
		String temp = defaultConfigValue;
		try {
			temp = sd.getString(ConfigName, defaultConfigValue);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
		return temp;
	}
	
	/**
	 * A missing key returns the default. A null default is unboxed inside getBoolean and throws,
	 * and the catch then returns that null.
	 */
	public static Boolean getConfigValue(String ConfigName,
			Boolean defaultConfigValue) {
		Boolean temp = defaultConfigValue;
		try {
			temp = sd.getBoolean(ConfigName, defaultConfigValue);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
		return temp;
	}
	
	public static Float getConfigValue(String ConfigName,
			Float defaultConfigValue) {
		Float temp = defaultConfigValue;
		try {
			temp = sd.getFloat(ConfigName, defaultConfigValue);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
		return temp;
	}
	
	public static int getConfigValue(String ConfigName,
			int defaultConfigValue) {
		int temp = defaultConfigValue;
		try {
			temp = sd.getInt(ConfigName, defaultConfigValue);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
		return temp;
	}
	
	public static Long getConfigValue(String ConfigName,
			Long defaultConfigValue) {
		Long temp = defaultConfigValue;
		try {
			temp = sd.getLong(ConfigName, defaultConfigValue);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
		return temp;
	}
}
