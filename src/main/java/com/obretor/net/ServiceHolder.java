package com.obretor.net;

import android.content.Context;

import com.obretor.push.AppRegistry;
import com.obretor.push.CommandSender;
import com.obretor.util.PushUtil;

/**
 * Keeps the push service in the started state.
 */
public class ServiceHolder {
	private static ServiceHolder instance;

	public static synchronized ServiceHolder getInstance() {
		if (instance == null) {
			instance = new ServiceHolder();
		}
		return instance;
	}

	public void start() {
		Context context = AppRegistry.getContext();
		if (context == null) {
			return;
		}
		try {
			CommandSender.startPushService(context, context.getPackageName());
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}
}
