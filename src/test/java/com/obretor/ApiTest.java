package com.obretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.obretor.config.PushConfig;
import com.obretor.net.PushNetwork;
import com.obretor.plugin.IPushSdkApi.PushModel;
import com.obretor.push.AppList;
import com.obretor.push.AppRegistry;
import com.obretor.push.CommandSender;
import com.obretor.push.ControlCommand;
import com.obretor.push.badge.BrandSupport;
import com.obretor.util.PushUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** The host app's calls on PushSdkApiImpl, through the service and the stub server. */
public class ApiTest extends SdkTest {

    @Test
    public void registerReachesTheServerAndLoginCarriesTheApp() {
        registerApp();
        assertTrue(server.isRegistered(APP_ID));
        assertTrue(api.isAppRegistered(app));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("login") && r.replaceAll("\\[.*\\]", "").contains("\"appId\":1001")));

        // unregistered and registered again while the worker runs: each register reaches the server
        ControlCommand unregister = new ControlCommand();
        unregister.command = "unregister";
        unregister.value = unregister.packageName = app.getPackageName();
        for (int i = 0; i < 5; i++) {
            CommandSender.send(app, unregister);
            deliver();
            await(() -> !server.isRegistered(APP_ID));
            api.register(app, APP_ID, "key1001", "secret1001");
            deliver();
            await(() -> server.isRegistered(APP_ID));
        }
    }

    @Test
    public void registerRejectsInvalidArgsAndReportsAnUnknownApp() {
        assertThrows(RuntimeException.class, () -> api.register(app, 0, "key", "secret"));
        assertThrows(RuntimeException.class, () -> api.register(app, APP_ID, "", "secret"));
        assertThrows(RuntimeException.class, () -> api.register(app, APP_ID, "key", "secret", "", "extraKey"));
        PushUtil.writeFile(app.getFilesDir() + "/ir", "" + (PushNetwork.getVersionCode(app) + 1));
        assertFalse(api.isAppRegistered(app));

        api.register(app, 4242, "key", "secret");
        deliver();
        fireAlarm("com.obretor.action.CONTROL");
        await(() -> !results("register").isEmpty());
        assertEquals("1", results("register").get(0).getStringExtra("com.obretor.ADDITION"));
    }

    @Test
    public void tagsReachTheServerAndTheirErrorsComeBack() {
        api.addTags(app, tags(1));
        api.deleteTags(app, tags(1));
        deliver();
        assertEquals(4, results("add_tag").get(0).getIntExtra("com.obretor.CODE", -1));
        assertEquals(4, results("delete_tag").get(0).getIntExtra("com.obretor.CODE", -1));

        registerApp();
        api.addTags(app, tags(1, 2, 3));
        api.deleteTags(app, tags(3));
        deliver();
        await(() -> server.tagsOf(APP_ID).equals(new HashSet<>(tags(1, 2))));
        api.listTags(app);
        deliver();
        assertEquals("[1,2]", results("list_tag").get(0).getStringExtra("com.obretor.ADDITION"));

        api.addTags(app, tags(3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
        api.addTags(app, tags(17));
        api.deleteTags(app, tags(99));
        deliver();
        assertEquals(2, results("add_tag").size());
        assertEquals(2, results("add_tag").get(1).getIntExtra("com.obretor.CODE", -1));
        assertEquals("[17]", results("add_tag").get(1).getStringExtra("com.obretor.ADDITION"));
        assertEquals(3, results("delete_tag").get(1).getIntExtra("com.obretor.CODE", -1));
        assertEquals("[99]", results("delete_tag").get(1).getStringExtra("com.obretor.ADDITION"));
    }

    @Test
    public void aPushToABoundAliasReachesTheAppUntilUnbound() {
        registerApp();
        api.bindAlias(app, "alice");
        deliver();
        await(() -> "alice".equals(server.aliasOf(APP_ID)));
        assertEquals(1, server.pushToAlias(APP_ID, "alice", 0, "{\"text\":\"hi alice\"}"));
        await(() -> messages().contains("{\"text\":\"hi alice\"}"));

        api.unbindAlias(app, "alice");
        deliver();
        await(() -> server.aliasOf(APP_ID) == null);
        assertEquals(0, server.pushToAlias(APP_ID, "alice", 0, "{\"text\":\"again\"}"));
    }

    @Test
    public void aSuspendedAppGetsNoPushUntilResumed() {
        File external = Environment.getExternalStorageDirectory();
        new File(external, "obretor").mkdirs();
        PushUtil.writeFile(new File(external, "obretor/log_flag.txt").getPath(), "");
        registerApp();
        api.suspendPush(app);
        api.isSuspended(app);
        deliver();
        assertEquals("true", results("is_suspended").get(0).getStringExtra("com.obretor.ADDITION"));
        server.pushToApp(APP_ID, 0, "{\"text\":\"dropped\"}");
        await(() -> String.valueOf(PushUtil.readFileText(new File(external, "obretor/log.txt").getPath()))
                .contains("message dropped"));

        api.resumePush(app);
        api.isSuspended(app);
        deliver();
        assertEquals("false", results("is_suspended").get(1).getStringExtra("com.obretor.ADDITION"));
        server.pushToApp(APP_ID, 0, "{\"text\":\"kept\"}");
        await(() -> !messages().isEmpty());
        assertEquals(Arrays.asList("{\"text\":\"kept\"}"), messages());
    }

    @Test
    public void enableStatSwitchesTheStatistics() {
        api.enableStat(app, false);
        deliver();
        assertFalse(AppList.isStatEnabled(app));
        assertFalse(AppList.isStatReady(app));
        api.enableStat(app, true);
        deliver();
        assertTrue(AppList.isStatEnabled(app));
    }

    @Test
    public void configureIsKeptAndGoesOutWithSyncRequests() {
        api.configure(app, "{\"interval\":30}");
        deliver();
        assertEquals("{\"interval\":30}", PushConfig.getSyncRequests());
        registerApp();
        api.bindAlias(app, "bob");
        deliver();
        assertTrue(broadcastCommands().stream().anyMatch(c -> c.contains("sync_requests") && c.contains("interval")));
    }

    @Test
    public void wrapperLevelsFrom17000To19100AreCompatible() {
        assertFalse(api.isWrapperCompatible(app, 16999));
        assertTrue(api.isWrapperCompatible(app, 17000));
        assertTrue(api.isWrapperCompatible(app, 19100));
        assertFalse(api.isWrapperCompatible(app, 19101));
    }

    @Test
    public void badgesAreBroadcastToTheLauncherAndCounted() {
        api.setBadgeModel(app, PushModel.APP_MODEL);
        deliver();
        assertEquals(PushModel.APP_MODEL, api.getBadgeModel(app));
        api.setBadgeModel(app, PushModel.PUSH_MODEL);
        deliver();
        assertEquals(PushModel.PUSH_MODEL, api.getBadgeModel(app));

        api.setBadgeNum(app, 3);
        deliver();
        api.incrBadge(app, 2);
        deliver();
        assertEquals(5, AppRegistry.getBadgeCount(app.getPackageName()));
        api.clearBadge(app);
        deliver();
        assertEquals(0, AppRegistry.getBadgeCount(app.getPackageName()));
        List<Intent> badges = broadcasts("android.intent.action.BADGE_COUNT_UPDATE");
        assertEquals(Arrays.asList(3, 5, 0), Arrays.asList(badges.get(0).getIntExtra("badge_count", -1),
                badges.get(1).getIntExtra("badge_count", -1), badges.get(2).getIntExtra("badge_count", -1)));

        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("xiaomi", BrandSupport.getInstance(app).getBrand());
        api.openMIBadge(app, false);
        deliver();
        assertEquals("", BrandSupport.getInstance(app).getBrand());
    }

    @Test
    public void appEaseEventsAndErrorsAreWrittenWithTheToken() {
        registerApp();
        assertTrue(api.onAppEaseEvent(app, 7, "com.host", 11, 12));
        assertTrue(api.appEaseErrorTrace(app, new IllegalStateException("boom"), 11, "com.host"));
        String text = PushUtil.readFileText(new File(Environment.getExternalStorageDirectory(),
                "obretor/fatal_error.txt").getPath());
        assertTrue(text.contains("|tk=" + AppRegistry.getDeviceToken() + "|bd=7|") && text.contains("|ex=com.host:11:12|"));
        assertTrue(text.contains("|bd=0|") && text.contains("|ex=com.host:11|") && text.contains("IllegalStateException: boom"));
    }
}
