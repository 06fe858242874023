/*
 * Exposes a static facade over one shared ControllerHolder singleton and a few other process-wide
 * holders such as PropertyLimits, EventUploadConfig, LifecycleState and the observables. Most
 * methods do one of three things: queue a ControllerHolder.Command with its arguments through
 * execute, write one PreferenceUpdate through updatePreference, or read one stored preference from
 * the controller's DataRegistry with a fixed fallback value. startController wires the registry,
 * component factory, executor and managers into the singleton, so readers called before it find a
 * null registry and return their defaults. The catch blocks log that the registry was used before
 * the controller started. Event methods pair notifyEvent with logEvent, and setServerMode fills
 * the static ServerUrls endpoints from manifest meta-data.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import io.selvedex.sdk.a.DeeplinkPostingObservable;
import io.selvedex.sdk.a.DeferredDeeplinkPostingObservable;
import io.selvedex.sdk.a.EventUploadConfig;
import io.selvedex.sdk.a.InAppMessageAutoFetchObservable;
import io.selvedex.sdk.a.InAppMessageClickPostingObservable;
import io.selvedex.sdk.a.ObservableRequest;
import io.selvedex.sdk.a.OsPushEnableObservable;
import io.selvedex.sdk.a.ResultHolder;
import io.selvedex.sdk.c.ConfigurationManager;
import io.selvedex.sdk.c.InAppMessageManager;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentFactory;
import io.selvedex.sdk.component.DefaultComponentFactory;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.d.LifecycleState;
import io.selvedex.sdk.d.PropertyLimits;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.UserPropertyBuilder;
import io.selvedex.sdk.domain.model.UserPropertyModel;
import io.selvedex.sdk.f.PreferenceKeys;
import io.selvedex.sdk.f.PreferenceUpdate;
import io.selvedex.sdk.k.DataRegistry;
import io.selvedex.sdk.m.ServerUrls;
import io.selvedex.sdk.m.UserLogManager;
import io.selvedex.sdk.q.ActionEvent;
import io.selvedex.sdk.r.UriUtils;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; every static method works on shared singletons, so calls from
 * different threads act on the same controller, registry and URL fields.
 */
public class CoreWrapper {

    /**
     * Builds a property batch from data without saving it. Values are truncated, then turned into
     * typed values with the PREFIX style, and each key is copied while the total stays under
     * maxPropertyKeys. The total starts from the current model's size. For example, with a limit
     * of 100, a model holding 98 properties and data with 5 keys, the first 2 keys are added and
     * the loop stops at the third. Which keys are kept depends on the iteration order of
     * json.keys().
     */
    public static UserPropertyBuilder buildUserProperty(JSONObject data) {
        UserPropertyBuilder userPropertyBuilder = new UserPropertyBuilder();
        // The model is read only for its size, which seeds the running total used against the
        // limit.
        UserPropertyModel model = getCurrentUserPropertyModel();
        JSONObject json = CommonUtils.parseValueWithDataType(CommonUtils.truncate(data), CommonUtils.FixType.PREFIX);
        Iterator<String> iterKeys = json.keys();
        int propertySize = model.properties.size();
        while (iterKeys.hasNext()) {
            String key = iterKeys.next();
            try {
                // The check comes before put, so the builder never grows past the limit counted
                // from the model's size.
                if (propertySize < PropertyLimits.Holder.instance.maxPropertyKeys) {
                    userPropertyBuilder.put(key, json.get(key));
                    propertySize++;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + PropertyLimits.Holder.instance.maxPropertyKeys, true);
                    // break drops every key still left in the iterator, not only the one that hit
                    // the limit.
                    break;
                }
            } catch (JSONException e) {
                // A key whose value cannot be read is logged and skipped, and it does not use up a
                // slot because propertySize only grows after a successful put.
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }
        return userPropertyBuilder;
    }

    /**
     * Each addObserver method appends to the observers collection of one singleton observable.
     * Nothing in this class removes an observer, so one added twice is held twice.
     */
    public static void addObserverToDeeplinkPostingObservable(IObserver<String> iObserver) {
        DeeplinkPostingObservable.Holder.instance.observers.add(iObserver);
    }

    public static void addObserverToDeferredDeeplinkPostingObservable(IObserver<String> iObserver) {
        DeferredDeeplinkPostingObservable.Holder.instance.observers.add(iObserver);
    }

    public static void addObserverToInAppMessageAutoFetchObservable(IObserver<Result<Empty>> iObserver) {
        InAppMessageAutoFetchObservable.Holder.instance.observers.add(iObserver);
    }

    public static void addObserverToInAppMessageClickPostingObservable(IObserver<HashMap<String, Object>> iObserver) {
        InAppMessageClickPostingObservable.Holder.instance.observers.add(iObserver);
    }

    public static void addObserverToOsPushEnableObservable(IObserver<Boolean> iObserver) {
        OsPushEnableObservable.Holder.instance.observers.add(iObserver);
    }

    /**
     * Reports whether notificationId was seen before, using a JSON array stored under
     * STRING_ABX_NOTIFICATION_ID. A hit returns true and writes nothing. A miss appends the id,
     * stores the array and returns false. For example, with "[12,34]" stored, id 34 returns true,
     * while id 56 stores "[12,34,56]" and returns false, so the next call with 56 returns true.
     */
    public static boolean checkDuplicatedNotification(int notificationId) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        // Without a registry nothing is read or recorded, so every id counts as new.
        if (controller.dataRegistry == null) {
            return false;
        }
        JSONArray notificationIds = new JSONArray();
        String storedIds;
        try {
            storedIds = controller.dataRegistry.get(PreferenceKeys.STRING_ABX_NOTIFICATION_ID, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            // A failed read is handled like an empty store, so the id becomes the first entry of a
            // fresh array that is written below.
            storedIds = "";
        }
        if (!CommonUtils.isNullOrEmpty(storedIds)) {
            try {
                notificationIds = new JSONArray(storedIds);
                for (int index = 0; index < notificationIds.length(); index++) {
                    int storedId = notificationIds.getInt(index);
                    // A stored 0 is never treated as a match, even when notificationId is 0.
                    if (storedId != 0 && storedId == notificationId) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                AbxLog.d("Invalid json array", true);
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                // A malformed stored array returns false without being overwritten, so later calls
                // hit the same parse error until something else replaces the value.
                return false;
            }
        }
        // The array only grows here; no entry is ever removed or trimmed.
        notificationIds.put(notificationId);
        ControllerHolder.Holder.instance.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_ABX_NOTIFICATION_ID,
                notificationIds.toString(), 5, "com.igaworks.v2.core.push.PushController", true));
        return false;
    }

    /**
     * Queues the command and returns at once; nothing reports back to the caller.
     */
    public static void clearAllActionHistoryInLocalDB() {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB);
    }

    /**
     * Queues the command; the outcome is delivered later through completion rather than returned.
     */
    public static void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, completion);
    }

    public static void clearUserProperties() {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.CLEAR_USER_PROPERTY);
    }

    /**
     * Dispatches the deeplink command only when isFirstOpenTriggered returns false, which covers a
     * stored last-firstopen id, a null registry and a failed read. When that id is missing the
     * activity is ignored here.
     */
    public static void deeplink(Activity activity) {
        if (!isFirstOpenTriggered()) {
            ControllerHolder.Holder.instance.execute(ControllerHolder.Command.DEEPLINK, activity);
        }
    }

    /**
     * Follows the same first-open gate as deeplink, but passes the Intent instead of an Activity.
     */
    public static void deeplinkWithIntent(Intent intent) {
        if (!isFirstOpenTriggered()) {
            ControllerHolder.Holder.instance.execute(ControllerHolder.Command.DEEPLINK_WITH_INTENT, intent);
        }
    }

    /**
     * The primitive timestamp is boxed with Long.valueOf before it is handed to execute with the
     * other arguments.
     */
    public static void deleteActionHistory(String token, String historyId, long timestamp, Completion<Result<Empty>> completion) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.DELETE_ACTION_HISTORY, token, historyId,
                Long.valueOf(timestamp), completion);
    }

    /**
     * Queues the deletion and reports its outcome through completion.
     */
    public static void deleteAllActionHistory(String id, ActionHistoryIdType actionHistoryIdType, Completion<Result<Empty>> completion) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.DELETE_ALL_ACTION_HISTORY, id, actionHistoryIdType, completion);
    }

    public static void deleteAllInAppMessageDBContents() {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
    }

    /**
     * The two runnables are passed along with the command, and the command's handler decides which
     * one runs.
     */
    public static void deleteUserDataAndStopSDK(String userId, Runnable onSuccess, Runnable onFailure) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.DELETE_USER_DATA_AND_STOP_SDK, userId, onSuccess, onFailure);
    }

    /**
     * Notifies listeners first, then logs an ActionEvent in the "custom" category with a null
     * property map. The two long fields are zero here and in every event this class builds.
     */
    public static void event(String eventName) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        controller.notifyEvent("custom", eventName);
        controller.logEvent(new ActionEvent("custom", eventName, null, 0L, 0L));
    }

    /**
     * Uses the same path as the one-argument form, except the JSON properties are converted to a
     * map with getMapFromJSONObject.
     */
    public static void event(String eventName, JSONObject properties) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        controller.notifyEvent("custom", eventName);
        controller.logEvent(new ActionEvent("custom", eventName, CommonUtils.getMapFromJSONObject(properties), 0L, 0L));
    }

    /**
     * Queues a server fetch; the resulting list arrives through completion.
     */
    public static void fetchActionHistoryFromServer(String id, ActionHistoryIdType actionHistoryIdType, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.FETCH_ACTION_HISTORY_FROM_SERVER, id,
                actionHistoryIdType, actionTypes, completion);
    }

    public static void fetchInAppMessage(Completion<Result<Empty>> completion) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.FETCH_IN_APP_MESSAGE, completion);
    }

    /**
     * Queues a flush of pending events; the outcome comes through completion.
     */
    public static void flushAllEvents(Completion<Result<Empty>> completion) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.FLUSH_ALL_EVENTS, completion);
    }

    public static void gdprForgetMe() {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.GDPR_FORGET_ME);
    }

    /**
     * Reads a stored long and narrows it to int, so a stored 4294901760 (0xFFFF0000) comes back as
     * -65536. -1 is returned for a missing value, a null registry or a failed read, and
     * setPushIconStyle never stores -1.
     */
    public static int getARGB() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return -1;
        }
        try {
            return (int) dataRegistry.get(PreferenceKeys.LONG_PUSH_DB_ARGB, -1L);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return -1;
        }
    }

    /**
     * skip and limit are boxed and passed in that order ahead of the type filter and the
     * completion.
     */
    public static void getActionHistory(int skip, int limit, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.GET_ACTION_HISTORY, Integer.valueOf(skip),
                Integer.valueOf(limit), actionTypes, completion);
    }

    public static void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.GET_ALL_ACTION_HISTORY, actionTypes, completion);
    }

    public static void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.GET_ALL_IN_APP_MESSAGE, completion);
    }

    /**
     * Never returns null. If there is no component yet, or any step throws, it returns a new model
     * with a null first argument and an empty map. The cast to DefaultComponentFactory means a
     * different factory type also ends in the catch and yields that empty model.
     */
    public static UserPropertyModel getCurrentUserPropertyModel() {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        UserPropertyModel model;
        try {
            ComponentFactory component = controller.component;
            if (component == null) {
                AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
                model = new UserPropertyModel(null, new HashMap<>());
            } else {
                model = ((DefaultComponentFactory) component).userPropertyManager.getRepository().getCurrentModel();
            }
        } catch (Exception e) {
            AbxLog.e(e, true);
            model = new UserPropertyModel(null, new HashMap<>());
        }
        return model;
    }

    /**
     * Returns the uri without the parameters that UriUtils strips using the registry, or null when
     * there is no registry or stripping throws.
     */
    public static Uri getDeeplinkUriExceptSelvedexParameter(Uri uri) {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return null;
        }
        try {
            return UriUtils.removeSelvedexParameter(uri, dataRegistry);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return null;
        }
    }

    /**
     * Narrows the stored importance to int; 0 is returned when there is no registry, no stored
     * value or a failed read.
     */
    public static int getImportance() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return 0;
        }
        try {
            return (int) dataRegistry.get(PreferenceKeys.LONG_PUSH_DB_IMPORTANCE, 0L);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return 0;
        }
    }

    /**
     * A null registry or a failed read gives "". A registry without the key gives null after an
     * error log, because null is the default passed to get.
     */
    public static String getLargeiconName() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return "";
        }
        String iconName;
        try {
            iconName = dataRegistry.get(PreferenceKeys.STRING_PUSH_DB_LARGE_ICON_NAME, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            iconName = "";
        }
        if (iconName == null) {
            AbxLog.d("ERROR :: can't get large_icon_value", true);
        }
        return iconName;
    }

    /**
     * "" is returned only for a null registry or a failed read. A missing key yields null, because
     * null is the default passed to get.
     */
    public static String getNotificationChannelDescription() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return "";
        }
        try {
            return dataRegistry.get(PreferenceKeys.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return "";
        }
    }

    /**
     * Defaults to 1 on every fallback path. This key is read here but not written by
     * setNotificationChannel.
     */
    public static int getNotificationChannelLight() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return 1;
        }
        try {
            return (int) dataRegistry.get(PreferenceKeys.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, 1L);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return 1;
        }
    }

    /**
     * Follows the same fallbacks as the description: "" without a registry or on error, null when
     * the key is missing.
     */
    public static String getNotificationChannelName() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return "";
        }
        try {
            return dataRegistry.get(PreferenceKeys.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return "";
        }
    }

    /**
     * Defaults to 1, and setNotificationChannel stores 1 or 0 from its vibrate flag, so only an
     * explicit false turns it off.
     */
    public static int getNotificationChannelVibrate() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return 1;
        }
        try {
            return (int) dataRegistry.get(PreferenceKeys.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, 1L);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return 1;
        }
    }

    /**
     * Reads the OS-level flag that updateOsPushEnable writes; it is kept separate from the flag
     * read by getPushEnable.
     */
    public static boolean getOsPushEnable() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return false;
        }
        try {
            return dataRegistry.get(PreferenceKeys.BOOLEAN_IS_PUSH_ENABLE_OS, false);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return false;
        }
    }

    /**
     * Narrows the stored priority to int, with 0 on every fallback path.
     */
    public static int getPriority() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return 0;
        }
        try {
            return (int) dataRegistry.get(PreferenceKeys.LONG_PUSH_DB_PRIORITY, 0L);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return 0;
        }
    }

    /**
     * Returns the same limit that buildUserProperty and saveCi check against.
     */
    public static int getPropertyMaxSize() {
        return PropertyLimits.Holder.instance.maxPropertyKeys;
    }

    public static boolean getPushEnable() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return false;
        }
        try {
            return dataRegistry.get(PreferenceKeys.BOOLEAN_IS_PUSH_ENABLE, false);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return false;
        }
    }

    /**
     * Reads the "DfnRegion" manifest meta-data string. Any exception, including a missing
     * meta-data bundle, gives "". A bundle without the key yields null from Bundle.getString.
     */
    public static String getRegion(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("DfnRegion");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "" is returned without a registry or on error, and null when no id has been stored yet.
     */
    public static String getRegistrationID() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return "";
        }
        try {
            return dataRegistry.get(PreferenceKeys.STRING_REGISTRATION_ID, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return "";
        }
    }

    public static String getSDKVersion() {
        return "2.3.1.4";
    }

    /**
     * Reads the "SelvedexServerMode" meta-data integer. Bundle.getInt gives 0 for a missing key,
     * and any exception also gives 0, which setServerMode treats as neither 1 nor 2.
     */
    public static int getServerMode(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getInt("SelvedexServerMode");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same fallbacks as getLargeiconName: "" without a registry or on error, null with a log when
     * the key is missing.
     */
    public static String getSmallIconName() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return "";
        }
        String iconName;
        try {
            iconName = dataRegistry.get(PreferenceKeys.STRING_PUSH_DB_SMALL_ICON_NAME, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return "";
        }
        if (iconName == null) {
            AbxLog.d("ERROR :: can't get small_icon_value", true);
        }
        return iconName;
    }

    /**
     * As with the other stacking texts, "" covers a null registry or an error, and a missing key
     * gives null.
     */
    public static String getStackingBigContentSummaryText() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return "";
        }
        try {
            return dataRegistry.get(PreferenceKeys.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return "";
        }
    }

    public static String getStackingBigContentTitle() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return "";
        }
        try {
            return dataRegistry.get(PreferenceKeys.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return "";
        }
    }

    public static String getStackingContentText() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return "";
        }
        try {
            return dataRegistry.get(PreferenceKeys.STRING_PUSH_DB_STACKING_CONTENT_TEXT, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return "";
        }
    }

    public static String getStackingContentTitle() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return "";
        }
        try {
            return dataRegistry.get(PreferenceKeys.STRING_PUSH_DB_STACKING_CONTENT_TITLE, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return "";
        }
    }

    /**
     * True only when the stored value is exactly 1. The default of -1 and the 0 that
     * setStopPopUpFlag(false) writes both give false.
     */
    public static boolean getStopPopUpFlag() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        boolean stopped = false;
        if (dataRegistry == null) {
            return false;
        }
        try {
            if (dataRegistry.get(PreferenceKeys.LONG_POP_UP_STOP_FLAG, -1L) == 1L) {
                stopped = true;
            }
            return stopped;
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return false;
        }
    }

    /**
     * True only for a stored 1, matching the 1 or 0 that setStackingNotificationOption writes.
     */
    public static boolean getUseStacking() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        boolean useStacking = false;
        if (dataRegistry == null) {
            return false;
        }
        try {
            if (dataRegistry.get(PreferenceKeys.LONG_PUSH_DB_USE_STACKING, 0L) == 1L) {
                useStacking = true;
            }
            return useStacking;
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return false;
        }
    }

    /**
     * Uses the same rule as getUseStacking for its own key: only a stored 1 gives true.
     */
    public static boolean getUseTitleforStacking() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        boolean useTitle = false;
        if (dataRegistry == null) {
            return false;
        }
        try {
            if (dataRegistry.get(PreferenceKeys.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, 0L) == 1L) {
                useTitle = true;
            }
            return useTitle;
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return false;
        }
    }

    /**
     * Narrows the stored visibility to int, with 0 on every fallback path.
     */
    public static int getVisibility() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        if (dataRegistry == null) {
            return 0;
        }
        try {
            return (int) dataRegistry.get(PreferenceKeys.LONG_PUSH_DB_VISIBILITY, 0L);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return 0;
        }
    }

    /**
     * Reads the shared atomic flag that onPause clears; it is not set anywhere in this class.
     */
    public static boolean inForeground() {
        return LifecycleState.Flags.instance.inForeground.get();
    }

    public static void initialize(Context applicationContext, String appkey, String secretKey) {
        ControllerHolder.Holder.instance.initialize(applicationContext, appkey, secretKey);
    }

    /**
     * Queues the raw push payload string for the controller to store.
     */
    public static void insertPushData(String pushData) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.INSERT_PUSH_DATA, pushData);
    }

    /**
     * Hands UriUtils.isDisabled the registry, which may be null, and a supplier that calls
     * controller.isDisabled. Any exception is logged and reported as not disabled.
     */
    public static boolean isSelvedexDisabled() {
        try {
            ControllerHolder controller = ControllerHolder.Holder.instance;
            return UriUtils.isDisabled(controller.dataRegistry, () -> {
                return controller.isDisabled();
            });
        } catch (Exception e) {
            AbxLog.e(e, true);
            return false;
        }
    }

    /**
     * True exactly when the registry can be read and STRING_LAST_FIRSTOPEN_ID has no stored value.
     * A null registry or a failed read gives false, which lets the deeplink methods go ahead.
     */
    public static boolean isFirstOpenTriggered() {
        DataRegistry dataRegistry = ControllerHolder.Holder.instance.dataRegistry;
        boolean triggered = false;
        if (dataRegistry == null) {
            return false;
        }
        try {
            if (dataRegistry.get(PreferenceKeys.STRING_LAST_FIRSTOPEN_ID, (String) null) == null) {
                triggered = true;
            }
            return triggered;
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return false;
        }
    }

    /**
     * Chains the registry lookup, the stored int with a default of -1, and
     * DfnInAppMessageFetchMode.fromInteger. It then tests the result against USER_ID, and orElse
     * gives false whenever the chain yields no value. The stored int is the one
     * setInAppMessageFetchMode writes.
     */
    public static boolean isInAppMessageUserFetchMode() {
        ControllerHolder controllerHolder = ControllerHolder.Holder.instance;
        ResultHolder<DfnInAppMessageFetchMode> resultHolder = ObservableRequest.of(() -> {
            return controllerHolder.getDataRegistry();
        }).map(dataRegistry -> {
            return dataRegistry.get(PreferenceKeys.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1);
        }).map(DfnInAppMessageFetchMode::fromInteger);
        return resultHolder.map(fetchMode -> {
            return DfnInAppMessageFetchMode.USER_ID.equals(fetchMode);
        }).orElse(() -> Boolean.FALSE);
    }

    /**
     * Stored property values carry a "string:" type prefix, so loginId "abc" matches only a
     * user_id value of "string:abc". The loop goes over every entry, but only the "user_id" key
     * can match.
     */
    public static boolean isLoginIdExist(String loginId) {
        UserPropertyModel currentUserPropertyModel = getCurrentUserPropertyModel();
        String typedLoginId = "string:" + loginId;
        for (Map.Entry<String, Object> entry : currentUserPropertyModel.properties.entrySet()) {
            if ("user_id".equals(entry.getKey()) && typedLoginId.equals(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing before startController. Tracking is stopped before release is called, and both
     * calls get the same activity.
     */
    public static void onDestroy(Activity activity) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        UserLogManager userLogManager = controller.userLogManager;
        if (userLogManager != null) {
            userLogManager.stopTracking(activity);
            controller.userLogManager.release(activity);
        }
    }

    /**
     * The flag is cleared before ON_PAUSE is queued, so inForeground() reads false as soon as this
     * returns, even if the command has not run yet.
     * The pause time is stored here too, so an onResume that comes before ON_PAUSE runs sees it.
     */
    public static void onPause() {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        LifecycleState.Flags.instance.inForeground.getAndSet(false);
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.LONG_LAST_PAUSE_TIME, System.currentTimeMillis(), 5,
                "ControllerHolder", true));
        // Queued last, so the flag and the pause time written above are already in place for any
        // code running before the ON_PAUSE handler.
        controller.execute(ControllerHolder.Command.ON_PAUSE);
    }

    public static void onResume(Activity activity) {
        ControllerHolder.Holder.instance.onResume(activity);
    }

    /**
     * Before startController there is no manager, so the completion gets an Error straight away on
     * the caller's thread. The completion must not be null on that path.
     */
    public static void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
        InAppMessageManager inAppMessageManager = ControllerHolder.Holder.instance.inAppMessageManager;
        if (inAppMessageManager != null) {
            inAppMessageManager.open(campaignId, completion);
        } else {
            completion.handle(io.selvedex.sdk.domain.model.Error.of("openInAppMessage called before selvedex sdk init"));
        }
    }

    /**
     * Uses the same pattern as event, but with the "abx" category.
     */
    public static void postAbxEvent(String eventName) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        controller.notifyEvent("abx", eventName);
        controller.logEvent(new ActionEvent("abx", eventName, null, 0L, 0L));
    }

    public static void postAbxEvent(String eventName, JSONObject properties) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        controller.notifyEvent("abx", eventName);
        controller.logEvent(new ActionEvent("abx", eventName, CommonUtils.getMapFromJSONObject(properties), 0L, 0L));
    }

    /**
     * Listeners are notified once for the whole list. The properties go to the paging command
     * instead of logEvent, so they are logged when the queued command runs.
     */
    public static void postSameAbxEvent(String eventName, List<JSONObject> propertiesList) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        controller.notifyEvent("abx", eventName);
        controller.execute(ControllerHolder.Command.LOG_SAME_EVENT_WITH_PAGING, eventName, propertiesList);
    }

    /**
     * Builds an "open_push" event from the typed push data only while the pushTracking flag is
     * set; otherwise the call is silently dropped. Unlike user properties, the data is not
     * truncated first.
     */
    public static void pushEventTracking(JSONObject pushData) {
        if (LifecycleState.Flags.instance.pushTracking.get()) {
            ActionEvent openPushEvent = new ActionEvent("abx", "open_push",
                    CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(pushData,
                            CommonUtils.FixType.PREFIX)), 0L, 0L);
            ControllerHolder controller = ControllerHolder.Holder.instance;
            controller.notifyEvent(openPushEvent.category, openPushEvent.name);
            controller.logEvent(openPushEvent);
        }
    }

    /**
     * Queues the restart; userId and the two callbacks travel with the command.
     */
    public static void restartSDK(String userId, Runnable onSuccess, Runnable onFailure) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.RESTART_SDK, userId, onSuccess, onFailure);
    }

    /**
     * The runnable is queued with the in-order command, while runInBackGroundWithoutOrder uses the
     * unordered one; how each runs is left to the controller.
     */
    public static void runInBackGroundInOrder(Runnable runnable) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.RUN_IN_BACKGROUND_IN_ORDER, runnable);
    }

    public static void runInBackGroundWithoutOrder(Runnable runnable) {
        ControllerHolder.Holder.instance.execute(ControllerHolder.Command.RUN_IN_BACKGROUND_WITHOUT_ORDER, runnable);
    }

    /**
     * Repeats the limit loop from buildUserProperty, but stores each key as "abxwalterci_" plus
     * the key, so "name" becomes "abxwalterci_name". The limit is still counted from the whole
     * current model, and the batch is saved with the same command as saveUserProperty.
     */
    public static void saveCi(JSONObject data) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        UserPropertyBuilder userPropertyBuilder = new UserPropertyBuilder();
        UserPropertyModel currentUserPropertyModel = getCurrentUserPropertyModel();
        JSONObject json = CommonUtils.parseValueWithDataType(CommonUtils.truncate(data), CommonUtils.FixType.PREFIX);
        Iterator<String> iterKeys = json.keys();
        int propertySize = currentUserPropertyModel.properties.size();
        while (iterKeys.hasNext()) {
            String key = iterKeys.next();
            try {
                if (propertySize < PropertyLimits.Holder.instance.maxPropertyKeys) {
                    // The prefixed key lives in the same property map as ordinary properties, so
                    // it takes up a slot against maxPropertyKeys.
                    userPropertyBuilder.put("abxwalterci_" + key, json.get(key));
                    propertySize++;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + PropertyLimits.Holder.instance.maxPropertyKeys, true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }
        controller.execute(ControllerHolder.Command.SAVE_USER_PROPERTY, userPropertyBuilder);
    }

    /**
     * Saves through SAVE_USER_PROPERTY, while saveUserPropertyWithoutEvent builds the same batch
     * and uses the command without an event.
     */
    public static void saveUserProperty(JSONObject data) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        UserPropertyBuilder userPropertyBuilder = buildUserProperty(data);
        controller.execute(ControllerHolder.Command.SAVE_USER_PROPERTY, userPropertyBuilder);
    }

    public static void saveUserPropertyWithoutEvent(JSONObject data) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        UserPropertyBuilder userPropertyBuilder = buildUserProperty(data);
        controller.execute(ControllerHolder.Command.SAVE_USER_PROPERTY_WITHOUT_EVENT, userPropertyBuilder);
    }

    /**
     * Ignores enable and only writes a log line.
     */
    public static void setAppScanEnable(boolean enable) {
        AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
    }

    /**
     * Updates the shared count setting only. Unlike setTimeInterval, it does not touch the
     * scheduled upload.
     */
    public static void setCountInterval(int countInterval) {
        EventUploadConfig.Holder.instance.countInterval = countInterval;
        AbxLog.v("set EventUploadCountInterval : " + countInterval, true);
    }

    /**
     * Stores the boxed Boolean as given, so a null argument is passed on to the preference write
     * unchanged.
     */
    public static void setEnableLocationListening(Boolean enable) {
        ControllerHolder.Holder.instance.updatePreference(new PreferenceUpdate(PreferenceKeys.BOOLEAN_LOCATION_PERMISSION_GRANTED,
                enable, 5, "com.igaworks.v2.core.SelveDexRm", true));
    }

    /**
     * Stores the mode's integer value through dataRegistry.update directly rather than
     * updatePreference. isInAppMessageUserFetchMode reads it back through fromInteger.
     */
    public static void setInAppMessageFetchMode(DfnInAppMessageFetchMode dfnInAppMessageFetchMode) {
        ControllerHolder controllerHolder = ControllerHolder.Holder.instance;
        ObservableRequest.of(() -> {
            return controllerHolder.getDataRegistry();
        }).subscribe(dataRegistry -> {
            dataRegistry.update(new PreferenceUpdate(PreferenceKeys.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE,
                    Integer.valueOf(dfnInAppMessageFetchMode.getValue()), 5, "com.igaworks.v2.core.SelveDexRm", true));
        });
    }

    /**
     * Writes the token through the registry once ObservableRequest supplies one; there is no
     * fallback path here.
     */
    public static void setInAppMessageToken(String token) {
        ControllerHolder controllerHolder = ControllerHolder.Holder.instance;
        ObservableRequest.of(() -> {
            return controllerHolder.getDataRegistry();
        }).subscribe(dataRegistry -> {
            dataRegistry.update(new PreferenceUpdate(PreferenceKeys.STRING_IN_APP_MESSAGE_TOKEN, token, 5,
                    "com.igaworks.v2.core.SelveDexRm", true));
        });
    }

    /**
     * Each call stores a new random UUID alongside the coordinates in three separate writes, so a
     * reader between writes can see the new id with the old coordinates.
     */
    public static void setLocation(double latitude, double longitude) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_LOCATION_LWID, UUID.randomUUID().toString(), 5,
                "com.igaworks.v2.core.SelveDexRm", true));
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.DOUBLE_LOCATION_LAT, Double.valueOf(latitude), 5,
                "com.igaworks.v2.core.SelveDexRm", true));
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.DOUBLE_LOCATION_LNG, Double.valueOf(longitude), 5,
                "com.igaworks.v2.core.SelveDexRm", true));
    }

    /**
     * Writes the channel settings as four separate preferences. importance is widened to long and
     * vibrate is stored as 1 or 0, which the int getters narrow back.
     */
    public static void setNotificationChannel(String channelName, String channelDescription, int importance, boolean vibrate) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, channelName, 5,
                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, channelDescription, 5,
                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.LONG_PUSH_DB_IMPORTANCE, Long.valueOf(importance), 5,
                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, Long.valueOf(vibrate ? 1L : 0L), 5,
                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
    }

    /**
     * Both values are widened to long for storage, and getPriority and getVisibility narrow them
     * back to int. An exception is logged, and a write that already went through stays.
     */
    public static void setNotificationOption(int priority, int visibility) {
        try {
            ControllerHolder controller = ControllerHolder.Holder.instance;
            controller.updatePreference(new PreferenceUpdate(PreferenceKeys.LONG_PUSH_DB_PRIORITY, Long.valueOf(priority), 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updatePreference(new PreferenceUpdate(PreferenceKeys.LONG_PUSH_DB_VISIBILITY, Long.valueOf(visibility), 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties " + e.toString(), true);
        }
    }

    /**
     * argb equal to -1 skips the colour write, so any colour stored earlier is kept. -1 is also
     * what getARGB returns when nothing is stored.
     */
    public static void setPushIconStyle(String smallIconName, String largeIconName, int argb) {
        try {
            ControllerHolder controller = ControllerHolder.Holder.instance;
            controller.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_PUSH_DB_SMALL_ICON_NAME, smallIconName, 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_PUSH_DB_LARGE_ICON_NAME, largeIconName, 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            if (argb != -1) {
                controller.updatePreference(new PreferenceUpdate(PreferenceKeys.LONG_PUSH_DB_ARGB, Long.valueOf(argb), 5,
                        "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            }
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties " + e.toString(), true);
        }
    }

    /**
     * The id is stored before the "set_push" event is raised, so listeners reached through
     * notifyEvent can already read the new id.
     */
    public static void setRegistrationID(String registrationId) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_REGISTRATION_ID, registrationId, 5,
                "com.igaworks.v2.core.push.PushController", true));
        ActionEvent setPushEvent = new ActionEvent("abx", "set_push", null, 0L, 0L);
        controller.notifyEvent(setPushEvent.category, setPushEvent.name);
        controller.logEvent(setPushEvent);
    }

    /**
     * Sets the shared static ServerUrls fields from two meta-data values. Mode 1 picks the dev
     * hosts, mode 2 picks the stage event host with production hosts for the rest, and any other
     * mode picks production. Region "ap1" chooses the ap1 variant of each host, and every other
     * region, including "" and null, chooses the other one. For example, mode 2 with region "ap1"
     * gives the ap1 stage event host, so bulkEventUrl becomes that host plus
     * "/api/v6/event/bulk/%s".
     */
    public static void setServerMode(Context context) {
        int serverMode = getServerMode(context);
        String region = getRegion(context);
        // equals is called on the literal, so a null region from getRegion gives false instead of
        // throwing.
        boolean isSeoul = "ap1".equals(region);
        String seoulSuffix = "_SEOUL";
        if (serverMode == 1) {
            ServerUrls.eventUrl = isSeoul ? "https://ap1.event-qa.analytics.example" : "https://ap2.event-qa.analytics.example";
            ServerUrls.iamUrl = isSeoul ? "http://iam-api-dev.ap1.gf.analytics.example/api/v6/inappmessage/campaigns/get"
                    : "http://iam-api-dev.ap2.gf.analytics.example/api/v6/inappmessage/campaigns/get";
            ServerUrls.gdprUrl = isSeoul ? "https://gdpr-qa.analytics.example" : "https://gdpr-qa.tracking.example";
            ServerUrls.webApiUrl = isSeoul ? "https://web-api-dev.ap1.gf.analytics.example"
                    : "https://web-api-dev.ap2.gf.analytics.example";
            // Assigned here for the dev branch and computed again after the branches, so every
            // mode ends with the same eventFullPath rule.
            ServerUrls.eventFullPath = ServerUrls.eventUrl + ServerUrls.eventPath;
            ServerUrls.staticConfigUrl = "https://static.tracking.example/dev/sdk.config/%s/config.json";
            if (!isSeoul) {
                // seoulSuffix only changes the log text; it does not affect any URL.
                seoulSuffix = "";
            }
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER" + seoulSuffix, true);
        } else {
            String seoulWebApiUrl = "https://web-api.ap1.gf.analytics.example";
            String seoulGdprUrl = "https://gdpr.analytics.example";
            String seoulIamUrl = "https://iam-api.ap1.gf.analytics.example/api/v6/inappmessage/campaigns/get";
            // Any mode other than 1 and 2, including the 0 returned on a read failure, takes the
            // production branch.
            if (serverMode != 2) {
                ServerUrls.eventUrl = isSeoul ? "https://ap1.event.analytics.example" : "https://ap2.event.analytics.example";
                ServerUrls.iamUrl = !isSeoul ? "https://iam-api.gf.tracking.example/api/v6/inappmessage/campaigns/get" : seoulIamUrl;
                ServerUrls.gdprUrl = !isSeoul ? "https://gdpr.tracking.example" : seoulGdprUrl;
                ServerUrls.webApiUrl = !isSeoul ? "https://web-api.ap2.gf.analytics.example" : seoulWebApiUrl;
                ServerUrls.staticConfigUrl = "https://static.tracking.example/prod/sdk.config/%s/config.json";
                // The production branch logs only for the ap1 region; the other region changes
                // URLs without a log line.
                if (isSeoul) {
                    AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER_SEOUL", true);
                }
            } else {
                ServerUrls.eventUrl = isSeoul ? "https://ap1.event-stage.analytics.example"
                        : "https://ap2.event-stage.analytics.example";
                ServerUrls.iamUrl = !isSeoul ? "https://iam-api.gf.tracking.example/api/v6/inappmessage/campaigns/get" : seoulIamUrl;
                ServerUrls.gdprUrl = !isSeoul ? "https://gdpr.tracking.example" : seoulGdprUrl;
                ServerUrls.webApiUrl = !isSeoul ? "https://web-api.ap2.gf.analytics.example" : seoulWebApiUrl;
                ServerUrls.staticConfigUrl = "https://static.tracking.example/prod/sdk.config/%s/config.json";
                if (!isSeoul) {
                    seoulSuffix = "";
                }
                AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER" + seoulSuffix, true);
            }
        }
        // Derived URLs are built after the branches because they depend on the base URLs assigned
        // above. Calling this again rebuilds them all from the new bases. The %s placeholders are
        // left for the code that uses these URLs to fill.
        ServerUrls.gdprRequestUrl = ServerUrls.gdprUrl + "/api/opengdpr_requests";
        ServerUrls.bulkEventUrl = ServerUrls.eventUrl + "/api/v6/event/bulk/%s";
        ServerUrls.deferredDeeplinkUrl = ServerUrls.eventUrl + "/api/v6/deferred-deeplink/%s";
        ServerUrls.drworksUrl = ServerUrls.eventUrl + "/api/v6/drworks/%s";
        ServerUrls.actionHistoryListUrl = ServerUrls.webApiUrl + "/api/v6/ActionHistory/List";
        ServerUrls.actionHistoryDeviceUrl = ServerUrls.webApiUrl + "/api/v6/actionhistory/%s/device/%s";
        ServerUrls.actionHistoryUserUrl = ServerUrls.webApiUrl + "/api/v6/actionhistory/%s/user/%s";
        ServerUrls.eventFullPath = ServerUrls.eventUrl + ServerUrls.eventPath;
    }

    /**
     * The two flags are written as 1 or 0, then the four texts. A thrown exception is logged, and
     * any write issued before it remains.
     */
    public static void setStackingNotificationOption(boolean useStacking, boolean useTitleForStacking, String contentTitle, String contentText, String bigContentTitle, String bigContentSummaryText) {
        try {
            ControllerHolder controller = ControllerHolder.Holder.instance;
            // The 1 or 0 written here is what getUseStacking and getUseTitleforStacking compare
            // against 1.
            controller.updatePreference(new PreferenceUpdate(PreferenceKeys.LONG_PUSH_DB_USE_STACKING, Long.valueOf(useStacking ? 1 : 0), 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updatePreference(new PreferenceUpdate(PreferenceKeys.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, Long.valueOf(useTitleForStacking ? 1 : 0), 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_PUSH_DB_STACKING_CONTENT_TITLE, contentTitle, 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_PUSH_DB_STACKING_CONTENT_TEXT, contentText, 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, bigContentTitle, 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            controller.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, bigContentSummaryText, 5,
                    "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set stacking option properties " + e.toString(), true);
        }
    }

    /**
     * Stores 1 for stop and 0 otherwise, and getStopPopUpFlag reports true only for 1. Both
     * branches use the same controller and differ only in the value.
     */
    public static void setStopPopUpFlag(boolean stop) {
        ControllerHolder controller;
        PreferenceUpdate preferenceUpdate;
        if (stop) {
            controller = ControllerHolder.Holder.instance;
            preferenceUpdate = new PreferenceUpdate(PreferenceKeys.LONG_POP_UP_STOP_FLAG, 1L, 5,
                    "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true);
        } else {
            controller = ControllerHolder.Holder.instance;
            preferenceUpdate = new PreferenceUpdate(PreferenceKeys.LONG_POP_UP_STOP_FLAG, 0L, 5,
                    "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true);
        }
        controller.updatePreference(preferenceUpdate);
    }

    /**
     * Changes the shared upload interval and then reschedules. The field is assigned first so that
     * scheduleUpload sees the new value.
     */
    public static void setTimeInterval(int timeInterval) {
        EventUploadConfig eventUploadConfig = EventUploadConfig.Holder.instance;
        eventUploadConfig.timeInterval = timeInterval;
        // restart the upload timer so the new interval takes effect
        eventUploadConfig.cancelScheduledUpload();
        eventUploadConfig.scheduleUpload();
        AbxLog.v("set EventUploadTimeInterval : " + timeInterval, true);
    }

    /**
     * Wires a new DefaultComponentFactory, error logger, single-thread executor and two pending
     * queues into the singleton. Then, inside the try, it creates the registry, runs setUp, and
     * creates the user log manager and in-app message manager, each step needing the one before
     * it. component and errorLogger are set before the try so the catch can log. On
     * ComponentException, whatever was assigned before the failure stays in place and
     * handleStartError is called.
     */
    public static void startController(Context context) {
        DefaultComponentFactory componentFactory = new DefaultComponentFactory();
        componentFactory.context = context;
        ControllerHolder controller = ControllerHolder.Holder.instance;
        controller.component = componentFactory;
        controller.errorLogger = componentFactory.createErrorLogger();
        controller.executorService = Executors.newSingleThreadExecutor();
        controller.pendingEventQueue = new ConcurrentLinkedQueue<>();
        controller.pendingTaskQueue = new ConcurrentLinkedQueue<>();
        try {
            // dataRegistry must exist before setUp and before any of the registry-backed getters
            // in this class return stored values.
            controller.dataRegistry = componentFactory.createDataRegistry();
            controller.setUp();
            UserLogManager userLogManager = controller.userLogManager = componentFactory.createUserLogManager();
            // The manager is built from the component and the user log manager created just above,
            // so that order must be kept.
            controller.inAppMessageManager = new ConfigurationManager(controller.component, userLogManager);
        } catch (ComponentFactory.ComponentException e) {
            controller.errorLogger.logError(e.toString());
            controller.handleStartError("Cannot start controller.");
        }
    }

    /**
     * ExecutorService.shutdown lets already queued tasks finish but rejects new ones. The registry
     * and other fields are not cleared, so the getters in this class keep reading stored values
     * afterwards.
     */
    public static void stopController() {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        ExecutorService executorService = controller.executorService;
        if (executorService != null) {
            executorService.shutdown();
        }
        UserLogManager userLogManager = controller.userLogManager;
        if (userLogManager != null) {
            userLogManager.stop();
        }
    }

    /**
     * Writes through dataRegistry.update directly, so before startController the call on a null
     * registry throws. That exception is caught, logged, and the method returns without raising
     * "set_push". On success the same event as updatePushEnable is raised.
     */
    public static void updateOsPushEnable(boolean enable) {
        ControllerHolder controller;
        try {
            controller = ControllerHolder.Holder.instance;
            controller.dataRegistry.update(new PreferenceUpdate(PreferenceKeys.BOOLEAN_IS_PUSH_ENABLE_OS, Boolean.valueOf(enable), 5,
                    "com.igaworks.v2.core.push.PushController", true));
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return;
        }
        ActionEvent setPushEvent = new ActionEvent("abx", "set_push", null, 0L, 0L);
        controller.notifyEvent(setPushEvent.category, setPushEvent.name);
        controller.logEvent(setPushEvent);
        AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
    }

    /**
     * Goes through updatePreference instead of the registry, so, unlike updateOsPushEnable, the
     * "set_push" event is raised whether or not the controller has started.
     */
    public static void updatePushEnable(boolean enable) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.BOOLEAN_IS_PUSH_ENABLE, Boolean.valueOf(enable), 5,
                "com.igaworks.v2.core.push.PushController", true));
        ActionEvent setPushEvent = new ActionEvent("abx", "set_push", null, 0L, 0L);
        controller.notifyEvent(setPushEvent.category, setPushEvent.name);
        controller.logEvent(setPushEvent);
    }
}
