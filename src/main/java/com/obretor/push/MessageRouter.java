package com.obretor.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obretor.net.PushMessage;
import com.obretor.push.request.AliasBody;
import com.obretor.push.request.ClickMessage;
import com.obretor.push.request.PushMessageData;
import com.obretor.push.request.PushPayload;
import com.obretor.push.request.PushRequest;
import com.obretor.push.request.PushWorker;
import com.obretor.push.request.RequestType;
import com.obretor.push.request.TagBody;
import com.obretor.util.PushUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Between the service and the push worker: queues the requests the worker sends (keeping each app's
 * tags on its AppRecord) and hands the messages the server pushes to the apps.
 */
public class MessageRouter {
    private static MessageRouter instance;

    private final List<PushRequest> pending = new ArrayList<>();

    public static synchronized MessageRouter getInstance() {
        if (instance == null) {
            instance = new MessageRouter();
        }
        return instance;
    }

    // Queued once the service's current command has run on the main thread: the worker builds the register
    // body from AppRegistry, which that command fills only after this call.
    public void registerApp(final PushRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                add(request);
                PushWorker.sendPending();
            }
        });
    }

    // False when the app would have more than 16 tags.
    public boolean addTags(TagBody body) {
        AppRecord app = AppRegistry.findAppById(body.appId);
        if (app == null || body.tags == null) {
            return false;
        }
        Set<Short> tags = new HashSet<>(app.tags);
        tags.addAll(body.tags);
        if (tags.size() > 16) {
            return false;
        }
        app.tags = tags;
        AppRegistry.updateApp(app);
        add(PushRequest.create(RequestType.AddTagRequest, body));
        return true;
    }

    // False when none of the tags exist.
    public boolean deleteTags(TagBody body) {
        AppRecord app = AppRegistry.findAppById(body.appId);
        if (app == null || body.tags == null || !app.tags.removeAll(body.tags)) {
            return false;
        }
        AppRegistry.updateApp(app);
        add(PushRequest.create(RequestType.DeleteTagRequest, body));
        return true;
    }

    public void bindAlias(String appId, String alias) {
        add(PushRequest.create(RequestType.BindAliasRequest, aliasBody(appId, alias)));
    }

    public void unbindAlias(String appId, String alias) {
        add(PushRequest.create(RequestType.UnbindAliasRequest, aliasBody(appId, alias)));
    }

    public void unregisterApp(int appId) {
        AppRecord app = AppRegistry.findAppById(appId);
        if (app == null) {
            app = new AppRecord();
            app.appId = appId;
        }
        add(PushRequest.create(RequestType.UnregisterRequest, app));
    }

    public void reportClick(ClickMessage message) {
        add(PushRequest.create(RequestType.ClickRequest, message));
    }

    public void addStat(PushPayload payload) {
        add(PushRequest.create(RequestType.StatRequest, payload));
    }

    public void heartbeat() {
        add(PushRequest.create(RequestType.HeartbeatRequest, null));
    }

    public synchronized List<PushRequest> takePending() {
        List<PushRequest> requests = new ArrayList<>(pending);
        pending.clear();
        return requests;
    }

    // A message the server pushed: dropped for an unknown app or while push is paused.
    public void onMessage(PushMessageData data) {
        Context context = AppRegistry.getContext();
        AppRecord app = AppRegistry.findAppById(data.appId);
        if (app == null) {
            PushUtil.log("obretor_push_service", "message for unknown app: " + data.getContent());
            return;
        }
        if (AppRegistry.isPushPaused()) {
            PushUtil.log("obretor_push_service", "push paused, message dropped: " + data.msgId);
            return;
        }
        Intent intent = new Intent("com.obretor.action.MESSAGE");
        intent.setPackage(app.packageName);
        intent.putExtra("com.obretor.MESSAGE", data.getContent());
        PushUtil.onReceive(context, intent);
        if (data.msgType == 1) {
            PushUtil.showNotification(data, context);
        } else {
            PushMessage message = new PushMessage();
            message.target = app.packageName;
            message.message = data.json == null ? "" : data.json.toString();
            PushUtil.sendMessageBroadcast(context, message);
        }
    }

    private synchronized void add(PushRequest request) {
        pending.add(request);
    }

    private static AliasBody aliasBody(String appId, String alias) {
        AliasBody body = new AliasBody();
        body.appId = Integer.parseInt(appId);
        body.alias = alias;
        return body;
    }
}
