package com.obretor.push.request;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import android.content.Context;

import com.obretor.net.PushNetwork;
import com.obretor.push.AppRecord;
import com.obretor.push.AppRegistry;
import com.obretor.push.MessageRouter;
import com.obretor.util.PushUtil;

/**
 * 推送工作线程: 连接服务端, 注册尚未注册的应用并登录,<br>
 * 然后发送 MessageRouter 中待发的请求, 接收回复和推送消息<br>
 * 同一时间只有一个工作线程; PushNetwork.wakeup() 打断等待, 使待发请求及时发出<br>
 * */
public final class PushWorker
{
    private static final String TAG = "obretor_push_worker";
    
    private static final short PUSH_MESSAGE = 20;
    
    private static final int MAX_FRAME = 1 << 20;
    
    private static volatile Worker worker;
    
    // 已取出但尚未发出的请求 (连接断开时留给下一个工作线程)
    private static final List<PushRequest> held = new ArrayList<PushRequest>();
    
    private PushWorker()
    {
    }
    
    /** 服务创建时调用: 停掉本进程中残留的工作线程 */
    public static synchronized void init()
    {
        stop();
        worker = null;
        synchronized (held)
        {
            held.clear();
        }
    }
    
    /** 启动工作线程 (先停掉正在运行的) */
    public static synchronized void start(PushNetwork net, MessageRouter router)
    {
        Worker old = worker;
        stop();
        if (old != null && old != Thread.currentThread())
        {
            try
            {
                old.join(3000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        worker = new Worker(net, router);
        worker.start();
    }
    
    public static synchronized void stop()
    {
        Worker w = worker;
        if (w != null && w.running)
        {
            PushUtil.log(TAG, "stop worker");
            w.running = false;
            w.net.wakeup();
            w.net.close();
        }
    }
    
    public static boolean isRunning()
    {
        Worker w = worker;
        return w != null && w.isAlive() && w.running;
    }
    
    /** 看门狗: 发心跳; 连接已断时写失败, 线程结束 */
    public static void keepAlive(Context context)
    {
        Worker w = worker;
        if (w != null && w.isAlive() && w.running)
        {
            w.router.heartbeat();
            w.net.wakeup();
        }
    }
    
    /** 关闭连接, 用同样的连接和路由重新开始 */
    public static synchronized void retryConnect()
    {
        Worker w = worker;
        if (w != null)
        {
            start(w.net, w.router);
        }
    }
    
    /** 有新的待发请求: 唤醒工作线程 */
    public static void sendPending()
    {
        Worker w = worker;
        if (w != null && w.running)
        {
            w.net.wakeup();
        }
    }
    
    private static final class Worker extends Thread
    {
        final PushNetwork net;
        
        final MessageRouter router;
        
        volatile boolean running = true;
        
        // 每个命令最近发出的请求, 用它的 createMessage() 解析回复
        private final Map<Short, PushRequest> sent = new HashMap<Short, PushRequest>();
        
        Worker(PushNetwork net, MessageRouter router)
        {
            super("obretor-push-worker");
            this.net = net;
            this.router = router;
        }
        
        @Override
        public void run()
        {
            try
            {
                if (!net.connect())
                {
                    PushUtil.log(TAG, "connect failed");
                    return;
                }
                PushUtil.log(TAG, "connected");
                if (register() && login())
                {
                    while (running)
                    {
                        sendAll(takeRequests());
                        byte[] frame = readFrame();
                        if (frame != null)
                        {
                            handle(frame);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                PushUtil.log(TAG, running ? "connection lost: " + e.getMessage() : "stopped");
            }
            catch (Exception e)
            {
                PushUtil.logException(e);
            }
            finally
            {
                running = false;
                net.close();
                PushUtil.log(TAG, "worker ended");
            }
        }
        
        // 注册尚未注册的应用; 队列中的注册请求由这一个注册代替, 其它请求留到登录之后
        private boolean register() throws IOException
        {
            List<PushRequest> others = new ArrayList<PushRequest>();
            for (PushRequest request : takeRequests())
            {
                if (request.getRequestType() != RequestType.RegisterRequest)
                {
                    others.add(request);
                }
            }
            synchronized (held)
            {
                held.addAll(others);
            }
            
            boolean needed = false;
            for (AppRecord record : AppRegistry.getApps())
            {
                needed |= !record.registered;
            }
            if (!needed)
            {
                return true;
            }
            PushRequest request = PushRequest.create(RequestType.RegisterRequest, null);
            try
            {
                write(request);
            }
            catch (RuntimeException e)
            {
                PushUtil.log(TAG, "register not sent: " + e.getMessage());
                return false;
            }
            return awaitReply(request);
        }
        
        private boolean login() throws IOException
        {
            PushRequest request = PushRequest.create(RequestType.LoginRequest, null);
            try
            {
                write(request);
            }
            catch (RuntimeException e)
            {
                PushUtil.log(TAG, "login not sent: " + e.getMessage());
                return false;
            }
            return awaitReply(request);
        }
        
        // 读帧直到收到该请求的回复 (其间的推送照常处理)
        private boolean awaitReply(PushRequest request) throws IOException
        {
            long deadline = System.currentTimeMillis() + request.getTimeout();
            while (running && System.currentTimeMillis() < deadline)
            {
                byte[] frame = readFrame();
                if (frame != null && handle(frame) == request.getCommand())
                {
                    return true;
                }
            }
            PushUtil.log(TAG, "no reply to " + request.getRequestType());
            return false;
        }
        
        private List<PushRequest> takeRequests()
        {
            List<PushRequest> requests = new ArrayList<PushRequest>();
            synchronized (held)
            {
                requests.addAll(held);
                held.clear();
            }
            requests.addAll(router.takePending());
            return requests;
        }
        
        // 写失败时未发出的请求放回 held
        private void sendAll(List<PushRequest> requests) throws IOException
        {
            for (int i = 0; i < requests.size(); i++)
            {
                try
                {
                    write(requests.get(i));
                }
                catch (RuntimeException e)
                {
                    PushUtil.log(TAG, "request dropped: " + requests.get(i).getRequestType() + ", " + e.getMessage());
                }
                catch (IOException e)
                {
                    synchronized (held)
                    {
                        held.addAll(0, requests.subList(i, requests.size()));
                    }
                    throw e;
                }
            }
        }
        
        // 生成报文并写出; 消息体生成失败抛 RuntimeException, 写失败抛 IOException
        private void write(PushRequest request) throws IOException
        {
            byte[] packet;
            try
            {
                packet = request.toPacket();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e.getMessage(), e);
            }
            if (!net.writePacket(packet))
            {
                throw new IOException("write failed: " + request.getRequestType());
            }
            sent.put(request.getCommand(), request);
            PushUtil.log(TAG, "sent " + request.getRequestType());
        }
        
        // 读一帧 (命令号 + JSON); 超时或被唤醒返回 null, 连接断开抛 IOException
        private byte[] readFrame() throws IOException
        {
            byte[] head = net.readPacket(4);
            if (head == null)
            {
                if (net.hasFailed())
                {
                    throw new IOException("read failed");
                }
                return null;
            }
            int length = ByteBuffer.wrap(head).getInt();
            if (length < 2 || length > MAX_FRAME)
            {
                throw new IOException("bad frame length " + length);
            }
            byte[] frame = net.readPacket(length);
            if (frame == null)
            {
                throw new IOException("frame incomplete");
            }
            return frame;
        }
        
        // 处理一帧, 返回其命令号
        private short handle(byte[] frame)
        {
            short command = ByteBuffer.wrap(frame).getShort();
            try
            {
                JSONObject json = new JSONObject(new String(frame, 2, frame.length - 2, "UTF-8"));
                if (command == PUSH_MESSAGE)
                {
                    PushMessageData data = new PushMessageData();
                    data.parse(json);
                    PushUtil.log(TAG, "push message: " + json);
                    router.onMessage(data);
                    return command;
                }
                PushRequest request = sent.remove(command);
                if (request == null)
                {
                    PushUtil.log(TAG, "unexpected frame " + command + ": " + json);
                    return command;
                }
                IMessageBody reply = request.createMessage();
                reply.parse(json);
                PushUtil.log(TAG, "reply to " + request.getRequestType() + ": " + json);
                if (reply instanceof RegisterBody)
                {
                    onRegistered((RegisterBody) reply);
                }
                else if (reply instanceof LoginBody)
                {
                    AppRegistry.setSessionId(((LoginBody) reply).sessionId);
                    AppRegistry.notifyLoginResult((LoginBody) reply);
                }
            }
            catch (Exception e)
            {
                PushUtil.logException(e);
            }
            return command;
        }
        
        private void onRegistered(RegisterBody reply)
        {
            if (reply.clientId != null)
            {
                AppRegistry.setDeviceInfo(reply.clientId, reply.deviceToken);
            }
            for (AppRecord record : AppRegistry.getApps())
            {
                Integer code = reply.codes.get(record.appId);
                if (code == null)
                {
                    continue;
                }
                if (code == 0)
                {
                    record.registered = true;
                    AppRegistry.updateApp(record);
                }
                else
                {
                    PushUtil.sendRegisterResult(record.packageName, code);
                }
            }
        }
    }
}
