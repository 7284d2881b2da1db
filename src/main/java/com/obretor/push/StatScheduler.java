package com.obretor.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obretor.net.PushNetwork;
import com.obretor.util.PushUtil;

/**
 * Sets an app's daily statistics alarm: one STAT_ALARM broadcast to the app between 2 and 7 o'clock.
 */
public class StatScheduler {

    public static void schedule(AppRecord app) {
        try {
            Context context = AppRegistry.getContext();
            Intent intent = new Intent("com.obretor.action.STAT_ALARM");
            intent.setPackage(app.packageName);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, app.appId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, PushNetwork.getNextRunTime(2, 7), pendingIntent);
        } catch (Exception e) {
            PushUtil.logCrash(e);
        }
    }
}
