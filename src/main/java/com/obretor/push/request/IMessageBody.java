package com.obretor.push.request;

import org.json.JSONObject;

/**
 * 消息体: 请求、回复和推送消息的 JSON 形式<br>
 * */
public interface IMessageBody
{
    JSONObject toJson();
    
    void parse(JSONObject json);
}
