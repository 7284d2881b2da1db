package com.obretor.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.obretor.push.request.PushMessageData;
import com.obretor.util.PushUtil;
import com.obretor.util.RichPushData;

import org.json.JSONObject;

/**
 * Posts a stored rich push (extra com.obretor.MESSAGE = the PushMessageData JSON) while it is still effective.
 */
public class RichPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String json = intent == null ? null : intent.getStringExtra("com.obretor.MESSAGE");
            if (!TextUtils.isEmpty(json)) {
                PushMessageData data = new PushMessageData();
                data.parse(new JSONObject(json));
                RichPushData rich = new RichPushData(data.json);
                if (PushUtil.isRichpushEffective(this, data)) {
                    PushUtil.showPushNotification(this, rich, data, null);
                }
            }
        } catch (Exception e) {
            PushUtil.logCrash(e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
