package com.obretor.net;

import com.obretor.push.request.IpInfo;
import com.obretor.util.PushUtil;

/**
 * Looks up where an IP address is and hands the IpInfo (null when unknown) to the callback.
 */
public class IpLookupTask implements Runnable {
	private final String ip;
	private final ResultCallback callback;

	public IpLookupTask(String ip, ResultCallback callback) {
		this.ip = ip;
		this.callback = callback;
	}

	@Override
	public void run() {
		IpInfo info = null;
		try {
			info = PushNetwork.parseIpInfo(PushNetwork.queryIpInfo(ip));
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
		if (callback != null) {
			callback.onResult(info);
		}
	}
}
