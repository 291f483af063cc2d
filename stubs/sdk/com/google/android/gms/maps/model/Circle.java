// Stand-in for Google Play services' maps Circle: a circle (radius in metres) held by its GoogleMap
// (GoogleMap.getCircles()).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {

	private final GoogleMap map;
	private LatLng center;
	private double radius;

	public Circle(GoogleMap map, CircleOptions options) {
		this.map = map;
		center = options.center;
		radius = options.radius;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void remove() {
		map.getCircles().remove(this);
	}
}
