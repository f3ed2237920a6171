package velverix.context.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

import common.log.AppLogger;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;

/**
 * Helpers shared by the SDK's modules.
 */
public class SdkUtils {

    private static boolean enabled = false;

    public static void setEnabled(boolean yes) {
        enabled = yes;
    }

    /**
     * The keys of newObj that oldObj lacks or holds with another value, with newObj's values.
     */
    public static JSONObject diffJsonObjects(JSONObject oldObj, JSONObject newObj) {
        JSONObject diff = new JSONObject();
        try {
            Iterator<String> keys = newObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = newObj.get(key);
                Object oldValue = oldObj.opt(key);
                if (oldValue == null || !String.valueOf(oldValue).equals(String.valueOf(value))) {
                    diff.put(key, value);
                }
            }
        } catch (Exception e) {
            if (enabled) {
                AppLogger.log("diffJsonObjects : " + e);
            }
        }
        return diff;
    }

    /**
     * The keys and ids every SDK request carries after its args, each starting with '&'.
     */
    public static String requestParams(Context context) {
        ContextSdk sdk = new ContextSdk(context);
        return "&app_key=" + sdk.getAppKey()
                + "&app_id=" + sdk.getAppId()
                + "&api_key=" + sdk.getApiKey()
                + "&device_id=" + Api.getDeviceId(context)
                + "&android_id=" + Api.getAndroidId(context)
                + "&childAppId=" + ContextSdk.getChildId(context)
                + "&sdk_version=" + ContextSdk.getSdkVersion()
                + "&sdk_i_version=" + ContextSdk.getSdkIntVersion();
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getNetworkType2(context);
        return info != null && info.isConnected();
    }

    /**
     * The active network, or null when there is none.
     */
    public static NetworkInfo getNetworkType2(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static String replaceCustomVariables(String text, Context context) {
        return text;
    }

    public static void startFullView(Context context, String cmpId, String cmpData, Bitmap image1, Bitmap image2, byte[] gif) {
    }

    public static void startInAppView(Context context, String mode, String cmpId, String cmpData, Bitmap image1, Bitmap image2) {
    }

    public static void startRatingView(Context context, String cmpId, String cmpData, Bitmap image1, Bitmap image2) {
    }

    public static void startInAppSurvey(Context context, String cmpId, String cmpData) {
    }
}
