/*
 * Drives the SDK's background work against a local SdkServer and checks what reaches the server
 * and what lands in SharedPrefs and the cache tables. Each test starts from a registered device,
 * then either fires the sync receiver, calls one job directly, or runs a job's AsyncTask on the
 * thread pool and polls with await until its side effect shows. Jobs that should run at most once
 * in a period are run twice, with a short sleep before counting, so that a second send would have
 * time to arrive.
 */
package velverix.context.counthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static velverix.testsupport.SdkTestSupport.app;
import static velverix.testsupport.SdkTestSupport.await;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import sdkserver.SdkServer;
import velverix.activitysdk.Api;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SharedPrefs;
import velverix.jni.connector.ConnectorManager;
import velverix.testsupport.SdkTestSupport;
import velverix.testsupport.ServerTestBase;

/**
 * The background work: the 15-minute sync and the jobs it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends ServerTestBase {

    private SdkServer.Device device;

    @Before
    public void setUp() throws Exception {
        // Registration must come first: the device record read next exists on the server only
        // after it, and the jobs below report to that record.
        SdkTestSupport.startRegistered(server);
        device = server.device(Api.getDeviceId(app()));
    }

    private List<UsageRecord> rows(CacheTable table) {
        // Reads every row of a table: 0 as the lower time bound and an empty key apply no filter,
        // as ContextDatabaseTest shows.
        return ContextDatabase.getInstance(app()).getRecords(table, 0, "");
    }

    @Test
    public void theStartArmsTheSyncWhichRunsItsSteps() throws Exception {
        // Registration alone arms the repeating sync alarm; its interval of 900000 ms is 15
        // minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = SdkTestSupport.scheduledAlarm(DataSyncReceiver.class);
        assertNotNull(alarm);
        assertEquals(900000L, alarm.interval);

        // Runs one sync by hand; its steps finish in the background, so the checks below poll the
        // server's device record.
        new DataSyncReceiver().onReceive(app(), new Intent());
        await("app metadata and heartbeat", () -> device.appMetadata.has("pkg") && device.metadata.has("hb"));
        assertEquals(app().getPackageName(), device.appMetadata.getString("pkg"));
        assertTrue(SharedPrefs.getLong("appLastTickedTime", app()) > 0);
        // The alarm is still scheduled after the run, so a sync does not cancel its own repeat.
        assertNotNull(SdkTestSupport.scheduledAlarm(DataSyncReceiver.class));
    }

    @Test
    public void theSyncAlarmWaitsItsDelayOnADeviceUpForAnHour() throws Exception {
        // Moves the clock an hour past boot so the device counts as long up; the trigger is then
        // elapsedRealtime plus a 10000 ms delay.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        new DataSyncScheduler(app()).scheduleSync();
        assertEquals(SystemClock.elapsedRealtime() + 10000, SdkTestSupport.scheduledAlarm(DataSyncReceiver.class).triggerAtTime);
    }

    @Test
    public void profileDownloadFillsTheProfileTables() throws Exception {
        // The server's user record sets the gender the downloaded profile carries.
        device.user.put("g", "female");
        new ProfileSyncer(app()).fetchProfile();
        // The profile table's first row holds the profile JSON, whose did must be this device's
        // id.
        JSONObject profile = new JSONObject(rows(CacheTable.EUserProfileTbl).get(0).getData());
        assertEquals(device.deviceId, profile.getString("did"));
        assertEquals("female", rows(CacheTable.EGenderFrequentTbl).get(0).getData());
        // The server's profile supplies two Wi-Fi and two location entries, each stored as its own
        // row.
        assertEquals(2, rows(CacheTable.EWifiFrequentTbl).size());
        assertEquals(2, rows(CacheTable.ELocationFrequentTbl).size());
        assertEquals("Mountain View", new JSONObject(rows(CacheTable.EGeoFrequentTbl).get(0).getData()).getString("city"));
        assertTrue(SharedPrefs.getLong("appLastDataDownloadTime", app()) > 0);
        // The download also stores pushGlobalDiffTime: 2 * 60 * 1000 = 120000 ms, two minutes.
        assertEquals(2 * 60 * 1000L, SharedPrefs.getLong("pushGlobalDiffTime", app()));
    }

    @Test
    public void aProfileDownloadDueBeforeRegistrationRunsOnceRegistered() throws Exception {
        // With deviceFirstRegister false the first call cannot download; once the flag is true the
        // second call must run the download, so appLastDataDownloadTime becomes non-zero.
        SharedPrefs.putBoolean("deviceFirstRegister", false, app());
        SharedPrefs.putLong("appLastDataDownloadTime", 0, app());
        new ProfileSyncer(app()).scheduleDownloadIfDue();
        SharedPrefs.putBoolean("deviceFirstRegister", true, app());
        new ProfileSyncer(app()).scheduleDownloadIfDue();
        await("profile downloaded", () -> SharedPrefs.getLong("appLastDataDownloadTime", app()) > 0);
    }

    @Test
    public void competingAppsSendsTheInstalledOnesOnce() throws Exception {
        SdkTestSupport.installApp("com.rival.racer");
        // The task fetches the server's competing-app list, sends the ids of those installed (only
        // com.rival.racer, sent as c-102) and saves both the list received and the list sent.
        new CompetingAppsTask(app(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        await("competing apps sent and saved", () -> device.metadata.has("competingapps")
                && SharedPrefs.getString("competingAppLastSent", app()).length() > 0);
        assertEquals(new JSONArray().put("c-102").toString(), device.metadata.getJSONArray("competingapps").toString());
        // The received list is kept whole, including apps that are not installed such as
        // com.rival.shooter.
        assertTrue(SharedPrefs.getString("competingAppLastRecv", app()).contains("com.rival.shooter"));

        // A second run with the same installed set fetches the list again, so getCompetingApps is
        // requested twice, but sends no second competingapps update.
        new CompetingAppsTask(app(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        await("second check", () -> Collections.frequency(server.requests(), "/o/V1/apps/getCompetingApps") == 2);
        // Gives a second update time to arrive before counting.
        Thread.sleep(200);
        assertEquals(1, Collections.frequency(device.metadataUpdates.stream().map(u -> u.has("competingapps")).toList(), true));
    }

    @Test
    public void competingAppsInstalledAfterAnEmptyListWasSentAreSent() throws Exception {
        // A saved "[]" means an empty list already went out; an app installed since must still be
        // sent, so the saved list becomes ["c-102"].
        SharedPrefs.putString("competingAppLastSent", "[]", app());
        SdkTestSupport.installApp("com.rival.racer");
        new CompetingAppsTask(app(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        await("competing apps checked", () -> SharedPrefs.getLong("competingAppLastTime", app()) > 0);
        assertEquals("[\"c-102\"]", SharedPrefs.getString("competingAppLastSent", app()));
    }

    @Test
    public void heartBeatIsSentAtMostEveryFourHours() throws Exception {
        // The first heartbeat is sent and its time saved; the second run, well within four hours,
        // must add no hb update.
        new HeartBeatTask(app()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await("heartbeat saved", () -> SharedPrefs.getLong("lastHeartBeatEpoch", app()) > 0);
        assertTrue(device.metadata.has("hb"));
        new HeartBeatTask(app()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Thread.sleep(200);
        assertEquals(1, device.metadataUpdates.stream().filter(u -> u.has("hb")).count());
    }

    @Test
    public void moduleCheckDownloadsNewerModulesAtMostDaily() throws Exception {
        // Forces the version check, which downloads each newer module into files/modules under its
        // name.
        ConnectorManager.getInstance(app()).forceLibVersionCheck();
        await("modules stored", () -> SharedPrefs.getLong("connectorLastCheckTime", app()) > 0);
        File dir = new File(app().getFilesDir(), "modules");
        assertEquals("velverix encrypt module v3", new String(Files.readAllBytes(new File(dir, "encrypt").toPath())));
        assertEquals("velverix connector module v2", new String(Files.readAllBytes(new File(dir, "connector").toPath())));

        // The normal check comes within a day of the forced one, so getVersions is requested only
        // once.
        ConnectorManager.getInstance(app()).checkLibVersions();
        Thread.sleep(200);
        assertEquals(1, Collections.frequency(server.requests(), "/o/V1/modules/getVersions"));
    }
}
