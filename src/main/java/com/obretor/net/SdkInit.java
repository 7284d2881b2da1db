package com.obretor.net;

import com.obretor.util.PushUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's one background executor (reports, IP lookups, watchdog ticks).
 */
public class SdkInit {
	private static ExecutorService executor;

	public static synchronized void init() {
		if (executor == null) {
			executor = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "obretor_background");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
	}

	public static void execute(Runnable runnable) {
		init();
		try {
			executor.execute(runnable);
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}
}
