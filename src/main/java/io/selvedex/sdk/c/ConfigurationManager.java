/*
 * Turns the server's campaign list into stored rows, and the rows into shown messages. fetch sends
 * the device, mode and token, hands the reply's campaigns to the dao and saves each image file;
 * open and onEvent look a campaign up in the same dao and pass it to show. show picks a factory by
 * message type, shows it on the main thread over the current activity, then records the show in
 * the dao and logs an impression through the controller.
 */
package io.selvedex.sdk.c;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentFactory;
import io.selvedex.sdk.configuration.ControllerHolder;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.f.PreferenceKeys;
import io.selvedex.sdk.inappmessage.ContentInfo;
import io.selvedex.sdk.inappmessage.InAppMessageDao;
import io.selvedex.sdk.inappmessage.InAppMessageDatabase;
import io.selvedex.sdk.inappmessage.InAppMessageFactory;
import io.selvedex.sdk.inappmessage.InAppMessageFactorySelector;
import io.selvedex.sdk.k.DataRegistry;
import io.selvedex.sdk.m.HttpHelper;
import io.selvedex.sdk.m.ServerUrls;
import io.selvedex.sdk.m.UserLogManager;
import io.selvedex.sdk.q.ActionEvent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The in-app message manager: fetches the campaigns into InAppMessageDatabase and shows them on the
 * foreground activity, on request or when a trigger event is logged.
 */
public class ConfigurationManager implements InAppMessageManager {
    private final UserLogManager userLogManager;
    private final InAppMessageDao dao;
    private final InAppMessageFactorySelector selector;
    /**
     * Used only when show is called off the main thread, to move the view work onto the main
     * looper, which Android requires for UI.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;

    public ConfigurationManager(ComponentFactory componentFactory, UserLogManager userLogManager) {
        Context context = this.context = componentFactory.getContext();
        this.userLogManager = userLogManager;
        this.dao = new InAppMessageDao(new InAppMessageDatabase(context));
        this.selector = new InAppMessageFactorySelector(new ContentInfo(context));
    }

    /**
     * In user mode the request needs the saved user_id; without it nothing is sent. The stored
     * campaigns change only when the server's answer is read whole. Each image is then saved under
     * files/inappmessage; one that fails to download keeps a NULL ImagePathString.
     */
    @Override
    public void fetch(Completion<Result<Empty>> completion) {
        ControllerHolder controller = ControllerHolder.Holder.instance;
        DataRegistry registry = controller.dataRegistry;
        try {
            // The stored mode is read as an int with -1 as default; when it maps to no mode, the
            // body still names DEVICE_ID, and the user_id branch is skipped.
            DfnInAppMessageFetchMode mode = DfnInAppMessageFetchMode.fromInteger(
                    registry.get(PreferenceKeys.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1));
            JSONObject body = new JSONObject();
            body.put("appkey", controller.appkey);
            body.put("device_id", registry.get(PreferenceKeys.STRING_DEVICE_ID, null));
            body.put("fetch_mode", (mode == null ? DfnInAppMessageFetchMode.DEVICE_ID : mode).getKey());
            if (mode == DfnInAppMessageFetchMode.USER_ID) {
                Object typedUserId = CoreWrapper.getCurrentUserPropertyModel().properties.get("user_id");
                // Stored user properties carry a type prefix, so "string:u42" becomes "u42"; a
                // missing or non-string value becomes empty and the fetch ends with an Error
                // before any request.
                String userId = typedUserId instanceof String ? ((String) typedUserId).replaceFirst("^string:", "") : "";
                if (userId.isEmpty()) {
                    completion.handle(Error.of("user_id is required to fetch in-app messages in user mode"));
                    return;
                }
                body.put("user_id", userId);
            }
            body.put("token", registry.get(PreferenceKeys.STRING_IN_APP_MESSAGE_TOKEN, null));
            body.put("platform", "android");
            HttpHelper.Response response = HttpHelper.post(ServerUrls.iamUrl, body);
            // A failed reply leaves the stored campaigns as they were and reports the HTTP code,
            // e.g. "HTTP 500".
            if (!response.isSuccessful()) {
                completion.handle(Error.of("HTTP " + response.code));
                return;
            }
            // getJSONArray throws when the reply has no campaigns array, which lands in the outer
            // catch before replaceAll, so the old campaigns survive a malformed reply.
            dao.replaceAll(response.json().getJSONArray("campaigns"));
            File folder = new File(context.getFilesDir(), "inappmessage");
            folder.mkdirs();
            for (String url : dao.getImageUrls()) {
                // The file name is the URL's hash in hex, so a URL whose hashCode is -1 is saved
                // as "ffffffff", and refetching the same URL targets the same file.
                File file = new File(folder, Integer.toHexString(url.hashCode()));
                try {
                    // Only a download reporting true records the path; a false result or an
                    // IOException leaves the path unset and the loop goes on to the next URL.
                    if (HttpHelper.download(url, file)) {
                        dao.setImagePath(url, file.getPath());
                    }
                } catch (IOException e) {
                    AbxLog.e("In-app message image download failed: " + url, e, true);
                }
            }
            completion.handle(Success.of(Empty.INSTANCE));
        } catch (Exception e) {
            AbxLog.e("In-app message fetch failed", e, true);
            completion.handle(Error.of(String.valueOf(e.getMessage())));
        }
    }

    @Override
    public void getAll(Completion<Result<List<DfnInAppMessage>>> completion) {
        try {
            completion.handle(Success.of(dao.getAll()));
        } catch (Exception e) {
            completion.handle(Error.of(String.valueOf(e.getMessage())));
        }
    }

    /** An explicit open shows the campaign whatever its caps and time window. */
    @Override
    public void open(String campaignId, Completion<Result<Empty>> completion) {
        DfnInAppMessage message = dao.get(campaignId);
        if (message == null) {
            completion.handle(Error.of("campaign not found: " + campaignId));
            return;
        }
        show(message, completion);
    }

    @Override
    public void deleteAll() {
        dao.deleteAll();
    }

    /** A new session starts the per-session counts again. */
    @Override
    public void onEvent(String category, String name) {
        // The reset runs before findTriggered, so a campaign triggered by start_session is checked
        // against counts that already start from zero.
        if ("abx".equals(category) && "start_session".equals(name)) {
            dao.resetSessionCounts();
        }
        long now = System.currentTimeMillis();
        // getOffset gives milliseconds, divided here into minutes: a zone at UTC+9 gives
        // 32,400,000 ms, passed as 540. A null result means no campaign matched.
        String campaignId = dao.findTriggered(category, name, now, TimeZone.getDefault().getOffset(now) / 60000,
                ContentInfo.orientation(context));
        if (campaignId != null) {
            show(dao.get(campaignId), result -> AbxLog.d("Triggered in-app message " + campaignId + ": " + result, true));
        }
    }

    private void show(DfnInAppMessage message, Completion<Result<Empty>> completion) {
        InAppMessageFactory factory = selector.selectFactory(message);
        if (factory == null) {
            completion.handle(Error.of("unknown in-app message type: " + message.getType()));
            return;
        }
        Runnable showing = () -> {
            // The activity is read when the Runnable runs, not when it is posted, so a posted show
            // uses whatever activity is in front by then.
            Activity activity = userLogManager.currentActivity();
            if (activity == null || activity.isFinishing()) {
                completion.handle(Error.of("no foreground activity"));
                return;
            }
            try {
                factory.create(activity, message).show();
            } catch (RuntimeException e) {
                AbxLog.e("In-app message show failed", e, true);
                completion.handle(Error.of(String.valueOf(e.getMessage())));
                return;
            }
            // The count and the impression follow a successful show only, with the show time
            // passed for the dao's caps.
            dao.countShow(message.getCampaignId(), System.currentTimeMillis());
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("campaign_id", message.getCampaignId());
            ControllerHolder.Holder.instance.logEvent(new ActionEvent("abx", "in_app_message_impression", properties, 0, 0));
            completion.handle(Success.of(Empty.INSTANCE));
        };
        // On the main thread the show, and its completion, run before show returns; from any other
        // thread they run later on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showing.run();
        } else {
            mainHandler.post(showing);
        }
    }
}
