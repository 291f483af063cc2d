// Stand-in for the AMap SDK's Marker: a point held by its AMap, with the snippet its info window shows.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {

	private final AMap map;
	private final String id;
	private LatLng position;
	private String snippet;

	public Marker(AMap map, String id, MarkerOptions options) {
		this.map = map;
		this.id = id;
		position = options.position;
		snippet = options.snippet;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void remove() {
		map.removeMarker(this);
	}
}
