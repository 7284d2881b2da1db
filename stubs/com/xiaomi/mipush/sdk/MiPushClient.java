// Stands in for com.xiaomi.mipush.sdk.MiPushClient, Xiaomi's push client that an app may bundle
// (PushUtil calls it by reflection on Xiaomi devices). It keeps its state in SharedPreferences
// "mi_push": "regId" (read by PushUtil.getRegId) and "paused".
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MiPushClient {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mi_push", Context.MODE_PRIVATE);
    }

    /** Registers the app: stores a regId made from appId, appKey and the package. */
    public static void registerPush(Context context, String appId, String appKey) {
        String regId;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest((appId + ":" + appKey + ":" + context.getPackageName()).getBytes("UTF-8"));
            regId = String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            regId = appId + "_" + context.getPackageName();
        }
        prefs(context).edit().putString("regId", regId).commit();
    }

    public static void pausePush(Context context, String category) {
        prefs(context).edit().putBoolean("paused", true).commit();
    }

    public static void resumePush(Context context, String category) {
        prefs(context).edit().putBoolean("paused", false).commit();
    }
}
