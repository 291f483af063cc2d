// Stand-in for Google Play services' maps Projection: converts between MapView pixels and LatLng for a camera,
// on the Web Mercator plane (the world 256 dp wide at zoom 0, twice as wide for each zoom level).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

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

	public Point toScreenLocation(LatLng latLng) {
		double size = worldSize(camera.zoom);
		return new Point((int) Math.round((x(latLng) - x(camera.target)) * size + width / 2.0),
				(int) Math.round((y(latLng) - y(camera.target)) * size + height / 2.0));
	}

	/** What the MapView shows. */
	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
	}

	public LatLng fromScreenLocation(Point point) {
		double size = worldSize(camera.zoom);
		double x = x(camera.target) + (point.x - width / 2.0) / size;
		double y = y(camera.target) + (point.y - height / 2.0) / size;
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
