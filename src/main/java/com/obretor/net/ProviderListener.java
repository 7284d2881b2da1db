package com.obretor.net;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.obretor.util.PushUtil;

import java.util.List;

/**
 * Waits for the first location fix; when the provider in use is disabled, asks the next one.
 */
public class ProviderListener implements LocationListener {
	private final LocationCallback callback;
	private final LocationManager locationManager;
	private final List<String> providers;
	private boolean located = false;

	public ProviderListener(LocationCallback callback, LocationManager locationManager, List<String> providers) {
		this.callback = callback;
		this.locationManager = locationManager;
		this.providers = providers;
	}

	@Override
	public void onLocationChanged(Location location) {
		synchronized (this) {
			if (located) {
				return;
			}
			located = true;
		}
		try {
			locationManager.removeUpdates(this);
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
		if (callback != null) {
			callback.onLocation(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		PushUtil.log("LocationUtil", "provider disabled: " + provider);
		try {
			locationManager.removeUpdates(this);
			if (providers == null) {
				return;
			}
			providers.remove(provider);
			if (!providers.isEmpty()) {
				PushNetwork.requestLocation(providers.get(0), locationManager, this, callback);
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	// abstract before Android 10, so kept for older devices
	@SuppressWarnings("deprecation")
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
