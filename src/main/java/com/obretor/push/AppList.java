package com.obretor.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.obretor.util.PushUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps that registered through this service (package -> appId) and the statistics switches,
 * kept in SharedPreferences "obretor_app_list" of the given context.
 */
public class AppList {

    public static void load(Context ctx) {
        prefs(ctx).getAll();
    }

    public static synchronized void addApp(Context ctx, int appId, String pkg) {
        JSONObject apps = readApps(ctx);
        try {
            apps.put(pkg, appId);
        } catch (Exception e) {
            PushUtil.logException(e);
        }
        prefs(ctx).edit().putString("apps", apps.toString()).apply();
    }

    public static synchronized void removeApp(Context ctx, String pkg) {
        JSONObject apps = readApps(ctx);
        apps.remove(pkg);
        prefs(ctx).edit().putString("apps", apps.toString()).apply();
    }

    public static boolean shouldBringUpApps(Context ctx) {
        return readApps(ctx).length() > 0 && !prefs(ctx).getBoolean("brought_up", false);
    }

    public static void markAppsBroughtUp(Context ctx) {
        prefs(ctx).edit().putBoolean("brought_up", true).apply();
    }

    public static long getFirstStatTime(Context ctx) {
        return prefs(ctx).getLong("first_stat_time", 0);
    }

    public static void setFirstStatTime(Context ctx, long time) {
        prefs(ctx).edit().putLong("first_stat_time", time).apply();
    }

    public static boolean isStatEnabled(Context ctx) {
        return prefs(ctx).getBoolean("stat_enabled", true);
    }

    public static void setStatEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean("stat_enabled", enabled).apply();
    }

    public static boolean isStatReady(Context ctx) {
        return PushUtil.getVersion(ctx) != 0;
    }

    // A downloaded newer stat plugin; nothing stores one yet, so these read empty.
    public static int getPluginVersion(Context ctx) {
        return prefs(ctx).getInt("plugin_version", 0);
    }

    public static String getPluginPath(Context ctx) {
        return prefs(ctx).getString("plugin_path", "");
    }

    public static String getPluginMd5(Context ctx) {
        return prefs(ctx).getString("plugin_md5", "");
    }

    public static void clearPluginState(Context ctx) {
        prefs(ctx).edit().remove("plugin_version").remove("plugin_path").remove("plugin_md5").apply();
    }

    public static List<AppRecord> fromRecords(List<AppRecord> records) {
        List<AppRecord> registered = new ArrayList<>();
        if (records != null) {
            for (AppRecord rec : records) {
                if (rec.registered) {
                    registered.add(rec);
                }
            }
        }
        return registered;
    }

    public static boolean isMiBadgeOpen(Context ctx) {
        return prefs(ctx).getBoolean("mi_badge_open", true);
    }

    public static void setMiBadgeOpen(Context ctx, boolean open) {
        prefs(ctx).edit().putBoolean("mi_badge_open", open).apply();
    }

    private static JSONObject readApps(Context ctx) {
        try {
            return new JSONObject(prefs(ctx).getString("apps", "{}"));
        } catch (Exception e) {
            PushUtil.logException(e);
            return new JSONObject();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("obretor_app_list", Context.MODE_PRIVATE);
    }
}
