/*
 * Tests where the device is judged to be, from a wifi network and from GPS fixes; the context
 * changes that run the rules; and the upload of installed apps, which later come back as
 * interests. setUp grants fine location, starts a registered SDK and fetches the profile. Only
 * then does it record context changes and wait for the rules to go idle, so contextChanges holds
 * only what each test causes.
 */
package velverix.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.testsupport.SdkTestSupport.app;
import static velverix.testsupport.SdkTestSupport.await;
import static velverix.testsupport.SdkTestSupport.contextChanges;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import sdkserver.SdkServer;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.DataBackupReceiver;
import velverix.context.counthandler.ProfileSyncer;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.model.Types.LocationTypes.LocationType;
import velverix.testsupport.SdkTestSupport;
import velverix.testsupport.ServerTestBase;

/**
 * Where the device is, the context changes that run the rules, and the interest upload.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextEngineTest extends ServerTestBase {

    @Before
    public void setUp() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SdkTestSupport.startRegistered(server);
        new ProfileSyncer(app()).fetchProfile();
        SdkTestSupport.recordContextChanges();
        SdkTestSupport.awaitRulesIdle();
    }

    private LocationType locationType() {
        return new ContextSdk(app()).getCurrentContext().getLocationType();
    }

    /**
     * The connectivity broadcast makes the SDK look again at the network and the last known
     * location.
     */
    private void networkChanged() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void aKnownWifiNetworkPutsTheDeviceHomeAndRunsTheRules() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID is set in quotes, the form Android reports it in.
        shadowOf(wifi).setSSID("\"HomeNet\"");
        shadowOf(wifi).setBSSID("0a:00:00:00:00:01");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The active network must be a connected wifi for the broadcast to classify by the wifi.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        networkChanged();
        await("home", () -> locationType() == LocationType.HOME);
        assertEquals("wifi", new ContextSdk(app()).getCurrentContext().getLocationProvider());
        // Once the location changes, the rules run with the "location" field.
        await("rules run with location", () -> contextChanges.contains("location"));
    }

    /**
     * Simulates a GPS fix with the given speed in metres per second, then broadcasts a network
     * change so the SDK reads it.
     */
    private void locatedAt(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        networkChanged();
    }

    @Test
    public void theLastKnownLocationDecidesOfficeTransitOrOther() throws Exception {
        // The same point gives TRANSPORT at speed 20 and OTHER at rest. The first point at rest
        // gives OFFICE.
        locatedAt(37.425, -122.085, 0);
        await("office", () -> locationType() == LocationType.OFFICE);
        assertEquals("gps", new ContextSdk(app()).getCurrentContext().getLocationProvider());
        locatedAt(40.0, -100.0, 20);
        await("transit", () -> locationType() == LocationType.TRANSPORT);
        locatedAt(40.0, -100.0, 0);
        await("other", () -> locationType() == LocationType.OTHER);
        // After three classifications the location table still holds one row, so each new location
        // replaces the last.
        assertEquals(1, ContextDatabase.getInstance(app()).getRecords(CacheTable.ELocationCachedTbl, 0, "").size());
    }

    @Test
    public void variablesAndInterestsRunTheRulesWithTheirField() throws Exception {
        // Waiting for the rules to go idle between the two changes keeps the "interest" run
        // separate from the "variables" run.
        ContextSdk.setCustomVariable("level", 3, app());
        await("variables", () -> contextChanges.contains("variables"));
        SdkTestSupport.awaitRulesIdle();
        new ProfileSyncer(app()).saveInterests("[\"Action\"]", 1.0f, 0);
        await("interest", () -> contextChanges.contains("interest"));
    }

    @Test
    public void anInstalledAppIsSentOnceAndComesBackAsAnInterest() throws Exception {
        SdkServer.Device device = server.device(Api.getDeviceId(app()));
        // The package must be installed before the package-added broadcast, or there is nothing to
        // send.
        SdkTestSupport.installApp("com.rival.shooter");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.rival.shooter"));
        new DataBackupReceiver().onReceive(app(), added);
        await("apps sent", () -> device.appUploads == 1);
        assertTrue(device.installedApps.toString().contains("com.rival.shooter"));
        // The interestAppsLastSent preference filled in marks the apps as sent.
        await("saved as sent", () -> !velverix.context.utility.SharedPrefs.getString("interestAppsLastSent", app()).isEmpty());
        // A second broadcast still asks the server for competing apps, but uploads the same app no
        // more.
        new DataBackupReceiver().onReceive(app(), added);
        await("second check done", () -> Collections.frequency(server.requests(), "/o/V1/apps/getCompetingApps") >= 2);
        assertEquals(1, device.appUploads);

        // Fetching the profile again stores the interest that comes back as the raw JSON string
        // ["Action"].
        new ProfileSyncer(app()).fetchProfile();
        assertEquals("[\"Action\"]",
                ContextDatabase.getInstance(app()).getRecords(CacheTable.EInterestFrequentTbl, 0, "").get(0).getData());
    }
}
