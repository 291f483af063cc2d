// Stand-in for the AMap location SDK's AMapLocation: a device fix (an android.location.Location).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(String provider) {
		super(provider);
	}
}
