package com.obretor.push.request;

/**
 * 推送消息体的基类 (ControlCommand.body 所带的内容)<br>
 * */
public abstract class MessageBody implements IMessageBody
{
    public int appId;
    
    public long msgId;
    
    public String getContent()
    {
        return toJson().toString();
    }
}
