package com.obretor.net;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.obretor.util.PushUtil;

/**
 * The SDK's notification channel (Android 8.0+), named by the app's label.
 */
public class NotificationHelper {
	public static final String CHANNEL_ID = "obretor_push";

	public static void init(Context context) {
		if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		try {
			String name = PushNetwork.getAppLabel(context);
			if (TextUtils.isEmpty(name)) {
				name = context.getPackageName();
			}
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name,
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}
}
