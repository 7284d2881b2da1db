package com.obretor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obretor.config.PushConfig;
import com.obretor.net.ErrorResponse;
import com.obretor.net.PushNetwork;
import com.obretor.push.request.ClickMessage;
import com.obretor.push.request.MessageBody;
import com.obretor.util.PushUtil;
import com.obretor.util.RichPushData;

import java.util.HashSet;
import java.util.Set;

/**
 * The app side of the SDK: alarms, configuration, notification clicks and the app-local commands
 * (BROADCAST with a ControlCommand in the PAYLOAD extra).
 */
public class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (AppRegistry.getContext() == null) {
                AppRegistry.init(context.getApplicationContext());
            }
            String action = intent.getAction();
            PushUtil.log("obretor_receiver", "receive: " + action);
            if ("com.obretor.action.WAKEUP_ALARM".equals(action)) {
                CommandSender.sendControl(context, "wake_up_alarm");
            } else if ("com.obretor.action.STAT_ALARM".equals(action)) {
                ControlCommand command = new ControlCommand();
                command.command = "log_statistics";
                command.packageName = context.getPackageName();
                CommandSender.send(context, command);
            } else if ("com.obretor.action.CONFIGURE".equals(action)) {
                PushConfig.setConfig(context, intent.getStringExtra("configure"));
            } else if ("com.obretor.action.BROADCAST".equals(action)) {
                String payload = intent.getStringExtra("com.obretor.PAYLOAD");
                if (payload != null) {
                    ControlCommand command = new ControlCommand();
                    command.parse(payload);
                    if (command.action != null) {
                        handleAction(context, command);
                    } else if (command.command != null) {
                        handleCommand(context, command);
                    }
                }
            }
        } catch (Exception e) {
            PushUtil.logCrash(e);
        }
    }

    private void handleAction(Context context, ControlCommand command) {
        String pkg = command.packageName;
        String action = command.action;
        if (action.equals("intercept_push")) {
            onClick(context, command);
        } else if (action.equals("rich_push")) {
            onClick(context, command);
            if (command.body instanceof RichPushData && !TextUtils.isEmpty(((RichPushData) command.body).landingUrl)) {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(((RichPushData) command.body).landingUrl));
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(view);
            }
        } else if (action.equals("on_resume")) {
            CommandSender.sendControl(context, "resume_worker");
        } else if (action.equals("on_pause")) {
            CommandSender.sendControl(context, "suspend_worker");
        } else if (action.equals("resume_push")) {
            AppRegistry.setPushPaused(false);
        } else if (action.equals("suspend_push")) {
            AppRegistry.setPushPaused(true);
        } else if (action.equals("is_suspended")) {
            sendResult(context, command, String.valueOf(AppRegistry.isPushPaused()));
        } else if (action.equals("list_tag")) {
            AppRecord app = AppRegistry.findApp(pkg);
            Set<Short> tags = app != null ? app.tags : new HashSet<Short>();
            sendResult(context, command, PushNetwork.serializeShortSet(tags));
        } else if (action.equals("enable_stat")) {
            AppList.setStatEnabled(context, true);
        } else if (action.equals("disable_stat")) {
            AppList.setStatEnabled(context, false);
        } else if (action.equals("app_control")) {
            AppRegistry.setAppBadgeModel(pkg, true);
        } else if (action.equals("push_control")) {
            AppRegistry.setAppBadgeModel(pkg, false);
        } else if (action.equals("clear_badge_num")) {
            PushUtil.clearPushState(context);
        } else if (action.equals("open_mi_badge")) {
            AppList.setMiBadgeOpen(context, true);
        } else if (action.equals("close_mi_badge")) {
            AppList.setMiBadgeOpen(context, false);
        }
    }

    private void handleCommand(Context context, ControlCommand command) {
        String name = command.command;
        if (name.equals("set_badge_num")) {
            PushUtil.setBadgeCount(context, Integer.parseInt(command.value));
        } else if (name.equals("change_badge_num")) {
            int count = AppRegistry.getBadgeCount(context.getPackageName());
            PushUtil.setBadgeCount(context, count + Integer.parseInt(command.value));
        } else if (name.equals("sync_service_data")) {
            AppRegistry.setServiceData(command.value);
        } else if (name.equals("sync_requests")) {
            PushConfig.setConfig(context, command.value);
        }
    }

    // A notification was clicked: tell the app and report the click to the server.
    private void onClick(Context context, ControlCommand command) {
        MessageBody body = command.body;
        if (body == null) {
            return;
        }
        PushUtil.sendClickBroadcast(context, command.packageName, body.getContent());
        ClickMessage click = new ClickMessage();
        click.appId = body.appId;
        click.msgId = body.msgId;
        ControlCommand report = new ControlCommand();
        report.command = "click";
        report.packageName = command.packageName;
        report.payload = click;
        CommandSender.send(context, report);
    }

    private void sendResult(Context context, ControlCommand command, String extra) {
        ErrorResponse response = new ErrorResponse();
        response.command = command.action;
        response.target = command.packageName;
        response.code = 0;
        response.extra = extra;
        PushUtil.sendResultBroadcast(context, response);
    }
}
