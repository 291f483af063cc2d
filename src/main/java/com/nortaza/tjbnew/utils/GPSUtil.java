package com.nortaza.tjbnew.utils;

import java.util.List;

/**
 * Coordinate helpers: WGS-84 (GPS) to and from GCJ-02 (the offset datum of Chinese maps), the
 * turn angle of a track and the geographic centre of a set of points.
 */
public class GPSUtil {

	private static final double PI = Math.PI;
	private static final double A = 6378245.0; // Krasovsky 1940 semi-major axis
	private static final double EE = 0.00669342162296594323; // its eccentricity squared

	/** WGS-84 to GCJ-02; points outside China stay as they are. Returns {lat, lng}. */
	public static double[] gps84_To_Gcj02(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new double[] { lat, lon };
		}
		double[] d = delta(lat, lon);
		return new double[] { lat + d[0], lon + d[1] };
	}

	/** GCJ-02 to WGS-84 (one-step inverse, error under a metre or two). Returns {lat, lng}. */
	public static double[] gcj02_To_Gps84(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new double[] { lat, lon };
		}
		double[] d = delta(lat, lon);
		return new double[] { lat - d[0], lon - d[1] };
	}

	private static double[] delta(double lat, double lon) {
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
		return new double[] { dLat, dLon };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
		return ret;
	}

	private static boolean outOfChina(double lat, double lon) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	/** Change of heading, in degrees 0..180, between the legs p1-p2 and p2-p3 (0 = straight on). */
	public static double getDegress(com.amap.api.maps.model.LatLng p1, com.amap.api.maps.model.LatLng p2,
			com.amap.api.maps.model.LatLng p3) {
		return turn(p1.latitude, p1.longitude, p2.latitude, p2.longitude, p3.latitude, p3.longitude);
	}

	public static double getDegress(com.google.android.gms.maps.model.LatLng p1,
			com.google.android.gms.maps.model.LatLng p2, com.google.android.gms.maps.model.LatLng p3) {
		return turn(p1.latitude, p1.longitude, p2.latitude, p2.longitude, p3.latitude, p3.longitude);
	}

	private static double turn(double lat1, double lng1, double lat2, double lng2, double lat3, double lng3) {
		double diff = Math.abs(bearing(lat2, lng2, lat3, lng3) - bearing(lat1, lng1, lat2, lng2));
		return diff > 180 ? 360 - diff : diff;
	}

	/** Initial bearing from the first point to the second, degrees 0..360. */
	private static double bearing(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1), radLat2 = Math.toRadians(lat2), dLng = Math.toRadians(lng2 - lng1);
		double y = Math.sin(dLng) * Math.cos(radLat2);
		double x = Math.cos(radLat1) * Math.sin(radLat2) - Math.sin(radLat1) * Math.cos(radLat2) * Math.cos(dLng);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** Geographic centre of the points (mean of their unit vectors on the sphere). */
	public static com.amap.api.maps.model.LatLng GetCenterPointFromListOfCoordinates(
			List<com.amap.api.maps.model.LatLng> list) {
		double[][] points = new double[list.size()][];
		for (int i = 0; i < points.length; i++) {
			points[i] = new double[] { list.get(i).latitude, list.get(i).longitude };
		}
		double[] c = center(points);
		return new com.amap.api.maps.model.LatLng(c[0], c[1]);
	}

	/** The same for Google points; the centre comes back as an AMap LatLng. */
	public static com.amap.api.maps.model.LatLng GetCenterPointFromListOfCoordinatesGoogle(
			List<com.google.android.gms.maps.model.LatLng> list) {
		double[][] points = new double[list.size()][];
		for (int i = 0; i < points.length; i++) {
			points[i] = new double[] { list.get(i).latitude, list.get(i).longitude };
		}
		double[] c = center(points);
		return new com.amap.api.maps.model.LatLng(c[0], c[1]);
	}

	private static double[] center(double[][] points) {
		double x = 0, y = 0, z = 0;
		for (double[] p : points) {
			double lat = Math.toRadians(p[0]), lng = Math.toRadians(p[1]);
			x += Math.cos(lat) * Math.cos(lng);
			y += Math.cos(lat) * Math.sin(lng);
			z += Math.sin(lat);
		}
		double lng = Math.atan2(y, x);
		double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
		return new double[] { Math.toDegrees(lat), Math.toDegrees(lng) };
	}
}
