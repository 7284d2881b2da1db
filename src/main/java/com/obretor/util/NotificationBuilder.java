package com.obretor.util;

import android.content.Context;

import com.obretor.net.ResultCallback;
import com.obretor.push.request.PushMessageData;

/**
 * Shows a notification once a background step (the IP lookup of its ipHost) has finished.
 */
public class NotificationBuilder implements ResultCallback {
	private final PushMessageData pushMessageData;
	private final Context context;
	private final RichPushData richPushData;

	public NotificationBuilder(PushMessageData pushMessageData, Context context, RichPushData richPushData) {
		this.pushMessageData = pushMessageData;
		this.context = context;
		this.richPushData = richPushData;
	}

	@Override
	public void onResult(Object result) {
		PushUtil.showPushNotification(context, richPushData, pushMessageData, null);
	}
}
