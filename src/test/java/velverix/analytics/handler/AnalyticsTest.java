/*
 * Tests how tagged events and sessions reach the server's events endpoint: event keys and fields,
 * session timing and shared session id, a session left open by a process that died, the path that
 * follows activity names, the offline queue and its two drains, rules run by events, and tagging
 * before start and after stop. The helpers read the server's per-device records.
 * awaitDispatchEnded polls EventSender's static isSending flag, so the next event starts a
 * dispatch of its own. idleFor advances only the main looper's clock, running any timeout tasks
 * that fall due, while Thread.sleep lets wall-clock time pass.
 */
package velverix.analytics.handler;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.testsupport.SdkTestSupport.app;
import static velverix.testsupport.SdkTestSupport.await;

import android.os.Looper;

import com.selnevan.commandomission2.HostLauncherActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import sdkserver.SdkServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SharedPrefs;
import velverix.testsupport.SdkTestSupport;
import velverix.testsupport.ServerTestBase;

/**
 * Tagged events, sessions and their queue reach the collector (/i/V1/events).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends ServerTestBase {

    /** The keys of the events the server holds for this device, in the order they came. */
    private List<String> keys() {
        synchronized (server) {
            SdkServer.Device device = server.device(Api.getDeviceId(app()));
            // Before the device is known to the server there are no keys, so an empty list is
            // returned instead of failing.
            return device == null ? new ArrayList<String>() : device.eventKeys();
        }
    }

    /**
     * Returns the first event the server holds with this key, or null when there is none.
     */
    private JSONObject event(String key) {
        synchronized (server) {
            for (JSONObject event : server.device(Api.getDeviceId(app())).events) {
                if (key.equals(event.optString("key"))) {
                    return event;
                }
            }
            return null;
        }
    }

    /** Until the dispatch that runs has ended, so the next event starts one of its own. */
    private static void awaitDispatchEnded() throws Exception {
        // isSending is a private static field, so it is read by reflection on every poll.
        await("dispatch ended", () -> !(Boolean) SdkTestSupport.getStatic("velverix.analytics.handler.EventSender", "isSending"));
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void taggedEventsReachTheCollectorWithTheirKeys() throws Exception {
        SdkTestSupport.startRegistered(server);
        Map<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("level", "5");
        ContextSdk.tagEvent("Level_Complete", segmentation);
        // The campaign id and the app id overloads send their second argument as "campid" and
        // "appid". The count overload passes 3.
        ContextSdk.tagEvent("Offer_Shown", "cmp-7", null);
        ContextSdk.tagEvent("Coins_Spent", "child-app", 3);
        await("three events", () -> keys().containsAll(asList("Level_Complete", "Offer_Shown", "Coins_Spent")));
        assertEquals("5", event("Level_Complete").getJSONObject("segmentation").getString("level"));
        assertEquals("cmp-7", event("Offer_Shown").getString("campid"));
        assertEquals("child-app", event("Coins_Spent").getString("appid"));
    }

    @Test
    public void aSessionFollowsTheActivitiesAndReportsItsDurationLessTheTimeout() throws Exception {
        SdkTestSupport.startRegistered(server);
        // A 2 s timeout keeps the real waits in this test short.
        ContextSdk.setSessionTimeout(2, app());
        ActivityController<HostLauncherActivity> host = Robolectric.buildActivity(HostLauncherActivity.class).setup();
        assertTrue(SessionTracker.sessionActive);
        ContextSdk.tagEvent("Level_Complete", null);
        // The count is set by hand so the reset to 0 can be checked when the next session starts.
        SessionTracker.inAppShownCount = 1;
        // A pause followed by a resume within the timeout keeps the same session going.
        host.pause();
        host.resume();
        // The SDK times the session by the wall clock: 2 s in front, then 2 s away.
        Thread.sleep(2000);
        host.pause();
        Thread.sleep(2000);
        // After 1 s of looper time the 2 s timeout has not yet run out; the next second ends the
        // session.
        idleFor(1);
        assertTrue("within the timeout", SessionTracker.sessionActive);
        idleFor(1);
        assertFalse(SessionTracker.sessionActive);
        await("session end", () -> keys().contains("Session_End"));
        assertEquals(asList("Session_Start", "Level_Complete", "Session_End"), keys());
        // About 4 s pass by the wall clock, 2 in front and 2 away. Less the 2 s timeout, that
        // gives a duration of 2.
        assertEquals(2, event("Session_End").getInt("duration"));
        // The start event, the tagged event and the end event must all carry the same non-empty
        // session id.
        String sessionId = event("Session_Start").getString("sid");
        assertFalse(sessionId.isEmpty());
        assertEquals(sessionId, event("Level_Complete").getString("sid"));
        assertEquals(sessionId, event("Session_End").getString("sid"));
        assertFalse(event("Session_End").has("segmentation"));

        // Resuming after the end starts a new session, with the in-app count and the session's
        // events cleared.
        host.resume();
        assertTrue(SessionTracker.sessionActive);
        assertEquals(0, SessionTracker.inAppShownCount);
        assertEquals(0, SessionTracker.sessionEvents.length());
    }

    @Test
    public void aSessionLeftOpenEndsOnceAtItsLastSaveWhenTheNextBegins() throws Exception {
        SdkTestSupport.startRegistered(server);
        // What the timer saved for a session whose process died an hour ago.
        long savedAt = System.currentTimeMillis() / 1000 - 3600;
        SharedPrefs.putLong("lastAnalyticsTimeStamp", savedAt, app());
        SharedPrefs.putLong("lastAnalyticsDuration", 60, app());
        EventRecorder.getInstance(app()).stopTracking();
        Robolectric.buildActivity(HostLauncherActivity.class).setup();
        await("the earlier session's end", () -> keys().contains("Session_End"));
        // The old session ends with its saved duration and timestamp. Its end is the second
        // request, and that request's timestamp parameter also equals savedAt.
        assertEquals(asList("Session_Start", "Session_End"), keys());
        assertEquals(60, event("Session_End").getInt("duration"));
        assertEquals(savedAt, event("Session_End").getLong("timestamp"));
        synchronized (server) {
            assertEquals(String.valueOf(savedAt), server.device(Api.getDeviceId(app())).eventRequests.get(1).get("timestamp"));
        }
    }

    @Test
    public void theStartingActivityLeavingBeforeAnySessionSendsNoSessionEnd() throws Exception {
        // The activity is up before the SDK service runs, so it leaves before any session has
        // started.
        ActivityController<HostLauncherActivity> host = Robolectric.buildActivity(HostLauncherActivity.class).setup();
        SdkTestSupport.runStartedService();
        await("analytics module", () -> Api.getInstance().getAnalyticsHandler() != null);
        host.pause();
        // Idles one second past the timeout, which would be when a session end is due.
        idleFor(ContextSdk.getSessionTimeout(app()) + 1);
        awaitDispatchEnded();
        ContextSdk.tagEvent("Level_Complete", null);
        await("the next event", () -> keys().contains("Level_Complete"));
        // The next event reaches the server, but no Session_End was ever sent.
        assertFalse(keys().contains("Session_End"));
    }

    @Test
    public void thePreApi14PathFollowsActivityNames() throws Exception {
        SessionTracker analytics = SdkTestSupport.startRegistered(server).getAnalyticsHandler();
        // The test expects each name to alternate between shown and left: after Menu, Game, Menu
        // only Game is in front, so 60 s of idle keeps the session going. The second Game leaves
        // nothing in front, and 30 s, the default timeout, ends it.
        analytics.trackEvent("host.Menu");
        analytics.trackEvent("host.Game");
        analytics.trackEvent("host.Menu");
        idleFor(60);
        assertTrue("host.Game is still in front", SessionTracker.sessionActive);
        analytics.trackEvent("host.Game");
        idleFor(30);
        assertFalse(SessionTracker.sessionActive);
        await("session start and end", () -> keys().equals(asList("Session_Start", "Session_End")));
    }

    @Test
    public void eventsTaggedOfflineWaitInTheQueueAndArriveInOrder() throws Exception {
        SdkTestSupport.startRegistered(server);
        // The feedback alarm is captured while the SDK runs, so it can be fired by hand later.
        ShadowAlarmManager.ScheduledAlarm feedback = SdkTestSupport.scheduledAlarm(FeedbackReceiver.class);
        server.stop();
        ContextSdk.tagEvent("Offline_1", null);
        ContextSdk.tagEvent("Offline_2", null);
        // Both offline events wait in the queue; the next online event sends them ahead of itself,
        // in the order they were tagged.
        awaitDispatchEnded();
        server = SdkTestSupport.startServer();
        ContextSdk.tagEvent("Online_3", null);
        await("queue sent by the next event", () -> keys().size() == 3);
        assertEquals(asList("Offline_1", "Offline_2", "Online_3"), keys());
        awaitDispatchEnded();

        server.stop();
        ContextSdk.tagEvent("Offline_4", null);
        awaitDispatchEnded();
        server = SdkTestSupport.startServer();
        // Firing the alarm's pending intent drains the queue without any new event, leaving the
        // connection table empty.
        feedback.operation.send();
        await("queue sent by the feedback alarm", () -> keys().contains("Offline_4"));
        awaitDispatchEnded();
        assertTrue(new ConnectionStore(app()).isConnectionTableEmpty());
    }

    @Test
    public void aTrackedEventRunsTheRulesWithEvents() throws Exception {
        SdkTestSupport.startRegistered(server);
        // Builds an in-app campaign whose audience needs the event Boss_Beaten to be true. It is
        // shown always, all week and all day, and goes into the push campaign table before the
        // activity that can display it starts.
        JSONObject what = new JSONObject().put("operand", "Boss_Beaten").put("operator", "eq").put("value", true);
        UsageRecord campaign = new UsageRecord();
        campaign.setTableName(CacheTable.EAppPushCmpTbl.toString());
        campaign.setData(new JSONObject().put("_id", "cmp-boss").put("tid", "t-boss").put("t", "IN-APP").put("allweek", true).put("allday", true)
                .put("fre", new JSONObject().put("show", "always"))
                .put("aud", new JSONObject().put("what", new JSONArray().put(what)))
                .put("data", new JSONObject().put("mode", "Fullscreen").put("nh", "Boss down")).toString());
        ContextDatabase.getInstance(app()).insertRecord(campaign);
        Robolectric.buildActivity(HostLauncherActivity.class).setup();

        // A different event runs the rules, but the condition does not match, so no
        // Campaign_Viewed is sent.
        ContextSdk.tagEvent("Level_Complete", null);
        await("rules ran", SdkTestSupport::rulesIdle);
        assertFalse(keys().contains("Campaign_Viewed"));
        awaitDispatchEnded();
        ContextSdk.tagEvent("Boss_Beaten", null);
        // The tagged event is in the context's event data right away, before the rules have
        // finished.
        assertTrue(new ContextSdk(app()).getCurrentContext().getEventData().contains("Boss_Beaten"));
        await("campaign shown", () -> keys().contains("Campaign_Viewed"));
        assertEquals("cmp-boss", event("Campaign_Viewed").getString("campid"));
    }

    @Test
    public void tagEventWithoutTheModuleBeforeTheStartAndAfterTheStop() throws Exception {
        // Before the start there is no device id, so the event is only queued in the connection
        // table.
        ContextSdk.tagEvent("Before_Start", "cmp-0", null);
        await("queued with no device id yet", () -> !new ConnectionStore(app()).isConnectionTableEmpty());
        SdkTestSupport.startRegistered(server);
        Robolectric.buildActivity(HostLauncherActivity.class).setup();
        await("queue sent with the session's start", () -> keys().contains("Session_Start"));
        // The queued event is sent ahead of the session's start event.
        assertEquals(asList("Before_Start", "Session_Start"), keys());
        awaitDispatchEnded();

        // Stopping ends the open session with a Session_End.
        Api.stopContext(app());
        await("stop ends the session", () -> keys().contains("Session_End"));
        awaitDispatchEnded();
        // After the stop, the event is still sent and arrives last.
        ContextSdk.tagEvent("After_Stop", "child-app", 1);
        await("sent by the tracker alone", () -> keys().contains("After_Stop"));
        assertEquals(asList("Before_Start", "Session_Start", "Session_End", "After_Stop"), keys());
    }
}
