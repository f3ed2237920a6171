/*
 * Tests ContextSdk's local state without a server: custom variables and their types, named values
 * such as alias and referrer, the session timeout, the saved user, the context snapshot gathered
 * from cached tables and preferences, and deep link parameters. setUp resets the SDK state before
 * each test, so preferences and table rows from one test cannot change the defaults another test
 * asserts.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SharedPrefs;
import velverix.model.Types.LocationTypes.LocationType;
import velverix.testsupport.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ContextSdkTest {

    private Context context;

    @Before
    public void setUp() {
        // The reset must come first, or values left by an earlier test would break the default
        // checks, such as the empty alias and the 30 s timeout.
        SdkTestSupport.resetSdkState();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void customVariablesKeepTheirTypesAndNamedOnes() {
        // Each value comes back as the type it was stored with: 7 as Integer, 1.5f as Float and 9L
        // as Long. assertEquals on Object compares the boxed type too, so a value widened to
        // another type would fail.
        ContextSdk.setCustomVariable("s", "text", context);
        ContextSdk.setCustomVariable("i", 7, context);
        ContextSdk.setCustomVariable("f", 1.5f, context);
        ContextSdk.setCustomVariable("l", 9L, context);
        ContextSdk.setCustomVariable("b", true, context);
        assertEquals("text", ContextSdk.getCustomVariable("s", context));
        assertEquals(7, ContextSdk.getCustomVariable("i", context));
        assertEquals(1.5f, ContextSdk.getCustomVariable("f", context));
        assertEquals(9L, ContextSdk.getCustomVariable("l", context));
        assertEquals(true, ContextSdk.getCustomVariable("b", context));
        // A fresh ContextSdk sees the variable, so the value is kept outside any one instance and
        // shows up in the context snapshot.
        assertEquals(true, new ContextSdk(context).getCurrentContext().getVariablesData().get("b"));

        // Setting a name again replaces both its value and its type, here the integer 7 with a
        // string.
        ContextSdk.setCustomVariable("i", "seven", context);
        assertEquals("seven", ContextSdk.getCustomVariable("i", context));
        ContextSdk.removeCustomVariable("i", context);
        assertNull(ContextSdk.getCustomVariable("i", context));

        // An unset alias reads as an empty string, but an unset referrer reads as null, so callers
        // have to handle both forms.
        assertEquals("", ContextSdk.getAlias(context));
        assertNull(ContextSdk.getReferrer(context));
        ContextSdk.setAlias("neo", context);
        ContextSdk.setChildId("child-1", context);
        ContextSdk.setReferrer("campaign", context);
        ContextSdk.setInstaller("store", context);
        ContextSdk.setInstallReferrer("utm_source=x", context);
        assertEquals("neo", ContextSdk.getAlias(context));
        assertEquals("child-1", ContextSdk.getChildId(context));
        assertEquals("campaign", ContextSdk.getReferrer(context));
        assertEquals("store", ContextSdk.getInstaller(context));
        assertEquals("utm_source=x", ContextSdk.getInstallReferrer(context));
    }

    @Test
    public void sessionTimeoutDefaultsAndClamps() {
        assertEquals(30, ContextSdk.getSessionTimeout(context));
        ContextSdk.setSessionTimeout(120, context);
        assertEquals(120, ContextSdk.getSessionTimeout(context));
        // A negative timeout is clamped to 0 rather than stored: -5 reads back as 0.
        ContextSdk.setSessionTimeout(-5, context);
        assertEquals(0, ContextSdk.getSessionTimeout(context));
    }

    @Test
    public void getUserReadsTheSavedUserAndDefaultsMissingKeys() {
        // With no saved user, getUser still returns a User whose name is the empty string.
        assertEquals("", ContextSdk.getUser(context).getName());
        // The saved user uses short keys: n is the name, e the email, d the date of birth, and em
        // and m the employed and married flags.
        SharedPrefs.putString("lastUserInfoDataSent",
                "{\"n\":\"Ann\",\"e\":\"ann@mail.example\",\"d\":86400,\"em\":true,\"m\":true}", context);
        User user = ContextSdk.getUser(context);
        assertEquals("Ann", user.getName());
        assertEquals("ann@mail.example", user.getEmail());
        assertEquals(86400, user.getDob());
        assertEquals(true, user.isEmployed());
        assertEquals(true, user.isMarried());
        // Keys missing from the saved JSON fall back to "" for the phone and 0 for the age.
        assertEquals("", user.getPhone());
        assertEquals(0, user.getAge());
    }

    /**
     * Every inserted row gets a createdAt of 1234, and that value comes back as the location time.
     */
    private void insert(CacheTable table, String data) {
        UsageRecord record = new UsageRecord();
        record.setTableName(table.toString());
        record.setCreatedAt(1234);
        record.setData(data);
        ContextDatabase.getInstance(context).insertRecord(record);
    }

    @Test
    public void currentContextGathersTablesAndPreferences() throws Exception {
        // The confidence is stored as the string "0.8" and read back as the float 0.8.
        insert(CacheTable.ELocationCachedTbl, "{\"type\":\"office\",\"conf\":\"0.8\",\"provider\":\"wifi\"}");
        insert(CacheTable.EEventsFrequentTbl, "[{\"key\":\"Level_Up\"}]");
        insert(CacheTable.EGeoFrequentTbl, "{\"country\":\"IN\"}");
        insert(CacheTable.EUserProfileTbl, "{\"did\":\"d1\",\"gender\":\"f\"}");
        insert(CacheTable.EInterestFrequentTbl, "[\"games\",\"sports\"]");
        SharedPrefs.putString("competingAppLastRecv", "[{\"id\":\"7\",\"package\":\"com.other\"}]", context);
        ContextSdk.setCustomVariable("plan", "gold", context);

        ContextData data = new ContextSdk(context).getCurrentContext();
        assertEquals(LocationType.OFFICE, data.getLocationType());
        assertEquals(0.8f, data.getLocationConfidence(), 0.001);
        assertEquals("wifi", data.getLocationProvider());
        assertEquals(1234, data.getLocationTime());
        // Event data is returned as the raw stored string. Geo metrics, profile and interests come
        // back as parsed JSON.
        assertEquals("[{\"key\":\"Level_Up\"}]", data.getEventData());
        assertEquals("IN", data.getGeoMetricsData().getString("country"));
        assertEquals("f", data.getProfileData().getString("gender"));
        assertEquals("sports", data.getUserInterestData().getString(1));
        // Competing apps are read from the competingAppLastRecv preference, not from a table, and
        // are returned unparsed.
        assertEquals("[{\"id\":\"7\",\"package\":\"com.other\"}]", data.getCompetingApps());
        assertEquals("gold", data.getVariablesData().get("plan"));
        JSONObject metrics = data.getDeviceMetricsData();
        // Device metrics are only checked to be present, because their content depends on the
        // device.
        assertFalse(metrics == null);
    }

    @Test
    public void deepLinkQueryParametersOrNull() {
        // Each query parameter becomes a map entry with a string value. A URI with no query, or an
        // intent with no data, gives null rather than an empty map.
        HashMap<String, Object> params = ContextSdk.gatherDeepLinkData(
                new Intent(Intent.ACTION_VIEW, Uri.parse("host://open/level?stage=4&mode=hard")));
        assertEquals("4", params.get("stage"));
        assertEquals("hard", params.get("mode"));
        assertNull(ContextSdk.gatherDeepLinkData(new Intent(Intent.ACTION_VIEW, Uri.parse("host://open/level"))));
        assertNull(ContextSdk.gatherDeepLinkData(new Intent()));
    }
}
