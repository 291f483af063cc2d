// Stand-in for the AMap SDK's Projection: converts between MapView pixels and LatLng for a camera, on the Web
// Mercator plane (the world 256 dp wide at zoom 0, twice as wide for each zoom level).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class Projection {

	private final CameraPosition camera;
	private final int width, height;
	private final float density;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.density = density;
	}

	public LatLng fromScreenLocation(Point point) {
		return at(camera.target, camera.zoom, point.x - width / 2.0, point.y - height / 2.0);
	}

	public Point toScreenLocation(LatLng latLng) {
		double size = worldSize(camera.zoom);
		return new Point((int) Math.round((x(latLng) - x(camera.target)) * size + width / 2.0),
				(int) Math.round((y(latLng) - y(camera.target)) * size + height / 2.0));
	}

	/** What the MapView shows when the camera is on center at zoom. */
	public LatLngBounds getMapBounds(LatLng center, float zoom) {
		return new LatLngBounds(at(center, zoom, -width / 2.0, height / 2.0), at(center, zoom, width / 2.0, -height / 2.0));
	}

	/** The point dx, dy pixels from center at zoom. */
	private LatLng at(LatLng center, float zoom, double dx, double dy) {
		double size = worldSize(zoom);
		double x = x(center) + dx / size;
		double y = y(center) + dy / size;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	private double worldSize(float zoom) {
		return 256 * density * Math.pow(2, zoom);
	}

	/** Mercator x, 0..1 from west to east. */
	private static double x(LatLng p) {
		return (p.longitude + 180) / 360;
	}

	/** Mercator y, 0..1 from north to south. */
	private static double y(LatLng p) {
		double sin = Math.sin(Math.toRadians(p.latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
