package com.obretor.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push service Android starts; the work is done by PushServiceImpl.
 */
public class PushService extends Service {
    private PushServiceImpl impl;

    @Override
    public void onCreate() {
        super.onCreate();
        impl = new PushServiceImpl();
        impl.init(this);
        impl.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return impl.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return impl.onBind(intent);
    }

    @Override
    public void onDestroy() {
        impl.onDestroy();
        super.onDestroy();
    }
}
