package com.obretor.push;

import com.obretor.net.PushRequest;
import com.obretor.push.request.PushPayload;

/**
 * Queues each part of a split stat payload (PushUtil.splitWhiteList) for the server.
 */
public class StatCallback implements PushRequest {
    private final PushServiceImpl impl;

    public StatCallback(PushServiceImpl impl) {
        this.impl = impl;
    }

    @Override
    public void submit(PushPayload payload) {
        impl.messageRouter.addStat(payload);
    }
}
