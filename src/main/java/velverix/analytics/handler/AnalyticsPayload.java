package velverix.analytics.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;

/**
 * The device and app data sent with registrations, metadata updates and events.
 */
public class AnalyticsPayload {

    /**
     * The device's metrics as strings, under the keys the rules read: did (device id), d (model),
     * p (platform), pv (platform version), r (screen resolution), av (app version), ap (app
     * package), ac (carrier).
     */
    public static JSONObject getDeviceMetrics(Context context) {
        JSONObject metrics = new JSONObject();
        try {
            metrics.put("did", Api.getDeviceId(context));
            metrics.put("d", Build.MODEL);
            metrics.put("p", "Android");
            metrics.put("pv", Build.VERSION.RELEASE);
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            metrics.put("r", display.widthPixels + "x" + display.heightPixels);
            metrics.put("ap", context.getPackageName());
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            metrics.put("av", info.versionName != null ? info.versionName : "");
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            metrics.put("ac", telephony != null && telephony.getNetworkOperatorName() != null ? telephony.getNetworkOperatorName() : "");
        } catch (Exception e) {
        }
        return metrics;
    }

    /**
     * The device metadata: the custom variables, the device metrics, the locale, the SDK version
     * and the push token when there is one. withTimestamp adds the time of the call ("ts"), which
     * metadata updates leave out so that an unchanged device gives an empty diff. encoded gives the
     * URL-encoded JSON text instead of the object.
     */
    public static Object buildPayload(Context context, boolean encoded, boolean withTimestamp) {
        JSONObject payload = new JSONObject();
        try {
            SharedPreferences variables = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : variables.getAll().entrySet()) {
                payload.put(entry.getKey(), entry.getValue());
            }
            JSONObject metrics = getDeviceMetrics(context);
            for (java.util.Iterator<String> keys = metrics.keys(); keys.hasNext(); ) {
                String key = keys.next();
                payload.put(key, metrics.get(key));
            }
            payload.put("l", Locale.getDefault().toString());
            payload.put("sdk", ContextSdk.getSdkVersion());
            String token = SharedPrefs.getString("lastGCMRegisterId", context);
            if (token != null && token.length() > 0) {
                payload.put("gcm", token);
            }
            if (withTimestamp) {
                payload.put("ts", System.currentTimeMillis() / 1000);
            }
        } catch (Exception e) {
        }
        return encoded ? SdkUtils.urlEncode(payload.toString()) : payload;
    }

    /**
     * The context every event carries: the device metrics and the locale; URL-encoded when asked.
     */
    public static String buildContextJson(Context context, boolean encoded) {
        JSONObject json = getDeviceMetrics(context);
        try {
            json.put("l", Locale.getDefault().toString());
        } catch (Exception e) {
        }
        return encoded ? SdkUtils.urlEncode(json.toString()) : json.toString();
    }
}
