/*
 * Tests the static CoreWrapper facade end to end under Robolectric, against a local test server
 * that records requests and events. setUp starts a new server and points ServerUrls at it. It then
 * replaces the controller singleton and resets the other process-wide singletons (observer lists,
 * upload intervals, lifecycle flags, property key cap), so each test starts from the same state.
 * Tests drive the SDK through CoreWrapper, then use barrier, flush and the await helpers to wait
 * for background work before checking what the server received. The usual order is
 * startController, then initialize, then the calls under test; tearDown stops the controller
 * before the server.
 */
package io.selvedex.sdk;

import static org.junit.Assert.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;

import io.selvedex.sdk.a.*;
import io.selvedex.sdk.configuration.*;
import io.selvedex.sdk.d.*;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.f.*;
import io.selvedex.sdk.m.ServerUrls;
import io.selvedex.server.SelvedexServer;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * The runner supplies a simulated Application, Activity, NotificationManager and package metadata,
 * so the SDK runs without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreWrapperTest {
    private Application app;
    /**
     * A new instance is started for each test in setUp and stopped in tearDown.
     */
    private SelvedexServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new SelvedexServer().start();
        // The URLs must point at the test server before the controller starts, so that every
        // request the SDK sends lands there.
        ServerUrls.pointAt(server.base());
        // The static holder outlives a single test, so a new ControllerHolder is installed to drop
        // state left by the previous test.
        ControllerHolder.Holder.instance = new ControllerHolder();
        // The observer lists on these singletons persist across tests; clearing them stops lambdas
        // from earlier tests from receiving posts.
        for (PostingObservable<?> o : Arrays.asList(DeeplinkPostingObservable.Holder.instance, DeferredDeeplinkPostingObservable.Holder.instance,
                InAppMessageAutoFetchObservable.Holder.instance, InAppMessageClickPostingObservable.Holder.instance, OsPushEnableObservable.Holder.instance)) {
            o.observers.clear();
        }
        // Cancels any pending scheduled upload and restores both intervals, because
        // eventsAreUploadedInBulk changes the count and time intervals.
        EventUploadConfig config = EventUploadConfig.Holder.instance;
        config.cancelScheduledUpload();
        config.countInterval = EventUploadConfig.DEFAULT_COUNT_INTERVAL;
        config.timeInterval = EventUploadConfig.DEFAULT_TIME_INTERVAL;
        // Each test starts in the background with push tracking on; eventsAreUploadedInBulk
        // switches tracking off and the lifecycle tests read the foreground flag.
        LifecycleState.Flags.instance.inForeground.set(false);
        LifecycleState.Flags.instance.pushTracking.set(true);
        // userProperties lowers this cap to 5, so it is restored to 100 here.
        PropertyLimits.Holder.instance.maxPropertyKeys = 100;
    }

    @After
    public void tearDown() {
        // The controller is stopped first so no background work is still posting when the server
        // shuts down.
        CoreWrapper.stopController();
        EventUploadConfig.Holder.instance.cancelScheduledUpload();
        server.stop();
    }

    @Test
    public void startInitializeAndStop() throws Exception {
        // Without a controller, the getters return defaults and flush reports failure; the large
        // icon name reads "" here but null once the controller has started.
        assertFalse(CoreWrapper.getPushEnable());
        assertEquals("", CoreWrapper.getLargeiconName());
        assertFalse(CoreWrapper.isFirstOpenTriggered());
        assertFalse(CoreWrapper.isSelvedexDisabled());
        assertFalse(flush());

        // Started but not yet initialized: first open is still pending.
        CoreWrapper.startController(app);
        assertNull(CoreWrapper.getLargeiconName());
        assertTrue(CoreWrapper.isFirstOpenTriggered());

        // The deferred deeplink is queued on the server before initialize so that the fetch made
        // during initialization finds it.
        server.setDeferredDeeplink("appkey1", "myapp://promo");
        List<String> deferred = new ArrayList<>();
        CoreWrapper.addObserverToDeferredDeeplinkPostingObservable(deferred::add);
        CoreWrapper.initialize(app, "appkey1", "secret1");
        // barrier waits for the work queued by initialize; afterwards first open is no longer
        // pending and the observer has received the deeplink.
        barrier();
        assertFalse(CoreWrapper.isFirstOpenTriggered());
        assertEquals(Collections.singletonList("myapp://promo"), deferred);
        // The deferred-deeplink request is expected to carry device_id as its first query
        // parameter.
        assertTrue(requests("GET", "/api/v6/deferred-deeplink/appkey1").get(0).query.startsWith("device_id="));
        assertTrue(flush());
        assertEquals(1, server.events("abx", "first_open").size());

        // The push flag set before stopController is still read back afterwards, even though flush
        // now fails for lack of a controller.
        CoreWrapper.updatePushEnable(true);
        CoreWrapper.stopController();
        assertFalse(flush());
        assertTrue(CoreWrapper.getPushEnable());

        // A fresh holder started with a null context reports the SDK as disabled;
        // callsAfterFailedStartAnswerWithError relies on the same state.
        ControllerHolder.Holder.instance = new ControllerHolder();
        CoreWrapper.startController(null);
        assertTrue(CoreWrapper.isSelvedexDisabled());
    }

    @Test
    public void eventsAreUploadedInBulk() throws Exception {
        start();
        // Four call styles queue five events: purchase, login, three views and an open_push; none
        // is sent until flush.
        CoreWrapper.event("purchase", new JSONObject().put("price", 100));
        CoreWrapper.postAbxEvent("login");
        CoreWrapper.postSameAbxEvent("view", Arrays.asList(new JSONObject().put("i", 1), new JSONObject().put("i", 2), new JSONObject().put("i", 3)));
        CoreWrapper.pushEventTracking(new JSONObject().put("c", "x"));
        // Counts every bulk POST so far, for any app key, so the check below sees exactly one new
        // request.
        int before = requests("POST", "/event/bulk/").size();
        assertTrue(flush());
        // All queued events go out in a single POST to the app key's bulk path.
        assertEquals(before + 1, requests("POST", "/event/bulk/appkey1").size());
        assertEquals(100, server.events("custom", "purchase").get(0).getJSONObject("properties").getInt("price"));
        // Properties reach the server as "type:value" strings, so the third view event (index 2)
        // carries "long:3".
        assertEquals("long:3", server.events("abx", "view").get(2).getJSONObject("properties").getString("i"));
        assertEquals("string:x", server.events("abx", "open_push").get(0).getJSONObject("properties").getString("c"));
        // A second flush with an empty queue succeeds without sending another request.
        assertTrue(flush());
        assertEquals(before + 1, requests("POST", "/event/bulk/").size());

        // While the server answers 500, flush reports failure but "kept" stays queued; once the
        // failure is cleared it arrives exactly once.
        server.setFailStatus(500);
        CoreWrapper.event("kept");
        assertFalse(flush());
        server.setFailStatus(0);
        assertTrue(flush());
        assertEquals(1, server.events("custom", "kept").size());

        // With push tracking off, pushEventTracking adds nothing, so the open_push count checked
        // below stays at 1.
        LifecycleState.Flags.instance.pushTracking.set(false);
        CoreWrapper.pushEventTracking(new JSONObject().put("c", "y"));
        // With a count interval of 3, the third event triggers an upload without flush; waitFor
        // polls for up to 5 s.
        CoreWrapper.setCountInterval(3);
        CoreWrapper.event("c1");
        CoreWrapper.event("c2");
        CoreWrapper.event("c3");
        waitFor(() -> server.events("custom", "c3").size() == 1, 5000);
        assertEquals(1, server.events("abx", "open_push").size());
        // The count interval is raised to 30 so that only the 1-second time interval can send
        // "timed" within the 3 s wait.
        CoreWrapper.setCountInterval(30);
        CoreWrapper.setTimeInterval(1);
        CoreWrapper.event("timed");
        waitFor(() -> server.events("custom", "timed").size() == 1, 3000);
    }

    @Test
    public void userProperties() throws Exception {
        start();
        // Stored values get type prefixes: "abc" becomes "string:abc" and 30 becomes "long:30".
        CoreWrapper.saveUserProperty(new JSONObject().put("user_id", "abc").put("age", 30));
        barrier();
        Map<String, Object> props = CoreWrapper.getCurrentUserPropertyModel().properties;
        assertEquals("string:abc", props.get("user_id"));
        assertEquals("long:30", props.get("age"));
        // isLoginIdExist compares against the raw user_id, not its prefixed stored form.
        assertTrue(CoreWrapper.isLoginIdExist("abc"));
        assertFalse(CoreWrapper.isLoginIdExist("string:abc"));
        // saveCi stores its keys with the abxwalterci_ prefix; the test expects only two
        // set_user_property events for these three saves.
        CoreWrapper.saveUserPropertyWithoutEvent(new JSONObject().put("quiet", true));
        CoreWrapper.saveCi(new JSONObject().put("k", "v"));
        barrier();
        assertEquals("string:v", CoreWrapper.getCurrentUserPropertyModel().properties.get("abxwalterci_k"));
        assertTrue(flush());
        assertEquals(2, server.events("abx", "set_user_property").size());

        // The model now holds user_id, age, quiet and abxwalterci_k, which is 4 keys. Adding p1
        // and p2 would make 6, so with a cap of 5 only 5 are kept.
        PropertyLimits.Holder.instance.maxPropertyKeys = 5;
        CoreWrapper.saveUserProperty(new JSONObject().put("p1", 1).put("p2", 2));
        barrier();
        assertEquals(5, CoreWrapper.getCurrentUserPropertyModel().properties.size());
        CoreWrapper.clearUserProperties();
        barrier();
        assertTrue(CoreWrapper.getCurrentUserPropertyModel().properties.isEmpty());
    }

    @Test
    public void pushSettingsAndDuplicateCheck() throws Exception {
        // Before the controller starts, the duplicate check always answers false.
        assertFalse(CoreWrapper.checkDuplicatedNotification(7));
        // An OS push flag set before startController is not kept: after start it reads false.
        CoreWrapper.updateOsPushEnable(true);
        start();
        assertFalse(CoreWrapper.getOsPushEnable());
        CoreWrapper.setNotificationChannel("n", "d", 3, false);
        CoreWrapper.setNotificationOption(1, 2);
        CoreWrapper.setPushIconStyle("s", "l", 0xFF00FF00);
        // Passing -1 as the colour leaves the earlier 0xFF00FF00 in place, as the expected list
        // shows.
        CoreWrapper.setPushIconStyle("s", "l", -1);
        CoreWrapper.setStackingNotificationOption(true, false, "t", "x", "bt", "bs");
        CoreWrapper.setStopPopUpFlag(true);
        CoreWrapper.setRegistrationID("tok");
        CoreWrapper.updatePushEnable(true);
        CoreWrapper.updateOsPushEnable(true);
        // Expected values, in order: channel name, importance 3, vibrate false read as 0,
        // visibility 2 (the second argument of setNotificationOption), icon, colour, the stacking
        // options, stop-popup, token, and the push and OS push flags.
        assertEquals(Arrays.asList("n", 3, 0, 2, "l", 0xFF00FF00, true, "t", "x", "bt", "bs", true, "tok", true, true),
                Arrays.asList(CoreWrapper.getNotificationChannelName(), CoreWrapper.getImportance(), CoreWrapper.getNotificationChannelVibrate(),
                        CoreWrapper.getVisibility(), CoreWrapper.getLargeiconName(), CoreWrapper.getARGB(), CoreWrapper.getUseStacking(),
                        CoreWrapper.getStackingContentTitle(), CoreWrapper.getStackingContentText(), CoreWrapper.getStackingBigContentTitle(),
                        CoreWrapper.getStackingBigContentSummaryText(), CoreWrapper.getStopPopUpFlag(), CoreWrapper.getRegistrationID(), CoreWrapper.getPushEnable(),
                        CoreWrapper.getOsPushEnable()));
        assertTrue(flush());
        // The push settings calls above produce three set_push events in total.
        assertEquals(3, server.events("abx", "set_push").size());

        // The first check of id 7 records it and returns false; the second returns true. Id 0 is
        // never reported as a duplicate.
        assertEquals(Arrays.asList(false, true, false, false), Arrays.asList(CoreWrapper.checkDuplicatedNotification(7),
                CoreWrapper.checkDuplicatedNotification(7), CoreWrapper.checkDuplicatedNotification(0), CoreWrapper.checkDuplicatedNotification(0)));
        // The stored id list is replaced with unparseable text "[x". The check then answers false
        // and leaves the stored value as it was.
        ControllerHolder.Holder.instance.updatePreference(new PreferenceUpdate(PreferenceKeys.STRING_ABX_NOTIFICATION_ID, "[x", 5, "test", true));
        assertFalse(CoreWrapper.checkDuplicatedNotification(7));
        assertEquals("[x", ControllerHolder.Holder.instance.dataRegistry.get(PreferenceKeys.STRING_ABX_NOTIFICATION_ID, (String) null));
    }

    @Test
    public void actionHistoryLocalAndServer() throws Exception {
        start();
        // Valid JSON is stored as one Push history entry; the non-JSON insert adds nothing.
        CoreWrapper.insertPushData("{\"history_id\":\"h1\",\"timestamp\":1000}");
        CoreWrapper.insertPushData("not json");
        List<ActionHistory> all = histories(c -> CoreWrapper.getAllActionHistory(null, c));
        assertEquals(1, all.size());
        assertEquals("Push", all.get(0).getActionType());

        server.addActionHistory("device_id", "dev1", new JSONObject("{\"history_id\":\"s1\",\"action_type\":\"Push\",\"timestamp\":2000,\"data\":{}}"));
        server.addActionHistory("device_id", "dev1", new JSONObject("{\"history_id\":\"s2\",\"action_type\":\"Push\",\"timestamp\":3000,\"data\":{}}"));
        // Both server entries for dev1 come back from the fetch.
        assertEquals(2, histories(c -> CoreWrapper.fetchActionHistoryFromServer("dev1", ActionHistoryIdType.DEVICE_ID, Collections.singletonList("Push"), c)).size());
        assertEquals("s1", histories(c -> CoreWrapper.getActionHistory(1, 1, Collections.singletonList("Push"), c)).get(0).getHistoryId());
        // Entries fetched from the server are kept locally as synced; clearing them leaves only
        // the locally inserted h1.
        assertTrue(await(CoreWrapper::clearSyncedActionHistoryInLocalDB).isSuccess());
        assertEquals(1, histories(c -> CoreWrapper.getAllActionHistory(null, c)).size());

        // The first delete of h1 succeeds; the second fails because the entry is gone.
        assertTrue(done(c -> CoreWrapper.deleteActionHistory(null, "h1", 1000, c)).isSuccess());
        assertFalse(done(c -> CoreWrapper.deleteActionHistory(null, "h1", 1000, c)).isSuccess());

        // When the server fails, deleteAllActionHistory reports failure and both server entries
        // remain.
        server.setFailStatus(500);
        assertFalse(done(c -> CoreWrapper.deleteAllActionHistory("dev1", ActionHistoryIdType.DEVICE_ID, c)).isSuccess());
        assertEquals(2, server.actionHistoryCount("device_id", "dev1"));
        server.setFailStatus(0);
        assertTrue(done(c -> CoreWrapper.deleteAllActionHistory("dev1", ActionHistoryIdType.DEVICE_ID, c)).isSuccess());
        assertEquals(0, server.actionHistoryCount("device_id", "dev1"));

        // Clearing the local DB also removes h2, which has no timestamp.
        CoreWrapper.insertPushData("{\"history_id\":\"h2\"}");
        CoreWrapper.clearAllActionHistoryInLocalDB();
        assertTrue(histories(c -> CoreWrapper.getAllActionHistory(null, c)).isEmpty());
    }

    @Test
    public void deeplinksReachObservers() throws Exception {
        Uri uri = Uri.parse("myapp://x?selvedex_click_id=1&a=b");
        // Before the controller starts, the parameter-stripping helper returns null.
        assertNull(CoreWrapper.getDeeplinkUriExceptSelvedexParameter(uri));
        List<String> opened = new ArrayList<>();
        CoreWrapper.addObserverToDeeplinkPostingObservable(opened::add);
        // The activity is launched with a VIEW intent carrying the tracked URI.
        Activity activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        CoreWrapper.startController(app);
        // A deeplink passed before initialize never reaches observers, even after initialization
        // completes.
        CoreWrapper.deeplink(activity);
        CoreWrapper.initialize(app, "appkey1", "secret1");
        barrier();
        assertTrue(opened.isEmpty());

        // After initialize, both entry points deliver the URI with selvedex_click_id removed,
        // leaving only a=b.
        CoreWrapper.deeplink(activity);
        CoreWrapper.deeplinkWithIntent(new Intent(Intent.ACTION_VIEW, uri));
        barrier();
        assertEquals(Arrays.asList("myapp://x?a=b", "myapp://x?a=b"), opened);
        assertEquals("myapp://x?a=b", CoreWrapper.getDeeplinkUriExceptSelvedexParameter(uri).toString());
        assertTrue(flush());
        // Each delivered deeplink also records one deeplink_open event.
        assertEquals(2, server.events("abx", "deeplink_open").size());
    }

    @Test
    public void serverModeFromMetaData() {
        // setServerMode reads SelvedexServerMode and DfnRegion from the application metadata. Mode
        // 1 with region ap1 selects qa hosts; mode 2 with no region selects stage hosts under ap2.
        Bundle meta = new Bundle();
        meta.putInt("SelvedexServerMode", 1);
        meta.putString("DfnRegion", "ap1");
        // Edits the package info that Robolectric returns, so the SDK reads this bundle as the
        // manifest metadata.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        CoreWrapper.setServerMode(app);
        assertEquals("https://ap1.event-qa.analytics.example", ServerUrls.eventUrl);
        assertEquals("https://gdpr-qa.analytics.example/api/opengdpr_requests", ServerUrls.gdprRequestUrl);
        assertEquals("https://web-api-dev.ap1.gf.analytics.example/api/v6/actionhistory/%s/device/%s", ServerUrls.actionHistoryDeviceUrl);

        meta.remove("DfnRegion");
        meta.putInt("SelvedexServerMode", 2);
        CoreWrapper.setServerMode(app);
        assertEquals("https://ap2.event-stage.analytics.example/api/v6/event/bulk/%s", ServerUrls.bulkEventUrl);
        assertEquals("https://iam-api.gf.tracking.example/api/v6/inappmessage/campaigns/get", ServerUrls.iamUrl);

        // With no metadata at all, the production hosts under ap2 are chosen and getRegion returns
        // "".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        CoreWrapper.setServerMode(app);
        assertEquals("https://ap2.event.analytics.example", ServerUrls.eventUrl);
        assertEquals("", CoreWrapper.getRegion(app));
    }

    @Test
    public void gdprForgetMeDeleteAndRestart() throws Exception {
        start();
        // The forget-me request fails on the server, yet the SDK is disabled at once and later
        // events are not sent.
        server.setFailStatus(500);
        CoreWrapper.gdprForgetMe();
        barrier();
        assertTrue(CoreWrapper.isSelvedexDisabled());
        CoreWrapper.event("after");
        assertFalse(flush());
        server.setFailStatus(0);
        // After a restart with a fresh holder, the pending erasure request reaches the server, the
        // disabled state persists, and "after" never arrives.
        CoreWrapper.stopController();
        ControllerHolder.Holder.instance = new ControllerHolder();
        start();
        assertEquals("erasure", server.gdprRequests().get(0).getString("request_type"));
        assertTrue(CoreWrapper.isSelvedexDisabled());
        assertTrue(server.events("custom", "after").isEmpty());

        List<String> calls = new ArrayList<>();
        // restartSDK re-enables the SDK, records u1 as the login id and calls the success
        // callback.
        CoreWrapper.restartSDK("u1", () -> calls.add("ok"), () -> calls.add("fail"));
        barrier();
        assertFalse(CoreWrapper.isSelvedexDisabled());
        assertTrue(CoreWrapper.isLoginIdExist("u1"));
        CoreWrapper.event("back");
        assertTrue(flush());
        assertEquals(1, server.events("custom", "back").size());

        CoreWrapper.insertPushData("{\"history_id\":\"h1\"}");
        // While the server fails, deleting user data calls the failure callback and keeps the
        // login id.
        server.setFailStatus(500);
        CoreWrapper.deleteUserDataAndStopSDK("u1", () -> calls.add("ok"), () -> calls.add("fail"));
        barrier();
        assertTrue(CoreWrapper.isLoginIdExist("u1"));
        server.setFailStatus(0);
        // On success, a GDPR request is sent with user_id u1, properties and action history are
        // cleared, and the SDK ends up disabled.
        CoreWrapper.deleteUserDataAndStopSDK("u1", () -> calls.add("ok"), () -> calls.add("fail"));
        barrier();
        assertEquals("u1", server.gdprRequests().get(1).getString("user_id"));
        assertTrue(CoreWrapper.getCurrentUserPropertyModel().properties.isEmpty());
        assertTrue(histories(c -> CoreWrapper.getAllActionHistory(null, c)).isEmpty());
        assertTrue(CoreWrapper.isSelvedexDisabled());
        // restartSDK without a running controller calls only the failure callback, which gives the
        // final "ok, fail, ok, fail" order.
        CoreWrapper.stopController();
        CoreWrapper.restartSDK("u1", () -> calls.add("ok"), () -> calls.add("fail"));
        assertEquals(Arrays.asList("ok", "fail", "ok", "fail"), calls);
    }

    @Test
    public void lifecycleLocationAndRunners() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onDestroy before any start must not throw.
        CoreWrapper.onDestroy(activity);
        start();
        List<Object> posted = new ArrayList<>();
        CoreWrapper.addObserverToInAppMessageAutoFetchObservable(posted::add);
        CoreWrapper.addObserverToOsPushEnableObservable(posted::add);
        // Notifications are disabled so that onResume reads the OS push state as false.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // The foreground flag is set synchronously; after barrier, the in-app auto-fetch and OS
        // push observers have posted two items between them.
        CoreWrapper.onResume(activity);
        assertTrue(CoreWrapper.inForeground());
        barrier();
        assertEquals(2, posted.size());
        assertFalse(CoreWrapper.getOsPushEnable());
        CoreWrapper.onPause();
        assertFalse(CoreWrapper.inForeground());
        barrier();
        // Resume then pause together produce two session events.
        assertEquals(2, server.events("abx", "start_session").size() + server.events("abx", "end_session").size());
        CoreWrapper.onDestroy(activity);
        // Once the activity is destroyed, opening an in-app message fails.
        assertFalse(done(c -> CoreWrapper.openInAppMessage("c1", c)).isSuccess());

        CoreWrapper.setEnableLocationListening(true);
        CoreWrapper.setLocation(1.0, 2.0);
        // Captures the lwid stored by the first location, to compare it with the one sent after
        // the second.
        String firstLwid = ControllerHolder.Holder.instance.dataRegistry.get(PreferenceKeys.STRING_LOCATION_LWID, (String) null);
        CoreWrapper.setLocation(37.5, 127.0);
        CoreWrapper.event("here");
        assertTrue(flush());
        List<SelvedexServer.Request> bulks = requests("POST", "/event/bulk/");
        // The newest bulk body carries the latest location, with an lwid different from the first.
        JSONObject location = bulks.get(bulks.size() - 1).json().getJSONObject("location");
        assertEquals(37.5, location.getDouble("lat"), 0);
        assertNotEquals(firstLwid, location.getString("lwid"));

        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch unordered = new CountDownLatch(1);
        // In-order tasks run off the main thread, in submission order; the unordered task also
        // runs within 5 s.
        CoreWrapper.runInBackGroundInOrder(() -> ran.add(Looper.getMainLooper().isCurrentThread() ? "main" : "r1"));
        CoreWrapper.runInBackGroundInOrder(() -> ran.add("r2"));
        CoreWrapper.runInBackGroundWithoutOrder(unordered::countDown);
        barrier();
        assertEquals(Arrays.asList("r1", "r2"), ran);
        assertTrue(unordered.await(5, SECONDS));
        // After stopController, the test expects the late task not to have been added to ran.
        CoreWrapper.stopController();
        CoreWrapper.runInBackGroundInOrder(() -> ran.add("late"));
        assertEquals(2, ran.size());
        assertEquals("2.3.1.4", CoreWrapper.getSDKVersion());
    }

    @Test
    public void activitySwitchKeepsOneSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        start();
        // A second onResume while already resumed does not start another session.
        CoreWrapper.onResume(activity);
        CoreWrapper.onResume(activity);
        CompletableFuture<Void> busy = new CompletableFuture<>();
        // busy blocks the ordered queue, so the pause and resume below are held behind it and
        // released together by complete(null); only one start_session is expected.
        CoreWrapper.runInBackGroundInOrder(busy::join);
        CoreWrapper.onPause();
        CoreWrapper.onResume(activity);
        busy.complete(null);
        assertTrue(flush());
        assertEquals(1, server.events("abx", "start_session").size());

        CoreWrapper.onPause();
        ControllerHolder controller = ControllerHolder.Holder.instance;
        // Moves the stored pause time 31 000 ms into the past; the test expects that gap to make
        // the next resume start a second session.
        long pausedAt = controller.dataRegistry.get(PreferenceKeys.LONG_LAST_PAUSE_TIME, 0L);
        controller.updatePreference(new PreferenceUpdate(PreferenceKeys.LONG_LAST_PAUSE_TIME, pausedAt - 31_000, 5, "test", true));
        CoreWrapper.onResume(activity); // after a pause longer than the session gap
        CoreWrapper.onResume(activity);
        assertTrue(flush());
        assertEquals(2, server.events("abx", "start_session").size());
    }

    @Test
    public void callsAfterFailedStartAnswerWithError() throws Exception {
        // After a failed start, flush fails, histories gets a non-success result and returns null,
        // and restartSDK calls only the failure callback.
        CoreWrapper.startController(null);
        CoreWrapper.initialize(app, "appkey1", "secret1");
        assertFalse(flush());
        assertNull(histories(c -> CoreWrapper.getAllActionHistory(null, c)));
        List<String> calls = new ArrayList<>();
        CoreWrapper.restartSDK("u1", () -> calls.add("ok"), () -> calls.add("fail"));
        assertEquals(Collections.singletonList("fail"), calls);
    }

    private void start() throws Exception {
        CoreWrapper.startController(app);
        CoreWrapper.initialize(app, "appkey1", "secret1");
        // barrier ensures the work queued by initialize has finished before the test continues.
        barrier();
    }

    /**
     * Queues a latch countdown behind all ordered background work, so when it runs every earlier
     * ordered task has completed; the test fails if that takes over 5 s.
     */
    private static void barrier() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        CoreWrapper.runInBackGroundInOrder(latch::countDown);
        assertTrue(latch.await(5, SECONDS));
    }

    /**
     * Turns a completion-callback call into a blocking one. The latch publishes the result to this
     * thread, and the test fails if no answer arrives within 5 s.
     */
    private static <T> T await(Consumer<Completion<T>> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        call.accept(r -> {
            result.set(r);
            latch.countDown();
        });
        assertTrue(latch.await(5, SECONDS));
        return result.get();
    }

    private static Result<Empty> done(Consumer<Completion<Result<Empty>>> call) throws Exception {
        return await(call);
    }

    private static List<ActionHistory> histories(Consumer<Completion<Result<List<ActionHistory>>>> call) throws Exception {
        Result<List<ActionHistory>> result = await(call);
        // Returns null for any non-success result; callsAfterFailedStartAnswerWithError relies on
        // this.
        return result.isSuccess() ? ((Success<List<ActionHistory>>) result).value : null;
    }

    private static boolean flush() throws Exception {
        return await(CoreWrapper::flushAllEvents).isSuccess();
    }

    private List<SelvedexServer.Request> requests(String method, String pathPart) {
        List<SelvedexServer.Request> found = new ArrayList<>();
        for (SelvedexServer.Request r : server.requests()) {
            // Matches the path by substring, so "/event/bulk/" counts bulk posts for every app
            // key.
            if (r.method.equals(method) && r.path.contains(pathPart)) {
                found.add(r);
            }
        }
        return found;
    }

    /**
     * Polls every 50 ms and fails the test once the deadline passes with the condition still
     * false.
     */
    private static void waitFor(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
