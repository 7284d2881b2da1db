package com.obretor.push;

import android.location.Location;

import com.obretor.net.LocationCallback;
import com.obretor.net.PushNetwork;
import com.obretor.util.PushUtil;

/**
 * Asks for one location fix (the server's login reply requested it) and gives it to the stat plugin.
 */
public class LocationTask implements Runnable {
    private final PushServiceImpl impl;
    private final String data;

    public LocationTask(PushServiceImpl impl, String data) {
        this.impl = impl;
        this.data = data;
    }

    @Override
    public void run() {
        PushUtil.log("obretor_push_service", "location requested: " + data);
        PushNetwork.startLocating(impl.service, new LocationCallback() {
            @Override
            public void onLocation(Location location) {
                if (location != null) {
                    PushUtil.setGpsLocation(impl.service, location.getLongitude(), location.getLatitude());
                }
            }
        });
    }
}
