// Stand-in for Google Play services' LocationClient (device location): connect() reports the client connected
// and requestLocationUpdates keeps the request and listener, but there is no GPS or network to locate with, so
// no fix is delivered by itself.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	private boolean connected;
	private LocationRequest request;
	private LocationListener listener;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		this.connectionCallbacks = connectionCallbacks;
	}

	public void connect() {
		connected = true;
		connectionCallbacks.onConnected(null);
	}

	/** As the real client, a disconnect asked for by the app does not call onDisconnected. */
	public void disconnect() {
		connected = false;
		request = null;
		listener = null;
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		this.request = request;
		this.listener = listener;
	}

	public boolean isConnected() {
		return connected;
	}

	/** As the real client, refused unless connected. */
	public void removeLocationUpdates(LocationListener listener) {
		if (!connected) {
			throw new IllegalStateException("not connected");
		}
		if (this.listener == listener) {
			request = null;
			this.listener = null;
		}
	}
}
