/*
 * Exposes the calls an app makes to the push SDK and turns most of them into commands sent through
 * CommandSender. Simple calls send only an action string. Register, tag, alias and badge calls
 * wrap their data in a ControlCommand tagged with the caller's package name. Registration writes
 * the app's version code to a file named "ir" in the files directory, and isAppRegistered compares
 * that file with the current version code, so an app update makes it report false until register
 * runs again. Badge model lookup, appease events and error tracing are answered locally through
 * AppRegistry and AppeaseState.
 */
package com.obretor.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obretor.core.state.AppeaseState;
import com.obretor.net.PlatformUtils;
import com.obretor.net.PushNetwork;
import com.obretor.net.SdkInit;
import com.obretor.plugin.IPushSdkApi;
import com.obretor.push.AppRecord;
import com.obretor.push.AppRegistry;
import com.obretor.push.CommandSender;
import com.obretor.push.ControlCommand;
import com.obretor.push.request.TagBody;
import com.obretor.util.PushUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 推送服务SDK接口<br>
 * 
 * 对于某些接口，接口内发送控制请求给推送服务。<br>
 * */
public class PushSdkApiImpl implements IPushSdkApi
{
    
    /**
     * Throws an unchecked exception on a null context, so no command is built or sent.
     */
    private static void checkContext(Context context)
    {
        if (context == null)
        {
            throw new RuntimeException("context should not be null");
        }
    }
    
    // SDK重新打开
    @Override
    public void onResume(Context context)
    {
        checkContext(context);
        
        CommandSender.sendAction(context, "on_resume");
    }
    
    // SDK被关闭
    @Override
    public void onPause(Context context)
    {
        checkContext(context);
        
        CommandSender.sendAction(context, "on_pause");
    }
    
    // 注册应用
    @Override
    public void register(Context context, int appid, String appKey, String appSecret)
    {
        checkContext(context);
        // Initialisation runs before the argument check, so it happens even when the arguments are
        // rejected below.
        SdkInit.init();
        
        // 检查
        if (appid == 0 || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret))
        {
            throw new RuntimeException("invalid args");
        }
        
        // Empty extras mean the check in sendRegisterIntent attaches no extra id or key.
        sendRegisterIntent(context, appid, appKey, appSecret, "", "");
    }
    
    // 注册应用
    @Override
    public void register(Context context, int appid, String appKey, String appSecret, String extraId, String extraAppkey)
    {
        checkContext(context);
        SdkInit.init();
        
        // 检查
        if (appid == 0 || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(extraId)
                || TextUtils.isEmpty(extraAppkey))
        {
            throw new RuntimeException("invalid args");
        }
        
        sendRegisterIntent(context, appid, appKey, appSecret, extraId, extraAppkey);
    }
    
    private void sendRegisterIntent(Context context, int appid, String appKey, String appSecret, String extraId,
            String extraAppkey)
    {
        // 更新注册信息
        PushUtil.writeFile(context.getFilesDir().getAbsolutePath() + "/ir", ""
                + PushNetwork.getVersionCode(context));
        
        ControlCommand controlCommand = new ControlCommand();
        controlCommand.command = "register";
        AppRecord appRecord = new AppRecord();
        appRecord.appId = appid;
        appRecord.appSecret = appSecret;
        appRecord.appKey = appKey;
        // The record starts unregistered with status 3, carrying the app's own package name and
        // credentials.
        appRecord.registered = false;
        appRecord.packageName = context.getPackageName();
        appRecord.sdkVersion = 19100;
        appRecord.status = 3;
        // Extras are attached only when both are non-empty and the device is domestic. Otherwise
        // the record carries no extra id or key.
        if (!TextUtils.isEmpty(extraId) && !TextUtils.isEmpty(extraAppkey) && PlatformUtils.isDomesticDevice())
        {
            appRecord.extraId = extraId;
            appRecord.extraAppKey = extraAppkey;
        }
        controlCommand.packageName = appRecord.packageName;
        controlCommand.payload = appRecord;
        CommandSender.send(context, controlCommand);
    }
    
    // 重新打开推送
    @Override
    public void resumePush(Context context)
    {
        checkContext(context);
        
        CommandSender.sendAction(context, "resume_push");
        
        // Besides notifying the service, resume is also applied locally through PushUtil.
        // suspendPush below mirrors this with pause.
        PushUtil.resumePush(context, null);
    }
    
    // 关闭推送
    @Override
    public void suspendPush(Context context)
    {
        checkContext(context);
        
        CommandSender.sendAction(context, "suspend_push");
        
        PushUtil.pausePush(context, null);
    }
    
    private void sendTagIntent(Context context, List<Short> labels, String operation)
    {
        checkContext(context);
        
        // A null or empty list returns silently with nothing sent. A null context has already
        // thrown above.
        if (labels == null || labels.isEmpty())
        {
            return;
        }
        ControlCommand controlCommand = new ControlCommand();
        controlCommand.command = operation;
        controlCommand.packageName = context.getPackageName();
        TagBody tagBody = new TagBody();
        // Labels are copied into a new list, so later changes to the caller's list do not alter
        // the payload.
        tagBody.tags = new ArrayList<Short>();
        tagBody.tags.addAll(labels);
        controlCommand.payload = tagBody;
        // 发出命令
        CommandSender.send(context, controlCommand);
    }
    
    @Override
    public void addTags(Context context, List<Short> labels)
    {
        sendTagIntent(context, labels, "add_tag");
    }
    
    @Override
    public void deleteTags(Context context, List<Short> labels)
    {
        sendTagIntent(context, labels, "delete_tag");
    }
    
    private void sendAliasIntent(Context context, String alias, String operation)
    {
        checkContext(context);
        
        ControlCommand controlCommand = new ControlCommand();
        controlCommand.command = operation;
        controlCommand.packageName = context.getPackageName();
        // The alias is sent as given, with no empty or null check.
        controlCommand.value = alias;
        // 发出命令
        CommandSender.send(context, controlCommand);
    }
    
    @Override
    public void bindAlias(Context context, String alias)
    {
        sendAliasIntent(context, alias, "bind_alias");
    }
    
    @Override
    public void unbindAlias(Context context, String alias)
    {
        sendAliasIntent(context, alias, "unbind_alias");
    }
    
    @Override
    public void listTags(Context context)
    {
        checkContext(context);
        
        CommandSender.sendAction(context, "list_tag");
    }
    
    @Override
    public void isSuspended(Context context)
    {
        // Nothing is returned here; the call only sends the query action to the service.
        checkContext(context);
        
        CommandSender.sendAction(context, "is_suspended");
    }
    
    @Override
    public void enableStat(Context context, boolean enabled)
    {
        checkContext(context);
        
        CommandSender.sendAction(context, enabled ? "enable_stat" : "disable_stat");
    }
    
    @Override
    public void configure(Context context, String config)
    {
        checkContext(context);
        
        // Any exception from building or broadcasting the intent is swallowed, so after the
        // context check configure never throws.
        try
        {
            Intent intent = CommandSender.createIntent(context, "com.obretor.action.CONFIGURE");
            intent.putExtra("configure", config);
            context.sendBroadcast(intent);
        }
        catch (Exception e)
        {
            // ignore
        }
    }
    
    @Override
    public boolean isWrapperCompatible(Context context, int wrapperLevel)
    {
        // Inclusive range with the context ignored: 17000 and 19100 return true, while 16999 and
        // 19101 return false.
        return wrapperLevel >= 17000 && wrapperLevel <= 19100;
    }
    
    @Override
    public void setBadgeModel(Context context, PushModel model)
    {
        checkContext(context);
        
        String action = "";
        // A null model throws NullPointerException at the switch. A constant not listed leaves the
        // action empty, and that empty action is still sent.
        switch (model)
        {
            case APP_MODEL:
                action = "app_control";
                break;
            case PUSH_MODEL:
                action = "push_control";
                break;
        }
        CommandSender.sendAction(context, action);
    }
    
    @Override
    public void setBadgeNum(Context context, int showNum)
    {
        sendBadgeIntent(context, "set_badge_num", showNum);
    }
    
    @Override
    public void incrBadge(Context context, int incrNum)
    {
        sendBadgeIntent(context, "change_badge_num", incrNum);
    }
    
    @Override
    public void clearBadge(Context context)
    {
        // Unlike the other badge calls, this does not check the context.
        CommandSender.sendAction(context, "clear_badge_num");
    }
    
    private void sendBadgeIntent(Context context, String operation, int num)
    {
        checkContext(context);
        
        ControlCommand controlCommand = new ControlCommand();
        controlCommand.command = operation;
        controlCommand.packageName = context.getPackageName();
        // The number travels as a decimal string, so -2 becomes "-2" and 5 becomes "5".
        controlCommand.value = num + "";
        // 发出命令
        CommandSender.send(context, controlCommand);
    }
    
    @Override
    public void openMIBadge(Context context, boolean open)
    {
        checkContext(context);
        
        CommandSender.sendAction(context, open ? "open_mi_badge" : "close_mi_badge");
    }
    
    @Override
    public PushModel getBadgeModel(Context context)
    {
        checkContext(context);
        
        String packageName = context.getPackageName();
        // The answer comes from the local registry, not from the service.
        boolean appModel = AppRegistry.isAppBadgeModel(packageName);
        return appModel ? PushModel.APP_MODEL : PushModel.PUSH_MODEL;
    }
    
    @SuppressWarnings("unused")
    @Override
    public boolean onAppEaseEvent(Context context, int action, String packageName, int pid, int threadId)
    {
        checkContext(context);
        
        // The context is checked, then the event is passed on and its result returned.
        // appEaseErrorTrace below does the same for errors.
        return AppeaseState.onEvent(context, action, packageName, pid, threadId);
    }
    
    @SuppressWarnings("unused")
    @Override
    public boolean appEaseErrorTrace(Context context, Throwable tr, int pid, String packageName)
    {
        checkContext(context);
        
        return AppeaseState.traceError(context, tr, pid, packageName);
    }
    
    @Override
    public boolean isAppRegistered(Context context)
    {
        // 查找注册信息是否存在
        File irFile = new File(context.getFilesDir(), "ir");
        // The context is not checked here, so a null context throws NullPointerException above. A
        // missing file means not registered.
        if (irFile.exists())
        {
            String ir = PushUtil.readFileText(context.getFilesDir().getAbsolutePath() + "/ir")
                    .trim();
            // The trimmed file text must equal the current version code. A file holding "17"
            // matches version 17 but not 18 after an update.
            if (!TextUtils.isEmpty(ir) && ir.equals("" + PushNetwork.getVersionCode(context)))
            {
                return true;
            }
        }
        return false;
    }
}
