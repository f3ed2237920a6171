/*
 * Downloads this device's profile from the analytics server at most once per three hours and
 * caches its parts in ContextDatabase. scheduleDownloadIfDue checks the stored
 * "appLastDataDownloadTime" and claims the static downloading flag; scheduleDownload waits one
 * second on a Timer and starts ProfileDownloadTask, whose background fetchProfile call sends the
 * request and hands a usable response to saveProfiles. saveProfiles picks the array entry whose
 * "did" matches the device id and refreshes the profile, gender, wifi, interest, location and geo
 * tables, each by deleting the old rows before inserting new ones, then stores the push interval
 * and attribution name in SharedPrefs.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

import velverix.a.net.HttpRequester;
import velverix.model.Types.ProfileFields.ProfileField;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SharedPrefs;

public class ProfileSyncer {

    private Context context = null;
    /**
     * Holds the Timer made by the latest scheduleDownload call; stopTimer dereferences it, so it
     * may only be called after scheduleDownload has created one, and it is null again afterwards.
     */
    private Timer timer = null;
    int retryCount = 0;

    boolean cancelled = false;
    /**
     * Static, so all instances share one in-flight flag and only one download runs at a time. It
     * is set in scheduleDownloadIfDue and cleared at the end of fetchProfile, or by scheduleDownload
     * when the device is not registered.
     */
    private static boolean downloading = false;

    public ProfileSyncer(Context context) {
        this.context = context;
    }

    /**
     * Reads one manifest meta-data value for this package. When the application has no meta-data
     * Bundle the NullPointerException is caught and "" returned, while a Bundle without the key
     * yields null from getString. getApiKey and getAppId follow the same pattern for their keys.
     */
    private String getAppKey() {
        String appKey = "";
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appKey = bundle.getString("com.velverix.analytics.appkey");
        } catch (NameNotFoundException e) {
            appKey = "";
        } catch (NullPointerException e) {
            appKey = "";
        }

        return appKey;
    }

    private String getApiKey() {
        String apikey = "";
        try {
            @SuppressWarnings("deprecation")
            android.content.pm.ApplicationInfo ai = context
                    .getPackageManager().getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            apikey = bundle.getString("com.velverix.analytics.apikey");
        } catch (NameNotFoundException e) {
            apikey = "";
        } catch (NullPointerException e) {
            apikey = "";
        }
        return apikey;
    }

    private String getAppId() {
        String appId = "";
        try {
            @SuppressWarnings("deprecation")
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appId = bundle.getString("com.velverix.analytics.appid");
        } catch (NameNotFoundException e) {
            appId = "";

        } catch (NullPointerException e) {
            appId = "";
        }
        return appId;
    }

    public void scheduleDownloadIfDue() {
        long lastProfileDownloadTimestamp = SharedPrefs.getLong("appLastDataDownloadTime", context);
        // Only the -1 "not due" marker is checked below; the actual one-second delay comes from
        // scheduleDownload.
        long diffTime = 1000;

        long timeInMillis = System.currentTimeMillis();

        // Download the profile at most once every three hours
        if(lastProfileDownloadTimestamp > 0) {
            // Example: a download 2 hours ago gives 7200000, under 10800000, so diffTime becomes
            // -1 and nothing is scheduled; 4 hours ago, or no stored time above 0, lets the
            // download proceed.
            if((timeInMillis - lastProfileDownloadTimestamp) < 10800000L) {
                if((timeInMillis - lastProfileDownloadTimestamp) < 10800000L) {
                    diffTime = -1;
                }
            }
        }

        if(diffTime != -1) {
            // While a download is in flight a due call is dropped, not queued; the flag is claimed
            // before scheduleDownload, which may release it again.
            if(!downloading) {
                downloading = true;
                retryCount = 0;
                scheduleDownload();
            }
        }
    }

    /**
     * Runs fetchProfile one second later, off the calling thread. It does nothing until the device
     * is registered, and then releases the in-flight flag. Each call creates a new Timer and
     * replaces the one stopTimer would cancel.
     */
    public void scheduleDownload() {
        if (Api.isDeviceRegistered(context) == false) {
            // No download runs, so release the claim scheduleDownloadIfDue made.
            downloading = false;
            return;
        }

        timer = new Timer();
        // The task cancels the Timer it was scheduled on through this local copy, even if a later
        // call has already replaced the timer field.
        final Timer current = timer;

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // One task per timer: cancelling here ends its thread once the task returns.
                current.cancel();
                ProfileDownloadTask op = new ProfileDownloadTask();
                // From Honeycomb on, the task runs on the shared thread pool instead of the serial
                // default executor; older releases only offer execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    op.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    op.execute();
                }
            }
        }, 1000);

    }

    public void stopTimer() {
        timer.cancel();
        timer.purge();
        timer = null;
    }

    /**
     * Clears every row of EInterestFrequentTbl, then stores the whole interests JSON as a single
     * row; a null or empty string leaves the table empty. Failures in either step are swallowed,
     * so a failed delete can leave old rows next to the new one.
     */
    public void saveInterests(String interestsJsonStr, float score, long lastUpdated) {
        ContextDatabase db =  ContextDatabase.getInstance(context);

        try {
            List<UsageRecord> oldRecords = db.getRecords(CacheTable.EInterestFrequentTbl, 0, "");
            if(oldRecords != null) {
                for(UsageRecord record: oldRecords) {
                    db.deleteRecord(record);
                }
            }
        } catch (Exception e) {
        }

        if(interestsJsonStr != null && interestsJsonStr.length() > 0) {
            try {

                UsageRecord record = new UsageRecord();
                record.setTableName(CacheTable.EInterestFrequentTbl.toString());
                // createdAt on the record is the save time in epoch seconds. The lastUpdated
                // parameter goes into the record's lastUpdated.
                record.setCreatedAt(System.currentTimeMillis() / 1000);
                record.setData(interestsJsonStr);
                record.setLastUpdated(lastUpdated);
                db.insertRecord(record);
            } catch (Exception e) {
            }
        }

        // The voting event is dispatched on every call, whether or not an interest row was stored.
        String propertyName = ProfileField.INTEREST.toString();
        Api.getInstance().dispatchEvent("votingmgr_start_voting",
                "votingmgr_voting_type", propertyName);
    }

    /**
     * Inner class, so its background fetchProfile call works on the enclosing ProfileSyncer's
     * context and state.
     */
    class ProfileDownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            fetchProfile();
            return null;
        }

    }

    /**
     * Expects the response text to be a JSON array; text that is not an array throws in the
     * constructor and the outer catch skips all saving.
     */
    public void saveProfiles(String profile, float score) {
        try {
            JSONArray profileArray = new JSONArray(profile);

            if (profileArray == null) { return ; }

            ContextDatabase db = ContextDatabase.getInstance(context);
            String deviceId = Api.getDeviceId(context);


            if(profileArray != null && profileArray.length() > 0) {

                // Entries whose "did" is missing or differs, ignoring case, from the device id are
                // skipped; the break after the first match means later matching entries are
                // ignored, and a null device id matches none.
                for (int i = 0; i < profileArray.length(); i++) {
                    try {
                        JSONObject profileObj = profileArray.getJSONObject(i);
                        if ((profileObj.getString("did")).equalsIgnoreCase(deviceId)) {
                            long lastUpdated = 0;
                            try {
                                // Converts "lastupdated.date" (UTC) into epoch milliseconds. If the
                                // field is missing or the parse fails, lastUpdated stays 0.
                                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                lastUpdated = utcFormat.parse(profileObj.getJSONObject("lastupdated").getString("date")).getTime();
                            } catch (Exception e) {
                            }
                            // createdAt is in epoch seconds while lastUpdated is in epoch
                            // milliseconds; the same two values go on the profile and gender rows.
                            long epochTime = System.currentTimeMillis() / 1000;

                            try {
                                // The profile table ends up with a single row holding the full
                                // matched object as text.
                                List<UsageRecord> oldRecords = db.getRecords(CacheTable.EUserProfileTbl, 0, "");
                                if(oldRecords != null && oldRecords.size() > 0) {
                                    for(UsageRecord record: oldRecords) {
                                        db.deleteRecord(record);
                                    }
                                }
                                UsageRecord record = new UsageRecord();
                                record.setTableName(CacheTable.EUserProfileTbl.toString());
                                record.setCreatedAt(epochTime);
                                record.setLastUpdated(lastUpdated);
                                record.setData(profileObj.toString());
                                db.insertRecord(record);
                            } catch (Exception e1) {
                            }

                            try {
                                // The old gender rows are deleted before "gender" is read, so an
                                // entry without that key leaves the table empty.
                                List<UsageRecord> oldRecords = db.getRecords(CacheTable.EGenderFrequentTbl, 0, "");
                                if(oldRecords != null && oldRecords.size() > 0) {
                                    for(UsageRecord record: oldRecords) {
                                        db.deleteRecord(record);
                                    }
                                }
                                String genderStr = profileObj.getString("gender");
                                if(genderStr != null) {
                                    UsageRecord record = new UsageRecord();
                                    record.setTableName(CacheTable.EGenderFrequentTbl.toString());
                                    record.setCreatedAt(epochTime);
                                    record.setLastUpdated(lastUpdated);
                                    record.setData(genderStr);
                                    db.insertRecord(record);
                                }
                            } catch (Exception e) {
                            }

                            try {
                                // A missing "wifihulls" key throws before saveWifiHulls, keeping
                                // the previous wifi rows.
                                JSONArray wifiFreqArray = profileObj.getJSONArray("wifihulls");
                                if(wifiFreqArray != null) {
                                    saveWifiHulls(wifiFreqArray.toString(), 1.0f, lastUpdated);
                                }
                            } catch (Exception e) {
                            }

                            try {
                                JSONArray interestArray = profileObj.getJSONArray("Interests");
                                // An empty or missing interests array skips saveInterests, so the
                                // old interest rows stay and no voting event is dispatched.
                                if(interestArray != null && interestArray.length() > 0) {
                                    saveInterests(interestArray.toString(), 1.0f, lastUpdated);
                                }
                            } catch (Exception e) {
                            }

                            try {
                                // Unlike interests, an empty location array still reaches
                                // saveLocations, which clears the table and inserts nothing.
                                JSONArray locationArray = profileObj.getJSONArray("locationhull");
                                if(locationArray != null) {
                                    saveLocations(locationArray.toString(), 1.0f, lastUpdated);
                                }
                            } catch (Exception e) {
                            }

                            try {
                                JSONObject geoObj = profileObj.getJSONObject("geo");
                                if(geoObj != null) {
                                    saveGeo(geoObj.toString(), 1.0f, lastUpdated);
                                }
                            } catch (Exception e) {
                            }

                            try {
                                // Stored in milliseconds: a "pushInterval" of 30 minutes becomes
                                // 30 × 60 × 1000 = 1800000. Zero, negative or missing values leave
                                // the stored setting unchanged.
                                int pushGlobalDiffMin = profileObj.getInt("pushInterval");
                                if(pushGlobalDiffMin > 0) {
                                    SharedPrefs.putLong("pushGlobalDiffTime", pushGlobalDiffMin * 60 * 1000, context);
                                }
                            } catch (Exception e) {
                            }

                            try {
                                // A null or empty "refname" keeps the earlier attribution value.
                                String refName = profileObj.getString("refname");
                                if(refName != null && refName.length() > 0) {
                                    SharedPrefs.putString("profileAttributionInfo", refName, context);
                                }
                            } catch (Exception e) {
                            }

                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears ELocationFrequentTbl, then inserts one row per JSON object in the array, each with
     * its own createdAt in seconds. Elements that are not objects are skipped, and text that is
     * not a JSON array leaves the table empty.
     */
    public void saveLocations(String locationFreqStr, float score, long lastUpdated) {

        ContextDatabase db =  ContextDatabase.getInstance(context);
        try {
            List<UsageRecord> oldRecords = db.getRecords(CacheTable.ELocationFrequentTbl, 0, "");
            if(oldRecords != null) {
                for(UsageRecord record: oldRecords) {
                    db.deleteRecord(record);
                }
            }
        } catch (Exception e) {
        }

        try {
            JSONArray locationArray = new JSONArray(locationFreqStr);
            if(locationArray != null) {
                for (int i = 0; i < locationArray.length(); i++) {
                    try {
                        JSONObject locObj = locationArray.getJSONObject(i);

                        if(locObj != null) {
                            UsageRecord record = new UsageRecord();
                            record.setTableName(CacheTable.ELocationFrequentTbl.toString());
                            record.setCreatedAt(System.currentTimeMillis() / 1000);
                            record.setData(locObj.toString());
                            record.setLastUpdated(lastUpdated);
                            db.insertRecord(record);
                        }
                    } catch (Exception e) {
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same clear-then-insert pattern as saveLocations, one row per object, for EWifiFrequentTbl.
     */
    public void saveWifiHulls(String wifiFreqStr, float score, long lastUpdated) {
        ContextDatabase db =  ContextDatabase.getInstance(context);
        try {
            List<UsageRecord> oldRecords = db.getRecords(CacheTable.EWifiFrequentTbl, 0, "");
            if(oldRecords != null && oldRecords.size() > 0) {
                for(UsageRecord record: oldRecords) {
                    db.deleteRecord(record);
                }
            }
        } catch (Exception e) {
        }

        try {
            // Surrounding whitespace is trimmed before parsing; a null string throws here and is
            // caught, leaving the cleared table empty.
            JSONArray wifiArray = new JSONArray(wifiFreqStr.trim());
            if(wifiArray != null && wifiArray.length() > 0) {
                for (int i = 0; i < wifiArray.length(); i++) {
                    try {
                        JSONObject wifiObj = wifiArray.getJSONObject(i);
                        if(wifiObj != null) {
                            UsageRecord record = new UsageRecord();
                            record.setTableName(CacheTable.EWifiFrequentTbl.toString());
                            record.setCreatedAt(System.currentTimeMillis() / 1000);
                            record.setLastUpdated(lastUpdated);
                            record.setData(wifiObj.toString());
                            db.insertRecord(record);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the geo text unchanged as a single row, without parsing it, after clearing
     * EGeoFrequentTbl.
     */
    public void saveGeo(String geoStr, float score, long lastUpdated) {

        ContextDatabase db =  ContextDatabase.getInstance(context);
        try {
            List<UsageRecord> oldRecords = db.getRecords(CacheTable.EGeoFrequentTbl, 0, "");
            if(oldRecords != null) {
                for(UsageRecord record: oldRecords) {
                    db.deleteRecord(record);
                }
            }
        } catch (Exception e) {
        }

        try {
            UsageRecord record = new UsageRecord();
            record.setTableName(CacheTable.EGeoFrequentTbl.toString());
            record.setCreatedAt(System.currentTimeMillis() / 1000);
            record.setData(geoStr);
            record.setLastUpdated(lastUpdated);
            db.insertRecord(record);
        } catch (Exception e) {
        }
    }

    public void fetchProfile() {
        String url = "https://a.analytics.example/o/profile?";

        String deviceId = Api.getDeviceId(context);
        // With no alias set, the user id falls back to the device id, so both fields can carry the
        // same value.
        String userId = ContextSdk.getAlias(context);

        if(userId == null || userId.length() <= 0) {
            userId = Api.getDeviceId(context);
        }

        JSONObject params = new JSONObject();
        try {
            params.put("userid", userId);

            params.put("device_id", deviceId);

        } catch (Exception e) {

        }

        // Only the args JSON is URL-encoded; if encoding fails the args parameter is sent empty.
        String attributes = "";
        attributes = attributes + "app_id=" + getAppId();
        attributes = attributes + "&app_key=" + getAppKey();
        attributes = attributes + "&api_key=" + getApiKey();

        attributes = attributes + "&args=";
        try {
            attributes = attributes + URLEncoder.encode(params.toString(), "UTF-8");
        } catch (Exception e) {
        }

        attributes = attributes + "&childAppId=" + ContextSdk.getChildId(context);
        attributes = attributes + "&sdk_version=SDK_v2.1.5";
        attributes = attributes + "&sdk_i_version=215";


        HttpRequester requester = new HttpRequester(context);
        String profileJsonStr = requester.getRequest(url, attributes, true).trim();

        boolean isFailure =  requester.getStatusCode() != HttpStatus.SC_OK;

        if (!isFailure) {
            retryCount = 0;
        }

        // Accepts only a 200 response whose trimmed body is non-empty and not "false", "null" or
        // "[]" in any case. Any other result skips saving and leaves the stored time alone, so the
        // next due check tries again.
        if (profileJsonStr != null && profileJsonStr.length() > 0 && isFailure == false && profileJsonStr.equalsIgnoreCase("false") == false
                && profileJsonStr.equalsIgnoreCase("null") == false && profileJsonStr.equalsIgnoreCase("[]") == false) {
            // The download time is stored before parsing, so a 200 body that saveProfiles cannot
            // use still defers the next download for three hours.
            SharedPrefs.putLong("appLastDataDownloadTime", System.currentTimeMillis(), context);

            if(profileJsonStr != null && profileJsonStr.length() > 0) {
                saveProfiles(profileJsonStr, 1.0f);
            }
        }

        // Released after both accepted and rejected responses so a later scheduleDownloadIfDue can
        // start another download.
        downloading = false;
    }

}
