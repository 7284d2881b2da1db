package com.obretor.net;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.obretor.push.request.PushMessageData;
import com.obretor.util.PushUtil;
import com.obretor.util.RichPushData;

/**
 * The notification of a silent download, on the host app's layout obretor_push_download.
 */
public class PushNotifier {
	/** The download notification at 0%, or null when the app lacks the layout. */
	@SuppressWarnings("deprecation")
	public static Notification buildNotification(Context context, RichPushData richPushData,
			PushMessageData pushMessageData) {
		try {
			String packageName = context.getPackageName();
			Resources res = context.getResources();
			int layoutId = res.getIdentifier("obretor_push_download", "layout", packageName);
			if (layoutId == 0) {
				return null;
			}
			int appIcon = context.getApplicationInfo().icon;
			String title = richPushData.title;
			if (TextUtils.isEmpty(title)) {
				title = richPushData.appLabel;
			}
			if (TextUtils.isEmpty(title)) {
				title = PushNetwork.getAppLabel(context);
			}

			RemoteViews views = new RemoteViews(packageName, layoutId);
			int id = res.getIdentifier("obretor_push_download_icon", "id", packageName);
			if (id != 0 && appIcon != 0) {
				views.setImageViewResource(id, appIcon);
			}
			id = res.getIdentifier("obretor_push_download_title", "id", packageName);
			if (id != 0) {
				views.setTextViewText(id, title == null ? "" : title);
			}
			id = res.getIdentifier("obretor_push_download_progress", "id", packageName);
			if (id != 0) {
				views.setProgressBar(id, 100, 0, false);
			}
			id = res.getIdentifier("obretor_push_download_percent", "id", packageName);
			if (id != 0) {
				views.setTextViewText(id, "0%");
			}
			id = res.getIdentifier("obretor_push_download_message", "id", packageName);
			if (id != 0) {
				views.setTextViewText(id, richPushData.defaultTitle == null ? "" : richPushData.defaultTitle);
			}

			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder = new Notification.Builder(context, NotificationHelper.CHANNEL_ID);
			}
			else {
				builder = new Notification.Builder(context);
			}
			builder.setSmallIcon(appIcon != 0 ? appIcon : android.R.drawable.stat_sys_download)
					.setContent(views)
					.setTicker(title)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(richPushData.autoCancel)
					.setOngoing(richPushData.ongoing);
			return builder.build();
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
		return null;
	}
}
