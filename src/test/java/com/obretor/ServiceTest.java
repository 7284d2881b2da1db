package com.obretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.obretor.config.PushConfig;
import com.obretor.push.AppRecord;
import com.obretor.push.AppRegistry;
import com.obretor.push.CommandSender;
import com.obretor.push.ControlCommand;
import com.obretor.push.PushService;
import com.obretor.push.request.PushWorker;
import com.obretor.stat.api.StatInternalApi;
import com.obretor.util.PushUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

/** The push service as Android runs it: start, pushes, clicks, control and service commands. */
public class ServiceTest extends SdkTest {

    @Test
    public void startTakesTheLockSetsTheWatchdogRegistersAndLogsIn() {
        registerApp();
        assertTrue(server.requests().get(0).startsWith("register"));
        ServiceController<PushService> second = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
    }

    @Test
    public void withoutNetworkNoWorkerStarts() {
        setNetwork(false);
        api.register(app, APP_ID, "key1001", "secret1001");
        deliver();
        fireAlarm("com.obretor.action.CONTROL");
        assertFalse(PushWorker.isRunning());
    }

    @Test
    public void onPauseStopsTheWorkerOfflineAndOnResumeStartsItAgain() {
        registerApp();
        api.onPause(app);
        deliver();
        assertTrue(PushWorker.isRunning());
        setNetwork(false);
        api.onPause(app);
        deliver();
        assertFalse(PushWorker.isRunning());
        setNetwork(true);
        api.onResume(app);
        deliver();
        await(() -> logins() == 2);
    }

    @Test
    public void pushesBecomeMessagesNotificationsAndRichPushes() {
        registerApp();
        server.pushToApp(APP_ID, 0, "{\"text\":\"hello\"}");
        await(() -> messages().contains("{\"text\":\"hello\"}"));
        server.pushToApp(APP_ID, 1, "{\"type\":\"push\",\"defaultTitle\":\"Plain\"}");
        await(() -> notifications().size() == 1);
        server.pushToApp(APP_ID, 1, "{\"type\":\"popup\",\"defaultTitle\":\"Rich\"}");
        await(() -> notifications().size() == 2);
        server.pushToApp(APP_ID, 1, "{\"type\":\"url\",\"defaultTitle\":\"Link\",\"landingUrl\":\"http://example.org/\"}");
        await(() -> notifications().size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("Plain", "Rich", "Link")),
                notifications().stream().map(n -> n.tickerText.toString()).collect(Collectors.toSet()));
        try (Cursor rows = app.getContentResolver().query(PushUtil.getRichpushUri(app), null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        long now = System.currentTimeMillis() / 1000;
        server.pushToApp(APP_ID, 1, "{\"type\":\"popup\",\"defaultTitle\":\"Expired\",\"effectiveTime\":" + (now - 60) + "}");
        server.pushToApp(APP_ID, 1, "{\"type\":\"popup\",\"defaultTitle\":\"Later\",\"effectiveTime\":" + (now + 3600) + "}");
        await(() -> notifications().size() >= 4);
        assertEquals(new HashSet<>(Arrays.asList("Plain", "Rich", "Link", "Later")),
                notifications().stream().map(n -> n.tickerText.toString()).collect(Collectors.toSet()));
    }

    @Test
    public void aClickedNotificationTellsTheAppAndTheServer() throws Exception {
        registerApp();
        server.pushToApp(APP_ID, 1, "{\"type\":\"push\",\"defaultTitle\":\"Click me\"}");
        await(() -> notifications().size() == 1);
        notifications().get(0).contentIntent.send();
        deliver();
        await(() -> !server.clicks().isEmpty());
        assertEquals(1, broadcasts("com.obretor.action.notification.CLICK").size());
        assertTrue(server.clicks().get(0).contains("\"appId\":1001"));

        server.pushToApp(APP_ID, 1, "{\"type\":\"url\",\"defaultTitle\":\"Open\",\"landingUrl\":\"http://example.org/\"}");
        await(() -> notifications().size() == 2);
        notifications().stream().filter(n -> "Open".equals(n.tickerText.toString())).findFirst().get().contentIntent.send();
        deliver();
        await(() -> server.clicks().size() == 2);
        assertEquals(2, broadcasts("com.obretor.action.notification.CLICK").size());
        assertEquals("http://example.org/", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(server.clicks().get(1).contains("\"msgId\":0"));
    }

    @Test
    public void controlCommandsKeepTheWorkerAndTheWatchdogGoing() {
        registerApp();
        server.reset();
        await(() -> !PushWorker.isRunning());
        fireAlarm("com.obretor.action.WAKEUP_ALARM");
        await(() -> server.loggedIn());
        fireAlarm("com.obretor.action.WAKEUP_ALARM");
        await(() -> heartbeats() > 0);

        CommandSender.sendControl(app, "retry_connect");
        deliver();
        await(() -> logins() == 2);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getScheduledAlarms().forEach(a -> am.cancel(a.operation));
        CommandSender.sendControl(app, "restart_watchdog");
        deliver();
        long heartbeats = heartbeats();
        fireAlarm("com.obretor.action.CONTROL");
        await(() -> heartbeats() > heartbeats);

        CommandSender.sendControl(app, "restart_service");
        deliver();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unregisterRemovesTheAppHereAndOnTheServer() {
        registerApp();
        CommandSender.send(app, command("unregister", app.getPackageName()));
        deliver();
        assertNull(AppRegistry.findApp(app.getPackageName()));
        await(() -> !server.isRegistered(APP_ID));
    }

    @Test
    public void dailyStatisticsReachTheServerWithTheWhiteListSplit() throws Exception {
        StatInternalApi.reset();
        registerApp();
        for (int i = 0; i < 51; i++) {
            server.pushToApp(APP_ID, 0, "{\"n\":" + i + "}");
        }
        await(() -> messages().size() == 51);
        fireAlarm("com.obretor.action.STAT_ALARM");
        await(() -> server.stats().size() == 3);
        assertTrue(server.stats().stream().anyMatch(s -> s.contains("51")));
        int ids = 0;
        for (String stat : server.stats()) {
            JSONObject json = new JSONObject(stat).optJSONObject("json");
            ids += json == null ? 0 : json.getJSONArray("wl").length();
        }
        assertEquals(51, ids);
    }

    @Test
    public void anOtherPushTokenIsStoredOnlyOnXiaomi() {
        registerApp();
        ShadowBuild.setManufacturer("Google");
        CommandSender.send(app, registerOther("ignored"));
        deliver();
        assertNull(AppRegistry.findApp(app.getPackageName()).otherToken);

        ShadowBuild.setManufacturer("Xiaomi");
        PushUtil.registerPush(app, "2882303761517", "5601");
        String regId = PushUtil.getRegId(app);
        CommandSender.send(app, registerOther(regId));
        deliver();
        assertEquals(regId, AppRegistry.findApp(app.getPackageName()).otherToken);
        assertTrue(broadcastCommands().stream().anyMatch(c -> c.contains("sync_service_data") && c.contains(regId)));
    }

    @Test
    public void syncedServiceDataAndRequestsAreStoredByTheReceivingApp() {
        CommandSender.send(app, command("sync_service_data", "{\"servicePackage\":\"com.other.host\",\"apps\":[]}"));
        CommandSender.send(app, command("sync_requests", "{\"interval\":60}"));
        deliver();
        assertEquals("{\"interval\":60}", PushConfig.getSyncRequests());
        api.addTags(app, tags(1));
        assertEquals("com.other.host", shadowOf(app).getNextStartedService().getComponent().getPackageName());
    }

    @Test
    public void bindGivesTheSyncAdapterAndDestroyFreesTheLock() {
        registerApp();
        assertNotNull(service.get().onBind(new Intent()));
        service.destroy();
        service = null;
        assertFalse(PushWorker.isRunning());
        ServiceController<PushService> next = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        assertFalse(shadowOf(next.get()).isStoppedBySelf());
        next.destroy();
    }

    private long heartbeats() {
        return server.requests().stream().filter(r -> r.startsWith("heartbeat")).count();
    }

    private long logins() {
        return server.requests().stream().filter(r -> r.startsWith("login")).count();
    }

    private List<Notification> notifications() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private ControlCommand command(String name, String value) {
        ControlCommand command = new ControlCommand();
        command.command = name;
        command.value = value;
        command.packageName = app.getPackageName();
        return command;
    }

    private ControlCommand registerOther(String token) {
        ControlCommand command = command("register_other", null);
        AppRecord record = new AppRecord();
        record.appId = APP_ID;
        record.packageName = app.getPackageName();
        record.otherToken = token;
        command.payload = record;
        return command;
    }
}
