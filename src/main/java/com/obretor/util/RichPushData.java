package com.obretor.util;

import com.obretor.push.request.MessageBody;

import org.json.JSONObject;

/**
 * A notification message: the fields of a pushed message's json (PushMessageData.json).
 */
public class RichPushData extends MessageBody {
	public String type;
	public String title;
	public String defaultTitle;
	public String appLabel;
	public int icon;
	public boolean defaultSound;
	public boolean defaultVibrate;
	public boolean autoCancel = true;
	public boolean ongoing;
	public String tag;
	public String downloadUrl;
	public boolean downloadSilently;
	public String ipHost;
	public String landingUrl;
	/** Seconds. */
	public long effectiveTime;

	public RichPushData(JSONObject json) {
		if (json != null) {
			parse(json);
		}
	}

	public RichPushData(String text) {
		if (text == null) {
			return;
		}
		try {
			parse(new JSONObject(text));
		} catch (Exception e) {
			PushUtil.log("RichPushData", "invalid rich push data: " + text);
			PushUtil.logException(e);
		}
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("appId", appId);
			json.put("msgId", msgId);
			json.putOpt("type", type);
			json.putOpt("title", title);
			json.putOpt("defaultTitle", defaultTitle);
			json.putOpt("appLabel", appLabel);
			json.put("icon", icon);
			json.put("defaultSound", defaultSound);
			json.put("defaultVibrate", defaultVibrate);
			json.put("autoCancel", autoCancel);
			json.put("ongoing", ongoing);
			json.putOpt("tag", tag);
			json.putOpt("downloadUrl", downloadUrl);
			json.put("downloadSilently", downloadSilently);
			json.putOpt("ipHost", ipHost);
			json.putOpt("landingUrl", landingUrl);
			json.put("effectiveTime", effectiveTime);
		} catch (Exception e) {
			PushUtil.logException(e);
		}
		return json;
	}

	@Override
	public void parse(JSONObject json) {
		appId = json.optInt("appId", appId);
		msgId = json.optLong("msgId", msgId);
		type = optString(json, "type");
		title = optString(json, "title");
		defaultTitle = optString(json, "defaultTitle");
		appLabel = optString(json, "appLabel");
		icon = json.optInt("icon");
		defaultSound = json.optBoolean("defaultSound");
		defaultVibrate = json.optBoolean("defaultVibrate");
		autoCancel = json.optBoolean("autoCancel", true);
		ongoing = json.optBoolean("ongoing");
		tag = optString(json, "tag");
		downloadUrl = optString(json, "downloadUrl");
		downloadSilently = json.optBoolean("downloadSilently");
		ipHost = optString(json, "ipHost");
		landingUrl = optString(json, "landingUrl");
		effectiveTime = json.optLong("effectiveTime");
	}

	// null when absent or JSON null
	private static String optString(JSONObject json, String name) {
		return json.isNull(name) ? null : json.optString(name);
	}
}
