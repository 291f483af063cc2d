// Stand-in for the AMap SDK's BitmapDescriptor: the image of a marker, held as its drawable resource id (0 for
// the map's default marker).
package com.amap.api.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
