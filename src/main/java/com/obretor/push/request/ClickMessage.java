package com.obretor.push.request;

import org.json.JSONObject;

/**
 * 通知被点击, 上报给服务端<br>
 * */
public class ClickMessage implements IMessageBody
{
    public int appId;
    
    public long msgId;
    
    @Override
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("appId", appId);
            obj.put("msgId", msgId);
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
    }
}
