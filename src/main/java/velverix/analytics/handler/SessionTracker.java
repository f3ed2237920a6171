package velverix.analytics.handler;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import common.log.AppLogger;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;
import velverix.model.Types.ProfileFields.ProfileField;

/**
 * The analytics module. It follows the host app's activities into sessions: a session starts when
 * an activity comes to the front with none there before, and ends once none has been in front for
 * the session timeout. Every tracked event is kept for the rules' "what" conditions, which are then
 * asked to run.
 */
public class SessionTracker {

    public static boolean sessionActive = false;
    public static int inAppShownCount = 0;
    public static int pushInSessionCount = 0;
    public static int pushOutOfSessionCount = 0;
    public static String lastPushTargetId = "";
    public static JSONArray sessionEvents = new JSONArray();

    private static boolean initialized = false;

    private final Context context;
    private boolean enabled = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Application.ActivityLifecycleCallbacks callbacks = null;
    /** Names of the activities now in front. */
    private final Set<String> inFront = new HashSet<String>();
    private long leftFrontAt = 0;

    private final Runnable sessionEnd = new Runnable() {
        @Override
        public void run() {
            endSession();
        }
    };

    public SessionTracker(Context context) {
        this.context = context;
        initialize(context);
    }

    /**
     * Sets EventRecorder up once, with the app's keys from the meta-data, the alias (else the
     * device id) as user id, the device id and the android id. With no device id stored yet this
     * runs off the main thread (ContextSdk.tagEvent's background path) and waits for the SDK's own
     * lookup of it.
     */
    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        String deviceId = SdkUtils.waitForDeviceId(context);
        String userId = ContextSdk.getAlias(context);
        if (userId.length() <= 0) {
            userId = deviceId;
        }
        ContextSdk sdk = new ContextSdk(context);
        EventRecorder.getInstance(context).initialize(context, sdk.getAppKey(), sdk.getAppId(), sdk.getApiKey(),
                userId, deviceId, Api.getAndroidId(context), true);
        initialized = true;
    }

    /** Logging only. */
    public void setEnabled(boolean yes) {
        enabled = yes;
    }

    /**
     * Follows the host app's activities: resumed is in front, paused has left.
     */
    public void start() {
        callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                cameToFront(activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                leftFront(activity.getClass().getName());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Stops following the activities and ends a running session.
     */
    public void stop() {
        if (callbacks != null) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(callbacks);
            callbacks = null;
        }
        if (sessionActive) {
            endSession();
        }
        inFront.clear();
    }

    /**
     * The pre-API-14 path: openSession and closeSession both pass the activity's name, so a name
     * not in front comes to the front and a name in front leaves it.
     */
    public void trackEvent(String activityName) {
        if (inFront.contains(activityName)) {
            leftFront(activityName);
        } else {
            cameToFront(activityName);
        }
    }

    private void cameToFront(String activityName) {
        handler.removeCallbacks(sessionEnd);
        inFront.add(activityName);
        if (!sessionActive) {
            startSession();
        }
    }

    private void leftFront(String activityName) {
        inFront.remove(activityName);
        if (inFront.isEmpty() && sessionActive) {
            leftFrontAt = System.currentTimeMillis();
            handler.postDelayed(sessionEnd, ContextSdk.getSessionTimeout(context) * 1000L);
        }
    }

    private void startSession() {
        sessionActive = true;
        inAppShownCount = 0;
        pushInSessionCount = 0;
        pushOutOfSessionCount = 0;
        sessionEvents = new JSONArray();
        // The session's id, which queueEvent sends with every event as "sid".
        SharedPrefs.putString("sessionUniqueIDValue", UUID.randomUUID().toString(), context);
        // Queued before startTracking: the dispatch its beginSession starts could otherwise find
        // the store still empty and leave this row for the next event.
        EventRecorder recorder = EventRecorder.getInstance(context);
        recorder.recordAppEvent("Session_Start", null, 0);
        recorder.startTracking();
        if (enabled) {
            AppLogger.log("SessionTracker session start");
        }
    }

    /**
     * The time since the last activity left the front (the session timeout when the session times
     * out) goes as "_remove_duration", which queueEvent subtracts from the session's duration.
     */
    private void endSession() {
        handler.removeCallbacks(sessionEnd);
        long away = inFront.isEmpty() ? (System.currentTimeMillis() - leftFrontAt) / 1000 : 0;
        Map<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("_remove_duration", String.valueOf(away));
        EventRecorder recorder = EventRecorder.getInstance(context);
        recorder.recordEventWithSegmentation("Session_End", segmentation, 1, 1.0);
        recorder.stopTracking();
        sessionActive = false;
        if (enabled) {
            AppLogger.log("SessionTracker session end, " + away + " s away removed");
        }
    }

    public void trackAppEvent(String eventName, String type, int count) {
        EventRecorder.getInstance(context).recordAppEvent(eventName, type, count);
        keepEvent(eventName);
    }

    public void trackCampaignEvent(String eventName, String campaignId, Map<String, String> segmentation) {
        EventRecorder.getInstance(context).recordCampaignEvent(eventName, campaignId, segmentation, 1, 1.0);
        keepEvent(eventName);
    }

    public void trackEventWithData(String eventName, Map<String, String> segmentation) {
        EventRecorder.getInstance(context).recordEventWithSegmentation(eventName, segmentation, 1, 1.0);
        keepEvent(eventName);
    }

    /**
     * Adds the event to the session's events and writes them into the EEventsFrequentTbl row that
     * getCurrentContext reads, then asks the rules to run with EVENTS. Campaign events come from
     * the rules' own thread, hence synchronized.
     */
    private synchronized void keepEvent(String eventName) {
        try {
            sessionEvents.put(new JSONObject().put("key", eventName));
            ContextDatabase database = ContextDatabase.getInstance(context);
            List<UsageRecord> rows = database.getRecords(CacheTable.EEventsFrequentTbl, 0, "");
            UsageRecord row = rows.size() > 0 ? rows.get(0) : new UsageRecord();
            row.setData(sessionEvents.toString());
            row.setLastUpdated(System.currentTimeMillis());
            if (rows.size() > 0) {
                database.update(row);
            } else {
                row.setTableName(CacheTable.EEventsFrequentTbl.toString());
                row.setCreatedAt(System.currentTimeMillis());
                database.insertRecord(row);
            }
        } catch (Exception e) {
            if (enabled) {
                AppLogger.log("SessionTracker keepEvent : " + e);
            }
        }
        Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type", ProfileField.EVENTS.toString());
    }
}
