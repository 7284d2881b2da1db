package com.obretor.push.request;

import org.json.JSONObject;

/**
 * 服务端对请求的应答 (结果码); 心跳也以它为空消息体<br>
 * */
public class AckBody implements IMessageBody
{
    public int code;
    
    @Override
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("code", code);
        }
        catch (Exception e)
        {
        }
        return obj;
    }
    
    @Override
    public void parse(JSONObject obj)
    {
        code = obj.optInt("code");
    }
}
