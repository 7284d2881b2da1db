package com.obretor.net;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.obretor.push.CommandSender;
import com.obretor.util.PushUtil;

/**
 * The sync adapter the push service binds: each sync starts the push service.
 */
public class SyncAdapterHolder {
	private static SyncAdapterHolder instance;

	private final AbstractThreadedSyncAdapter syncAdapter;

	private SyncAdapterHolder(Context context) {
		syncAdapter = new AbstractThreadedSyncAdapter(context, true) {
			@Override
			public void onPerformSync(Account account, Bundle extras, String authority,
					ContentProviderClient provider, SyncResult syncResult) {
				try {
					CommandSender.startPushService(getContext(), getContext().getPackageName());
				}
				catch (Exception e) {
					PushUtil.logException(e);
				}
			}
		};
	}

	public static synchronized SyncAdapterHolder getInstance(Context context) {
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			instance = new SyncAdapterHolder(appContext != null ? appContext : context);
		}
		return instance;
	}

	public IBinder getSyncAdapterBinder() {
		return syncAdapter.getSyncAdapterBinder();
	}
}
