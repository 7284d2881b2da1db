package com.obretor.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obretor.push.request.LoginBody;
import com.obretor.util.PushUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps served by the push service and the device's push state, kept in SharedPreferences
 * "obretor_registry" of the context given to init(). Safe to call before init(): reads give defaults,
 * writes are dropped.
 */
public class AppRegistry {
    private static Context context;
    private static StatusListener statusListener;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized List<AppRecord> getApps() {
        return readApps();
    }

    public static synchronized AppRecord findApp(String pkg) {
        List<AppRecord> apps = readApps();
        int i = indexOf(apps, pkg);
        return i < 0 ? null : apps.get(i);
    }

    public static synchronized AppRecord findAppById(int appId) {
        for (AppRecord rec : readApps()) {
            if (rec.appId == appId) {
                return rec;
            }
        }
        return null;
    }

    // True when the app is new or changed; registered, tags and the other-push token of a known app stay.
    public static synchronized boolean addApp(AppRecord rec) {
        if (rec == null || TextUtils.isEmpty(rec.packageName)) {
            return false;
        }
        List<AppRecord> apps = readApps();
        int i = indexOf(apps, rec.packageName);
        if (i >= 0) {
            AppRecord old = apps.get(i);
            rec.registered = old.registered;
            rec.tags = old.tags;
            if (TextUtils.isEmpty(rec.otherToken)) {
                rec.otherToken = old.otherToken;
            }
            if (rec.toJson().toString().equals(old.toJson().toString())) {
                return false;
            }
            apps.set(i, rec);
        } else {
            apps.add(rec);
        }
        saveApps(apps);
        return true;
    }

    public static synchronized void updateApp(AppRecord rec) {
        List<AppRecord> apps = readApps();
        int i = indexOf(apps, rec.packageName);
        if (i >= 0) {
            apps.set(i, rec);
            saveApps(apps);
        }
    }

    public static synchronized void removeApp(String pkg) {
        List<AppRecord> apps = readApps();
        int i = indexOf(apps, pkg);
        if (i >= 0) {
            apps.remove(i);
            saveApps(apps);
        }
    }

    public static synchronized boolean registerOther(AppRecord rec) {
        if (rec == null || rec.appId == 0 || TextUtils.isEmpty(rec.packageName)) {
            return false;
        }
        addApp(rec);
        return true;
    }

    public static synchronized void setOtherToken(String pkg, String token) {
        List<AppRecord> apps = readApps();
        int i = indexOf(apps, pkg);
        if (i >= 0) {
            apps.get(i).otherToken = token;
            saveApps(apps);
        }
    }

    public static String getClientId() {
        return getString("client_id", null);
    }

    public static String getDeviceToken() {
        return getString("device_token", null);
    }

    public static String getSessionId() {
        return getString("session_id", null);
    }

    public static void setDeviceInfo(String clientId, String deviceToken) {
        put("client_id", clientId);
        put("device_token", deviceToken);
    }

    public static void setSessionId(String sessionId) {
        put("session_id", sessionId);
    }

    public static String getChannel() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object channel = info.metaData == null ? null : info.metaData.get("OBRETOR_CHANNEL");
            return channel == null ? "" : channel.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCurrentPackage() {
        return context == null ? "" : context.getPackageName();
    }

    public static String getServicePackage() {
        return getString("service_package", null);
    }

    public static void setServicePackage(String pkg) {
        put("service_package", pkg);
    }

    public static synchronized String getServiceData() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("servicePackage", getServicePackage());
            json.put("apps", new JSONArray(getString("apps", "[]")));
        } catch (Exception e) {
            PushUtil.logException(e);
        }
        return json.toString();
    }

    // Stores what a service synced; a snapshot of our own service keeps our newer registered flags and tags.
    public static synchronized void setServiceData(String value) {
        try {
            JSONObject json = new JSONObject(value);
            String pkg = json.optString("servicePackage");
            boolean own = !TextUtils.isEmpty(pkg) && pkg.equals(getCurrentPackage());
            List<AppRecord> old = readApps();
            List<AppRecord> apps = new ArrayList<>();
            JSONArray array = json.optJSONArray("apps");
            for (int i = 0; array != null && i < array.length(); i++) {
                AppRecord rec = new AppRecord();
                rec.parse(array.getJSONObject(i));
                int k = indexOf(old, rec.packageName);
                if (own && k >= 0) {
                    rec.registered = old.get(k).registered;
                    rec.tags = old.get(k).tags;
                }
                apps.add(rec);
            }
            if (!TextUtils.isEmpty(pkg)) {
                setServicePackage(pkg);
            }
            saveApps(apps);
        } catch (Exception e) {
            PushUtil.logException(e);
        }
    }

    public static synchronized List<String> getClientList() {
        List<String> list = new ArrayList<>();
        for (AppRecord rec : readApps()) {
            list.add(rec.packageName);
        }
        return list;
    }

    public static boolean isPushPaused() {
        return getBoolean("push_paused", false);
    }

    public static void setPushPaused(boolean paused) {
        put("push_paused", paused);
    }

    public static boolean isAppBadgeModel(String pkg) {
        return getBoolean("badge_model_" + pkg, false);
    }

    public static void setAppBadgeModel(String pkg, boolean appModel) {
        put("badge_model_" + pkg, appModel);
    }

    public static int getBadgeCount(String pkg) {
        return (int) getLong("badge_count_" + pkg, 0);
    }

    public static void setBadgeCount(String pkg, long count) {
        put("badge_count_" + pkg, count);
    }

    public static void setBadgeState(String pkg, int state) {
        put("badge_state_" + pkg, state);
    }

    public static long getLastIpQueryTime() {
        return getLong("last_ip_query_time", 0);
    }

    public static void setLastIpQueryTime(long time) {
        put("last_ip_query_time", time);
    }

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public static void notifyLoginResult(LoginBody reply) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onLoginResult(reply);
        }
    }

    private static List<AppRecord> readApps() {
        List<AppRecord> apps = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getString("apps", "[]"));
            for (int i = 0; i < array.length(); i++) {
                AppRecord rec = new AppRecord();
                rec.parse(array.getJSONObject(i));
                apps.add(rec);
            }
        } catch (Exception e) {
            PushUtil.logException(e);
        }
        return apps;
    }

    private static void saveApps(List<AppRecord> apps) {
        JSONArray array = new JSONArray();
        for (AppRecord rec : apps) {
            array.put(rec.toJson());
        }
        put("apps", array.toString());
    }

    private static int indexOf(List<AppRecord> apps, String pkg) {
        for (int i = 0; pkg != null && i < apps.size(); i++) {
            if (pkg.equals(apps.get(i).packageName)) {
                return i;
            }
        }
        return -1;
    }

    private static SharedPreferences prefs() {
        Context ctx = context;
        return ctx == null ? null : ctx.getSharedPreferences("obretor_registry", Context.MODE_PRIVATE);
    }

    private static String getString(String key, String def) {
        SharedPreferences sp = prefs();
        return sp == null ? def : sp.getString(key, def);
    }

    private static long getLong(String key, long def) {
        SharedPreferences sp = prefs();
        return sp == null ? def : sp.getLong(key, def);
    }

    private static boolean getBoolean(String key, boolean def) {
        SharedPreferences sp = prefs();
        return sp == null ? def : sp.getBoolean(key, def);
    }

    private static void put(String key, Object value) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }
}
