package com.obretor.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.obretor.push.AppRegistry;
import com.obretor.util.PushUtil;

/**
 * The configuration string an app gives through configure(); passed on to the other SDK apps
 * as their sync_requests. Kept in a static and in SharedPreferences "obretor_config".
 */
public class PushConfig {
    private static final String PREFS_NAME = "obretor_config";
    private static final String KEY_CONFIG = "config";

    private static String config;

    /** The configuration, or null when none was given. */
    public static synchronized String getSyncRequests() {
        if (config == null) {
            Context context = AppRegistry.getContext();
            if (context != null) {
                try {
                    config = getPrefs(context).getString(KEY_CONFIG, null);
                } catch (Exception e) {
                    PushUtil.logException(e);
                }
            }
        }
        return config;
    }

    public static synchronized void setConfig(Context context, String value) {
        config = value;
        if (context == null) {
            return;
        }
        try {
            getPrefs(context).edit().putString(KEY_CONFIG, value).commit();
        } catch (Exception e) {
            PushUtil.logException(e);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
