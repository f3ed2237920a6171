package velverix.analytics.handler;

import android.content.Context;

import org.json.JSONObject;

/**
 * The device and app data sent with registrations and events.
 */
public class AnalyticsPayload {

    public static Object buildPayload(Context context, boolean a, boolean b) {
        return new JSONObject();
    }

    public static JSONObject getDeviceMetrics(Context context) {
        return new JSONObject();
    }

    public static String buildContextJson(Context context, boolean encoded) {
        return "{}";
    }
}
