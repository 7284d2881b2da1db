package com.obretor.push.request;

import java.nio.ByteBuffer;

/**
 * 发往服务端的请求<br>
 * 报文: int 长度 (其后的字节数, 大端) + short 命令号 + 消息体的 UTF-8 JSON<br>
 * 消息体在发送时才生成, 此时注册表已是最新<br>
 * */
public abstract class PushRequest
{
    protected IMessageBody message;
    
    private short command;
    
    private Object arg;
    
    protected final void setCommand(short command)
    {
        this.command = command;
    }
    
    public final short getCommand()
    {
        return command;
    }
    
    final int defaultTimeout()
    {
        return 10000;
    }
    
    abstract int getTimeout();
    
    public abstract RequestType getRequestType();
    
    // 回复解析到的空消息体
    protected abstract IMessageBody createMessage();
    
    protected abstract void buildMessage(Object arg);
    
    public static PushRequest create(RequestType type, Object arg)
    {
        PushRequest request;
        switch (type)
        {
            case RegisterRequest:
                request = new RegisterRequest();
                break;
            case LoginRequest:
                request = new LoginRequest();
                break;
            default:
                request = new CommandRequest(type);
                break;
        }
        request.arg = arg;
        return request;
    }
    
    public final byte[] toPacket() throws Exception
    {
        buildMessage(arg);
        byte[] json = message.toJson().toString().getBytes("UTF-8");
        ByteBuffer buffer = ByteBuffer.allocate(6 + json.length);
        buffer.putInt(2 + json.length);
        buffer.putShort(command);
        buffer.put(json);
        return buffer.array();
    }
}
