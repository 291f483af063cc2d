// Stand-in for Google Play services' maps MapsInitializer: the stand-in maps need nothing loaded, so there is
// nothing to initialize.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	public static void initialize(Context context) {
	}
}
