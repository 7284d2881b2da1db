package com.obretor.push.request;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obretor.push.AppRecord;

/**
 * 登录请求体: 设备、会话和已注册的应用<br>
 * 回复: 新的 sessionId, 服务端要求定位时还有 location<br>
 * */
public class LoginBody implements IMessageBody
{
    public String deviceId;
    
    public String clientId;
    
    public int networkType;
    
    public String deviceToken;
    
    public String channel;
    
    public String sessionId;
    
    public List<AppRecord> apps;
    
    public int appId;
    
    public int sdkVersion;
    
    public String encryptedInfo;
    
    public String macAddress;
    
    public String osVersion;
    
    public String brand;
    
    public String model;
    
    public String versionName;
    
    public Integer resolution;
    
    public long elapsedRealtime;
    
    public int privilege;
    
    public int sdkInt;
    
    public long installTime;
    
    public int domestic;
    
    // 回复字段: 服务端要求的定位
    public String location;
    
    @Override
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.putOpt("deviceId", deviceId);
            obj.putOpt("clientId", clientId);
            obj.put("networkType", networkType);
            obj.putOpt("deviceToken", deviceToken);
            obj.putOpt("channel", channel);
            obj.putOpt("sessionId", sessionId);
            JSONArray array = new JSONArray();
            if (apps != null)
            {
                for (AppRecord app : apps)
                {
                    array.put(app.toJson());
                }
            }
            obj.put("apps", array);
            obj.put("appId", appId);
            obj.put("sdkVersion", sdkVersion);
            obj.putOpt("encryptedInfo", encryptedInfo);
            obj.putOpt("macAddress", macAddress);
            obj.putOpt("osVersion", osVersion);
            obj.putOpt("brand", brand);
            obj.putOpt("model", model);
            obj.putOpt("versionName", versionName);
            obj.putOpt("resolution", resolution);
            obj.put("elapsedRealtime", elapsedRealtime);
            obj.put("privilege", privilege);
            obj.put("sdkInt", sdkInt);
            if (installTime != 0)
            {
                obj.put("installTime", installTime);
            }
            obj.put("domestic", domestic);
        }
        catch (Exception e)
        {
        }
        return obj;
    }
    
    @Override
    public void parse(JSONObject obj)
    {
        sessionId = obj.optString("sessionId", null);
        location = obj.optString("location", null);
    }
}
