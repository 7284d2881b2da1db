package com.obretor.push.request;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obretor.util.PushUtil;

/**
 * 统计上报的消息体<br>
 * 统计插件给出 {"data":…,"wl":[…]}: json 为整个对象, data 为其 "data" 的文本, whiteList 为 "wl"<br>
 * */
public class PushPayload implements IMessageBody
{
    public String source;
    
    public long msgId;
    
    public String target;
    
    public JSONObject json;
    
    public String data;
    
    public JSONArray whiteList;
    
    // 解析统计插件给出的文本
    public void parse(String text)
    {
        try
        {
            json = new JSONObject(text);
            Object value = json.opt("data");
            data = value == null || value == JSONObject.NULL ? null : value.toString();
            whiteList = json.optJSONArray("wl");
        }
        catch (Exception e)
        {
            PushUtil.logException(e);
            json = null;
            data = null;
            whiteList = null;
        }
    }
    
    @Override
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.putOpt("source", source);
            obj.put("msgId", msgId);
            obj.putOpt("target", target);
            obj.putOpt("data", data);
            obj.putOpt("json", json);
        }
        catch (Exception e)
        {
        }
        return obj;
    }
    
    @Override
    public void parse(JSONObject obj)
    {
        source = obj.optString("source", null);
        msgId = obj.optLong("msgId");
        target = obj.optString("target", null);
        data = obj.optString("data", null);
        json = obj.optJSONObject("json");
        whiteList = json == null ? null : json.optJSONArray("wl");
    }
}
