/*
 * Runs a push service inside a host Android Service, which passes its lifecycle callbacks through
 * init, onCreate, onStartCommand, onBind and onDestroy. onCreate tries to take a singleton lock,
 * and only the winner loads the app registry, schedules the watchdog alarm and obtains the message
 * router. A null lock later makes onStartCommand stop the service. While the worker has not yet
 * started, onStartCommand tries to start it, schedules the wake-up and stats alarms, then handles
 * CONTROL and INVOKE intents whose payload string is parsed into a ControlCommand. Most INVOKE
 * commands that change registrations, tags, aliases, clicks or stats end in refreshRegistration.
 */
package com.obretor.push;

import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.obretor.config.PushConfig;
import com.obretor.net.AlarmScheduler;
import com.obretor.net.ErrorResponse;
import com.obretor.net.NotificationHelper;
import com.obretor.net.PlatformUtils;
import com.obretor.net.PushNetwork;
import com.obretor.net.SdkInit;
import com.obretor.net.ServiceHolder;
import com.obretor.net.SingletonLock;
import com.obretor.net.SyncAdapterHolder;
import com.obretor.plugin.IPushService;
import com.obretor.push.request.ClickMessage;
import com.obretor.push.request.PushPayload;
import com.obretor.push.request.PushWorker;
import com.obretor.push.request.TagBody;
import com.obretor.util.PushUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushServiceImpl implements IPushService {
    /**
     * Replaced with a new PushNetwork on every successful startPushWorker call and handed to
     * PushWorker.start.
     */
    PushNetwork connection;
    /**
     * Assigned in onCreate only after the singleton lock is won; the INVOKE command handlers call
     * it directly.
     */
    MessageRouter messageRouter;
    Service service;
    /**
     * Non-null only while this instance holds the lock; onStartCommand and onDestroy use that to
     * decide whether this instance is the active one.
     */
    private SingletonLock singletonLock;
    /**
     * Set from startPushWorker's result in onStartCommand, so the alarm, listener and stats
     * scheduling run only on the call where it first becomes true; onDestroy resets it.
     */
    private boolean workerStarted = false;
    /**
     * Guards the one-time client list, pause, version and notification setup; nothing here resets
     * it.
     */
    private boolean statsInitialized = false;
    /**
     * Registered with AppRegistry once the worker starts and unregistered in onDestroy.
     */
    private StatusListener statusListener = new WorkerStatusListener(this);

    // Runs the location task on its own background thread.
    static void startLocationTask(PushServiceImpl impl, String data) {
        // Null or empty data starts nothing. Otherwise each call starts a new HandlerThread and
        // posts LocationTask to its looper, so the task runs off the caller's thread. Failures are
        // logged as crashes.
        if (!TextUtils.isEmpty(data)) {
            try {
                HandlerThread thread = new HandlerThread("push_location");
                thread.start();
                new Handler(thread.getLooper()).post(new LocationTask(impl, data));
            } catch (Exception e) {
                PushUtil.logCrash(e);
            }
        }
    }

    public static void notifyRichpushChanged(Context context) {
        // A null observer means no registered observer of the rich-push URI is excluded from the
        // notification.
        context.getContentResolver().notifyChange(PushUtil.getRichpushUri(context), null);
    }

    public static void startSyncRequests(Context context) {
        // The command is sent only when PushConfig has a non-empty value, and it is tagged with
        // the caller's package.
        ControlCommand controlCommand = new ControlCommand();
        controlCommand.command = "sync_requests";
        controlCommand.value = PushConfig.getSyncRequests();
        if (!TextUtils.isEmpty(controlCommand.value)) {
            controlCommand.packageName = context.getPackageName();
            CommandSender.send(context, controlCommand);
        }
    }

    public static void startSyncServiceData(Context context) {
        // Sends the registry's service data under the caller's package, and only when that data is
        // non-empty. It is called whenever the registered apps or the service host change.
        ControlCommand controlCommand = new ControlCommand();
        controlCommand.command = "sync_service_data";
        controlCommand.value = AppRegistry.getServiceData();
        if (!TextUtils.isEmpty(controlCommand.value)) {
            controlCommand.packageName = context.getPackageName();
            CommandSender.send(context, controlCommand);
        }
    }

    @Override // com.obretor.plugin.IPushService
    public void init(Service service) {
        // Every other callback dereferences this field, so init has to run first.
        this.service = service;
    }

    @Override // com.obretor.plugin.IPushService
    public void onCreate() {
        try {
            PushUtil.log("obretor_push_service", this.service.getPackageName() + ": service onCreate called!");
            // Components are enabled before the lock is tried, so even an instance that loses the
            // lock has them enabled.
            if (AppList.shouldBringUpApps(this.service)) {
                PushNetwork.bringUpApp(this.service, this.service.getPackageName());
                AppList.markAppsBroughtUp(this.service);
            }
            PushNetwork.enableComponents(this.service);
            this.singletonLock = new SingletonLock();
            // The losing instance nulls the field so its later onStartCommand calls stop it, and
            // it cancels the watchdog alarm instead of running any of the setup below.
            if (!this.singletonLock.tryLock()) {
                this.singletonLock = null;
                PushUtil.log("obretor_push_service", "singleton lock occupied by other instance");
                AlarmScheduler.cancel(this.service);
                return;
            }
            SdkInit.init();
            // For package p and class C the target is "p/C". The restart_watchdog command reissues
            // the same schedule.
            String component = this.service.getPackageName() + "/" + this.service.getClass().getName();
            AlarmScheduler.schedule(this.service, component, "com.obretor.action.CONTROL", 60);
            // The registry and app list must be loaded before checkAppBindings, which reads
            // AppRegistry.getApps.
            AppRegistry.init(this.service);
            AppList.load(this.service);
            checkAppBindings();
            // The worker is initialised here but only started from onStartCommand.
            PushWorker.init();
            this.messageRouter = MessageRouter.getInstance();
            ServiceHolder.getInstance().start();
            PushNetwork.reportFirstLaunch(this.service);
            PushUtil.checkRichpushData(this.service);
        } catch (Exception e) {
            // An exception after the lock is won leaves the lock held and later fields possibly
            // unset.
            PushUtil.logCrash(e);
        }
    }

    /**
     * Walks the registered apps. Uninstalled packages are removed from the registry. The host's
     * own package starts its MediateService only if that component is declared, and every other
     * package is woken up. Each record's exception is logged separately, so one bad record does
     * not stop the loop.
     */
    private void checkAppBindings() {
        List<AppRecord> apps = AppRegistry.getApps();
        if (apps != null) {
            for (AppRecord appRecord : apps) {
                try {
                    if (!PushNetwork.isPackageInstalled(this.service, appRecord.packageName)) {
                        AppRegistry.removeApp(appRecord.packageName);
                    }
                    if (appRecord.packageName != null) {
                        if (appRecord.packageName.equals(this.service.getPackageName())) {
                            ComponentName componentName = new ComponentName(appRecord.packageName, "com.obretor.push.MediateService");
                            if (PushNetwork.hasService(this.service.getPackageManager(), componentName)) {
                                PushNetwork.startMediateService(this.service, appRecord.packageName);
                            } else {
                                continue;
                            }
                        } else {
                            PushNetwork.wakeUpApp(this.service, appRecord.packageName);
                        }
                    }
                } catch (Exception e) {
                    PushUtil.logException(e);
                }
            }
        }
    }

    /**
     * Returns false without starting anything when the network is disconnected or no apps are
     * registered. Otherwise it opens a new connection to push.server.example on port 8100 and
     * starts the worker with the router. Only the onStartCommand caller stores the result in
     * workerStarted.
     */
    private boolean startPushWorker() {
        boolean started = false;
        PushUtil.log("obretor_push_service", "start push worker invoked");
        if (PushNetwork.isNetworkDisconnected(this.service)) {
            PushUtil.log("obretor_push_service", "network disconnected, won't start push worker");
        } else {
            List<AppRecord> apps = AppRegistry.getApps();
            if (apps != null && apps.size() != 0) {
                this.connection = new PushNetwork("push.server.example", 8100);
                PushWorker.start(this.connection, this.messageRouter);
                started = true;
            }
        }
        return started;
    }

    @Override // com.obretor.plugin.IPushService
    public void onDestroy() {
        try {
            // Teardown runs only for the lock holder; an instance that lost the lock only logs.
            // The lock is released first, then the worker is stopped and the status listener
            // cleared.
            if (this.singletonLock != null) {
                this.singletonLock.release();
                this.singletonLock = null;
                PushUtil.log("obretor_push_service", "singleton lock released");
                PushWorker.stop();
                AppRegistry.setStatusListener(null);
                this.workerStarted = false;
                PushUtil.onHostDestroy(this.service);
                PushUtil.log("obretor_push_service", "stop push service");
            }
            PushUtil.log("obretor_push_service", "service onDestroy called.");
        } catch (Exception e) {
            PushUtil.logCrash(e);
        }
    }

    @Override // com.obretor.plugin.IPushService
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            PushNetwork.enableComponents(this.service);
            if (this.singletonLock == null) {
                PushUtil.log("obretor_push_service", "stop self as there is another service running");
                this.service.stopSelf();
                return Service.START_NOT_STICKY;
            }
            // A CONTROL intent also queues a ControlTask on the SDK executor. Its payload is still
            // parsed and handled further down.
            if (intent != null && "com.obretor.action.CONTROL".equals(intent.getAction())) {
                SdkInit.execute(new ControlTask(this));
            }
            // If another package is recorded as service host, this one claims the role and syncs
            // service data to the others.
            if (!this.service.getPackageName().equals(AppRegistry.getServicePackage())) {
                AppRegistry.setServicePackage(this.service.getPackageName());
                startSyncServiceData(this.service);
            }
            // Start attempts repeat on each start command until one succeeds. The nested stats
            // setup runs only on calls where the worker was not started at entry, including the
            // call that starts it.
            if (!this.workerStarted) {
                this.workerStarted = startPushWorker();
                if (this.workerStarted) {
                    // Both the first delay and the repeat are 300000, which is five minutes in the
                    // same millisecond units as INTERVAL_DAY below.
                    PushNetwork.scheduleAlarm(300000L, 300000L, "com.obretor.action.WAKEUP_ALARM");
                    long currentTimeMillis = System.currentTimeMillis();
                    long firstStatTime = AppList.getFirstStatTime(this.service);
                    // A stored value of zero means no first stat time was recorded yet, so the
                    // current time is saved.
                    if (firstStatTime == 0) {
                        firstStatTime = currentTimeMillis;
                        AppList.setFirstStatTime(this.service, currentTimeMillis);
                    }
                    // The delay runs to the next slot from getNextRunTime. If the first stat time
                    // was 3 days ago, 259200000 ms exceeds 172800000 ms (48 hours), so the delay
                    // becomes 10000 ms.
                    long statDelay = PushNetwork.getNextRunTime(2, 7) - currentTimeMillis;
                    // Overdue by more than two days: report stats almost immediately.
                    if (currentTimeMillis - firstStatTime > 172800000) {
                        statDelay = 10000;
                    }
                    // Stats then repeat once a day.
                    PushNetwork.scheduleAlarm(statDelay, AlarmManager.INTERVAL_DAY, "com.obretor.action.STAT_ALARM");
                    AppRegistry.setStatusListener(this.statusListener);
                    List<AppRecord> apps = AppRegistry.getApps();
                    if (apps != null) {
                        for (AppRecord appRecord : apps) {
                            // Each registered app gets its own stats schedule once the worker is
                            // up.
                            StatScheduler.schedule(appRecord);
                        }
                    }
                }
                if (!this.statsInitialized && AppList.isStatReady(this.service)) {
                    this.statsInitialized = true;
                    Context context = AppRegistry.getContext();
                    PushUtil.setClientList(context, AppRegistry.getClientList());
                    // A paused registry passes a null package to pausePush, instead of the
                    // specific package that the register handler passes.
                    if (AppRegistry.isPushPaused()) PushUtil.pausePush(context, null);
                    PushUtil.setSdkVersion(context, "1.9.1.0|6294");
                    PushUtil.onHostCreate(context);
                    NotificationHelper.init(context);
                }
            }
            if (intent != null) {
                PushUtil.log("obretor_push_service", "handle service intent: " + intent.getAction());
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.obretor.action.INVOKE")) {
                        handleWorkerCommand(intent);
                    } else if (action.equals("com.obretor.action.CONTROL")) {
                        String payload = intent.getStringExtra("com.obretor.PAYLOAD");
                        if (payload != null) {
                            ControlCommand controlCommand = new ControlCommand();
                            controlCommand.parse(payload);
                            if (TextUtils.isEmpty(controlCommand.command)) {
                                PushUtil.log("obretor_push_service", "invalid command in handleControlCommand, command is null");
                            } else {
                                PushUtil.log("obretor_push_service", "handle control command:" + controlCommand.toJson());
                                // suspend_worker stops the worker only while the network is
                                // disconnected; while connected it is ignored.
                                if (controlCommand.command.equals("suspend_worker")) {
                                    if (PushNetwork.isNetworkDisconnected(this.service)) {
                                        PushWorker.stop();
                                    }
                                } else if (controlCommand.command.equals("resume_worker")) {
                                    // Unlike the first start, these restarts leave workerStarted
                                    // unchanged.
                                    if (!PushWorker.isRunning()) {
                                        startPushWorker();
                                    }
                                } else if (controlCommand.command.equals("wake_up_alarm")) {
                                    PushWorker.keepAlive(this.service);
                                    // The keep-alive is always sent. A restart happens only if the
                                    // worker was started earlier, is no longer running and the
                                    // network is connected.
                                    if (this.workerStarted && !PushWorker.isRunning() && PushNetwork.isNetworkConnected(this.service)) {
                                        startPushWorker();
                                    }
                                } else if (controlCommand.command.equals("retry_connect")) {
                                    PushWorker.retryConnect();
                                } else if (controlCommand.command.equals("restart_watchdog")) {
                                    String component = this.service.getPackageName() + "/" + this.service.getClass().getName();
                                    AlarmScheduler.schedule(this.service, component, "com.obretor.action.CONTROL", 60);
                                } else if (controlCommand.command.equals("restart_service")) {
                                    // The service stops itself; the lock is released in onDestroy.
                                    this.service.stopSelf();
                                } else if (controlCommand.command.equals("awaken_service")) {
                                    // Beyond this log, the effect comes from the start command
                                    // itself, which already ran the lock, host and worker checks
                                    // above.
                                    PushUtil.log("obretor_push_service", "awaken push service");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            PushUtil.logCrash(e);
        }
        return Service.START_STICKY;
    }

    @Override // com.obretor.plugin.IPushService
    public IBinder onBind(Intent intent) {
        // Every bind, whatever its intent, gets the sync adapter's binder.
        return SyncAdapterHolder.getInstance(this.service).getSyncAdapterBinder();
    }

    private void refreshRegistration() {
        // Flushes pending worker data, then asks the other apps to sync requests. Successful
        // changes below call this.
        PushWorker.sendPending();
        startSyncRequests(this.service);
    }

    private void handleWorkerCommand(Intent intent) {
        // A missing payload or a payload whose parsed command is empty is logged and ignored.
        String payload = intent.getStringExtra("com.obretor.PAYLOAD");
        if (payload == null) {
            PushUtil.log("obretor_push_service", "invalid command in handleWorkerCommand, no payload");
            return;
        }
        ControlCommand controlCommand = new ControlCommand();
        controlCommand.parse(payload);
        if (TextUtils.isEmpty(controlCommand.command)) {
            PushUtil.log("obretor_push_service", "invalid command in handleWorkerCommand, command is null");
            return;
        }
        PushUtil.log("obretor_push_service", "handle command: " + controlCommand.toJson());
        String command = controlCommand.command;
        // Only these ten command names are accepted; any other name is logged and dropped.
        if (!(command.equals("register") || command.equals("add_tag") || command.equals("delete_tag") || command.equals("unregister") || command.equals("click") || command.equals("log_statistics") || command.equals("start") || command.equals("bind_alias") || command.equals("unbind_alias") || command.equals("register_other"))) {
            PushUtil.log("obretor_push_service", "invalid command in handleWorkerCommand, command=" + controlCommand.command);
        } else if (controlCommand.command.equals("register")) {
            // The payload must be an AppRecord; other payloads are silently ignored.
            if (controlCommand.payload != null && (controlCommand.payload instanceof AppRecord)) {
                AppRecord appRecord = (AppRecord) controlCommand.payload;
                // A "start" from the hosting package only claims the service host.
                if ("start".equals(controlCommand.value) && controlCommand.packageName.equals(this.service.getPackageName())) {
                    AppRegistry.setServicePackage(this.service.getPackageName());
                } else {
                    // A known app has its pause state and stats schedule reapplied. A new app is
                    // added as a client and registered with the router, then registration is
                    // refreshed.
                    if (AppRegistry.findApp(appRecord.packageName) != null) {
                        if (AppRegistry.isPushPaused()) PushUtil.pausePush(this.service, appRecord.packageName);
                        StatScheduler.schedule(appRecord);
                    } else {
                        PushUtil.addClient(AppRegistry.getContext(), appRecord.packageName);
                        this.messageRouter.registerApp(appRecord.toRequest());
                        refreshRegistration();
                    }
                    // Service data is synced only when addApp returns true.
                    if (AppRegistry.addApp(appRecord)) {
                        startSyncServiceData(this.service);
                    }
                }
                // This runs for both branches above, including the host's own start.
                AppList.addApp(this.service, appRecord.appId, appRecord.packageName);
            }
        } else if (controlCommand.command.equals("add_tag")) {
            if (controlCommand.payload != null && (controlCommand.payload instanceof TagBody)) {
                TagBody tagBody = (TagBody) controlCommand.payload;
                // The app is found by the sending package, and its registry appId overwrites the
                // payload's appId, so the owner lookup below finds the same app.
                AppRecord appRecord = AppRegistry.findApp(controlCommand.packageName);
                if (appRecord != null) {
                    tagBody.appId = appRecord.appId;
                    // When addTags returns false, the sender gets error code 2, whose message
                    // refers to a 16-tag limit. The requested tags are echoed as a set of shorts,
                    // so duplicates collapse.
                    if (this.messageRouter.addTags(tagBody)) {
                        refreshRegistration();
                    } else {
                        AppRecord owner = AppRegistry.findAppById(tagBody.appId);
                        if (owner != null) {
                            ErrorResponse errorResponse = new ErrorResponse();
                            errorResponse.command = "add_tag";
                            errorResponse.target = owner.packageName;
                            errorResponse.code = 2;
                            errorResponse.error = "It is not allowed to add more than 16 tags";
                            Set<Short> tagSet = new HashSet<>();
                            if (tagBody.tags != null) {
                                tagSet.addAll(tagBody.tags);
                            }
                            errorResponse.extra = PushNetwork.serializeShortSet(tagSet);
                            PushUtil.sendResultBroadcast(AppRegistry.getContext(), errorResponse);
                        }
                    }
                } else {
                    // A sender that is not registered gets an unregister error for this command.
                    PushUtil.sendUnregisterError(this.service, controlCommand.packageName, controlCommand.command);
                }
            }
        } else if (controlCommand.command.equals("delete_tag")) {
            if (controlCommand.payload != null && (controlCommand.payload instanceof TagBody)) {
                TagBody tagBody = (TagBody) controlCommand.payload;
                AppRecord appRecord = AppRegistry.findApp(controlCommand.packageName);
                if (appRecord != null) {
                    tagBody.appId = appRecord.appId;
                    // Same flow as add_tag, but a false result from deleteTags reports code 3.
                    if (this.messageRouter.deleteTags(tagBody)) {
                        refreshRegistration();
                    } else {
                        AppRecord owner = AppRegistry.findAppById(tagBody.appId);
                        if (owner != null) {
                            ErrorResponse errorResponse = new ErrorResponse();
                            errorResponse.command = "delete_tag";
                            errorResponse.target = owner.packageName;
                            errorResponse.code = 3;
                            errorResponse.error = "All tags to remove do not exist";
                            Set<Short> tagSet = new HashSet<>();
                            if (tagBody.tags != null) {
                                tagSet.addAll(tagBody.tags);
                            }
                            errorResponse.extra = PushNetwork.serializeShortSet(tagSet);
                            PushUtil.sendResultBroadcast(AppRegistry.getContext(), errorResponse);
                        }
                    }
                } else {
                    PushUtil.sendUnregisterError(this.service, controlCommand.packageName, controlCommand.command);
                }
            }
        } else if (controlCommand.command.equals("bind_alias")) {
            AppRecord appRecord = AppRegistry.findApp(controlCommand.packageName);
            if (appRecord == null) {
                PushUtil.sendUnregisterError(this.service, controlCommand.packageName, controlCommand.command);
            } else {
                // The numeric appId becomes a string by concatenation, so appId 42 gives "42"; the
                // command value carries the alias.
                this.messageRouter.bindAlias("" + appRecord.appId, controlCommand.value);
                refreshRegistration();
            }
        } else if (controlCommand.command.equals("unbind_alias")) {
            AppRecord appRecord = AppRegistry.findApp(controlCommand.packageName);
            if (appRecord == null) {
                PushUtil.sendUnregisterError(this.service, controlCommand.packageName, controlCommand.command);
            } else {
                this.messageRouter.unbindAlias("" + appRecord.appId, controlCommand.value);
                refreshRegistration();
            }
        } else if (controlCommand.command.equals("unregister")) {
            // The app to remove is named by the command value, not by the sending package.
            AppRecord appRecord = AppRegistry.findApp(controlCommand.value);
            if (appRecord == null) {
                PushUtil.log("obretor_push_service", "try to unregister unexisted app: " + controlCommand.toJson());
            } else {
                // Removal order: client list, router, registry, app list. The other apps are then
                // synced and registration refreshed.
                PushUtil.deleteClient(AppRegistry.getContext(), appRecord.packageName);
                this.messageRouter.unregisterApp(appRecord.appId);
                AppRegistry.removeApp(controlCommand.value);
                AppList.removeApp(this.service, appRecord.packageName);
                startSyncServiceData(this.service);
                refreshRegistration();
            }
        } else if (controlCommand.command.equals("click")) {
            // Only a ClickMessage payload is reported; any other payload is logged.
            if (controlCommand.payload != null && (controlCommand.payload instanceof ClickMessage)) {
                ClickMessage clickMessage = (ClickMessage) controlCommand.payload;
                this.messageRouter.reportClick(clickMessage);
                refreshRegistration();
            } else {
                PushUtil.log("obretor_push_service", "click invalid message: " + controlCommand.toJson());
            }
        } else if (controlCommand.command.equals("log_statistics")) {
            // Drains the daily stats queue from its head. Each head is parsed and cleared before
            // its data is checked, so an empty entry is still removed. The loop stops at an empty
            // queue or the first entry with no data. Registration is refreshed once if any entry
            // was added.
            if (AppList.isStatReady(this.service)) {
                boolean added = false;
                while (true) {
                    String headDailyAppStat = PushUtil.getHeadDailyAppStat(AppRegistry.getContext());
                    if (TextUtils.isEmpty(headDailyAppStat)) {
                        break;
                    }
                    PushUtil.log("obretor_push_service", "head daily stat json: " + headDailyAppStat);
                    PushPayload pushPayload = new PushPayload();
                    pushPayload.parse(headDailyAppStat);
                    PushUtil.clearHeadDailyAppStat(this.service);
                    if (pushPayload.data == null || pushPayload.data.isEmpty()) {
                        break;
                    }
                    if (pushPayload.whiteList != null && pushPayload.whiteList.length() != 0) {
                        // Entries with a non-empty white list are split through StatCallback
                        // before being added to the router.
                        PushUtil.splitWhiteList(pushPayload, new StatCallback(this));
                    }
                    PushUtil.log("obretor_push_service", "Add log stat, data is: " + pushPayload.toJson());
                    this.messageRouter.addStat(pushPayload);
                    added = true;
                }
                if (added) {
                    refreshRegistration();
                }
            }
        } else if (controlCommand.command.equals("register_other")) {
            // Requires platform support and an AppRecord payload with a non-empty otherToken. The
            // worker start result is ignored here.
            if (PlatformUtils.isOtherPushSupported() && controlCommand.payload != null && (controlCommand.payload instanceof AppRecord)) {
                AppRecord appRecord = (AppRecord) controlCommand.payload;
                if (appRecord != null && !TextUtils.isEmpty(appRecord.otherToken)) {
                    PushUtil.log("tag_other", "register other push, data:" + appRecord.toJson());
                    startPushWorker();
                    // As in register, a start from the host package only stores the token.
                    // Otherwise a known app has its token updated, and an unknown one goes through
                    // registerOther; a false result ends without syncing service data.
                    if ("start".equals(controlCommand.value) && controlCommand.packageName.equals(this.service.getPackageName())) {
                        AppRegistry.setOtherToken(appRecord.packageName, appRecord.otherToken);
                    } else {
                        if (AppRegistry.findApp(appRecord.packageName) != null) {
                            AppRegistry.setOtherToken(appRecord.packageName, appRecord.otherToken);
                        } else if (!AppRegistry.registerOther(appRecord)) {
                            return;
                        }
                        startSyncServiceData(this.service);
                    }
                }
            }
        }
    }
}
