package com.obretor.net;

import android.location.Location;

/**
 * Called with the first location fix (PushNetwork.startLocating).
 */
public interface LocationCallback {
	void onLocation(Location location);
}
