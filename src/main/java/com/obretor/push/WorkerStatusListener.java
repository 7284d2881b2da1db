package com.obretor.push;

import android.text.TextUtils;

import com.obretor.push.request.LoginBody;

/**
 * The service's login listener: a reply that asks for the location starts the location task.
 */
public class WorkerStatusListener implements StatusListener {
    private final PushServiceImpl impl;

    public WorkerStatusListener(PushServiceImpl impl) {
        this.impl = impl;
    }

    @Override
    public void onLoginResult(LoginBody reply) {
        if (reply != null && !TextUtils.isEmpty(reply.location)) {
            PushServiceImpl.startLocationTask(impl, reply.location);
        }
    }
}
