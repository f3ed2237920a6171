/*
 * Checks how the SDK handles push messaging under Robolectric. It covers token registration with
 * the in-process server from the base class's `server` field, token refresh, Play services error
 * broadcasts, and the push commands the app's services receive. Most tests first call
 * startRegistered, then deliver intents to whichever service the manifest resolves for them.
 * Results are checked through shared preferences, the SDK's cache tables, the server's device
 * metadata and request log, posted notifications and sent broadcasts. Background work is polled
 * with await, which also runs the main looper, instead of being assumed to have finished.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.testsupport.SdkTestSupport.app;
import static velverix.testsupport.SdkTestSupport.await;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sdkserver.SdkServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SharedPrefs;
import velverix.testsupport.SdkTestSupport;
import velverix.testsupport.ServerTestBase;

/**
 * Push through the Play services stand-in: the token registered with the server, its refresh, the
 * Play services error broadcast, and the push commands delivered to the app's listener service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest extends ServerTestBase {

    /**
     * Opens one of the app's private preference files by name, such as "gms_iid", where the Play
     * services library keeps the token under "sender|GCM".
     */
    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the app's service the intent resolves to through the manifest, as the system does. */
    private static void deliver(Intent intent) throws Exception {
        // Setting the package limits the query to this app's own manifest. Exactly one service
        // must match, so an ambiguous mapping fails the test instead of picking one.
        List<ResolveInfo> found = app().getPackageManager().queryIntentServices(intent.setPackage(app().getPackageName()), 0);
        assertEquals(1, found.size());
        // The handling class is loaded by the name the manifest gives, so the test follows the
        // manifest. asSubclass throws if that class is not a Service.
        Class<? extends Service> service = Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
        // Creates and starts the service synchronously with flags 0 and start id 1, like a single
        // start by the system.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static void push(String message) throws Exception {
        // The sender "424242" matches the one configured in the first test. A null message leaves
        // the "message" extra out entirely, which covers the missing-extra case.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "424242");
        deliver(message != null ? intent.putExtra("message", message) : intent);
    }

    private static void refreshToken() throws Exception {
        // The InstanceID action is the token-refresh signal, handled by the service the manifest
        // maps it to.
        deliver(new Intent("com.google.android.gms.iid.InstanceID"));
    }

    private SdkServer.Device device() {
        // Null until the server has registered the id the SDK reports, so the await conditions
        // check it before reading its metadata.
        return server.device(Api.getDeviceId(app()));
    }

    private static String token() {
        // An empty string when no token is stored, as the Play services error test asserts, so
        // isEmpty is safe in the conditions.
        return SharedPrefs.getString("lastGCMRegisterId", app());
    }

    @Test
    public void startRegistersATokenForTheSenderWithTheServerAndAnAppUpdateRenewsIt() throws Exception {
        SdkConfig config = new SdkConfig();
        config.setGcmSenderId("424242");
        Api.startContext(app(), config);
        SdkTestSupport.runStartedService();
        // Passes only once the device is registered and the locally stored token equals the "gcm"
        // value the server recorded.
        await("token at the server", () -> Api.isDeviceRegistered(app()) && device() != null
                && !token().isEmpty() && token().equals(device().metadata.optString("gcm")));
        String token = token();
        assertEquals(token, prefs("gms_iid").getString("424242|GCM", null));
        assertEquals(token, prefs("gms_gcm_pubsub").getString("/topics/sample-app-id", null));
        // The app version the token was fetched for, used below to detect an update.
        assertEquals(1, SharedPrefs.getInt("lastGCMAppVersion", app()));
        // The device is addressed by the advertising id, and limited tracking is read from it too.
        assertEquals(prefs("gms_ads_identifier").getString("adid", null), Api.getDeviceId(app()));
        // commit writes synchronously, so the next read of the advertising id sees the limit flag.
        prefs("gms_ads_identifier").edit().putBoolean("limit", true).commit();
        // The first call starts the read; isLimitedTrackingFound turns true once it has finished,
        // and only then does the second call return the value read.
        Api.getIsLimitedTracking(app());
        await("limited tracking read", () -> Api.isLimitedTrackingFound);
        assertTrue(Api.getIsLimitedTracking(app()));

        // An app update: the next start fetches the token again and stores it with the new version.
        SdkTestSupport.awaitRulesIdle();
        Api.stopContext(app());
        // Bumps the installed versionCode from 1 to 2, so the next start sees a version different
        // from lastGCMAppVersion.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        Api.startContext(app(), config);
        SdkTestSupport.runStartedService();
        await("token stored with version 2", () -> SharedPrefs.getInt("lastGCMAppVersion", app()) == 2);
        // The token itself is unchanged; only the stored version shows that it was fetched again.
        assertEquals(token, token());
    }

    @Test
    public void aTokenRefreshRegistersANewTokenWithTheServer() throws Exception {
        // Starts without a sender id in the config, so the default GcmRegistrationManager.senderId
        // is used.
        SdkTestSupport.startRegistered(server);
        await("first token at the server", () -> !token().isEmpty() && token().equals(device().metadata.optString("gcm")));
        String first = token();
        refreshToken();
        // Requires a token different from the first one, both stored locally and at the server.
        await("new token at the server", () -> !token().equals(first) && token().equals(device().metadata.optString("gcm")));
        // No sender id configured: the default one.
        assertEquals(token(), prefs("gms_iid").getString(GcmRegistrationManager.senderId + "|GCM", null));
        assertEquals(token(), prefs("gms_gcm_pubsub").getString("/topics/sample-app-id", null));
        // The latest metadata upload must carry the new token, proving it was sent and not only
        // stored.
        JSONObject upload = device().metadataUpdates.get(device().metadataUpdates.size() - 1);
        assertEquals(token(), upload.getString("gcm"));
    }

    @Test
    public void aFailedTokenFetchKeepsTheStoredTokenAndIsReportedAsAnError() throws Exception {
        SdkTestSupport.startRegistered(server);
        await("token at the server", () -> !token().isEmpty() && token().equals(device().metadata.optString("gcm")));
        String stored = token();
        // Play services pass the check, then the fetch in the background fails.
        List<Runnable> fetches = new ArrayList<>();
        // Collects AsyncTask executions in the list instead of running them, so the fetch queued
        // by refresh(false) runs only after the status below changes.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        GcmRegistrationManager.getInstance(app()).refresh(false);
        // Restores the default executor so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        fetches.forEach(Runnable::run);
        // Exactly one fetch was queued, and running it after the failure left the stored token
        // alone.
        assertEquals(1, fetches.size());
        assertEquals(stored, token());
        // A forced registration reports it, so it is tried again instead of going on without a token.
        String result = GcmRegistrationManager.getInstance(app()).new GcmRegisterTask("GCM").doInBackground();
        assertTrue(result, result.contains("Error :"));
        assertEquals(stored, token());
    }

    /**
     * Broadcasts accumulate over the test, so the counts below are running totals.
     */
    private static List<Intent> errorBroadcasts() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> "com.velverix.ErrorEvent".equals(intent.getAction())).toList();
    }

    @Test
    public void aResolvablePlayServicesErrorIsBroadcastOnceUntilTheStorePageIsOpened() throws Exception {
        // Set before the start, so registration already sees the update-required status.
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        SdkTestSupport.startRegistered(server);
        // Without Play services the device is addressed by its ANDROID_ID and gets no token.
        assertEquals("a1b2c3d4", Api.getDeviceId(app()));
        assertTrue(device().registered);
        assertEquals("", token());
        // The start sent exactly one error broadcast, with type PlayService and value
        // UpdateRequired.
        assertEquals(1, errorBroadcasts().size());
        assertEquals("PlayService", errorBroadcasts().get(0).getStringExtra("EventType"));
        assertEquals("UpdateRequired", errorBroadcasts().get(0).getStringExtra("EventVal"));
        refreshToken();
        // A refresh under the same error adds no second broadcast.
        assertEquals(1, errorBroadcasts().size());

        // Opening the store page for Play services is what allows the next resolvable error to be
        // broadcast again.
        ContextSdk.openPlayServiceUpdate(app());
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.google.android.gms", store.getDataString());
        // An error the user can't resolve is not broadcast; the next resolvable one is.
        GoogleApiAvailability.setStatus(18);
        refreshToken();
        assertEquals(1, errorBroadcasts().size());
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        refreshToken();
        // The missing-service status is broadcast as a second event, InstallRequired, and still no
        // token is stored.
        assertEquals(2, errorBroadcasts().size());
        assertEquals("InstallRequired", errorBroadcasts().get(1).getStringExtra("EventVal"));
        assertEquals("", token());
    }

    private static List<UsageRecord> rows(CacheTable table) {
        // Tests treat the records read with these arguments as the table's full contents, in
        // stored order.
        return ContextDatabase.getInstance(app()).getRecords(table, 0, "");
    }

    private static String data(CacheTable table, String id) {
        // The data of the row with this key, or "" when there is none, so contains checks turn
        // false instead of throwing.
        return rows(table).stream().filter(r -> id.equals(r.getKey())).map(UsageRecord::getData).findFirst().orElse("");
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Changes the text of the server's campaign at the given index. */
    private JSONObject changeCampaign(int index, String text) throws Exception {
        // Edits the server's data in place and returns the campaign's "data" object. Index 0 holds
        // cmp-push-gold and index 1 holds cmp-push-daily, as the tests below rely on.
        return server.data().getJSONArray("campaigns").getJSONObject(index).getJSONObject("data").put("nd", text);
    }

    @Test
    public void campaignUpdateRefreshesTheProfileAndGathersTheRules() throws Exception {
        SdkTestSupport.startRegistered(server);
        // The download time from the start, so the await below needs a newer download.
        long downloaded = SharedPrefs.getLong("appLastDataDownloadTime", app());
        changeCampaign(0, "A new bonus");
        push("#CAMPAIGNUPDATE");
        await("profile and rules", () -> SharedPrefs.getLong("appLastDataDownloadTime", app()) > downloaded
                && data(CacheTable.EAppPushCmpTbl, "cmp-push-gold").contains("A new bonus"));
    }

    @Test
    public void ruleUpdateFetchesThatCampaignOnly() throws Exception {
        SdkTestSupport.startRegistered(server);
        changeCampaign(0, "A new bonus");
        changeCampaign(1, "A new reward");
        // The rule command has the form #getallrules#update#<campaign id>.
        push("#getallrules#update#cmp-push-gold");
        await("gold updated", () -> data(CacheTable.EAppPushCmpTbl, "cmp-push-gold").contains("A new bonus"));
        // The change made to the daily campaign was not fetched.
        assertFalse(data(CacheTable.EAppPushCmpTbl, "cmp-push-daily").contains("A new reward"));
    }

    @Test
    public void ruleDeleteRemovesThatCampaign() throws Exception {
        SdkTestSupport.startRegistered(server);
        push("#getallrules#delete#cmp-push-daily");
        // Compares the exact keys in order, so the daily campaign must be gone while the other two
        // keep their order.
        await("daily removed", () -> rows(CacheTable.EAppPushCmpTbl).stream().map(UsageRecord::getKey).toList()
                .equals(List.of("cmp-push-gold", "cmp-inapp-full")));
    }

    /** A campaign of the server's that only a push names is stored in its table and run. */
    private void pushedCampaignIsStoredAndRun(String command, String id, CacheTable table) throws Exception {
        SdkTestSupport.startRegistered(server);
        // Appends a PUSH campaign shown all week and all day with a show frequency of 1. Only the
        // push names its id.
        server.data().getJSONArray("campaigns").put(new JSONObject().put("_id", id).put("tid", "t-" + id).put("t", "PUSH")
                .put("allweek", true).put("allday", true).put("fre", new JSONObject().put("show", "1"))
                .put("data", new JSONObject().put("nh", "Come back").put("nd", "A gift for you")));
        push(command + id);
        // Waits for one notification, one stored row and a show count of 1.
        await("shown", () -> notifications().size() == 1 && rows(table).size() == 1 && rows(table).get(0).getShowCount() == 1);
        assertEquals(id, rows(table).get(0).getKey());
        assertEquals("Come back", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // The campaign lands only in the given table, not in the push campaign table.
        assertEquals("", data(CacheTable.EAppPushCmpTbl, id));
    }

    @Test
    public void atRiskStoresThatCampaignAndRunsIt() throws Exception {
        pushedCampaignIsStoredAndRun("#ATRISK#", "cmp-atrisk", CacheTable.EAppAtRiskCmpTbl);
    }

    @Test
    public void funnelStoresThatCampaignAndRunsIt() throws Exception {
        pushedCampaignIsStoredAndRun("#FUNNEL#", "cmp-funnel", CacheTable.EAppFunnelCmpTbl);
    }

    @Test
    public void moduleUpdateChecksTheModulesAtOnce() throws Exception {
        SdkTestSupport.startRegistered(server);
        // Checked moments ago: only a forced check asks again.
        SharedPrefs.putLong("connectorLastCheckTime", System.currentTimeMillis(), app());
        server.data().getJSONArray("modules").getJSONObject(1).put("version", 5).put("content", "connector v5");
        push("#MODULEUPDATE");
        // The stored versions map must list version 5 for the connector module.
        await("module downloaded", () -> new JSONObject(SharedPrefs.getString("connectorModuleVersions", app())).optInt("connector") == 5);
        assertEquals("connector v5", Files.readString(new File(app().getFilesDir(), "modules/connector").toPath()));
    }

    @Test
    public void aDirectPushPostsItsNotification() throws Exception {
        SdkTestSupport.startRegistered(server);
        // No await is needed: the notification is posted while the service start runs.
        push("{\"pushtype\":\"direct\",\"content\":{\"nh\":\"Hello\",\"nd\":\"News\"}}");
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("News", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void anEmptyOrMalformedMessageDoesNothing() throws Exception {
        SdkTestSupport.startRegistered(server);
        // A snapshot of the requests sent so far; counting by frequency ignores those from the
        // start.
        List<String> before = server.requests();
        // The cases: no message extra, an empty message, an unknown command, text that is not
        // JSON, a direct push without content, and an unsupported push type.
        for (String message : new String[] {null, "", "#UNKNOWN", "not json", "{\"pushtype\":\"direct\"}",
                "{\"pushtype\":\"silent\",\"content\":{\"nh\":\"Hello\"}}"}) {
            push(message);
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the AsyncTask pool is idle, so any work these messages started has had time
        // to send its requests.
        await("background work done", () -> pool.getActiveCount() == 0);
        assertTrue(notifications().isEmpty());
        // Neither the rules endpoint nor the module-version endpoint was called again.
        for (String path : List.of("/o/V1/campaigns/getAllRules", "/o/V1/modules/getVersions")) {
            assertEquals(Collections.frequency(before, path), Collections.frequency(server.requests(), path));
        }
    }
}
