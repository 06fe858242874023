/*
 * Tests fetching, storing, showing and trigger rules for in-app messages through CoreWrapper,
 * under Robolectric and against a local test server. setUp starts and initializes the controller
 * and resumes an activity, then waits for the session's own fetch so each test starts from a
 * settled state. Campaigns are built as JSON by campaign and triggered, served by the server and
 * fetched. They are then shown either through openInAppMessage or by a matching custom event.
 * Results are read from ShadowDialog, the view tree and the activity's started intents. The local
 * await idles the main looper while waiting, because dialogs and completions run there.
 */
package io.selvedex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import io.selvedex.sdk.a.EventUploadConfig;
import io.selvedex.sdk.a.InAppMessageClickPostingObservable;
import io.selvedex.sdk.configuration.ControllerHolder;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.inappmessage.InAppMessageDatabase;
import io.selvedex.sdk.m.ServerUrls;
import io.selvedex.server.SelvedexServer;

import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {
    private SelvedexServer server;
    /**
     * Resumed in setUp; it hosts the dialogs, and the intents it starts are checked after button
     * and image clicks.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new SelvedexServer().start();
        ServerUrls.pointAt(server.base());
        // A fresh controller and a cleared click observer list keep state from earlier tests out.
        ControllerHolder.Holder.instance = new ControllerHolder();
        InAppMessageClickPostingObservable.Holder.instance.observers.clear();
        EventUploadConfig.Holder.instance.cancelScheduledUpload();
        CoreWrapper.startController(RuntimeEnvironment.getApplication());
        CoreWrapper.initialize(RuntimeEnvironment.getApplication(), "appkey1", "secret1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming starts a session, which also starts an in-app message fetch.
        CoreWrapper.onResume(activity);
        await(CoreWrapper::getAllInAppMessage); // waits for the session's own fetch
    }

    @After
    public void tearDown() {
        CoreWrapper.stopController();
        EventUploadConfig.Holder.instance.cancelScheduledUpload();
        server.stop();
    }

    @Test
    public void fetchedMessagesOpenAsModalFullScreenAndBanner() throws Exception {
        // Three campaigns are served; after the fetch, getAllInAppMessage returns them in the
        // order they were served.
        server.addCampaign(campaign("c-modal", "modal"));
        server.addCampaign(campaign("c-full", "full_screen").put("html", "<p>Welcome</p>"));
        server.addCampaign(campaign("c-banner", "sticky_banner"));
        assertTrue(await(CoreWrapper::fetchInAppMessage).isSuccess());
        List<String> types = new ArrayList<>();
        for (DfnInAppMessage m : all()) {
            types.add(m.getType());
        }
        assertEquals(Arrays.asList("modal", "full_screen", "sticky_banner"), types);

        List<HashMap<String, Object>> clicks = new ArrayList<>();
        CoreWrapper.addObserverToInAppMessageClickPostingObservable(clicks::add);
        // The modal shows the title and the button. Clicking the button dismisses it, posts the
        // campaign and button ids, and starts a VIEW intent for the button's deeplink.
        Dialog modal = open("c-modal");
        assertEquals("Welcome", find(modal, TextView.class, "Welcome").getText().toString());
        find(modal, TextView.class, "Shop").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(modal.isShowing());
        assertEquals("c-modal", clicks.get(0).get("campaign_id"));
        assertEquals("b1", clicks.get(0).get("button_id"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("myapp://sale", view.getDataString());

        // The full-screen campaign's html is loaded into a WebView.
        WebView web = find(open("c-full"), WebView.class, null);
        assertEquals("<p>Welcome</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // A sticky banner's window is placed at the bottom.
        assertEquals(Gravity.BOTTOM, open("c-banner").getWindow().getAttributes().gravity);
        assertFalse(await((Completion<Result<Empty>> c) -> CoreWrapper.openInAppMessage("nope", c)).isSuccess());

        // A failed fetch keeps the three stored messages; deleting the DB contents empties the
        // store at once.
        server.setFailStatus(500);
        assertFalse(await(CoreWrapper::fetchInAppMessage).isSuccess());
        assertEquals(3, all().size());
        CoreWrapper.deleteAllInAppMessageDBContents();
        assertTrue(all().isEmpty());
    }

    @Test
    public void userFetchModeNeedsUserIdAndSendsToken() throws Exception {
        // In user-id mode without a saved user_id, the fetch fails and no campaign request is
        // sent.
        CoreWrapper.setInAppMessageFetchMode(DfnInAppMessageFetchMode.USER_ID);
        CoreWrapper.setInAppMessageToken("t1");
        assertTrue(CoreWrapper.isInAppMessageUserFetchMode());
        int sent = campaignRequests().size();
        assertFalse(await(CoreWrapper::fetchInAppMessage).isSuccess());
        assertEquals(sent, campaignRequests().size());

        // Once user_id is saved, the request body carries the fetch mode, the user id and the
        // token.
        CoreWrapper.saveUserPropertyWithoutEvent(new JSONObject().put("user_id", "abc"));
        assertTrue(await(CoreWrapper::fetchInAppMessage).isSuccess());
        List<SelvedexServer.Request> requests = campaignRequests();
        JSONObject body = requests.get(requests.size() - 1).json();
        assertEquals("user_id", body.getString("fetch_mode"));
        assertEquals("abc", body.getString("user_id"));
        assertEquals("t1", body.getString("token"));
    }

    @Test
    public void triggerEventOpensCampaignUpToItsSessionCap() throws Exception {
        // The campaign is triggered by the custom event "purchase" and capped at one showing per
        // session.
        server.addCampaign(campaign("c-modal", "modal")
                .put("triggers", new JSONArray().put(new JSONObject().put("type", "custom").put("event_name", "purchase")))
                .put("frequency_cap", new JSONObject().put("per_session", 1)));
        assertTrue(await(CoreWrapper::fetchInAppMessage).isSuccess());
        // A non-matching event shows no dialog.
        CoreWrapper.event("login");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        CoreWrapper.event("purchase");
        ShadowLooper.idleMainLooper();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.dismiss();
        // The second purchase shows nothing new: the latest dialog is still the dismissed one.
        CoreWrapper.event("purchase");
        ShadowLooper.idleMainLooper();
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertFalse(shown.isShowing());
    }

    @Test
    public void triggerShowsOnlyInItsAvailableTime() throws Exception {
        // nowMin counts minutes since the epoch, and today is the first three letters of the day
        // name. An offset of 720 - nowMin % 1440 puts campaign time at minute 720. For example, at
        // 05:00 (minute 300) the offset is 420 and 300 + 420 = 720.
        long nowMin = System.currentTimeMillis() / 60000;
        String today = LocalDate.ofEpochDay(nowMin / 1440).getDayOfWeek().name().substring(0, 3);
        JSONObject c = triggered().put("timezone_offset", 720 - nowMin % 1440).put("available_time",
                new JSONArray().put(new JSONObject().put("day", today).put("start_min", 0).put("end_min", 1)));
        assertFalse(shows(c)); // 12:00 today in the campaign's zone
        // An offset of -(nowMin % 1440) puts campaign time at minute 0, inside the window from 0
        // to 1. Because put changes c, each later call also serves the fields added before it.
        assertTrue(shows(c.put("timezone_offset", -(nowMin % 1440)))); // 00:00
        assertFalse(shows(c.put("unavailable_time", 1))); // hour 0 unavailable
        assertFalse(shows(c.put("unavailable_time", 0).put("unavailable_day", new JSONArray().put(today))));
    }

    @Test
    public void triggerKeepsItsPeriodCap() throws Exception {
        // Shows are limited to two per 600-minute period, so the third purchase in a row shows
        // nothing.
        JSONObject c = triggered().put("frequency_cap",
                new JSONObject().put("for_period", new JSONObject().put("in_minutes", 600).put("per_period", 2)));
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(shows(c), shows(c), shows(c)));
        // the period passes: the group started 601 minutes ago
        new InAppMessageDatabase(activity).getWritableDatabase().execSQL(
                "UPDATE CurrentFrequency SET FrequencyLastGroupStartTime = FrequencyLastGroupStartTime - 36060000");
        // 36 060 000 ms is 601 × 60 000, longer than the 600-minute period, so a new group allows
        // two more shows.
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(shows(c), shows(c), shows(c)));
    }

    @Test
    public void triggerKeepsToItsOrientations() throws Exception {
        // The campaign is not available in portrait, the default orientation; the "+land"
        // qualifier switches the configuration to landscape.
        JSONObject c = triggered().put("portrait_available", false);
        assertFalse(shows(c));
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(shows(c));
    }

    @Test
    public void modalShowsDownloadedImageOfItsOrientation() throws Exception {
        server.addFile("/img/a.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
        JSONArray images = new JSONArray();
        // Each orientation gets its own image entry, with its own deeplink, pointing at the served
        // file.
        for (String orientation : new String[] {"landscape", "portrait"}) {
            images.put(new JSONObject().put("orientation", orientation).put("url", server.base() + "/img/a.png")
                    .put("click_action", new JSONObject().put("type", "deeplink").put("url", "myapp://" + orientation)));
        }
        server.addCampaign(campaign("c-modal", "modal").put("images", images));
        assertTrue(await(CoreWrapper::fetchInAppMessage).isSuccess());
        // In portrait the modal loads the downloaded bitmap, and clicking it opens the portrait
        // deeplink.
        ImageView image = find(open("c-modal"), ImageView.class, null);
        assertEquals(1, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("myapp://portrait", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static JSONObject triggered() throws Exception {
        return campaign("c-modal", "modal")
                .put("triggers", new JSONArray().put(new JSONObject().put("type", "custom").put("event_name", "purchase")));
    }

    /** Serves the campaign, fetches it and tells whether a purchase event shows it (closing it again). */
    private boolean shows(JSONObject campaign) throws Exception {
        // Serving the same id again replaces or extends what the fetch returns; the test relies on
        // the mutated JSON taking effect.
        server.addCampaign(campaign);
        assertTrue(await(CoreWrapper::fetchInAppMessage).isSuccess());
        Dialog before = ShadowDialog.getLatestDialog();
        CoreWrapper.event("purchase");
        ShadowLooper.idleMainLooper();
        Dialog shown = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps the most recently shown dialog, so an unchanged reference means
        // nothing new was shown.
        if (shown == before) {
            return false;
        }
        // The dialog is dismissed and the looper idled so that the next call starts with no dialog
        // showing.
        shown.dismiss();
        ShadowLooper.idleMainLooper();
        return true;
    }

    private static JSONObject campaign(String id, String type) throws Exception {
        JSONObject button = new JSONObject().put("id", "b1").put("text", "Shop")
                .put("action", new JSONObject().put("type", "deeplink").put("url", "myapp://sale"));
        return new JSONObject().put("campaign_id", id).put("type", type)
                .put("contents", new JSONObject().put("text", new JSONObject().put("title", "Welcome").put("body", "Sale today"))
                        .put("buttons", new JSONArray().put(button)));
    }

    private List<SelvedexServer.Request> campaignRequests() {
        List<SelvedexServer.Request> found = new ArrayList<>();
        for (SelvedexServer.Request r : server.requests()) {
            // Counts campaign fetch requests by path suffix, whatever the host.
            if (r.path.endsWith("/inappmessage/campaigns/get")) {
                found.add(r);
            }
        }
        return found;
    }

    private Dialog open(String campaignId) throws Exception {
        // Fails the test unless opening succeeds and a showing dialog results after the looper is
        // idled.
        assertTrue(await((Completion<Result<Empty>> c) -> CoreWrapper.openInAppMessage(campaignId, c)).isSuccess());
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static List<DfnInAppMessage> all() throws Exception {
        // The cast assumes a successful result; a failure would throw ClassCastException here.
        return ((Success<List<DfnInAppMessage>>) await(CoreWrapper::getAllInAppMessage)).value;
    }

    /** The first view of this class (with this text, for a TextView) in the dialog. */
    private static <V extends View> V find(Dialog dialog, Class<V> kind, String text) {
        // Children pushed in index order are popped in reverse, so the search is depth-first and
        // visits later children first.
        Deque<View> views = new ArrayDeque<>(Collections.singleton(dialog.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View v = views.pop();
            // The TextView cast only happens when text is given, so a text search needs a TextView
            // kind.
            if (kind.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
                return kind.cast(v);
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views.push(((ViewGroup) v).getChildAt(i));
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " " + text);
    }

    private static <T> T await(Consumer<Completion<T>> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        call.accept(r -> {
            result.set(r);
            latch.countDown();
        });
        // Idles the main looper between 50 ms waits, up to 100 rounds (about 5 s), because
        // completions and dialogs run on that looper and only run when it is idled.
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            latch.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, latch.getCount());
        return result.get();
    }
}
