package io.selvedex.sdk.m;

import android.app.Activity;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.k.SelvedexDatabase;
import io.selvedex.sdk.q.ActionEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Tracks the foreground activity, stores events and uploads them in bulk.
 */
public class UserLogManager {
    private static final int UPLOAD_BATCH = 500;
    private final SelvedexDatabase database;
    private volatile WeakReference<Activity> current = new WeakReference<>(null);
    private volatile boolean stopped;

    public UserLogManager(SelvedexDatabase database) {
        this.database = database;
    }

    public void startTracking(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public void stopTracking(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    /**
     * Drops the reference to a destroyed activity.
     */
    public void release(Activity activity) {
        stopTracking(activity);
    }

    /**
     * The activity in the foreground, or null when there is none or it is finishing.
     */
    public Activity currentActivity() {
        Activity activity = current.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }

    public void stop() {
        stopped = true;
        current = new WeakReference<>(null);
        database.close();
    }

    public void store(ActionEvent event) {
        if (stopped) {
            AbxLog.w("UserLogManager stopped, event dropped: " + event.name, true);
            return;
        }
        try {
            database.insertEvent(event.toJson().toString());
        } catch (JSONException e) {
            AbxLog.e("Event " + event.name + " could not be stored", e, true);
        }
    }

    public int pendingCount() {
        return database.eventCount();
    }

    /**
     * Posts the stored events with the given envelope to url, batch by batch. Sent events are
     * deleted only after a 2xx answer; on a failure the rest stay for the next upload.
     */
    public Result<Empty> upload(String url, JSONObject envelope) {
        try {
            List<String[]> batch;
            while (!(batch = database.selectEvents(UPLOAD_BATCH)).isEmpty()) {
                JSONArray events = new JSONArray();
                for (String[] row : batch) {
                    events.put(new JSONObject(row[1]));
                }
                envelope.put("events", events);
                HttpHelper.Response response = HttpHelper.post(url, envelope);
                if (!response.isSuccessful()) {
                    return Error.of("HTTP " + response.code);
                }
                database.deleteEventsUpTo(Long.parseLong(batch.get(batch.size() - 1)[0]));
            }
            return Success.of(Empty.INSTANCE);
        } catch (IOException | JSONException e) {
            AbxLog.e("Event upload failed", e, true);
            return Error.of(String.valueOf(e));
        }
    }

    public void clear() {
        database.clearEvents();
    }
}
