package com.obretor.push.request;

/**
 * 发往服务端的请求类型, 每种一个命令号<br>
 * */
public enum RequestType
{
    RegisterRequest, LoginRequest, AddTagRequest, DeleteTagRequest, BindAliasRequest, UnbindAliasRequest,
    UnregisterRequest, ClickRequest, StatRequest, HeartbeatRequest
}
