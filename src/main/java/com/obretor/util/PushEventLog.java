package com.obretor.util;

import org.json.JSONObject;

/**
 * What the app gets in a notification click broadcast: the message and the time of the click.
 */
public class PushEventLog {
	private String content;

	public void setContent(String content) {
		this.content = content;
	}

	/** {"content": ..., "time": currentTimeMillis} as JSON text. */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("content", content);
			json.put("time", System.currentTimeMillis());
		} catch (Exception e) {
			PushUtil.logException(e);
		}
		return json.toString();
	}
}
