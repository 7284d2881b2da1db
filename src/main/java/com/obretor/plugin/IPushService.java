package com.obretor.plugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push service's logic, driven by the Android Service that hosts it.
 */
public interface IPushService {
    void init(Service service);

    void onCreate();

    void onDestroy();

    int onStartCommand(Intent intent, int flags, int startId);

    IBinder onBind(Intent intent);
}
