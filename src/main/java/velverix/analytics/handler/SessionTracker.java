package velverix.analytics.handler;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;

/**
 * The analytics module.
 */
public class SessionTracker {

    public static boolean sessionActive = false;
    public static int sessionCounterA = 0;
    public static int sessionCounterB = 0;
    public static int sessionCounterC = 0;
    public static String pendingEventName = "";
    public static JSONArray sessionEvents = new JSONArray();

    private final Context context;
    private boolean enabled = false;

    public SessionTracker(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
    }

    public void setEnabled(boolean yes) {
        enabled = yes;
    }

    public void start() {
    }

    public void stop() {
    }

    public void trackEvent(String activityName) {
    }

    public void trackAppEvent(String eventName, String type, int count) {
    }

    public void trackCampaignEvent(String eventName, String campaignId, Map<String, String> segmentation) {
    }

    public void trackEventWithData(String eventName, Map<String, String> segmentation) {
    }
}
