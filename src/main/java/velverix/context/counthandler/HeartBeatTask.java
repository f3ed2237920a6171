/*
 * Sends a heartbeat with device and app identifiers to the analytics server from a background
 * AsyncTask, at most once per four hours. The constructor compares the stored "lastHeartBeatEpoch"
 * with the current time and fixes shouldRun, doInBackground sends only when it is set, and
 * sendHeartBeat advances the stored time only after a 200 response whose "result" is "Success". A
 * failed, rejected or offline attempt leaves the stored time unchanged, so the next task built is
 * due again.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

import velverix.a.net.HttpRequester;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;

public class HeartBeatTask extends AsyncTask<Void, Void, Void> {
    private Context context = null;

    /**
     * Decided once in the constructor, so the check uses the time the task was built, not the time
     * it runs.
     */
    private boolean shouldRun = false;

    public HeartBeatTask(Context context) {
        this.context = context;

        long lastHeartBeatEpoch = SharedPrefs.getLong("lastHeartBeatEpoch", context);
        long timeInMillis = System.currentTimeMillis();

        // Send the heartbeat at most once every four hours
        long diffInMillis = 0;
        // Example: a heartbeat 3 hours ago gives 10800000, under 14400000, so diffInMillis becomes
        // -1 and shouldRun stays false; 5 hours ago, or a stored value of 0 or less, leaves it 0
        // and the task runs.
        if(lastHeartBeatEpoch > 0 && (timeInMillis - lastHeartBeatEpoch) < 14400000L) {
            if((timeInMillis - lastHeartBeatEpoch) < 14400000L) {
                diffInMillis = -1;
            }
        }
        if(diffInMillis != -1) {
            shouldRun = true;
        }
    }

    private void sendHeartBeat() {
        JSONObject deviceMetaDataJSON = new JSONObject();
        try {
            // "hb" is the current time in epoch seconds; if the put fails the object stays empty.
            deviceMetaDataJSON.put("hb", System.currentTimeMillis() / 1000);
        } catch (Exception e) {

        }
        String appId = "";
        String appKey = "";
        String apiKey = "";
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; the NullPointerException
            // that follows is caught below and all three values fall back to empty strings.
            Bundle bundle = ai.metaData;
            appKey = bundle.getString("com.velverix.analytics.appkey");
            apiKey = bundle.getString("com.velverix.analytics.apikey");
            appId = bundle.getString("com.velverix.analytics.appid");

        } catch (NameNotFoundException e) {
            appKey = "";
            apiKey = "";
            appId = "";
        } catch (NullPointerException e) {
            appKey = "";
            apiKey = "";
            appId = "";
        }

        // Each attribute starts with "&" so the string can be appended directly after the "args="
        // parameter built below.
        String attributes = "";
        attributes = attributes + "&app_key=" + appKey;
        attributes = attributes + "&app_id=" + appId;
        attributes = attributes + "&api_key=" + apiKey;
        attributes = attributes + "&device_id=" + Api.getDeviceId(context);
        attributes = attributes + "&android_id=" + Api.getAndroidId(context);
        attributes = attributes + "&childAppId=" + ContextSdk.getChildId(context);
        attributes = attributes + "&sdk_version=SDK_v2.1.5";
        attributes = attributes + "&sdk_i_version=215";

        String args = "args=" + SdkUtils.urlEncode(deviceMetaDataJSON.toString());
        args = args + attributes;

        if(SdkUtils.isNetworkConnected(context)) {
            HttpRequester requester = new HttpRequester(context);
            String response = requester.getRequest("https://a.analytics.example/i/V1/updateDeviceMetaData?", args, false);
            boolean isSuccess =  requester.getStatusCode() == HttpStatus.SC_OK;

            if (response != null && response.length() > 0) {
                if(isSuccess) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String resultVal = jsonObject.getString("result");
                        // Only a 200 status plus a JSON body whose "result" equals "Success" in
                        // any case records the heartbeat; parse errors are swallowed and leave the
                        // stored time as it was.
                        if(resultVal != null && resultVal.length() > 0 && resultVal.equalsIgnoreCase("Success")) {
                            SharedPrefs.putLong("lastHeartBeatEpoch", System.currentTimeMillis(), context);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if(shouldRun) {
            sendHeartBeat();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        System.gc();
    }
}
