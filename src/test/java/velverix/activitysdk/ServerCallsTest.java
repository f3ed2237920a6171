/*
 * Tests the host app calls that reach the server once the SDK has started: setting the device id,
 * uploading user info, and sending metadata diffs when custom variables change. setUp registers
 * the device before each test. requestsTo counts how often the server has seen a path, which lets
 * a test prove that a repeated call sent nothing.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velverix.testsupport.SdkTestSupport.app;
import static velverix.testsupport.SdkTestSupport.await;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;
import velverix.context.utility.SharedPrefs;
import velverix.testsupport.SdkTestSupport;
import velverix.testsupport.ServerTestBase;

/**
 * The host-app calls that reach the server once the SDK has started.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest extends ServerTestBase {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startRegistered(server);
    }

    /**
     * Counts exact path matches in the server's request log, so a query string or another prefix
     * would not be counted.
     */
    private long requestsTo(String path) {
        return Collections.frequency(server.requests(), path);
    }

    @Test
    public void setDeviceIdStoresAndRegistersTheNewId() throws Exception {
        // The new id is stored at once, as a fresh ContextSdk reads it, and its registration
        // reaches the server afterwards.
        ContextSdk.setDeviceId(app(), "host-device-7");
        assertEquals("host-device-7", new ContextSdk(app()).getDeviceId());
        await("new id registered", () -> server.device("host-device-7") != null && server.device("host-device-7").registered);
        // An id that differs only in case must not cause a second registration: after 200 ms the
        // server still counts one.
        ContextSdk.setDeviceId(app(), "HOST-DEVICE-7");
        Thread.sleep(200);
        assertEquals(1, server.device("host-device-7").registrations);
    }

    @Test
    public void setUserUploadsChangesAndSavesOnlyWhatTheServerTook() throws Exception {
        User user = new User();
        user.setName("Ann");
        user.setAge(31);
        ContextSdk.setUser(user, app());
        await("user saved", () -> "Ann".equals(ContextSdk.getUser(app()).getName()));
        SdkServer.Device device = server.device(Api.getDeviceId(app()));
        // The age set on the user is sent to the server under the key "a".
        assertEquals(31, device.user.getInt("a"));

        // Sending an unchanged user uploads nothing, so only one updateUserInfo request is
        // recorded.
        ContextSdk.setUser(user, app());
        Thread.sleep(200);
        assertEquals(1, requestsTo("/i/V1/updateUserInfo"));

        // With the server down, the new name is not saved and the stored user keeps "Ann", since
        // only what the server accepted is saved.
        server.stop();
        user.setName("Bea");
        ContextSdk.setUser(user, app());
        Thread.sleep(500);
        assertEquals("Ann", ContextSdk.getUser(app()).getName());
    }

    @Test
    public void customVariableChangeSendsOnlyWhatChanged() throws Exception {
        // Waits for the start's first metadata upload to be saved, so that the count taken next
        // does not include it.
        await("first metadata", () -> SharedPrefs.getString("lastDeviceMetaDataSaved", app()).length() > 0);
        long before = requestsTo("/i/V1/updateDeviceMetaData");
        ContextSdk.setCustomVariable("plan", "gold", app());
        SdkServer.Device device = server.device(Api.getDeviceId(app()));
        await("diff sent and saved", () -> device.metadataUpdates.size() > before
                && SharedPrefs.getString("lastDeviceMetaDataSaved", app()).contains("gold"));
        JSONObject sent = device.metadataUpdates.get(device.metadataUpdates.size() - 1);
        // Only the changed key is sent, not the whole metadata.
        assertEquals("{\"plan\":\"gold\"}", sent.toString());

        // Running the metadata register again with nothing changed sends no request.
        Api.startDeviceMetaDataRegister(app());
        Thread.sleep(300);
        assertEquals(before + 1, requestsTo("/i/V1/updateDeviceMetaData"));

        ContextSdk.removeCustomVariable("plan", app());
        await("removal sent and saved", () -> device.metadataUpdates.size() > before + 1
                && !SharedPrefs.getString("lastDeviceMetaDataSaved", app()).contains("gold"));
        // A removal is sent as an explicit null, and the server then drops the key.
        assertEquals("{\"plan\":null}", device.metadataUpdates.get(device.metadataUpdates.size() - 1).toString());
        assertFalse(device.metadata.has("plan"));
    }
}
