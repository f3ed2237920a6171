package velverix.context.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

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
     * The keys of newObj that oldObj lacks or holds with another value, with newObj's values, and
     * the keys of oldObj that newObj lacks, as JSONObject.NULL (removed).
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
            for (Iterator<String> oldKeys = oldObj.keys(); oldKeys.hasNext(); ) {
                String key = oldKeys.next();
                if (!newObj.has(key)) {
                    diff.put(key, JSONObject.NULL);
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

    /**
     * The device id; when the SDK has none yet, its own first lookup (the advertising id, else
     * ANDROID_ID) is waited for, up to ten seconds. For background threads.
     */
    public static String waitForDeviceId(Context context) {
        long deadline = System.currentTimeMillis() + 10000L;
        String deviceId = Api.getDeviceId(context);
        while ((deviceId == null || deviceId.length() <= 0) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
            deviceId = SharedPrefs.getString("sdkDeviceId", context);
        }
        return Api.getDeviceId(context);
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * The active network, or null when there is none.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The campaign text with each {{name}} replaced by the value of the custom variable name
     * (ContextSdk.setCustomVariable). The text is the campaign's JSON, so a value goes in escaped
     * as JSON string content; a placeholder of no variable stays as it is.
     */
    public static String replaceCustomVariables(String text, Context context) {
        try {
            Map<String, ?> variables = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE).getAll();
            for (Map.Entry<String, ?> variable : variables.entrySet()) {
                String value = JSONObject.quote(String.valueOf(variable.getValue()));
                text = text.replace("{{" + variable.getKey() + "}}", value.substring(1, value.length() - 1));
            }
        } catch (Exception e) {
            if (enabled) {
                AppLogger.log("replaceCustomVariables : " + e);
            }
        }
        return text;
    }

    /**
     * Full-screen campaign: image1 the picture, or gif the bytes of an animated one.
     */
    public static void startFullView(Context context, String cmpId, String cmpData, Bitmap image1, Bitmap image2, byte[] gif) {
        startCampaignView(context, "appice_sdk_inappfullview", cmpId, cmpData, image1, image2, gif);
    }

    /**
     * Mini, Header or Footer campaign (mode, any case), image1 its icon.
     */
    public static void startInAppView(Context context, String mode, String cmpId, String cmpData, Bitmap image1, Bitmap image2) {
        startCampaignView(context, "appice_sdk_inapp" + mode.toLowerCase(Locale.US) + "view", cmpId, cmpData, image1, image2, null);
    }

    /**
     * Rating campaign: image1 an unselected star, image2 a selected one.
     */
    public static void startRatingView(Context context, String cmpId, String cmpData, Bitmap image1, Bitmap image2) {
        startCampaignView(context, "appice_sdk_ratingview", cmpId, cmpData, image1, image2, null);
    }

    public static void startInAppSurvey(Context context, String cmpId, String cmpData) {
        startCampaignView(context, "appice_sdk_inappsurveyview", cmpId, cmpData, null, null, null);
    }

    /**
     * Starts UIEeventsHandler with the extras it reads: the layout's id, the campaign's id and
     * data, the images as PNG bytes and the GIF's bytes; an absent image is left out.
     */
    private static void startCampaignView(Context context, String layout, String cmpId, String cmpData,
                                          Bitmap image1, Bitmap image2, byte[] gif) {
        Intent intent = new Intent(context, UIEeventsHandler.class);
        // The rules start it with the application's context, outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("resid", Notifications.getResourceId(context, "layout", layout));
        intent.putExtra("cmpid", cmpId);
        intent.putExtra("cmpdata", cmpData);
        if (image1 != null) {
            intent.putExtra("cmpimg1", pngBytes(image1));
        }
        if (image2 != null) {
            intent.putExtra("cmpimg2", pngBytes(image2));
        }
        if (gif != null) {
            intent.putExtra("cmpimg3", gif);
        }
        context.startActivity(intent);
    }

    private static byte[] pngBytes(Bitmap image) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
