// Stand-in for the AMap SDK's Polyline: a line held by its AMap (AMap.getPolylines()).
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final AMap map;
	private List<LatLng> points;
	private final int color;

	public Polyline(AMap map, PolylineOptions options) {
		this.map = map;
		points = new ArrayList<LatLng>(options.getPoints());
		color = options.color;
	}

	/** A copy: changing it changes the line only through setPoints. */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public void remove() {
		map.getPolylines().remove(this);
	}
}
