package com.obretor.plugin;

import android.content.Context;

import java.util.List;

/**
 * What a host app calls on the push SDK (implemented by PushSdkApiImpl).
 */
public interface IPushSdkApi {
    /** Who sets the app's badge number: the app itself or the push service. */
    enum PushModel {
        APP_MODEL, PUSH_MODEL
    }

    void onResume(Context context);

    void onPause(Context context);

    void register(Context context, int appid, String appKey, String appSecret);

    void register(Context context, int appid, String appKey, String appSecret, String extraId, String extraAppkey);

    void resumePush(Context context);

    void suspendPush(Context context);

    void addTags(Context context, List<Short> labels);

    void deleteTags(Context context, List<Short> labels);

    void bindAlias(Context context, String alias);

    void unbindAlias(Context context, String alias);

    void listTags(Context context);

    void isSuspended(Context context);

    void enableStat(Context context, boolean enabled);

    void configure(Context context, String config);

    boolean isWrapperCompatible(Context context, int wrapperLevel);

    void setBadgeModel(Context context, PushModel model);

    void setBadgeNum(Context context, int showNum);

    void incrBadge(Context context, int incrNum);

    void clearBadge(Context context);

    void openMIBadge(Context context, boolean open);

    PushModel getBadgeModel(Context context);

    boolean onAppEaseEvent(Context context, int action, String packageName, int pid, int threadId);

    boolean appEaseErrorTrace(Context context, Throwable tr, int pid, String packageName);

    boolean isAppRegistered(Context context);
}
