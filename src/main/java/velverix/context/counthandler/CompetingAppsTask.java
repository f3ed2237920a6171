/*
 * Checks which apps from a server-supplied list are installed on the device and reports their ids
 * to the server only when that set differs from the last accepted report. doInBackground runs
 * checkCompetingApps. That method skips everything inside a three-hour window unless forced. It
 * then calls fetchCompetingApps for the list, tests each package for a launch intent, and compares
 * the resulting ids with the text stored under competingAppLastSent. sendCompetingApps posts the
 * ids and, on a "Success" result, stores both the list and the time, so the two preference keys
 * competingAppLastSent and competingAppLastTime carry state between runs.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;
import velverix.a.net.HttpRequester;

public class CompetingAppsTask extends AsyncTask {

    Context context = null;
    /**
     * When true, the check runs even inside the three-hour window that isTimeToFetch enforces.
     */
    boolean forced = false;

    public CompetingAppsTask(Context ctx) {
        context = ctx;
    }

    public CompetingAppsTask(Context ctx, boolean forced) {
        context = ctx;
        this.forced = forced;
    }

    /**
     * Posts the ids as args, which holds URL-encoded JSON such as {"competingapps":["3","7"]},
     * followed by credential and device parameters. Preferences change only on HTTP 200 with a
     * non-empty body whose result is Success, so any failure leaves competingAppLastTime unchanged
     * and a later run retries.
     */
    private void sendCompetingApps(JSONArray array) {
        JSONObject params = new JSONObject();
        try {
            params.put("competingapps", array);
        } catch (Exception e) {}

        String app_key = "";
        String api_key = "";
        String app_id = "";

        try {
            // If the application info or its meta-data bundle is null, the NullPointerException is
            // caught and the keys stay empty strings. A key absent from the bundle yields null,
            // which the concatenation below writes as the text null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            app_key = bundle.getString("com.velverix.analytics.appkey");
            api_key = bundle.getString("com.velverix.analytics.apikey");
            app_id = bundle.getString("com.velverix.analytics.appid");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
        }

        String urlparams = "";
        urlparams += "&app_key=" + app_key;
        urlparams += "&app_id=" + app_id;
        urlparams += "&api_key=" + api_key;
        urlparams += "&device_id=" + Api.getDeviceId(context);
        urlparams += "&android_id=" + Api.getAndroidId(context);
        urlparams += "&childAppId=" + ContextSdk.getChildId(context);
        urlparams += "&sdk_version=SDK_v2.1.5";
        urlparams += "&sdk_i_version=215";
        String sdata = params.toString();
        sdata = SdkUtils.urlEncode(sdata);
        String postParams = "args=" + sdata + urlparams;
        // Without a network nothing is sent and no preference is touched.
        if (SdkUtils.isNetworkConnected(context)) {

            HttpRequester requester = new HttpRequester(context);
            String initUrl = "https://a.sdkhost.example/i/V1/updateDeviceMetaData?";
            String response = requester.getRequest(initUrl, postParams, false);

            int statusCode = requester.getStatusCode();
            boolean statusSucceeded = true;
            if (statusCode != HttpStatus.SC_OK) {
                statusSucceeded = false;
            }
            if (response != null && response.length() > 0 && statusSucceeded) {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    String result = responseObj.getString("result");
                    if (result != null && result.length() > 0 && result.equalsIgnoreCase("Success")) {
                        //save appList...
                        SharedPrefs.putString("competingAppLastSent", array.toString(), context);
                        SharedPrefs.putLong("competingAppLastTime", System.currentTimeMillis(), context);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns true when no positive time is stored or when at least 10,800,000 ms have passed.
     * Example: last time 1,000,000, now 5,000,000, diff 4,000,000, so it returns false. A clock
     * set back gives a negative diff, which also returns false.
     */
    private boolean isTimeToFetch() {
        boolean val = true;
        try {
            long lastTime = SharedPrefs.getLong("competingAppLastTime", context);
            long diff = System.currentTimeMillis() - lastTime;
            if (lastTime > 0 && diff < 3*60*60*1000) {
                val = false;
            }
        } catch (Exception e) {
            // in case of exception, don't upload..
            val = false;
        }
        return val;
    }

    /**
     * Returns the parsed server array, or null when there is no network, the status is not 200,
     * the body is empty, or the body is not a JSON array. Its elements are expected to be objects
     * with package and id keys, as read by checkCompetingApps.
     */
    private JSONArray fetchCompetingApps() {
        JSONArray array =null;
        String app_key = "";
        String api_key = "";
        String app_id = "";

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            app_key = bundle.getString("com.velverix.analytics.appkey");
            api_key = bundle.getString("com.velverix.analytics.apikey");
            app_id = bundle.getString("com.velverix.analytics.appid");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
        }

        String urlparams = "";
        urlparams += "&app_key=" + app_key;
        urlparams += "&app_id=" + app_id;
        urlparams += "&api_key=" + api_key;
        urlparams += "&device_id=" + Api.getDeviceId(context);
        urlparams += "&android_id=" + Api.getAndroidId(context);
        urlparams += "&childAppId=" + ContextSdk.getChildId(context);
        urlparams += "&sdk_version=SDK_v2.1.5";
        urlparams += "&sdk_i_version=215";

        if (SdkUtils.isNetworkConnected(context)) {

            HttpRequester requester = new HttpRequester(context);
            String initUrl = "https://a.sdkhost.example/o/V1/apps/getCompetingApps?";
            String response = requester.getRequest(initUrl, urlparams, false);

            int statusCode = requester.getStatusCode();
            boolean statusSucceeded = true;
            if (statusCode != HttpStatus.SC_OK) {
                statusSucceeded = false;
            }
            if (response != null && response.length() > 0 && statusSucceeded) {
                try {
                    array = new JSONArray(response);
                    // An empty array is returned but not cached.
                    if(array != null && array.length()>0) {
                        //success
                        SharedPrefs.putString("competingAppLastRecv",array.toString(), context);
                    }
                } catch (Exception e) {

                }
            }
        }
        return array;
    }

    /**
     * Any exception, such as an element that is not an object or lacks a package or id key, jumps
     * to the outer catch and ends the whole run without sending or refreshing the time.
     */
    protected Void checkCompetingApps(Void... unused) {

        try {
            if (isTimeToFetch() || forced) {
                JSONArray newApps = new JSONArray();
                // Logic is :
                // 1. Fetch Competing apps list from server.
                // 2. Check which apps installed on device
                // 3. Prepare array of comp apps installed on device
                // 4. Now get competing app list sent previously to server
                // 5. Compare now fetched list with previous list, if same
                //      then no need to send info else server should be updated
                //---------------------------------------
                // Competing Apps:
                JSONArray competingApps = fetchCompetingApps();
                if (competingApps != null && competingApps.length() > 0) {
                    for (int i = 0;i < competingApps.length(); i++) {
                        JSONObject obj = competingApps.getJSONObject(i);
                        if (obj != null) {
                            String packageName = obj.getString("package");
                            if (packageName != null && packageName.length() > 0) {
                                // Check app installed ...
                                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                                if (launchIntent != null) {
                                    String compId = obj.getString("id");
                                    if(compId != null && compId.length()>0) {
                                        newApps.put(compId);
                                    }
                                }
                            }
                        }
                    }
                }
                String lastAllApps = SharedPrefs.getString("competingAppLastSent",context);
                boolean mismatch = false;

                // Proceeds when some app is installed now, or when none are but a list was sent
                // before. With both empty nothing happens, not even a time refresh.
                if(newApps != null && (newApps.length() > 0 ||( newApps.length() <= 0 && lastAllApps.length() > 0))) {
                    if(lastAllApps != null && lastAllApps.length() > 0) {
                        try {
                            // If the stored text does not parse, the exception is caught and
                            // mismatch stays false, so only the time is refreshed below.
                            JSONArray recentApps = new JSONArray(lastAllApps);
                            if(recentApps != null) {
                                // Example: sent ["3","7"], now ["3"], so the lengths 2 and 1
                                // differ and the list is sent. This is also how an empty current
                                // list replaces a non-empty previous one.
                                if(recentApps.length() != newApps.length()) {
                                    mismatch = true;
                                } else {
                                    // Compare apis
                                    for(int i=0;i<newApps.length();i++) {
                                        String compId = newApps.getString(i);
                                        if(compId!= null && compId.length() >0) {
                                            // Each id is searched, quoted as a JSON string, in the
                                            // stored JSON text, so order does not matter and a
                                            // shorter id does not match inside a longer one.
                                            if(!lastAllApps.contains(JSONObject.quote(compId))) {
                                                mismatch = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    } else {
                        // Nothing sent before, so send the current list
                        if(newApps != null && newApps.length()>0) {
                            mismatch = true;
                        }
                    }
                    if(mismatch) {
                        //send Competing apps
                        sendCompetingApps(newApps);
                    } else {
                        // Nothing changed, so only the three-hour wait restarts and no request is
                        // made.
                        SharedPrefs.putLong("competingAppLastTime", System.currentTimeMillis(), context);
                    }
                }
            }
        } catch (Exception ex) {
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast works because the callers pass a Void[] array. The parameters themselves are
        // unused.
        return checkCompetingApps((Void[])params);
    }
}
