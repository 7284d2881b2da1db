package com.obretor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Environment;
import android.os.Looper;

import com.obretor.push.PushService;
import com.obretor.push.RichPushService;
import com.obretor.pushsdk.PushSdkApiImpl;
import com.obretor.util.PushUtil;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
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
import org.robolectric.shadows.ShadowNetworkInfo;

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

    protected void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED
                    : DetailedState.DISCONNECTED, type, 0, true, connected ? State.CONNECTED : State.DISCONNECTED));
        }
    }

    protected void fireAlarm(String action) {
        try {
            shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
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
        while (true) {
            try {
                return shadowOf(app).getBroadcastIntents().stream()
                        .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
            } catch (ConcurrentModificationException e) {
                // the worker thread sent one meanwhile: read again
            }
        }
    }

    /** The RESULT broadcasts for one command, oldest first. */
    protected List<Intent> results(String command) {
        return broadcasts("com.obretor.action.RESULT").stream()
                .filter(i -> command.equals(i.getStringExtra("com.obretor.COMMAND"))).collect(Collectors.toList());
    }

    /** The texts of the MESSAGE broadcasts, oldest first. */
    protected List<String> messages() {
        return broadcasts("com.obretor.action.MESSAGE").stream()
                .map(i -> i.getStringExtra("com.obretor.MESSAGE")).collect(Collectors.toList());
    }

    /** The decoded commands of the BROADCAST intents sent so far. */
    protected List<String> broadcastCommands() {
        return broadcasts("com.obretor.action.BROADCAST").stream()
                .map(i -> PushUtil.aesDecryptBase64(PushUtil.getPluginPackageKey(), i.getStringExtra("com.obretor.PAYLOAD")))
                .collect(Collectors.toList());
    }

    protected static List<Short> tags(int... values) {
        List<Short> list = new ArrayList<>();
        for (int value : values) {
            list.add((short) value);
        }
        return list;
    }
}
