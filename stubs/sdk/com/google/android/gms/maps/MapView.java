// Stand-in for Google Play services' maps MapView (a renderer): a plain View that layouts hold. It owns one
// GoogleMap, keeps the camera across onSaveInstanceState/onCreate, shows the info window the map asks for as a
// child view, and turns a tap on it into the map's marker or map click.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

	private static final String CAMERA = "com.google.android.gms.maps.MapView.camera";
	private final GoogleMap map;
	private View infoWindow;
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new GoogleMap(this);
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA)) {
			double[] camera = savedInstanceState.getDoubleArray(CAMERA);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2]));
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = map.getCameraPosition();
		outState.putDoubleArray(CAMERA, new double[] { camera.target.latitude, camera.target.longitude, camera.zoom });
	}

	// Nothing is drawn in the background here, so these have nothing to start or release.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	/** Shows the window (or none), replacing the one shown before. */
	void showInfoWindow(View window) {
		if (infoWindow != null) {
			removeView(infoWindow);
		}
		infoWindow = window;
		if (window != null) {
			if (window.getParent() != null) {
				((ViewGroup) window.getParent()).removeView(window);
			}
			addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				map.onTap(event.getX(), event.getY());
			}
		}
		return true;
	}
}
