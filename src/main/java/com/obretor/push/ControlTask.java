package com.obretor.push;

import com.obretor.push.request.PushWorker;

/**
 * The watchdog tick (the 60 s CONTROL alarm): keeps the worker's connection alive.
 */
public class ControlTask implements Runnable {
    private final PushServiceImpl impl;

    public ControlTask(PushServiceImpl impl) {
        this.impl = impl;
    }

    @Override
    public void run() {
        PushWorker.keepAlive(impl.service);
    }
}
