package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

import velverix.a.net.HttpRequester;
import velverix.analytics.handler.AnalyticsPayload;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;
import velverix.model.Types;

/**
 * Registers the device with the server. A "Success" reply sets deviceFirstRegister and, for the
 * start's registration, creates the modules; a failed call is queued in ECachedApiCallsTbl for the
 * sync to replay, and registration is tried again until it succeeds.
 */
public class DeviceRegisterTask extends AsyncTask<Void, Void, Boolean> {

    /** The URL DataSyncReceiver replays a queued registration to. */
    public static final String INITIALIZE_URL = "https://a.sdkhost.example/i/V1/initialize?";
    public static final long RETRY_DELAY_MILLIS = 30000L;

    /** The one pending retry, so repeated failures never run retries side by side. */
    private static Timer retryTimer = null;

    private final Context context;
    private final Api api;
    private final boolean firstRun;

    /**
     * The start's registration: on success the api's modules are created.
     */
    public DeviceRegisterTask(Context context, Api api) {
        this.context = context;
        this.api = api;
        this.firstRun = true;
    }

    /**
     * A registration of its own, such as the one setDeviceId makes for a new device id.
     */
    public DeviceRegisterTask(boolean firstRun, Context context) {
        this.context = context;
        this.api = null;
        this.firstRun = firstRun;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SdkUtils.waitForDeviceId(context);
        String query = "args=" + AnalyticsPayload.buildPayload(context, true, true) + SdkUtils.requestParams(context);
        HttpRequester requester = new HttpRequester(context);
        String response = requester.getRequest(INITIALIZE_URL, query, true);
        boolean registered = false;
        if (requester.getStatusCode() == HttpStatus.SC_OK) {
            try {
                registered = new JSONObject(response).getString("result").equalsIgnoreCase("Success");
            } catch (Exception e) {
            }
        }
        if (registered) {
            SharedPrefs.putBoolean("deviceFirstRegister", true, context);
        }
        updateQueuedCall(registered ? null : query);
        return registered;
    }

    /**
     * Keeps the failed call (query) for DataSyncReceiver's replay, one queued registration being
     * enough; after a success (query null) the queued ones are removed, so the sync replays no stale
     * registration.
     */
    private void updateQueuedCall(String query) {
        try {
            ContextDatabase db = ContextDatabase.getInstance(context);
            List<UsageRecord> queued = db.getRecords(ContextDatabase.CacheTable.ECachedApiCallsTbl, 0L, "");
            for (UsageRecord record : queued) {
                if (record.getCallType() == Types.ApiTypes.ApiType.FRST_INITIALIZE_API.getCode()) {
                    if (query != null) {
                        return;
                    }
                    db.deleteRecord(record);
                }
            }
            if (query != null) {
                db.queueApiCall(Types.ApiTypes.ApiType.FRST_INITIALIZE_API, query);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostExecute(Boolean registered) {
        if (registered) {
            if (api != null) {
                api.initModules();
            }
        } else {
            scheduleRetry();
        }
    }

    private void scheduleRetry() {
        synchronized (DeviceRegisterTask.class) {
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    DeviceRegisterTask retry = api != null ? new DeviceRegisterTask(context, api) : new DeviceRegisterTask(firstRun, context);
                    retry.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, RETRY_DELAY_MILLIS);
        }
    }
}
