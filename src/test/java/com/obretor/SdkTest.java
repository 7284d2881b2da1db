package com.obretor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.obretor.push.PushService;
import com.obretor.push.RichPushService;
import com.obretor.pushsdk.PushSdkApiImpl;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import pushserver.PushServer;

/** Runs the SDK as Android would: started services and sent broadcasts are handed on, the stub server answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected static final int APP_ID = 1001;
    protected Application app;
    protected PushServer server;
    protected ServiceController<PushService> service;
    protected final PushSdkApiImpl api = new PushSdkApiImpl();
    private int startId;

    @Before
    public void startSdk() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = PushServer.start();
        server.reset();
    }

    @After
    public void stopSdk() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Registers the app and brings the worker up through the watchdog alarm, as on a device. */
    protected void registerApp() {
        api.register(app, APP_ID, "key1001", "secret1001");
        deliver();
        fireAlarm("com.obretor.action.CONTROL");
        await(() -> server.loggedIn());
    }

    /** Hands every started service intent to its service and delivers pending broadcasts. */
    protected void deliver() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(RichPushService.class.getName())) {
                Robolectric.buildService(RichPushService.class, intent).create().startCommand(0, 1);
            } else if (service == null) {
                service = Robolectric.buildService(PushService.class, intent).create().startCommand(0, ++startId);
            } else {
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    protected void fireAlarm(String action) {
        try {
            shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE))
                .getScheduledAlarms().stream()
                .filter(a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .findFirst().orElseThrow(() -> new AssertionError("no alarm " + action))
                .operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        deliver();
    }

    /** Waits for the worker thread, handing on what it starts meanwhile. */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliver();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        deliver();
    }

    protected List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }
}
