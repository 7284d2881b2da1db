package com.obretor.push;

import android.content.Context;

/**
 * Install facts of the app: the provider authority, the first install time the server acknowledged
 * (SharedPreferences "obretor_install") and the package's own first install time.
 */
public class InstallRecord {

    public static String getAuthority(Context ctx) {
        return ctx.getPackageName() + ".obretor";
    }

    public static long getFirstInstallTime(Context ctx) {
        return ctx.getSharedPreferences("obretor_install", Context.MODE_PRIVATE).getLong("first_install_time", 0);
    }

    public static void setFirstInstallTime(Context ctx, long time) {
        ctx.getSharedPreferences("obretor_install", Context.MODE_PRIVATE).edit()
                .putLong("first_install_time", time).apply();
    }

    public static long getInstallTime(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }
}
