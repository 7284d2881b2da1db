package com.obretor.net;

import android.content.Context;
import android.text.TextUtils;

import com.obretor.push.InstallRecord;
import com.obretor.util.PushUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the SDK's first launch on the device; the time is stored once the server answers.
 */
public class InstallReportTask implements Runnable {
	private final Context context;

	public InstallReportTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("data", PushNetwork.buildStatusJson(context, 0, 0));
			String answer = PushNetwork.postForm("http://push.server.example/report/install", params);
			PushUtil.log("InstallReportTask", "install report answer: " + answer);
			if (!TextUtils.isEmpty(answer)) {
				InstallRecord.setFirstInstallTime(context, System.currentTimeMillis());
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}
}
