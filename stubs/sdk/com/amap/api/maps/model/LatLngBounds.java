// Stand-in for the AMap SDK's LatLngBounds: the box between a south-west and a north-east corner.
package com.amap.api.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** Longitudes wrap: a box whose west edge lies east of its east edge spans the 180th meridian. */
	public boolean contains(LatLng point) {
		boolean inLat = southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
		boolean inLng = southwest.longitude <= northeast.longitude
				? southwest.longitude <= point.longitude && point.longitude <= northeast.longitude
				: southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
		return inLat && inLng;
	}
}
