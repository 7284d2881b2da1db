/*
 * Builds the login message sent under command code 2 by gathering device, network, build and
 * registry details into a new LoginBody. The body is stored in the inherited message field before
 * it is filled, and login stops when the registry has no app records. createMessage returns an
 * empty LoginBody, and the timeout is the default one.
 */
package com.obretor.push.request;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obretor.net.PlatformUtils;
import com.obretor.net.PushNetwork;
import com.obretor.push.AppList;
import com.obretor.push.AppRecord;
import com.obretor.push.AppRegistry;
import com.obretor.push.InstallRecord;
import com.obretor.util.PushUtil;

final class LoginRequest extends PushRequest
{

    @Override
    final int getTimeout()
    {
        return defaultTimeout();
    }

    @Override
    public final RequestType getRequestType()
    {
        return RequestType.LoginRequest;
    }

    @Override
    protected final IMessageBody createMessage()
    {
        return new LoginBody();
    }

    @Override
    protected final void buildMessage(Object arg)
    {
        // The command is set before any field is gathered, so it stays set even when the
        // empty-list check below throws.
        setCommand((short) 2);
        LoginBody body = new LoginBody();
        // message is assigned before filling, so if an exception is thrown it holds a partly
        // filled body.
        message = body;

        body.deviceId = PushNetwork.getDeviceId(AppRegistry.getContext());
        body.clientId = AppRegistry.getClientId();
        body.networkType = PushNetwork.getNetworkType(AppRegistry.getContext());
        body.deviceToken = AppRegistry.getDeviceToken();
        body.channel = AppRegistry.getChannel();
        body.sessionId = AppRegistry.getSessionId();
        body.apps = AppList.fromRecords(AppRegistry.getApps());
        // A null or empty app list aborts login with an unchecked exception, and every field below
        // stays unset.
        if (body.apps == null || body.apps.isEmpty())
        {
            throw new RuntimeException("Cannot login, app list is empty!");
        }
        AppRecord appRecord = AppRegistry.findApp(AppRegistry.getCurrentPackage());
        // When the current package has no record, appId keeps its default value.
        if (appRecord != null)
        {
            body.appId = appRecord.appId;
        }

        body.sdkVersion = 19100;

        // 敏感信息加密后上传
        String subscriberInfo = PushNetwork.getSubscriberInfo(AppRegistry.getContext());
        // A null or empty subscriber string leaves the field null rather than encrypting an empty
        // value.
        body.encryptedInfo = TextUtils.isEmpty(subscriberInfo) ? null : PushUtil.aesEncryptBase64(PushUtil.getPluginPackageKey(), subscriberInfo);
        body.macAddress = PushNetwork.getMacAddress(AppRegistry.getContext());

        body.osVersion = Build.VERSION.RELEASE;
        body.brand = Build.BRAND;
        body.model = Build.MODEL;
        body.versionName = "1.9.1.0|6294";
        body.resolution = PushNetwork.getScreenSize(AppRegistry.getContext());

        // Milliseconds since boot, counting time spent in deep sleep.
        body.elapsedRealtime = SystemClock.elapsedRealtime();
        body.privilege = 1;
        body.sdkInt = Build.VERSION.SDK_INT;
        long installTime = InstallRecord.getInstallTime(AppRegistry.getContext());
        // An install time of 0 means it is unknown, so the field keeps its default.
        if (installTime != 0)
        {
            body.installTime = installTime;
        }

        // Otherwise domestic keeps its default value.
        if (PlatformUtils.isDomesticDevice())
        {
            body.domestic = 1;
        }
    }

}
