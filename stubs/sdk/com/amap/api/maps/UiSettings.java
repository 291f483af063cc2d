// Stand-in for the AMap SDK's UiSettings: keeps which on-map controls are asked for (none are drawn here).
package com.amap.api.maps;

public class UiSettings {

	private boolean zoomControlsEnabled = true;
	private boolean scaleControlsEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		scaleControlsEnabled = enabled;
	}
}
