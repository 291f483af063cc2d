// Stand-in for the AMap location SDK's AMapLocationClientOption: how an AMapLocationClient is asked to locate.
package com.amap.api.location;

public class AMapLocationClientOption {

	public enum AMapLocationMode {
		Hight_Accuracy
	}

	/**
	 * This stub's AMapLocationClient stores the option but never reads it. None of these settings
	 * change anything here, unlike the SDK, where they control locating.
	 */
	private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
	private long interval;
	private boolean needAddress;
	private boolean wifiScan;
	private long httpTimeOut;
	private boolean locationCacheEnable;

	public void setLocationMode(AMapLocationMode mode) {
		locationMode = mode;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setWifiScan(boolean wifiScan) {
		this.wifiScan = wifiScan;
	}

	public void setHttpTimeOut(long httpTimeOut) {
		this.httpTimeOut = httpTimeOut;
	}

	public void setLocationCacheEnable(boolean enable) {
		locationCacheEnable = enable;
	}
}
