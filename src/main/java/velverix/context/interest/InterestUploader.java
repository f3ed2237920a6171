package velverix.context.interest;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.util.List;
import java.util.TreeSet;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

import velverix.a.net.HttpRequester;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;

/**
 * Sends the device's launchable apps to the server, which derives the profile's interests from
 * them; only when the list changed since the last successful upload ("interestAppsLastSent").
 */
public class InterestUploader {

    private final Context context;

    public InterestUploader(Context context) {
        this.context = context;
    }

    private JSONArray launchableApps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(launcher, 0);
        TreeSet<String> packages = new TreeSet<String>();
        for (ResolveInfo info : activities) {
            packages.add(info.activityInfo.packageName);
        }
        return new JSONArray(packages);
    }

    public void startUpload() {
        final String apps = launchableApps().toString();
        if (apps.equals(SharedPrefs.getString("interestAppsLastSent", context))) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String query = "args=" + SdkUtils.urlEncode("{\"apps\":" + apps + "}") + SdkUtils.requestParams(context);
                HttpRequester requester = new HttpRequester(context);
                String response = requester.getRequest("https://a.sdkservice.example/i/V1/updateInstalledApps?", query, false);
                try {
                    if (requester.getStatusCode() == HttpStatus.SC_OK && new JSONObject(response).getString("result").equalsIgnoreCase("Success")) {
                        SharedPrefs.putString("interestAppsLastSent", apps, context);
                    }
                } catch (Exception e) {
                }
            }
        });
    }
}
