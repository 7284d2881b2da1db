package com.obretor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.obretor.net.PushNetwork;
import com.obretor.push.AppRegistry;
import com.obretor.push.CommandSender;
import com.obretor.push.InstallRecord;
import com.obretor.push.request.IpInfo;
import com.obretor.stat.api.StatInternalApi;
import com.obretor.util.PushUtil;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The helpers other code calls: reports, IP lookup, location, token and id, files and crypto. */
public class HelpersTest extends SdkTest {

    @Test
    public void theFirstLaunchIsReportedOnceAndEveryReferrer() {
        CommandSender.startPushService(app, app.getPackageName());
        deliver();
        await(() -> InstallRecord.getFirstInstallTime(app) != 0);
        PushNetwork.reportFirstLaunch(app);
        PushNetwork.reportAsync(app, "utm_source=mail");
        await(() -> server.reports().stream().anyMatch(r -> r.contains("referrer=utm_source=mail")));
        assertEquals(1, server.reports().stream().filter(r -> r.startsWith("/report/install")).count());
    }

    @Test
    public void ipLookupsAnswerFromTheServerAndHonourTheStaleTime() throws Exception {
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        PushNetwork.lookupIpAsync("1.2.3.4", result -> answers.add(result == null ? "none" : result));
        IpInfo info = (IpInfo) answers.poll(10, TimeUnit.SECONDS);
        assertEquals("\u4e2d\u56fd\u6d59\u6c5f\u676d\u5dde", info.country + info.region + info.city);
        PushNetwork.lookupIpAsync("9.9.9.9", result -> answers.add(result == null ? "none" : result));
        assertEquals("none", answers.poll(10, TimeUnit.SECONDS));

        registerApp();
        PushNetwork.fetchIpIfStale("8.8.8.8");
        await(() -> "\u7f8e\u56fd\u52a0\u5229\u798f\u5c3c\u4e9a\u5c71\u666f\u57ce".equals(StatInternalApi.location));
        assertNotEquals(0, AppRegistry.getLastIpQueryTime());
        PushNetwork.fetchIpIfStale("8.8.4.4");

        server.pushToApp(APP_ID, 1, "{\"type\":\"push\",\"defaultTitle\":\"Near you\",\"ipHost\":\"202.96.1.1\"}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).size() == 1);
        assertFalse(server.reports().contains("/service/getIpInfo.php ip=8.8.4.4"));
    }

    @Test
    public void aLocationAskedForAtLoginReachesTheStatPlugin() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        server.askLocation(true);
        registerApp();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.5);
        await(() -> {
            shadowOf(lm).simulateLocation(fix);
            return StatInternalApi.latitude == 30.25 && StatInternalApi.longitude == 120.5;
        });
    }

    @Test
    public void tokensAndIdsSurviveTheirRoundTrip() {
        PushNetwork.saveToken("token-1");
        assertEquals("token-1", PushNetwork.readToken());
        String id = PushNetwork.encryptId("device-42");
        assertNotEquals("device-42", id);
        assertEquals("device-42", PushNetwork.decryptId(id));
        assertEquals("", PushNetwork.decryptId("not an id!"));
    }

    @Test
    public void fileCryptoDownloadAndLogHelpersKeepTheirRules() {
        String path = new File(app.getFilesDir(), "f.txt").getPath();
        assertTrue(PushUtil.writeFile(path, "a\nb"));
        assertEquals("a\nb\n", PushUtil.readFileText(path));
        assertNull(PushUtil.readFileText(path + ".missing"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PushUtil.md5Hex("abc"));
        byte[] raw = "payload payload payload".getBytes();
        assertArrayEquals(raw, PushUtil.gzipDecompress(PushUtil.gzipCompress(raw)));
        String sealed = PushUtil.aesEncryptBase64(PushUtil.getPluginPackageKey(), "secret");
        assertEquals("secret", PushUtil.aesDecryptBase64(PushUtil.getPluginPackageKey(), sealed));
        assertEquals("", PushUtil.aesDecryptBase64("other key".getBytes(), sealed));

        String url = "http://cdn.example/a/file.apk";
        String target = PushUtil.buildDownloadPath(null, url, null, "apk");
        assertTrue(target.endsWith("/file.apk_" + PushUtil.md5Hex(url) + ".apk"));
        assertTrue(PushUtil.buildDownloadPath(null, url, "game", "apk").endsWith("/game_" + PushUtil.md5Hex(url) + ".apk"));
        File download = new File(target);
        PushUtil.writeFile(target, "apk");
        assertFalse(PushUtil.isDownloadedFile(download));
        assertTrue(PushUtil.renameSuccessFile(download).endsWith("/success_" + download.getName()));
        assertTrue(PushUtil.isDownloadedFile(download));

        File log = new File(Environment.getExternalStorageDirectory(), "obretor/log.txt");
        PushUtil.log("test", "unflagged");
        assertFalse(log.exists());
        log.getParentFile().mkdirs();
        PushUtil.writeFile(new File(log.getParentFile(), "log_flag.txt").getPath(), "");
        PushUtil.log("test", "flagged");
        assertTrue(PushUtil.readFileText(log.getPath()).contains("flagged"));
    }
}
