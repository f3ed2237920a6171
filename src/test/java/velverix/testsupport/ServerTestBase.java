package velverix.testsupport;

import org.junit.After;
import org.junit.Before;

import sdkserver.SdkServer;

/**
 * A test against the server replacement: the SDK's state reset and the server running before each
 * test (a subclass's own set-up runs after this), the SDK stopped and its work ended after it.
 */
public abstract class ServerTestBase {

    protected SdkServer server;

    @Before
    public void startServerBeforeTest() throws Exception {
        SdkTestSupport.resetSdkState();
        server = SdkTestSupport.startServer();
    }

    @After
    public void finishAfterTest() throws Exception {
        SdkTestSupport.finish(server);
    }
}
