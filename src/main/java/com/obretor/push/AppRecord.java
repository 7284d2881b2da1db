package com.obretor.push;

import com.obretor.push.request.IMessageBody;
import com.obretor.push.request.PushRequest;
import com.obretor.push.request.RequestType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * An app that uses the push service, as the registry keeps it and the server gets it.
 */
public class AppRecord implements IMessageBody {
    public int appId;
    public String appKey;
    public String appSecret;
    public String packageName;
    public boolean registered;
    public int sdkVersion;
    public int status;
    public String extraId;
    public String extraAppKey;
    public String otherToken;
    public Set<Short> tags = new HashSet<>();

    public PushRequest toRequest() {
        return PushRequest.create(RequestType.RegisterRequest, this);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", appId);
            json.putOpt("appKey", appKey);
            json.putOpt("appSecret", appSecret);
            json.putOpt("packageName", packageName);
            json.put("registered", registered);
            json.put("sdkVersion", sdkVersion);
            json.put("status", status);
            json.putOpt("extraId", extraId);
            json.putOpt("extraAppKey", extraAppKey);
            json.putOpt("otherToken", otherToken);
            json.put("tags", new JSONArray(tags));
        } catch (Exception e) {
        }
        return json;
    }

    @Override
    public void parse(JSONObject json) {
        appId = json.optInt("appId");
        appKey = json.optString("appKey", null);
        appSecret = json.optString("appSecret", null);
        packageName = json.optString("packageName", null);
        registered = json.optBoolean("registered");
        sdkVersion = json.optInt("sdkVersion");
        status = json.optInt("status");
        extraId = json.optString("extraId", null);
        extraAppKey = json.optString("extraAppKey", null);
        otherToken = json.optString("otherToken", null);
        tags = new HashSet<>();
        JSONArray array = json.optJSONArray("tags");
        for (int i = 0; array != null && i < array.length(); i++) {
            tags.add((short) array.optInt(i));
        }
    }
}
