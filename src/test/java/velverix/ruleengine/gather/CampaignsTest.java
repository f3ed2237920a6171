/*
 * Checks the campaign pipeline against a local SdkServer whose starting data holds gold and daily
 * pushes and a full-screen in-app campaign. A gather (RuleGatherTask) stores them in the cache
 * tables and sets the time-tick alarm; rule passes, started by the TIME vote event or by setting a
 * custom variable, post matching pushes through the NotificationManager, held back by the gap
 * since pushLastRunTime and by each campaign's show limit and dates. Tests change the server's
 * campaigns and gather again, backdate pushLastRunTime by ten minutes to allow the next push, and
 * read results from notifications, tables and the device's responses.
 */
package velverix.ruleengine.gather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.testsupport.SdkTestSupport.app;
import static velverix.testsupport.SdkTestSupport.await;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import com.selnevan.commandomission2.HostLauncherActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import sdkserver.SdkServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SharedPrefs;
import velverix.model.Types;
import velverix.model.Types.CampaignTypes.CampaignType;
import velverix.model.Types.ProfileFields.ProfileField;
import velverix.ruleengine.pushmanager.PushMessageHandler;
import velverix.testsupport.SdkTestSupport;

/**
 * Campaigns: gathered from the server, evaluated on context changes into push notifications,
 * their clicks and deletes, and the responses sent (or queued and replayed).
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {

    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdkState();
        server = SdkTestSupport.startServer();
        // Registration starts a first gather, so tests find the campaigns stored without calling
        // gather.
        SdkTestSupport.startRegistered(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** One pass of the rules, as the sync's TIME vote starts it. */
    private static void runRules() throws Exception {
        // Waits out any running pass first, so the await below sees this pass end rather than an
        // earlier one.
        SdkTestSupport.awaitRulesIdle();
        Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type", ProfileField.TIME.toString());
        await("rules ran", SdkTestSupport::rulesIdle);
    }

    /** A gather with the extras the push commands give it. */
    private static void gather(String ruleId, String ruleAction) throws Exception {
        // Empty RuleId and RuleAction fetch and store the whole list; a campaign id with atrisk,
        // funnel or deleted acts on that one campaign, as the first test shows.
        Intent intent = new Intent().putExtra("RuleId", ruleId).putExtra("RuleAction", ruleAction).putExtra("Forced", "false");
        RuleGatherTask task = new RuleGatherTask(intent, app());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Done only when the task has finished and any rule pass it started has gone idle.
        await("gathered", () -> task.getStatus() == AsyncTask.Status.FINISHED && SdkTestSupport.rulesIdle());
    }

    private static List<UsageRecord> rows(CacheTable table) {
        return ContextDatabase.getInstance(app()).getRecords(table, 0, "");
    }

    private static List<String> keys(CacheTable table) {
        return rows(table).stream().map(UsageRecord::getKey).toList();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static ShadowAlarmManager.ScheduledAlarm tickAlarm() {
        return SdkTestSupport.scheduledAlarm(TimeTickReceiver.class);
    }

    @Test
    public void gatherFillsTheTablesKeepsShowCountsAndRemovesDeletedOnes() throws Exception {
        // The push table holds all three, in this order, the in-app campaign included.
        await("campaigns stored", () -> keys(CacheTable.EAppPushCmpTbl).equals(List.of("cmp-push-gold", "cmp-push-daily", "cmp-inapp-full")));
        assertTrue(SharedPrefs.getBoolean("isRulesActive", app()));
        // The tick follows the shortest interval of the active pushes: daily's 2 minutes.
        await("tick alarm", () -> tickAlarm() != null && tickAlarm().interval == 120000L);

        // Gold is marked as shown once and received once, to check that a later gather keeps these
        // counts.
        UsageRecord gold = rows(CacheTable.EAppPushCmpTbl).get(0);
        gold.setShowCount(1);
        gold.setReceivedTime(1);
        ContextDatabase.getInstance(app()).update(gold);
        JSONArray campaigns = server.data().getJSONArray("campaigns");
        // Changes gold's text and drops daily, at index 1, on the server before gathering again.
        campaigns.getJSONObject(0).getJSONObject("data").put("nd", "A new bonus");
        campaigns.remove(1);
        gather("", "");
        assertEquals(List.of("cmp-push-gold", "cmp-inapp-full"), keys(CacheTable.EAppPushCmpTbl));
        // Gold is at its show limit and daily is gone: no active push keeps the tick.
        assertNull(tickAlarm());
        UsageRecord updated = rows(CacheTable.EAppPushCmpTbl).get(0);
        // Gold is updated in place: same row id, counts kept, new text stored.
        assertEquals(gold.getId(), updated.getId());
        assertEquals(1, updated.getShowCount());
        assertEquals(1, updated.getReceivedTime());
        assertTrue(updated.getData().contains("A new bonus"));

        // atrisk copies gold into the at-risk table and funnel copies the in-app campaign into the
        // funnel table.
        gather("cmp-push-gold", "atrisk");
        gather("cmp-inapp-full", "funnel");
        assertEquals(List.of("cmp-push-gold"), keys(CacheTable.EAppAtRiskCmpTbl));
        assertEquals(List.of("cmp-inapp-full"), keys(CacheTable.EAppFunnelCmpTbl));
        // deleted removes the in-app campaign from both the funnel and push tables and leaves the
        // at-risk row.
        gather("cmp-inapp-full", "deleted");
        assertEquals(List.of(), keys(CacheTable.EAppFunnelCmpTbl));
        assertEquals(List.of("cmp-push-gold"), keys(CacheTable.EAppPushCmpTbl));
        assertEquals(1, keys(CacheTable.EAppAtRiskCmpTbl).size());
    }

    @Test
    public void theTickIsSetAgainWhenAPushReturnsAfterAllEnded() throws Exception {
        await("tick alarm", () -> tickAlarm() != null && tickAlarm().interval == 120000L);
        ContextDatabase db = ContextDatabase.getInstance(app());
        List<UsageRecord> pushes = rows(CacheTable.EAppPushCmpTbl);
        // With every push row removed, rearming finds no active push and cancels the tick; with
        // the rows put back, rearming sets it again.
        pushes.forEach(db::deleteRecord);
        TimeTickReceiver.setupTimeTickReceiver(app(), false);
        assertNull(tickAlarm());
        pushes.forEach(db::insertRecord);
        TimeTickReceiver.setupTimeTickReceiver(app(), false);
        assertNotNull(tickAlarm());
    }

    private static JSONObject dayStats() throws Exception {
        return new JSONObject(rows(CacheTable.ECampaignHistoryTbl).get(0).getData());
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void aMatchingPushIsShownWithinItsIntervalAndShowLimit() throws Exception {
        // Gold's audience matches on the plan variable; setting it starts a pass that shows gold.
        ContextSdk.setCustomVariable("plan", "gold", app());
        await("gold shown", () -> notifications().size() == 1);
        SdkTestSupport.awaitRulesIdle();
        Notification shown = notifications().get(0);
        assertEquals("Gold offer", title(shown));
        assertEquals("Your gold plan unlocked a bonus", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The big picture is the server's image, 16 px wide; a large icon and a second action,
        // Later, are also set.
        assertEquals(16, ((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertNotNull(shown.getLargeIcon());
        assertEquals("Later", shown.actions[1].title.toString());
        // The show raised gold's show count and received time from 0 to 1.
        UsageRecord gold = rows(CacheTable.EAppPushCmpTbl).get(0);
        assertEquals(1, gold.getShowCount());
        assertEquals(1, gold.getReceivedTime());
        // Day counts are keyed by today's local midnight in milliseconds as a string; one push
        // today gives 1.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        String todayKey = "" + today.getTimeInMillis();
        assertEquals(1, dayStats().getInt(todayKey));

        // Daily matches too, but the last push was moments ago.
        runRules();
        assertEquals(1, notifications().size());

        // Backdating pushLastRunTime by 600000 ms (ten minutes) opens the gap, so this pass shows
        // daily, making 2.
        SharedPrefs.putLong("pushLastRunTime", System.currentTimeMillis() - 600000, app());
        runRules();
        assertEquals(2, notifications().size());
        // Daily went last, so gold would go first now, but its show limit of 1 is reached.
        SharedPrefs.putLong("pushLastRunTime", System.currentTimeMillis() - 600000, app());
        runRules();
        // Gold is skipped at its limit and daily goes again, giving two Daily reward titles and
        // one Gold offer, and the day count reaches 3.
        assertEquals(3, notifications().size());
        assertEquals(List.of("Daily reward", "Daily reward", "Gold offer"),
                notifications().stream().map(CampaignsTest::title).sorted().toList());
        assertEquals(1, rows(CacheTable.EAppPushCmpTbl).get(0).getShowCount());
        assertEquals(3, dayStats().getInt(todayKey));
    }

    @Test
    public void anExpiredPushIsNotShownAndADayRangeCapsTheShows() throws Exception {
        JSONArray campaigns = server.data().getJSONArray("campaigns");
        long day = 24 * 3600 * 1000L;
        // Gold runs from two days ago to one day ago, so it has already ended.
        campaigns.getJSONObject(0).put("sd", System.currentTimeMillis() - 2 * day).put("ed", System.currentTimeMillis() - day);
        // Daily gets a day range over the past day; across two passes with the gap open it is
        // shown only once.
        campaigns.getJSONObject(1).getJSONObject("fre").put("rangeStatus", "lt").put("rangeValue", "1").put("pastDays", "1");
        gather("", "");

        ContextSdk.setCustomVariable("plan", "gold", app());
        runRules();
        SharedPrefs.putLong("pushLastRunTime", System.currentTimeMillis() - 600000, app());
        runRules();
        assertEquals(List.of("Daily reward"), notifications().stream().map(CampaignsTest::title).toList());
    }

    @Test
    public void aPushWithAStartDateOnlyNoDayListAndALongTimeConditionIsShown() throws Exception {
        JSONObject gold = server.data().getJSONArray("campaigns").getJSONObject(0);
        // Gold gets a start date a day ago, allweek false, and one audience condition: the fs
        // variable within the last 30 minutes.
        gold.put("sd", System.currentTimeMillis() - 24 * 3600 * 1000L).put("allweek", false).getJSONObject("aud")
                .put("who", new JSONArray("[{'category':'Custom Vars','operand':'fs','operator':'minutes','value':30}]"));
        gather("", "");
        // Seen a minute ago, as a Long of seconds: within the last 30 minutes.
        ContextSdk.setCustomVariable("_fs", System.currentTimeMillis() / 1000 - 60, app());
        await("gold shown", () -> notifications().size() == 1 && SdkTestSupport.rulesIdle());
        assertEquals("Gold offer", title(notifications().get(0)));
    }

    @Test
    public void aPushThatFailsHoldsNoOtherBackAndTheLastTargetWaitsItsTurn() throws Exception {
        // Gold's icon is gone from the server, so gold can't be shown; a third push follows daily.
        JSONArray campaigns = server.data().getJSONArray("campaigns");
        campaigns.getJSONObject(0).getJSONObject("data").put("ni", "/pictures/gone.png");
        // Copies daily through toString so editing the copy leaves daily as it was; the copy gets
        // its own id, template and title.
        JSONObject extra = new JSONObject(campaigns.getJSONObject(1).toString()).put("_id", "cmp-push-extra").put("tid", "t-extra");
        extra.getJSONObject("data").put("nh", "Extra bonus");
        campaigns.put(extra);
        gather("", "");

        // No push went out yet: daily goes in gold's place.
        ContextSdk.setCustomVariable("plan", "gold", app());
        await("daily shown", () -> notifications().size() == 1);
        SdkTestSupport.awaitRulesIdle();
        assertEquals("Daily reward", title(notifications().get(0)));

        // Daily went last, so it waits behind a different push: extra, gold still failing.
        SharedPrefs.putLong("pushLastRunTime", System.currentTimeMillis() - 600000, app());
        // With the gap open, this pass shows extra, neither daily again nor the failing gold.
        runRules();
        assertEquals(List.of("Daily reward", "Extra bonus"),
                notifications().stream().map(CampaignsTest::title).sorted().toList());
    }

    @Test
    public void clicksSendTheButtonResponseAndOpenTheUrlOrTheApp() throws Exception {
        ContextSdk.setCustomVariable("plan", "gold", app());
        await("gold shown", () -> notifications().size() == 1);
        Notification gold = notifications().get(0);
        SdkServer.Device device = server.device(Api.getDeviceId(app()));

        // The first action button sends a Btn1 response with the button label Claim, opens gold's
        // URL and removes the notification.
        gold.actions[0].actionIntent.send();
        await("button response", () -> device.responses.size() == 1);
        JSONObject response = device.responses.get(0);
        assertEquals("[\"cmp-push-gold\"]", response.getJSONArray("cmpids").toString());
        assertEquals(CampaignType.CmpPushTypeBtn1.getCode(), response.getInt("type"));
        assertEquals("Claim", response.getString("response"));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/gold", opened.getDataString());
        assertTrue(notifications().isEmpty());

        // The delete intent carries For=DeleteHandle and the campaign id; sending it opens no
        // activity.
        Intent delete = shadowOf(gold.deleteIntent).getSavedIntent();
        assertEquals("DeleteHandle", delete.getStringExtra("For"));
        assertEquals("cmp-push-gold", delete.getStringExtra("RuleId"));
        gold.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A direct push without a target opens the app.
        new PushMessageHandler().handle("{\"pushtype\":\"direct\",\"content\":{\"nh\":\"Hello\",\"nd\":\"News\"}}", app());
        Notification direct = notifications().get(0);
        assertEquals("Hello", title(direct));
        // Tapping the direct push starts HostLauncherActivity.
        direct.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HostLauncherActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Neither the delete nor the direct push added a response.
        assertEquals(1, device.responses.size());
    }

    @Test
    public void aResponseMadeWhileTheServerIsDownIsReplayedBySync() throws Exception {
        // With the server down the report cannot be sent, so BulkResponseTask stores the call in
        // the cached API table with its URL and API types.
        server.stop();
        JSONArray survey = new JSONArray().put(new JSONObject().put("qid", "q1").put("value", "Yes"));
        new BulkResponseTask(app(), new ArrayList<>(List.of("cmp-survey")), CampaignType.CmpTypeSurvey, survey)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await("queued response", () -> rows(CacheTable.ECachedApiCallsTbl).size() == 1);
        UsageRecord queued = rows(CacheTable.ECachedApiCallsTbl).get(0);
        assertEquals(Types.UrlTypes.UrlType.GET_UrlType.getCode(), queued.getUrlType());
        assertEquals(Types.ApiTypes.ApiType.CMP_REPORTAPI.getCode(), queued.getCallType());

        // A restarted server and one sync replay the queued call and empty the table.
        server = SdkTestSupport.startServer();
        new DataSyncReceiver().onReceive(app(), new Intent());
        await("replayed", () -> rows(CacheTable.ECachedApiCallsTbl).isEmpty());
        // The sync's other steps end here, not in the next test.
        await("the sync's other steps", () -> SharedPrefs.getLong("connectorLastCheckTime", app()) > 0
                && SharedPrefs.getLong("lastHeartBeatEpoch", app()) > 0
                && SharedPrefs.getString("competingAppLastRecv", app()).length() > 0 && SdkTestSupport.rulesIdle());
        // The replayed report carries the same campaign id, survey type and answers.
        JSONObject response = server.device(Api.getDeviceId(app())).responses.get(0);
        assertEquals("[\"cmp-survey\"]", response.getJSONArray("cmpids").toString());
        assertEquals(CampaignType.CmpTypeSurvey.getCode(), response.getInt("type"));
        assertEquals(survey.toString(), response.getJSONArray("response").toString());
    }
}
