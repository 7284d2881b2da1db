package com.obretor.net;

/**
 * Called with the result of a background task (e.g. the IpInfo of an IP lookup).
 */
public interface ResultCallback {
	void onResult(Object result);
}
