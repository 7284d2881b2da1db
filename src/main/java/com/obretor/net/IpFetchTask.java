package com.obretor.net;

import android.content.Context;

import com.obretor.push.AppRegistry;
import com.obretor.push.request.IpInfo;
import com.obretor.util.PushUtil;

/**
 * Looks up where an IP address is and gives the place to the stat plugin as the device's location.
 */
public class IpFetchTask implements Runnable {
	private final String ip;

	public IpFetchTask(String ip) {
		this.ip = ip;
	}

	@Override
	public void run() {
		try {
			IpInfo info = PushNetwork.parseIpInfo(PushNetwork.queryIpInfo(ip));
			AppRegistry.setLastIpQueryTime(System.currentTimeMillis());
			Context context = AppRegistry.getContext();
			if (info != null && context != null) {
				PushUtil.setLocation(context, info.country + info.region + info.city);
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}
}
