package com.obretor.net;

import android.content.Context;

import com.obretor.util.PushUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the referrer the app was installed from.
 */
public class ReferrerReportTask implements Runnable {
	private final Context context;
	private final String referrer;

	public ReferrerReportTask(Context context, String referrer) {
		this.context = context;
		this.referrer = referrer;
	}

	@Override
	public void run() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", PushNetwork.getDeviceId(context));
			params.put("referrer", referrer);
			String answer = PushNetwork.postForm("http://push.server.example/report/referrer", params);
			PushUtil.log("ReferrerReportTask", "referrer report answer: " + answer);
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}
}
