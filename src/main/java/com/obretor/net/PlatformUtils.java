package com.obretor.net;

import android.os.Build;

import com.obretor.plugin.PluginLoader;
import com.obretor.push.AppRegistry;

import java.util.Locale;

/**
 * Facts about the device the SDK runs on.
 */
public class PlatformUtils {
	/** True on a device set to mainland China (the default locale's country is CN). */
	public static boolean isDomesticDevice() {
		return "CN".equals(Locale.getDefault().getCountry());
	}

	/** True on a Xiaomi device whose app bundles Xiaomi's push client. */
	public static boolean isOtherPushSupported() {
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
				&& PluginLoader.loadPluginClass(AppRegistry.getContext()) != null;
	}
}
