package velverix;

import static org.robolectric.Shadows.shadowOf;
import static velverix.testsupport.SdkTestSupport.app;

import android.os.Looper;

import com.selnevan.commandomission2.HostLauncherActivity;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sdkserver.SdkServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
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
            // The host shows its activity again (a session starts), tags an event, and leaves; the
            // session ends once the session timeout has passed with no activity in front.
            ActivityController<HostLauncherActivity> host = Robolectric.buildActivity(HostLauncherActivity.class).setup();
            ContextSdk.tagEvent("Level_Complete", Collections.singletonMap("level", "1"));
            Thread.sleep(1500);
            host.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ContextSdk.getSessionTimeout(app())));
            SdkServer.Device device = server.device(deviceId);
            SdkTestSupport.await("the session's end at the server", () -> device.eventKeys().contains("Session_End"));
            System.out.println("Server holds for " + deviceId + ":");
            System.out.println("  registration: " + device.registration);
            System.out.println("  metadata: " + device.metadata);
            for (JSONObject event : device.events) {
                System.out.println("  event " + event.getString("key") + ": " + event);
            }
            System.out.println("  requests: " + server.requests());
        } finally {
            server.stop();
        }
    }
}
