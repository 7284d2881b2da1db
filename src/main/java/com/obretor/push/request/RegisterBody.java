package com.obretor.push.request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obretor.push.AppRecord;

/**
 * 注册请求体: 设备信息和应用列表<br>
 * 回复: 设备的 clientId、deviceToken 和每个应用的结果码 (0 为成功)<br>
 * */
public class RegisterBody implements IMessageBody
{
    public String deviceId;
    
    public List<AppRecord> apps;
    
    public String macAddress;
    
    public String osVersion;
    
    public String brand;
    
    public String model;
    
    public String versionName;
    
    public Integer resolution;
    
    public long simulatedDeviceId;
    
    // 回复字段
    public String clientId;
    
    public String deviceToken;
    
    public Map<Integer, Integer> codes = new HashMap<Integer, Integer>();
    
    @Override
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.putOpt("deviceId", deviceId);
            JSONArray array = new JSONArray();
            if (apps != null)
            {
                for (AppRecord app : apps)
                {
                    array.put(app.toJson());
                }
            }
            obj.put("apps", array);
            obj.putOpt("macAddress", macAddress);
            obj.putOpt("osVersion", osVersion);
            obj.putOpt("brand", brand);
            obj.putOpt("model", model);
            obj.putOpt("versionName", versionName);
            obj.putOpt("resolution", resolution);
            if (simulatedDeviceId != 0)
            {
                obj.put("simulatedDeviceId", simulatedDeviceId);
            }
        }
        catch (Exception e)
        {
        }
        return obj;
    }
    
    @Override
    public void parse(JSONObject obj)
    {
        clientId = obj.optString("clientId", null);
        deviceToken = obj.optString("deviceToken", null);
        codes = new HashMap<Integer, Integer>();
        JSONObject codeObj = obj.optJSONObject("codes");
        if (codeObj != null)
        {
            Iterator<String> keys = codeObj.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                try
                {
                    codes.put(Integer.parseInt(key), codeObj.optInt(key));
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
