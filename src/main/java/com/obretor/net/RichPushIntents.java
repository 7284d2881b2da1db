package com.obretor.net;

import android.content.Context;
import android.content.Intent;

/**
 * Intents of the rich push service, and whether an image download for a rich push is running.
 */
public class RichPushIntents {
	private static RichPushIntents instance;

	// no image downloader exists yet, so nothing sets it
	private volatile boolean downloadImage = false;

	public static synchronized RichPushIntents getInstance() {
		if (instance == null) {
			instance = new RichPushIntents();
		}
		return instance;
	}

	public boolean isDownloadImage() {
		return downloadImage;
	}

	/** Starts com.obretor.push.RichPushService of the app with the message JSON. */
	public static Intent buildIntent(Context context, String json) {
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), "com.obretor.push.RichPushService");
		intent.putExtra("com.obretor.MESSAGE", json);
		return intent;
	}
}
