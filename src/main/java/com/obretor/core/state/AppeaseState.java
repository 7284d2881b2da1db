package com.obretor.core.state;

import android.content.Context;

import com.obretor.push.AppRegistry;
import com.obretor.util.PushUtil;

/**
 * AppEase: records an app's events and errors in the fatal error log (obretor/fatal_error.txt).
 */
public class AppeaseState {
    /** The device token the log lines carry. */
    public static String getToken(Context context) {
        return AppRegistry.getDeviceToken();
    }

    public static boolean onEvent(Context context, int action, String packageName, int pid, int threadId) {
        return PushUtil.writeFatalError(context, null, action, packageName + ":" + pid + ":" + threadId);
    }

    public static boolean traceError(Context context, Throwable throwable, int pid, String packageName) {
        return PushUtil.writeFatalError(context, throwable, 0, packageName + ":" + pid);
    }
}
