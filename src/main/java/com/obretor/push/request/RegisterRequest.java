/*
 * Fills a RegisterBody under command code 1 and stores it in the inherited message field before
 * filling it. The registry's app records are assigned directly, while login converts them through
 * AppList first. An empty app list stops registration, but a bad simulated device id does not.
 */
package com.obretor.push.request;

import android.os.Build;
import android.text.TextUtils;

import com.obretor.net.PushNetwork;
import com.obretor.push.AppRegistry;
import com.obretor.util.PushUtil;

/**
 * 当前应用向服务端发送注册请求<br>
 * 内容包括应用信息和设备信息<br>
 * */
final class RegisterRequest extends PushRequest
{
    
    @Override
    final int getTimeout()
    {
        return defaultTimeout();
    }
    
    @Override
    public final RequestType getRequestType()
    {
        return RequestType.RegisterRequest;
    }
    
    @Override
    protected final IMessageBody createMessage()
    {
        return new RegisterBody();
    }
    
    @Override
    protected final void buildMessage(Object arg)
    {
        setCommand((short) 1);
        
        RegisterBody body = new RegisterBody();
        message = body;
        
        // 设置手机相关参数
        body.deviceId = PushNetwork.getDeviceId(AppRegistry.getContext());
        body.apps = AppRegistry.getApps();
        
        // A null or empty list aborts with an unchecked exception, leaving the device fields below
        // unset.
        if (body.apps == null || body.apps.isEmpty())
        {
            throw new RuntimeException("Cannot register, app list is empty!");
        }
        
        body.macAddress = PushNetwork.getMacAddress(AppRegistry.getContext());
        body.osVersion = Build.VERSION.RELEASE;
        body.brand = Build.BRAND;
        body.model = Build.MODEL;
        body.versionName = "1.9.1.0|6294";
        body.resolution = PushNetwork.getScreenSize(AppRegistry.getContext());
        
        // The simulated id is used only when non-empty. A non-numeric value such as "abc" makes
        // Long.parseLong throw; the exception is logged, simulatedDeviceId keeps its default, and
        // the method returns normally.
        String simulateDevice = PushNetwork.getSimulatedDeviceId();
        if (!TextUtils.isEmpty(simulateDevice))
        {
            try
            {
                body.simulatedDeviceId = Long.parseLong(simulateDevice);
            }
            catch (Exception e)
            {
                PushUtil.logException(e);
            }
        }
    }
    
}
