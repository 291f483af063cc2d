package com.nortaza.tjbnew.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers: the language setting, the running-service check and list validation.
 */
public class AppUtil {

	/**
	 * Stores the system language as the setting LOCALE_LANGUAGE: "CN" for Chinese, else "EN".
	 */
	public static void initLocal(Context context) {
		ConfigTools.getSharedPreferences(context);
		Locale locale = context.getResources().getConfiguration().locale;
		String language = "zh".equals(locale.getLanguage()) ? "CN" : "EN";
		Constants.LOCALE_LANGUAGE = language;
		ConfigTools.setConfigValue("LOCALE_LANGUAGE", language);
	}

	/**
	 * Whether a service of the given class name is running in this app.
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (info.service.getClassName().equals(className)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isValidate(List<?> list) {
		return list != null && list.size() > 0;
	}
}
