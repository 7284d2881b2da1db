package com.obretor.push.request;

import org.json.JSONObject;

/**
 * 服务端推送给应用的消息<br>
 * msgType 1 为通知, json 带通知 (RichPushData) 的字段; 其它为透传消息<br>
 * */
public class PushMessageData extends MessageBody
{
    public int msgType;
    
    public int displayType;
    
    public int badgeNumber;
    
    public boolean showBadge;
    
    public JSONObject json;
    
    @Override
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("appId", appId);
            obj.put("msgId", msgId);
            obj.put("msgType", msgType);
            obj.put("displayType", displayType);
            obj.put("badgeNumber", badgeNumber);
            obj.put("showBadge", showBadge);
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
        appId = obj.optInt("appId");
        msgId = obj.optLong("msgId");
        msgType = obj.optInt("msgType");
        displayType = obj.optInt("displayType");
        badgeNumber = obj.optInt("badgeNumber");
        showBadge = obj.optBoolean("showBadge");
        json = obj.optJSONObject("json");
    }
}
