package com.obretor.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obretor.util.PushUtil;

/**
 * The push service's watchdog: a repeating alarm that starts the service with an action.
 */
public class AlarmScheduler {
	private static final String SERVICE_CLASS = "com.obretor.push.PushService";
	private static final String CONTROL_ACTION = "com.obretor.action.CONTROL";

	/** Starts the service component ("package/class") with the action every given seconds. */
	public static void schedule(Context context, String component, String action, int seconds) {
		try {
			Intent intent = new Intent(action);
			intent.setComponent(ComponentName.unflattenFromString(component));
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			long period = seconds * 1000L;
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period, pendingIntent);
		}
		catch (Exception e) {
			PushUtil.logCrash(e);
		}
	}

	/** Cancels the watchdog alarm of the context's own push service. */
	public static void cancel(Context context) {
		try {
			Intent intent = new Intent(CONTROL_ACTION);
			intent.setComponent(new ComponentName(context.getPackageName(), SERVICE_CLASS));
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
		}
		catch (Exception e) {
			PushUtil.logCrash(e);
		}
	}
}
