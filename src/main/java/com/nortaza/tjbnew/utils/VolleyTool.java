package com.nortaza.tjbnew.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.nortaza.tjbnew.app.TjbApp;

/**
 * Holds the app's Volley queue (TjbApp.requestQueue) and releases it when the app ends.
 */
public class VolleyTool {

	private static VolleyTool instance;

	public static synchronized VolleyTool getInstance(Context context) {
		if (instance == null) {
			instance = new VolleyTool();
		}
		return instance;
	}

	public void release() {
		RequestQueue queue = TjbApp.requestQueue;
		if (queue != null) {
			queue.stop();
		}
	}
}
