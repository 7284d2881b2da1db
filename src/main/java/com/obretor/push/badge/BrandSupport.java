package com.obretor.push.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obretor.push.AppList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Launcher badges: the device brand with its badge rule, and the generic badge broadcast.
 */
public class BrandSupport {
    public static Map<String, String> brandNames = new HashMap<>();
    public static Map<String, String> badgeRules = new HashMap<>();

    static {
        brandNames.put("xiaomi", "MI2");
        badgeRules.put("MI2", "android.app.Notification&extraNotification&setMessageCount");
    }

    private final Context context;

    private BrandSupport(Context context) {
        this.context = context;
    }

    public static BrandSupport getInstance(Context context) {
        return new BrandSupport(context);
    }

    // The manufacturer in lower case; "" while the MI badge is switched off.
    public String getBrand() {
        if (!AppList.isMiBadgeOpen(context) || Build.MANUFACTURER == null) {
            return "";
        }
        return Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    public void setBadge(int count) {
        String pkg = context.getPackageName();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        ComponentName component = launch == null ? null : launch.getComponent();
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", pkg);
        intent.putExtra("badge_count_class_name", component == null ? "" : component.getClassName());
        context.sendBroadcast(intent);
    }
}
