// Stand-in for the AMap SDK's CameraUpdate: a camera move made by CameraUpdateFactory, applied by AMap.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

	static final float MIN_ZOOM = 3;
	static final float MAX_ZOOM = 20;

	/** The new target, or null to keep the camera's. */
	private final LatLng target;
	/** The new zoom, or NaN to change the camera's by zoomBy. */
	private final float zoom;
	private final float zoomBy;

	CameraUpdate(LatLng target, float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	CameraPosition apply(CameraPosition camera) {
		float newZoom = Float.isNaN(zoom) ? camera.zoom + zoomBy : zoom;
		return new CameraPosition(target != null ? target : camera.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom)));
	}
}
