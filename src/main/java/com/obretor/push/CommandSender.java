package com.obretor.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.obretor.net.PushNetwork;
import com.obretor.util.PushUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends ControlCommands: service commands as INVOKE to the push service, the rest as BROADCAST to the
 * Receiver of the own app (sync_service_data and sync_requests to every SDK app).
 */
public class CommandSender {
    private static final List<String> SERVICE_COMMANDS = Arrays.asList("register", "add_tag", "delete_tag",
            "unregister", "click", "log_statistics", "start", "bind_alias", "unbind_alias", "register_other");

    public static void send(Context context, ControlCommand command) {
        try {
            String payload = PushNetwork.encodePayload(command.toJson());
            if (SERVICE_COMMANDS.contains(command.command)) {
                Intent intent = createIntent(context, "com.obretor.action.INVOKE");
                intent.setClassName(getServicePackage(context), "com.obretor.push.PushService");
                intent.putExtra("com.obretor.PAYLOAD", payload);
                context.startService(intent);
            } else if ("sync_service_data".equals(command.command) || "sync_requests".equals(command.command)) {
                for (String pkg : getSdkPackages(context)) {
                    Intent intent = new Intent("com.obretor.action.BROADCAST");
                    intent.setPackage(pkg);
                    intent.putExtra("com.obretor.PAYLOAD", payload);
                    context.sendBroadcast(intent);
                }
            } else {
                Intent intent = createActionIntent(context, "com.obretor.action.BROADCAST");
                intent.putExtra("com.obretor.PAYLOAD", payload);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            PushUtil.logCrash(e);
        }
    }

    public static void sendAction(Context context, String action) {
        ControlCommand command = new ControlCommand();
        command.action = action;
        command.packageName = context.getPackageName();
        send(context, command);
    }

    // A CONTROL command (wake_up_alarm, resume_worker, ...) to the push service.
    public static void sendControl(Context context, String command) {
        try {
            ControlCommand controlCommand = new ControlCommand();
            controlCommand.command = command;
            Intent intent = createIntent(context, "com.obretor.action.CONTROL");
            intent.setClassName(getServicePackage(context), "com.obretor.push.PushService");
            intent.putExtra("com.obretor.PAYLOAD", PushNetwork.encodePayload(controlCommand.toJson()));
            context.startService(intent);
        } catch (Exception e) {
            PushUtil.logCrash(e);
        }
    }

    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getServicePackage(context));
        return intent;
    }

    public static Intent createActionIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    public static void startPushService(Context context, String pkg) {
        try {
            Intent intent = new Intent();
            intent.setClassName(pkg, "com.obretor.push.PushService");
            context.startService(intent);
        } catch (Exception e) {
            PushUtil.logException(e);
        }
    }

    // The package hosting the push service, the own one when none is known.
    private static String getServicePackage(Context context) {
        if (AppRegistry.getContext() == null) {
            Context app = context.getApplicationContext();
            AppRegistry.init(app != null ? app : context);
        }
        String pkg = AppRegistry.getServicePackage();
        return TextUtils.isEmpty(pkg) ? context.getPackageName() : pkg;
    }

    // The apps that have the SDK's Receiver.
    private static Set<String> getSdkPackages(Context context) {
        Set<String> packages = new LinkedHashSet<>();
        List<ResolveInfo> receivers = context.getPackageManager()
                .queryBroadcastReceivers(new Intent("com.obretor.action.BROADCAST"), 0);
        if (receivers != null) {
            for (ResolveInfo info : receivers) {
                packages.add(info.activityInfo.packageName);
            }
        }
        if (packages.isEmpty()) {
            packages.add(context.getPackageName());
        }
        return packages;
    }
}
