/*
 * Runs every SDK command and event store on executorService. execute wraps each command so that a
 * throw is logged and turned into a failure for its callbacks; until initialize, wrapped commands
 * wait in pendingTaskQueue and logEvent parks stamped events in pendingEventQueue. initialize
 * stores the parked events first, then submits the parked commands, then firstOpen. setUp reads
 * component and dataRegistry, so both must be set before it. isDisabled, true after a failed start
 * or once the disabled flag is set, blocks event storage and the data-sending commands.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.a.DeeplinkPostingObservable;
import io.selvedex.sdk.a.DeferredDeeplinkPostingObservable;
import io.selvedex.sdk.a.EventUploadConfig;
import io.selvedex.sdk.a.InAppMessageAutoFetchObservable;
import io.selvedex.sdk.a.OsPushEnableObservable;
import io.selvedex.sdk.c.InAppMessageManager;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentFactory;
import io.selvedex.sdk.component.DefaultComponentFactory;
import io.selvedex.sdk.component.ErrorLogger;
import io.selvedex.sdk.component.UserPropertyManager;
import io.selvedex.sdk.d.LifecycleState;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.domain.model.UserPropertyBuilder;
import io.selvedex.sdk.f.PreferenceKeys;
import io.selvedex.sdk.f.PreferenceUpdate;
import io.selvedex.sdk.k.DataRegistry;
import io.selvedex.sdk.k.SelvedexDatabase;
import io.selvedex.sdk.m.HttpHelper;
import io.selvedex.sdk.m.ServerUrls;
import io.selvedex.sdk.m.UserLogManager;
import io.selvedex.sdk.q.ActionEvent;
import io.selvedex.sdk.r.UriUtils;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller behind CoreWrapper. Commands run in order on one background thread; before
 * initialize they wait in pendingTaskQueue, and events wait in pendingEventQueue. After a failed
 * start, commands answer at once with an Error (or onFailure).
 */
public class ControllerHolder {
    public static final class Holder {
        public static ControllerHolder instance = new ControllerHolder();
    }

    /**
     * run reads each command's arguments by position: DELETE_ACTION_HISTORY expects (String,
     * String, Long, Completion), while DELETE_USER_DATA_AND_STOP_SDK and RESTART_SDK expect
     * (String, Runnable onSuccess, Runnable onFailure).
     */
    public enum Command {
        CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB, CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, CLEAR_USER_PROPERTY,
        DEEPLINK, DEEPLINK_WITH_INTENT, DELETE_ACTION_HISTORY, DELETE_ALL_ACTION_HISTORY, DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS,
        DELETE_USER_DATA_AND_STOP_SDK, FETCH_ACTION_HISTORY_FROM_SERVER, FETCH_IN_APP_MESSAGE, FLUSH_ALL_EVENTS, GDPR_FORGET_ME,
        GET_ACTION_HISTORY, GET_ALL_ACTION_HISTORY, GET_ALL_IN_APP_MESSAGE, INSERT_PUSH_DATA, LOG_SAME_EVENT_WITH_PAGING, ON_PAUSE,
        RESTART_SDK, RUN_IN_BACKGROUND_IN_ORDER, RUN_IN_BACKGROUND_WITHOUT_ORDER, SAVE_USER_PROPERTY, SAVE_USER_PROPERTY_WITHOUT_EVENT
    }

    /**
     * A pause longer than this makes the next resume start a new session; the test is strict, so a
     * pause of exactly 30,000 ms keeps the old session.
     */
    private static final long SESSION_TIMEOUT_MS = 30_000L;

    public volatile DataRegistry dataRegistry;
    public volatile ComponentFactory component;
    public volatile ErrorLogger errorLogger;
    public volatile ExecutorService executorService;
    /**
     * Both queues stay null until the controller is started elsewhere; execute treats a null queue
     * as not started, and logEvent then drops the event with a warning.
     */
    public volatile ConcurrentLinkedQueue<ActionEvent> pendingEventQueue;
    public volatile ConcurrentLinkedQueue<Runnable> pendingTaskQueue;
    public volatile UserLogManager userLogManager;
    public volatile InAppMessageManager inAppMessageManager;
    public volatile SelvedexDatabase database;
    public volatile String appkey;
    public volatile String secretKey;

    private volatile boolean initialized;
    /**
     * Set by handleStartError; from then on execute fails each command at once and isDisabled is
     * true.
     */
    private volatile boolean startFailed;
    /**
     * Loaded by setUp from BOOLEAN_SDK_DISABLED; disable sets it and restart clears it, each
     * together with the stored flag.
     */
    private volatile boolean sdkDisabled;
    private volatile boolean sessionStarted;
    private volatile long sessionStartTime;
    /**
     * Event sequence numbers: setUp resumes from LONG_EVENT_SEQUENCE, stamp takes the next one,
     * and storeEvent saves the latest back.
     */
    private final AtomicLong sequence = new AtomicLong();
    private ExecutorService unorderedExecutor;

    public void execute(Command command, Object... args) {
        // This check runs on the caller's thread, so a not-started or failed controller answers
        // the callbacks before execute returns; otherwise they are answered later on the executor
        // thread.
        if (pendingTaskQueue == null || executorService == null || startFailed) {
            AbxLog.w(command + " called before a successful startController", true);
            fail(command, args, "not started");
            return;
        }
        // The wrapper turns any exception from run into a failure carrying the exception's
        // toString, so a wrong argument type reaches the Completion as a ClassCastException
        // message.
        Runnable task = () -> {
            try {
                run(command, args);
            } catch (Exception e) {
                AbxLog.e(command + " failed", e, true);
                fail(command, args, String.valueOf(e));
            }
        };
        if (!initialized) {
            // Parked commands keep their order; initialize submits them after the parked events,
            // so a FLUSH_ALL_EVENTS parked here already sees the events logged before initialize.
            pendingTaskQueue.add(task);
            return;
        }
        submit(task, command, args);
    }

    private void submit(Runnable task) {
        // Used for internal tasks: the empty args give fail no Completion to answer, so a rejected
        // task is only logged.
        submit(task, Command.RUN_IN_BACKGROUND_IN_ORDER, new Object[0]);
    }

    private void submit(Runnable task, Command command, Object[] args) {
        try {
            executorService.execute(task);
        } catch (RejectedExecutionException e) {
            AbxLog.e(e, true);
            fail(command, args, "stopped");
        }
    }

    @SuppressWarnings("unchecked")
    private void fail(Command command, Object[] args, String message) {
        // The stop and restart commands have Runnable callbacks, not a Completion; only onFailure
        // at args[2] is run, and only when it is present.
        if (command == Command.DELETE_USER_DATA_AND_STOP_SDK || command == Command.RESTART_SDK) {
            if (args.length > 2 && args[2] instanceof Runnable) {
                ((Runnable) args[2]).run();
            }
            return;
        }
        // Every Completion among the arguments gets the Error, wherever it sits, e.g. args[3] for
        // FETCH_ACTION_HISTORY_FROM_SERVER; a command with none gets no answer.
        for (Object arg : args) {
            if (arg instanceof Completion) {
                ((Completion<Object>) arg).handle(Error.of(message));
            }
        }
    }

    /**
     * Listed commands are refused while disabled; RESTART_SDK and DELETE_USER_DATA_AND_STOP_SDK
     * are not listed, so they still run, as do the local clears and reads.
     */
    private static boolean sendsData(Command command) {
        switch (command) {
            case DEEPLINK:
            case DEEPLINK_WITH_INTENT:
            case DELETE_ALL_ACTION_HISTORY:
            case FETCH_ACTION_HISTORY_FROM_SERVER:
            case FETCH_IN_APP_MESSAGE:
            case FLUSH_ALL_EVENTS:
            case INSERT_PUSH_DATA:
            case LOG_SAME_EVENT_WITH_PAGING:
            case SAVE_USER_PROPERTY:
            case SAVE_USER_PROPERTY_WITHOUT_EVENT:
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Command command, Object[] args) throws Exception {
        // The check runs when the task runs, not when it is queued, so a command queued behind
        // GDPR_FORGET_ME is refused once forgetMe has disabled the SDK.
        if (sendsData(command) && isDisabled()) {
            AbxLog.d(command + " refused: the SDK is disabled", true);
            fail(command, args, "disabled");
            return;
        }
        switch (command) {
            case CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB:
                database.clearHistory();
                break;
            case CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB:
                database.clearSyncedHistory();
                complete(args[0], Success.of(Empty.INSTANCE));
                break;
            case CLEAR_USER_PROPERTY:
                userProperties().clear();
                break;
            case DEEPLINK:
                openDeeplink(((Activity) args[0]).getIntent());
                break;
            case DEEPLINK_WITH_INTENT:
                openDeeplink((Intent) args[0]);
                break;
            case DELETE_ACTION_HISTORY: {
                int deleted = database.deleteHistory((String) args[0], (String) args[1], (Long) args[2]);
                complete(args[3], deleted > 0 ? Success.of(Empty.INSTANCE) : Error.of("not found"));
                break;
            }
            case DELETE_ALL_ACTION_HISTORY: {
                String id = (String) args[0];
                // The id type picks the URL template, filled with appkey and the URL-encoded id;
                // local rows for that id are deleted only after the server accepts.
                String url = args[1] == ActionHistoryIdType.USER_ID ? ServerUrls.actionHistoryUserUrl : ServerUrls.actionHistoryDeviceUrl;
                HttpHelper.Response response = HttpHelper.delete(String.format(url, appkey, Uri.encode(id)));
                if (response.isSuccessful()) {
                    database.deleteHistoryOfToken(id);
                    complete(args[2], Success.of(Empty.INSTANCE));
                } else {
                    complete(args[2], Error.of("HTTP " + response.code));
                }
                break;
            }
            case DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS:
                inAppMessageManager.deleteAll();
                break;
            case DELETE_USER_DATA_AND_STOP_SDK:
                deleteUserData((String) args[0], (Runnable) args[1], (Runnable) args[2]);
                break;
            case FETCH_ACTION_HISTORY_FROM_SERVER:
                fetchActionHistory((String) args[0], (ActionHistoryIdType) args[1], (List<String>) args[2], args[3]);
                break;
            case FETCH_IN_APP_MESSAGE:
                inAppMessageManager.fetch((Completion<Result<Empty>>) args[0]);
                break;
            case FLUSH_ALL_EVENTS:
                complete(args.length > 0 ? args[0] : null, flush());
                break;
            case GDPR_FORGET_ME:
                forgetMe();
                break;
            case GET_ACTION_HISTORY:
                complete(args[3], Success.of(database.queryHistory((List<String>) args[2], (Integer) args[0], (Integer) args[1])));
                break;
            case GET_ALL_ACTION_HISTORY:
                complete(args[1], Success.of(database.queryHistory((List<String>) args[0], 0, -1)));
                break;
            case GET_ALL_IN_APP_MESSAGE:
                inAppMessageManager.getAll((Completion) args[0]);
                break;
            case INSERT_PUSH_DATA:
                insertPushData((String) args[0]);
                break;
            case LOG_SAME_EVENT_WITH_PAGING:
                logSameEvent((String) args[0], (List<JSONObject>) args[1]);
                break;
            case ON_PAUSE:
                pause();
                break;
            case RESTART_SDK:
                restart((String) args[0], (Runnable) args[1], (Runnable) args[2]);
                break;
            case RUN_IN_BACKGROUND_IN_ORDER:
                ((Runnable) args[0]).run();
                break;
            case RUN_IN_BACKGROUND_WITHOUT_ORDER:
                // The task moves to the cached pool, so the ordered thread does not wait for it;
                // its exceptions are caught and logged here, since execute's wrapper has already
                // returned.
                unordered().execute(() -> {
                    try {
                        ((Runnable) args[0]).run();
                    } catch (Exception e) {
                        AbxLog.e(e, true);
                    }
                });
                break;
            case SAVE_USER_PROPERTY:
            case SAVE_USER_PROPERTY_WITHOUT_EVENT: {
                // The values are saved before the set_user_property event is stored, so a
                // JSONException from save skips the event and fails the command.
                Map<String, Object> values = ((UserPropertyBuilder) args[0]).build();
                userProperties().save(values);
                if (command == Command.SAVE_USER_PROPERTY) {
                    storeEvent(stamp(new ActionEvent("abx", "set_user_property", values, 0L, 0L)));
                }
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void complete(Object completion, Result<?> result) {
        if (completion != null) {
            ((Completion<Object>) completion).handle(result);
        }
    }

    /**
     * synchronized so that concurrent first calls create one pool; its threads are daemons and do
     * not keep the process alive on their own.
     */
    private synchronized ExecutorService unordered() {
        if (unorderedExecutor == null) {
            unorderedExecutor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "selvedex-background");
                thread.setDaemon(true);
                return thread;
            });
        }
        return unorderedExecutor;
    }

    private UserPropertyManager userProperties() {
        return ((DefaultComponentFactory) component).userPropertyManager.getRepository();
    }

    private String deviceId() {
        return dataRegistry.get(PreferenceKeys.STRING_DEVICE_ID, (String) null);
    }

    public void notifyEvent(String category, String name) {
        // The field is read once into a local, so a concurrent change cannot swap managers between
        // the null check and the call; trigger errors are logged and do not reach the caller.
        InAppMessageManager manager = inAppMessageManager;
        if (manager == null || isDisabled()) {
            return;
        }
        try {
            manager.onEvent(category, name);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    public void logEvent(ActionEvent event) {
        if (isDisabled()) {
            return;
        }
        // Stamped on the caller's thread, so timestamp and sequence follow call order even when
        // storage happens later on the executor.
        stamp(event);
        ConcurrentLinkedQueue<ActionEvent> queue = pendingEventQueue;
        if (queue == null) {
            AbxLog.w("logEvent called before startController: " + event.name, true);
        } else if (!initialized) {
            queue.add(event);
        } else {
            submit(() -> storeEvent(event));
        }
    }

    private ActionEvent stamp(ActionEvent event) {
        // Only an unstamped event (timestamp 0) is stamped, so an event passing through stamp
        // twice keeps its first values; with the counter at 41 it gets sequence 42.
        if (event.timestamp == 0L) {
            event.timestamp = System.currentTimeMillis();
            event.sequence = sequence.incrementAndGet();
        }
        return event;
    }

    private void storeEvent(ActionEvent event) {
        if (isDisabled()) {
            return;
        }
        userLogManager.store(event);
        // Saves the counter's latest value, which may be past this event's own number when others
        // were stamped meanwhile; setUp resumes from it at the next start.
        dataRegistry.update(new PreferenceUpdate(PreferenceKeys.LONG_EVENT_SEQUENCE, sequence.get(), 5, "ControllerHolder", false));
        // Reaching the threshold uploads at once: with a countInterval of 30, the 30th pending
        // event triggers flush on this thread.
        if (userLogManager.pendingCount() >= EventUploadConfig.Holder.instance.countInterval) {
            flush();
        }
    }

    private Result<Empty> flush() {
        if (userLogManager.pendingCount() == 0) {
            return Success.of(Empty.INSTANCE);
        }
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("appkey", appkey);
            envelope.put("device_id", deviceId());
            envelope.put("sdk_version", CoreWrapper.getSDKVersion());
            envelope.put("user_properties", new JSONObject(userProperties().getCurrentModel().properties));
            // Location is added only while the permission flag is true; missing coordinates are
            // sent as 0.0.
            if (dataRegistry.get(PreferenceKeys.BOOLEAN_LOCATION_PERMISSION_GRANTED, false)) {
                JSONObject location = new JSONObject();
                location.put("lwid", dataRegistry.get(PreferenceKeys.STRING_LOCATION_LWID, (String) null));
                location.put("lat", dataRegistry.get(PreferenceKeys.DOUBLE_LOCATION_LAT, 0d));
                location.put("lng", dataRegistry.get(PreferenceKeys.DOUBLE_LOCATION_LNG, 0d));
                envelope.put("location", location);
            }
        } catch (JSONException e) {
            return Error.of(String.valueOf(e));
        }
        return userLogManager.upload(String.format(ServerUrls.bulkEventUrl, appkey), envelope);
    }

    public void updatePreference(PreferenceUpdate update) {
        DataRegistry registry = dataRegistry;
        if (registry == null) {
            AbxLog.d("updatePreference called before startController: " + update.key, true);
            return;
        }
        try {
            registry.update(update);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    public void initialize(Context context, String appkey, String secretKey) {
        // initialize starts the controller itself when no component is set, and stores the keys
        // even if the start then fails.
        if (component == null) {
            CoreWrapper.startController(context);
        }
        this.appkey = appkey;
        this.secretKey = secretKey;
        // If a part is missing, initialized stays false and neither queue is drained.
        if (executorService == null || dataRegistry == null || userLogManager == null) {
            AbxLog.e("initialize: the controller did not start", true);
            return;
        }
        initialized = true;
        ActionEvent event;
        // Parked events are submitted before parked commands, so every event logged before
        // initialize is stored before any command queued then runs.
        while ((event = pendingEventQueue.poll()) != null) {
            ActionEvent pending = event;
            submit(() -> storeEvent(pending));
        }
        Runnable task;
        while ((task = pendingTaskQueue.poll()) != null) {
            submit(task);
        }
        submit(this::firstOpen);
        if (!isDisabled()) {
            EventUploadConfig.Holder.instance.scheduleUpload();
        }
    }

    private void firstOpen() {
        try {
            // A device-level erasure left pending by forgetMe is retried at each start until the
            // server accepts it.
            if (dataRegistry.get(PreferenceKeys.BOOLEAN_GDPR_PENDING, false)) {
                sendGdprRequest(null);
            }
            // first_open is sent only while no id is saved, and the id is saved before the event
            // and the request, so a failure afterwards is not retried.
            if (isDisabled() || dataRegistry.get(PreferenceKeys.STRING_LAST_FIRSTOPEN_ID, (String) null) != null) {
                return;
            }
            dataRegistry.update(new PreferenceUpdate(PreferenceKeys.STRING_LAST_FIRSTOPEN_ID, UUID.randomUUID().toString(), 5,
                    "ControllerHolder", true));
            storeEvent(stamp(new ActionEvent("abx", "first_open", null, 0L, 0L)));
            HttpHelper.Response response = HttpHelper.get(String.format(ServerUrls.deferredDeeplinkUrl, appkey)
                    + "?device_id=" + Uri.encode(deviceId()));
            // An unsuccessful reply or a missing deeplink field gives the empty string, and
            // nothing is posted.
            String deeplink = response.isSuccessful() ? response.json().optString("deeplink") : "";
            if (!deeplink.isEmpty()) {
                DeferredDeeplinkPostingObservable.Holder.instance.post(deeplink);
            }
        } catch (Exception e) {
            AbxLog.e("first open failed", e, true);
        }
    }

    public void onResume(Activity activity) {
        LifecycleState.Flags.instance.inForeground.set(true);
        UserLogManager logManager = userLogManager;
        if (logManager == null || dataRegistry == null) {
            return;
        }
        logManager.startTracking(activity);
        long now = System.currentTimeMillis();
        // a new session starts at the first resume, or after a recorded pause longer than the gap;
        // a recorded pause counts for one resume only
        long pausedAt = dataRegistry.get(PreferenceKeys.LONG_LAST_PAUSE_TIME, 0L);
        updatePreference(new PreferenceUpdate(PreferenceKeys.LONG_LAST_PAUSE_TIME, null, 5, "ControllerHolder", true));
        if (!sessionStarted || pausedAt > 0 && now - pausedAt > SESSION_TIMEOUT_MS) {
            // E.g. paused at 100,000 ms and resumed at 131,000 ms: 31,000 exceeds 30,000, so a new
            // session starts; pausedAt 0 means no recorded pause and no new session once one has
            // started.
            sessionStarted = true;
            sessionStartTime = now;
            // The in-app manager hears start_session on this thread first, resetting its session
            // counts, while the event itself is only queued for storage.
            notifyEvent("abx", "start_session");
            logEvent(new ActionEvent("abx", "start_session", null, 0L, 0L));
            if (inAppMessageManager != null) {
                // The automatic fetch goes through execute, so it waits in pendingTaskQueue before
                // initialize, and its result is posted to InAppMessageAutoFetchObservable
                // observers.
                execute(Command.FETCH_IN_APP_MESSAGE, (Completion<Result<Empty>>) result ->
                        InAppMessageAutoFetchObservable.Holder.instance.post(result));
            }
        }
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean enabled = notificationManager != null && notificationManager.areNotificationsEnabled();
        // Observers hear the setting only on its first check or when it changes: stored true and
        // now false saves false and posts false.
        if (!dataRegistry.contains(PreferenceKeys.BOOLEAN_IS_PUSH_ENABLE_OS)
                || dataRegistry.get(PreferenceKeys.BOOLEAN_IS_PUSH_ENABLE_OS, false) != enabled) {
            updatePreference(new PreferenceUpdate(PreferenceKeys.BOOLEAN_IS_PUSH_ENABLE_OS, enabled, 5, "ControllerHolder", true));
            OsPushEnableObservable.Holder.instance.post(enabled);
        }
    }

    /** CoreWrapper.onPause has already stored the pause time (LONG_LAST_PAUSE_TIME). */
    private void pause() {
        // The time is taken before the disabled check; with a session started at 1,000,000 ms and
        // a pause at 1,045,000 ms, session_ms is 45,000, and it is 0 if no session was started.
        long now = System.currentTimeMillis();
        if (isDisabled()) {
            return;
        }
        storeEvent(stamp(new ActionEvent("abx", "end_session",
                Collections.singletonMap("session_ms", sessionStartTime == 0 ? 0 : now - sessionStartTime), 0L, 0L)));
        flush();
    }

    public void setUp() throws ComponentFactory.ComponentException {
        // A device id is generated only when none is stored, so it stays the same across starts.
        try {
            if (dataRegistry.get(PreferenceKeys.STRING_DEVICE_ID, (String) null) == null) {
                dataRegistry.update(new PreferenceUpdate(PreferenceKeys.STRING_DEVICE_ID, UUID.randomUUID().toString(), 5,
                        "ControllerHolder", true));
            }
            database = ((DefaultComponentFactory) component).database;
            // Opening the database here makes a failure surface at start, wrapped as a
            // ComponentException.
            database.getWritableDatabase();
            sequence.set(dataRegistry.get(PreferenceKeys.LONG_EVENT_SEQUENCE, 0L));
            // The stored disabled flag is restored here, so a disable holds across restarts of the
            // app.
            sdkDisabled = dataRegistry.get(PreferenceKeys.BOOLEAN_SDK_DISABLED, false);
        } catch (RuntimeException e) {
            throw new ComponentFactory.ComponentException("setUp failed", e);
        }
    }

    public void handleStartError(String message) {
        AbxLog.e(message, true);
        startFailed = true;
    }

    public boolean isDisabled() {
        return startFailed || sdkDisabled;
    }

    /**
     * null before startController.
     */
    public DataRegistry getDataRegistry() {
        return dataRegistry;
    }

    private void openDeeplink(Intent intent) throws Exception {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return;
        }
        storeEvent(stamp(new ActionEvent("abx", "deeplink_open",
                Collections.singletonMap("deeplink", uri.toString()), 0L, 0L)));
        // The stored event keeps the full URI, while observers get the URI after
        // removeSelvedexParameter.
        DeeplinkPostingObservable.Holder.instance.post(UriUtils.removeSelvedexParameter(uri, dataRegistry).toString());
    }

    private void insertPushData(String pushData) {
        try {
            JSONObject json = new JSONObject(pushData);
            // A missing history_id gets a random UUID and a missing timestamp the current time;
            // the row is saved as not synced under the device id.
            database.upsertHistory(new ActionHistory(json.optString("history_id", UUID.randomUUID().toString()), "Push",
                    json.optLong("timestamp", System.currentTimeMillis()), pushData, false, deviceId()));
        } catch (Exception e) {
            AbxLog.e("insertPushData: bad push data", e, true);
        }
    }

    private void fetchActionHistory(String id, ActionHistoryIdType idType, List<String> actionTypes, Object completion) throws Exception {
        JSONObject body = new JSONObject();
        body.put("appkey", appkey);
        body.put("id", id);
        body.put("id_type", idType.getValue());
        body.put("action_types", new JSONArray(actionTypes == null ? new ArrayList<String>() : actionTypes));
        HttpHelper.Response response = HttpHelper.post(ServerUrls.actionHistoryListUrl, body);
        if (!response.isSuccessful()) {
            complete(completion, Error.of("HTTP " + response.code));
            return;
        }
        JSONArray rows = response.json().optJSONArray("histories");
        List<ActionHistory> histories = new ArrayList<>();
        // A reply without histories gives an empty list and Success; a row without history_id
        // throws, which fails the whole command after the earlier rows were already saved.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ActionHistory history = new ActionHistory(row.getString("history_id"), row.optString("action_type"),
                    row.optLong("timestamp"), String.valueOf(row.opt("data")), true, id);
            database.upsertHistory(history);
            histories.add(history);
        }
        complete(completion, Success.of(histories));
    }

    /**
     * Stores one event per property set; the count interval uploads them as they build up.
     */
    private void logSameEvent(String eventName, List<JSONObject> propertiesList) {
        if (propertiesList == null) {
            return;
        }
        for (JSONObject properties : propertiesList) {
            storeEvent(stamp(new ActionEvent("abx", eventName,
                    CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(properties, CommonUtils.FixType.PREFIX)), 0L, 0L)));
        }
    }

    /**
     * A null userId makes a device-level request with a JSON null user_id; only that kind clears
     * BOOLEAN_GDPR_PENDING when the server accepts, and the return value tells callers whether it
     * did.
     */
    private boolean sendGdprRequest(String userId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("appkey", appkey);
        body.put("request_id", UUID.randomUUID().toString());
        body.put("request_type", "erasure");
        body.put("device_id", deviceId());
        body.put("user_id", userId == null ? JSONObject.NULL : userId);
        body.put("submitted_time", System.currentTimeMillis());
        boolean sent = HttpHelper.post(ServerUrls.gdprRequestUrl, body).isSuccessful();
        if (sent && userId == null) {
            dataRegistry.update(new PreferenceUpdate(PreferenceKeys.BOOLEAN_GDPR_PENDING, null, 5, "ControllerHolder", true));
        }
        return sent;
    }

    private void disable() {
        // The flag is kept in memory and stored, so setUp restores it at the next start; the
        // scheduled upload is cancelled too.
        sdkDisabled = true;
        dataRegistry.update(new PreferenceUpdate(PreferenceKeys.BOOLEAN_SDK_DISABLED, true, 5, "ControllerHolder", true));
        EventUploadConfig.Holder.instance.cancelScheduledUpload();
    }

    private void forgetMe() {
        // Disabling first stops event storage; the pending flag is stored before the request, so a
        // failed or interrupted request is sent again by firstOpen.
        disable();
        dataRegistry.update(new PreferenceUpdate(PreferenceKeys.BOOLEAN_GDPR_PENDING, true, 5, "ControllerHolder", true));
        userLogManager.clear();
        try {
            sendGdprRequest(null);
        } catch (Exception e) {
            AbxLog.e("GDPR request failed; it is sent again at the next initialize", e, true);
        }
    }

    private void deleteUserData(String userId, Runnable onSuccess, Runnable onFailure) {
        boolean sent;
        try {
            sent = sendGdprRequest(userId);
        } catch (Exception e) {
            AbxLog.e("GDPR request failed", e, true);
            sent = false;
        }
        // Nothing local is deleted unless the server accepted the request; onFailure and onSuccess
        // run on the executor thread.
        if (!sent) {
            onFailure.run();
            return;
        }
        userLogManager.clear();
        userProperties().clear();
        database.clearHistory();
        if (inAppMessageManager != null) {
            inAppMessageManager.deleteAll();
        }
        for (String key : new String[]{PreferenceKeys.STRING_REGISTRATION_ID, PreferenceKeys.BOOLEAN_IS_PUSH_ENABLE,
                PreferenceKeys.STRING_ABX_NOTIFICATION_ID, PreferenceKeys.STRING_LOCATION_LWID,
                PreferenceKeys.DOUBLE_LOCATION_LAT, PreferenceKeys.DOUBLE_LOCATION_LNG, PreferenceKeys.STRING_IN_APP_MESSAGE_TOKEN}) {
            dataRegistry.update(new PreferenceUpdate(key, null, 5, "ControllerHolder", true));
        }
        disable();
        onSuccess.run();
    }

    private void restart(String userId, Runnable onSuccess, Runnable onFailure) throws Exception {
        if (dataRegistry == null) {
            onFailure.run();
            return;
        }
        // Clears the disabled flag in storage and in memory, turns on push tracking and schedules
        // uploads again.
        dataRegistry.update(new PreferenceUpdate(PreferenceKeys.BOOLEAN_SDK_DISABLED, null, 5, "ControllerHolder", true));
        sdkDisabled = false;
        LifecycleState.Flags.instance.pushTracking.set(true);
        EventUploadConfig.Holder.instance.scheduleUpload();
        if (!CommonUtils.isNullOrEmpty(userId)) {
            // The user_id is saved with the "string:" type prefix, the form
            // ConfigurationManager.fetch strips: "u42" is stored as "string:u42".
            userProperties().save(Collections.singletonMap("user_id", "string:" + userId));
        }
        onSuccess.run();
    }
}
