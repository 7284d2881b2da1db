package com.obretor.push.request;

/**
 * 注册、登录以外的请求: 标签、别名、注销、点击、统计和心跳<br>
 * 消息体即参数, 命令号由请求类型而来<br>
 * */
final class CommandRequest extends PushRequest
{
    private final RequestType type;
    
    CommandRequest(RequestType type)
    {
        this.type = type;
    }
    
    @Override
    final int getTimeout()
    {
        return defaultTimeout();
    }
    
    @Override
    public final RequestType getRequestType()
    {
        return type;
    }
    
    @Override
    protected final IMessageBody createMessage()
    {
        return new AckBody();
    }
    
    @Override
    protected final void buildMessage(Object arg)
    {
        setCommand((short) (type.ordinal() + 1));
        message = arg instanceof IMessageBody ? (IMessageBody) arg : new AckBody();
    }
}
