// Stand-in for the AMap SDK's Circle: a circle (radius in metres) held by its AMap (AMap.getCircles()).
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;

public final class Circle {

	private final AMap map;
	private LatLng center;
	private double radius;

	public Circle(AMap map, CircleOptions options) {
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

	/** Whether the point lies within radius metres (great-circle) of the center. */
	public boolean contains(LatLng point) {
		return AMapUtils.calculateLineDistance(center, point) <= radius;
	}

	public void remove() {
		map.getCircles().remove(this);
	}
}
