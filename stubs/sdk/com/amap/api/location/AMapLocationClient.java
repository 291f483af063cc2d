// Stand-in for the AMap location SDK's AMapLocationClient (device location): keeps its listener, options and
// whether it is started, but has no GPS or network to locate with, so it delivers no fix by itself.
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {

	private AMapLocationListener listener;
	private AMapLocationClientOption option;
	private boolean started;

	public AMapLocationClient(Context context) {
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		started = true;
	}

	public void stopLocation() {
		started = false;
	}

	public void onDestroy() {
		started = false;
		listener = null;
	}
}
