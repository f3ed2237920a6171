/*
 * Obtains a GCM instance-ID token, stores it in shared preferences with the app version code it
 * was obtained under, and subscribes it to a topic named after the app id. One shared instance
 * holds the most recently passed Context, and every later step uses it. refresh leads to register,
 * which checks Play Services and then either runs GcmRegisterTask or re-fetches in the background
 * against the stored token. A stored token counts only while its saved version code matches the
 * current one, so an app update forces a fresh registration. Separately, start triggers a forced
 * rule sync, delayed two seconds when no device id exists yet.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.Timer;
import java.util.TimerTask;

import common.log.AppLogger;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.SharedPrefs;
import velverix.ruleengine.gather.RuleGatherTask;

/**
 * <p>
 * Sdk GCM manager class used for handling registration and refresh
 * </p>
 */


public class GcmRegistrationManager {

    /**
     * Set once the Play Services error broadcast has been sent; because it is static and not
     * cleared in this class, that broadcast goes out at most once per process.
     */
    public static boolean playServiceErrorShown = false;
    /**
     * Fallback sender id for fetchToken, used when the "gcmsenderid" preference is missing or
     * empty.
     */
    public static String senderId = "YOUR_GCM_SENDER_ID";
    public static boolean gcmRegistrationEnabled = false;

    private static GcmRegistrationManager instance = null;
    /**
     * Overwritten on every getInstance call, so a task that is already running uses whatever
     * Context was passed most recently.
     */
    private Context context = null;

    private GcmRegistrationManager() {

    }


    /**
     * Creates the shared instance on first use and rebinds its Context on every call, including
     * later ones.
     */
    public static GcmRegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmRegistrationManager();
        }

        instance.context = context;
        return instance;
    }

    public void setGcmRegistrationEnabled(boolean ena) {
        gcmRegistrationEnabled = ena;
    }

    public void reset() {

    }

    /**
     * With force set, the stored-token check is skipped and the full GcmRegisterTask path always
     * runs, provided Play Services is available.
     */
    public void refresh(boolean force) {
        this.register(force);
    }

    /**
     * Saves the token together with the current version code, so that getStoredRegistrationId can
     * discard it after an app update.
     */
    private void saveRegistration(Context context, String id) {
        int appVersion = getAppVersion(context);

        SharedPrefs.putString("lastGCMRegisterId", id, this.context);
        SharedPrefs.putInt("lastGCMAppVersion", appVersion, this.context);
    }

    /**
     * Topic is "/topics/" followed by the app id from ContextSdk; any failure, including a network
     * error, is swallowed so the caller carries on.
     */
    private void subscribeToTopic(String token) {
        try {
            GcmPubSub pubSub = GcmPubSub.getInstance(context);
            pubSub.subscribe(token, "/topics/" + new ContextSdk(context).getAppId(), null);
        } catch (Exception e) {
        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Stays 0 when the package lookup fails, and 0 is then compared like any other version
        // code.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionCode;
    }

    /**
     * Returns "" for both a missing token and a stale one; e.g. a token saved under version 12
     * while the app is now at 13 gives "", which makes register fetch again.
     */
    private String getStoredRegistrationId(Context context) {

        String registrationId = SharedPrefs.getString("lastGCMRegisterId", this.context);
        if (registrationId.isEmpty()) {
            return "";
        }

        int registeredVersion = SharedPrefs.getInt("lastGCMAppVersion", this.context);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }

        return registrationId;

    }


    /**
     * Gathers rules with an empty rule id and action and Forced "true", using the thread pool from
     * Honeycomb on instead of the default serial executor; any failure to build or start the task
     * is ignored.
     */
    private void triggerForcedSync() {
        try {
            Intent intent = new Intent();
            intent.putExtra("RuleId", "");
            intent.putExtra("RuleAction", "");
            intent.putExtra("Forced", "true");

            RuleGatherTask ruleGatherTask = new RuleGatherTask(intent, context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ruleGatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                ruleGatherTask.execute();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing without Play Services. With no valid stored token, or when force is set, a new
     * token is fetched and saved. Otherwise the token is fetched in the background, saved only if
     * it changed, and the topic subscription is renewed; a failed fetch keeps the stored token.
     */
    private void register(final boolean force) {

        if (checkPlayServices()) {
            final String storedId = this.getStoredRegistrationId(context);
            // An empty storedId covers both "never registered" and "registered under an older app
            // version".
            if (storedId.isEmpty() || force) {
                GcmRegisterTask task = new GcmRegisterTask("GCM");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else task.execute();
            } else {
                // The stored token is still valid, but fetching again picks up a different token
                // if InstanceID now returns one.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            String id = fetchToken();
                            if (id.isEmpty()) return null;
                            if (!id.equalsIgnoreCase(storedId)) {
                                saveRegistration(context, id);
                            }
                            subscribeToTopic(id);
                        } catch (Exception e) {

                        }
                        return null;
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else task.execute();
            }
        }

    }

    /**
     * Returns true only when Play Services is available. For the four listed user-resolvable
     * errors, the host app gets one com.velverix.ErrorEvent broadcast, with EventVal set to a value
     * such as "UpdateRequired".
     */
    private boolean checkPlayServices() {
        boolean gcmSupported = false;
        GoogleApiAvailability avail = GoogleApiAvailability.getInstance();
        int status = avail.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            AppLogger.log("PlayService error : " + status + " , " + avail.isUserResolvableError(status));
            if (avail.isUserResolvableError(status)) {

                boolean sendErrorEvent = true;
                String errCode = "";

                if (status == ConnectionResult.SERVICE_MISSING) {
                    errCode = "InstallRequired";
                } else if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    errCode = "UpdateRequired";
                } else if (status == ConnectionResult.SERVICE_DISABLED) {
                    errCode = "EnableRequired";
                } else if (status == ConnectionResult.SERVICE_INVALID) {
                    errCode = "ReInstallRequired";
                } else {
                    sendErrorEvent = false;
                }

                // The static flag limits this to one broadcast per process, even when a different
                // Play Services error appears later.
                if (sendErrorEvent && !playServiceErrorShown) {
                    playServiceErrorShown = true;

                    Intent eventIntent = new Intent();
                    // FLAG_INCLUDE_STOPPED_PACKAGES also delivers the broadcast to receivers in
                    // packages that are in the stopped state.
                    eventIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    eventIntent.setAction("com.velverix.ErrorEvent");
                    eventIntent.putExtra("EventType", "PlayService");
                    eventIntent.putExtra("EventVal", errCode);
                    context.sendBroadcast(eventIntent);
                }

            }
        } else {
            gcmSupported = true;
        }
        return gcmSupported;
    }


    /**
     * Registration runs in the background only when type is "GCM", compared case-insensitively;
     * any other type returns the success string without fetching. onPostExecute passes the result
     * to handleResult on the main thread.
     */
    class GcmRegisterTask extends AsyncTask<String, Void, String> {
        private String type = "";

        public GcmRegisterTask(String type) {
            super();
            this.type = type;
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts as the success string; handleResult retries only when the result contains the
            // substring "Error :".
            String response = "Device registered";
            try {
                if (!this.type.equalsIgnoreCase("GCM"))
                    return response;
            } catch (Exception e) {
                // Reached if type is null; this message contains "Error :" and so also schedules a
                // retry.
                return "gcm Error :" + e.getMessage();
            }

            try {
                String token = fetchToken();
                // An empty token, which fetchToken returns on failure, is neither subscribed nor
                // saved, and is reported as an error so the registration is tried again.
                if (token != null && !token.isEmpty()) {
                    subscribeToTopic(token);
                    saveRegistration(context, token);
                } else {
                    response = "gcm Error : no token";
                }
            } catch (Exception e) {

            }
            return response;
        }


        /**
         * A result containing "Error :" schedules a new task of the same type after 300000 ms
         * (five minutes). That task's onPostExecute calls this method again, so retries repeat
         * until one succeeds. Any other result starts device metadata registration through Api.
         */
        protected void handleResult(String response) {
            if (response.contains("Error :")) {
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        GcmRegisterTask retryTask = new GcmRegisterTask(type);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            retryTask.execute();
                        // Cancelling the one-shot Timer ends its background thread once the retry
                        // has started.
                        timer.cancel();
                    }
                };
                timer.schedule(timerTask, 300000L);
            } else {
                Api.startDeviceMetaDataRegister(context);
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            handleResult(msg);
        }
    }


    /**
     * Uses the "gcmsenderid" preference over the static senderId and returns "" on any failure,
     * which callers treat as no token. InstanceID.getToken blocks, so this is called only from the
     * doInBackground methods above.
     */
    private String fetchToken() {
        String token = "";
        try {
            String sendId = SharedPrefs.getString("gcmsenderid", this.context);
            if (sendId == null || sendId.length() <= 0) {
                sendId = senderId;
            }
            InstanceID instanceID = InstanceID.getInstance(this.context);
            token = instanceID.getToken(sendId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            AppLogger.log("GCM senderId : " + sendId + " , token : " + token);
        } catch (Exception e) {

        }
        return token;
    }

    /**
     * Syncs immediately when a device id exists; otherwise syncs once after 2000 ms without
     * checking the id again.
     */
    public void start() {
        String deviceId = Api.getDeviceId(context);
        if (deviceId != null && deviceId.length() > 0) {
            triggerForcedSync();
        } else {
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    triggerForcedSync();
                    timer.cancel();
                }
            };
            timer.schedule(timerTask, 2000L);
        }
    }


}
