package com.obretor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.obretor.push.PushService;
import com.obretor.push.RichPushService;
import com.obretor.pushsdk.PushSdkApiImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import pushserver.PushServer;

/**
 * What a host app does with the push SDK, run against the stand-in push server. Robolectric plays Android:
 * pump() hands the services the SDK starts to them and delivers the broadcasts it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final int APP_ID = 1001;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<PushService> service;
    private int startId;

    @Test
    public void run() throws Exception {
        System.out.println("1. start the push server, mount storage, listen for the SDK's broadcasts");
        PushServer server = PushServer.start();
        server.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"com.obretor.action.RESULT", "com.obretor.action.MESSAGE",
                "com.obretor.action.notification.CLICK", "android.intent.action.BADGE_COUNT_UPDATE"}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                StringBuilder extras = new StringBuilder();
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        extras.append("\n      ").append(key).append(" = ").append(intent.getExtras().get(key));
                    }
                }
                System.out.println("   host got " + intent.getAction() + extras);
            }
        }, filter, Context.RECEIVER_EXPORTED);

        System.out.println("2. register app " + APP_ID + " and let the worker log in");
        PushSdkApiImpl api = new PushSdkApiImpl();
        api.register(app, APP_ID, "key1001", "secret1001");
        pump(() -> true);
        fireAlarm("com.obretor.action.CONTROL"); // the 60 s watchdog: the worker starts on it, as on a device
        pump(server::loggedIn);
        System.out.println("   server saw the login: " + server.loggedIn() + ", isAppRegistered: " + api.isAppRegistered(app));

        System.out.println("3. tags, alias, badge, listTags, isSuspended");
        api.addTags(app, Arrays.asList((short) 1, (short) 2));
        api.bindAlias(app, "alice");
        api.setBadgeNum(app, 3);
        api.incrBadge(app, 2);
        pump(() -> server.tagsOf(APP_ID).containsAll(Arrays.asList((short) 1, (short) 2))
                && "alice".equals(server.aliasOf(APP_ID)));
        System.out.println("   server: tags of " + APP_ID + " = " + server.tagsOf(APP_ID) + ", alias = " + server.aliasOf(APP_ID));
        int results = count("com.obretor.action.RESULT");
        api.listTags(app);    // answered by RESULT broadcasts
        api.isSuspended(app);
        pump(() -> count("com.obretor.action.RESULT") >= results + 2);

        System.out.println("4. the server pushes: to the app, to tag 2, to alias alice, and a notification");
        int before = count("com.obretor.action.MESSAGE");
        int sent = server.pushToApp(APP_ID, 0, "{\"text\":\"hello app\"}");
        sent += server.pushToTag(APP_ID, (short) 2, 0, "{\"text\":\"hello tag 2\"}");
        sent += server.pushToAlias(APP_ID, "alice", 0, "{\"text\":\"hello alice\"}");
        pump(() -> count("com.obretor.action.MESSAGE") >= before + 3);
        System.out.println("   " + sent + " messages sent, " + (count("com.obretor.action.MESSAGE") - before)
                + " MESSAGE broadcasts received");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server.pushToApp(APP_ID, 1, "{\"type\":\"push\",\"defaultTitle\":\"Hello\",\"title\":\"Hello\"}");
        pump(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        for (Notification n : posted) {
            System.out.println("   notification: title = " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text = " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", ticker = " + n.tickerText);
        }

        System.out.println("5. the user taps the notification");
        if (posted.isEmpty()) {
            System.out.println("   no notification to tap");
        } else {
            int clicksBefore = count("com.obretor.action.notification.CLICK");
            posted.get(0).contentIntent.send();
            pump(() -> count("com.obretor.action.notification.CLICK") > clicksBefore && !server.clicks().isEmpty());
            System.out.println("   server recorded clicks: " + server.clicks());
        }

        System.out.println("6. stop the service");
        service.destroy();
        pump(() -> !server.loggedIn());
        System.out.println("   server still has a logged-in connection: " + server.loggedIn());
    }

    /** Plays Android until done() holds or the time is up: broadcasts delivered, started services run. */
    private void pump(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (name.equals(RichPushService.class.getName())) {
                    Robolectric.buildService(RichPushService.class, intent).create().startCommand(0, 1);
                } else if (service == null) {
                    service = Robolectric.buildService(PushService.class, intent).create().startCommand(0, ++startId);
                } else {
                    service.withIntent(intent).startCommand(0, ++startId);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        System.out.println("   (gave up waiting after 10 s)");
    }

    /** Fires the alarm the SDK set for this action, as AlarmManager would when it is due. */
    private void fireAlarm(String action) throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = shadowOf(alarms).getScheduledAlarms().stream()
                .map(a -> a.operation)
                .filter(op -> op != null && action.equals(shadowOf(op).getSavedIntent().getAction()))
                .findFirst().orElseThrow(() -> new AssertionError("no alarm " + action));
        alarm.send();
        pump(() -> true);
    }

    private int count(String action) {
        return (int) received.stream().filter(i -> action.equals(i.getAction())).count();
    }
}
