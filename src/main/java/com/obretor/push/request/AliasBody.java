package com.obretor.push.request;

import org.json.JSONObject;

/**
 * 绑定/解绑别名的请求体<br>
 * */
public class AliasBody implements IMessageBody
{
    public int appId;
    
    public String alias;
    
    @Override
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("appId", appId);
            obj.put("alias", alias);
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
        alias = obj.optString("alias", null);
    }
}
