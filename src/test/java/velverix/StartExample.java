package velverix;

import static velverix.testsupport.SdkTestSupport.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;
import velverix.activitysdk.Api;
import velverix.testsupport.SdkTestSupport;

/**
 * The README's start example (not one of the tests): Robolectric plays the host app, whose
 * launcher activity starts the SDK against the server replacement; this prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        SdkTestSupport.resetSdkState();
        SdkServer server = SdkTestSupport.startServer();
        System.out.println("Server replacement at " + server.baseUrl() + " (com.velverix.analytics.server)");
        try {
            Api api = SdkTestSupport.startRegistered(server);
            String deviceId = Api.getDeviceId(app());
            System.out.println("Device registered: " + Api.isDeviceRegistered(app()) + " as " + deviceId);
            System.out.println("Modules: voting=" + (api.getVotingManager() != null)
                    + " push=" + (api.getPushManager() != null)
                    + " countHandler=" + (api.getCountHandler() != null)
                    + " rules=" + (api.getRuleManager() != null)
                    + " analytics=" + (api.getAnalyticsHandler() != null)
                    + " tracking=" + (api.getContextHandler() != null));
            Thread.sleep(1500);
            SdkServer.Device device = server.device(deviceId);
            System.out.println("Server holds for " + deviceId + ":");
            System.out.println("  registration: " + device.registration);
            System.out.println("  metadata: " + device.metadata);
            System.out.println("  requests: " + server.requests());
        } finally {
            server.stop();
        }
    }
}
