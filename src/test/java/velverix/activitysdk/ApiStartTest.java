/*
 * Tests how the SDK starts: registering with the server replacement, then creating its modules,
 * queuing a registration that fails in the cached API calls table and replaying it on sync, and
 * stopping and restarting after a boot. Each test works on the server field from ServerTestBase.
 * Tests that need the server down stop it and later assign a fresh one to the same field, so later
 * lookups and requests go to the new server.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static velverix.testsupport.SdkTestSupport.app;
import static velverix.testsupport.SdkTestSupport.await;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;
import velverix.context.counthandler.DataBackupReceiver;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.model.Types;
import velverix.testsupport.SdkTestSupport;
import velverix.testsupport.ServerTestBase;

@RunWith(RobolectricTestRunner.class)
public class ApiStartTest extends ServerTestBase {

    @Test
    public void startRegistersTheDeviceThenCreatesTheModules() throws Exception {
        // The returned Api is the instance whose module getters are checked below, alongside the
        // server's own record of the device.
        Api api = SdkTestSupport.startRegistered(server);
        String deviceId = Api.getDeviceId(app());
        SdkServer.Device device = server.device(deviceId);
        assertTrue(device.registered);
        // The registration body carries the platform under "p", and the first metadata upload
        // carries "_ref" set to "self".
        assertEquals("Android", device.registration.getString("p"));
        assertEquals("self", device.metadata.getString("_ref"));
        assertNotNull(api.getVotingManager());
        assertNotNull(api.getPushManager());
        assertNotNull(api.getCountHandler());
        assertNotNull(api.getRuleManager());
        assertNotNull(api.getAnalyticsHandler());
        assertTrue(ContextSdk.isVelverixSensing(app()));
        // The static stop flag must be cleared once the start has run.
        assertFalse(Api.isApiServiceStopped);
    }

    /**
     * Every row of the cached API calls table is a server call that could not be made and waits
     * for the sync to replay it.
     */
    private List<UsageRecord> queuedCalls() {
        return ContextDatabase.getInstance(app()).getRecords(CacheTable.ECachedApiCallsTbl, 0, "");
    }

    @Test
    public void registrationWithTheServerDownIsQueuedThenReplayedBySync() throws Exception {
        // With the server down, registration cannot reach it, so exactly one row is expected to
        // land in the queue.
        server.stop();
        SdkTestSupport.startSdk();
        await("queued registration", () -> queuedCalls().size() == 1);
        UsageRecord queued = queuedCalls().get(0);
        // The queued row keeps both the HTTP method code and the call type, which is what the sync
        // needs to replay it as a first initialize.
        assertEquals(Types.UrlTypes.UrlType.GET_UrlType.getCode(), queued.getUrlType());
        assertEquals(Types.ApiTypes.ApiType.FRST_INITIALIZE_API.getCode(), queued.getCallType());
        assertFalse(Api.isDeviceRegistered(app()));
        // The rule manager is still null, because the modules are created only after a
        // registration succeeds.
        assertNull(Api.getInstance().getRuleManager());

        server = SdkTestSupport.startServer();
        // Runs the sync receiver directly with an empty intent instead of waiting for its alarm;
        // the queue must drain and the new server must record the device.
        new DataSyncReceiver().onReceive(app(), new Intent());
        await("replayed registration", () -> queuedCalls().isEmpty());
        assertTrue(server.device(Api.getDeviceId(app())).registered);
    }

    @Test
    public void aRegistrationThatSucceedsOnRetryLeavesNothingForTheSyncToReplay() throws Exception {
        server.stop();
        SdkTestSupport.startSdk();
        await("queued registration", () -> queuedCalls().size() == 1);

        server = SdkTestSupport.startServer();
        // Runs the registration task again on the thread pool, as a retry would, while the queued
        // row is still in the table.
        new DeviceRegisterTask(app(), Api.getInstance()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await("registered on retry", () -> Api.getInstance().getRuleManager() != null);
        assertTrue(queuedCalls().isEmpty());
        new DataSyncReceiver().onReceive(app(), new Intent());
        // The "hb" metadata key shows that the sync has run. The 200 ms sleep gives any late
        // replay time to arrive, so a count of one initialize request proves the retry removed the
        // queued row.
        await("the sync's heartbeat", () -> server.device(Api.getDeviceId(app())).metadata.has("hb"));
        Thread.sleep(200);
        assertEquals(1, Collections.frequency(server.requests(), "/i/V1/initialize"));
    }

    @Test
    public void aReplyOtherThanSuccessSavesNothingAndIsRetriedLater() throws Exception {
        server.stop();
        JSONObject data = SdkServer.defaultData();
        // The server holds a different app key, so it answers the initialize call with something
        // other than success.
        data.getJSONArray("apps").getJSONObject(0).put("app_key", "another-app");
        server = SdkTestSupport.startServer(data);
        SdkTestSupport.startSdk();
        await("queued registration", () -> queuedCalls().size() == 1);
        // The single initialize request shows that the call did reach the server, yet the device
        // is not saved as registered and no modules are created.
        assertEquals(1, Collections.frequency(server.requests(), "/i/V1/initialize"));
        assertFalse(Api.isDeviceRegistered(app()));
        assertNull(Api.getInstance().getContextHandler());
        // A non-null static retry timer, read by reflection, shows that another attempt is
        // scheduled.
        assertNotNull(SdkTestSupport.getStatic("velverix.activitysdk.DeviceRegisterTask", "retryTimer"));
    }

    @Test
    public void stopEndsTheModulesAndBootRestartsAnActiveSdk() throws Exception {
        SdkTestSupport.startRegistered(server);
        org.robolectric.shadows.ShadowLocationManager locations = shadowOf((android.location.LocationManager)
                app().getSystemService(android.content.Context.LOCATION_SERVICE));
        // Start must register at least one location listener, and stop must remove every one of
        // them.
        assertFalse(locations.getRequestLocationUpdateListeners().isEmpty());
        Api.stopContext(app());
        assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
        assertNull(Api.getInstance().getRuleManager());
        assertNull(SdkTestSupport.scheduledAlarm(DataSyncReceiver.class));
        // After a stop, handling a phone restart must start no service.
        Api.handlePhoneRestartState(app());
        assertNull(shadowOf(app()).getNextStartedService());

        // A boot-completed broadcast sent to the backup receiver still restarts the Api service
        // and sets the isDevRunActive preference.
        new DataBackupReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent restart = shadowOf(app()).getNextStartedService();
        assertEquals(Api.class.getName(), restart.getComponent().getClassName());
        assertTrue(velverix.context.utility.SharedPrefs.getBoolean("isDevRunActive", app()));
    }
}
