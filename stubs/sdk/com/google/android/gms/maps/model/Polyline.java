// Stand-in for Google Play services' maps Polyline: a line held by its GoogleMap (GoogleMap.getPolylines()).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final GoogleMap map;
	private List<LatLng> points;
	private final int color;

	public Polyline(GoogleMap map, PolylineOptions options) {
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
