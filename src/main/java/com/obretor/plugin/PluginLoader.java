package com.obretor.plugin;

import android.content.Context;

import com.obretor.util.PushUtil;

/**
 * Finds the other vendor's push client (Xiaomi's MiPushClient) that an app may bundle.
 */
public class PluginLoader {
    private static final String PUSH_CLIENT_CLASS = "com.xiaomi.mipush.sdk.MiPushClient";

    /** The client class from the app's class loader, or null when the app does not bundle it. */
    public static Class<?> loadPluginClass(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getClassLoader().loadClass(PUSH_CLIENT_CLASS);
        } catch (Exception e) {
            PushUtil.log("PluginLoader", PUSH_CLIENT_CLASS + " not found");
        } catch (LinkageError e) {
            PushUtil.log("PluginLoader", PUSH_CLIENT_CLASS + " cannot be loaded: " + e);
        }
        return null;
    }
}
