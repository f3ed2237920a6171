/*
 * Keeps one shared recorder that times the app session and turns recorded events into queued
 * requests through an EventSender. getInstance creates the single instance and stores the Context
 * in a static field. initialize must then supply the keys and the ConnectionStore before events
 * are queued, because the sender has no store until then. startTracking starts a 30-second timer
 * that folds elapsed whole seconds into a saved running total and begins a session; stopTracking
 * cancels the timer and closes the session. The record methods build EventData, and queueEvent
 * serialises it to a URL-encoded JSON array and picks the sender call from the event key.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.context.utility.SharedPrefs;

public class EventRecorder {

    /**
     * Tracks child app event and session life cycle
     * single instance class
     */
    private static String customerId = "";
    /**
     * Replaced on every getInstance and initialize call; EventSender's dispatch task reads it for
     * the network and registration checks and for the HTTP requester.
     */
    public static Context appContext = null;
    private static EventRecorder instance;
    private final String sourceTag = "TSD";
    private ConnectionStore store;
    private EventSender eventSender;
    private boolean sessionActive;
    /**
     * Epoch seconds with a fraction, set when the session starts and moved forward at each timer
     * tick, so it marks the last moment whose time was already counted.
     */
    private double sessionStartTime;
    /**
     * Holds only the fractional remainder between ticks, since each tick and the stop pass on the
     * whole seconds and keep the fraction here.
     */
    private double accumulatedSeconds;

    /**
     * Insitialize tracker if not initialized yet.
     *
     * @param cont
     * @return EventRecorder
     */
    public static EventRecorder getInstance(Context cont) {
        // The Context is replaced on each call even when the instance already exists; the instance
        // itself is created only on the first call.
        try {
            appContext = cont;
            if (instance == null) {

                instance = new EventRecorder();
            }
        } catch (Exception E) {

        }

        return instance;
    }

    private int removedDuration;
    /**
     * Only the sender is built here; the store and the request keys arrive later through
     * initialize.
     */
    private EventRecorder() {
        try {
            eventSender = new EventSender();
            sessionActive = false;
            accumulatedSeconds = 0;
            removedDuration=0;
        } catch (Exception E) {

        }
    }

    /**
     * Start session timing
     */
    private void startSessionTiming() {
        try {
            // The start time is taken before beginSession, which may first queue the end of a
            // leftover session found in preferences.
            sessionStartTime = System.currentTimeMillis() / 1000.0;
            eventSender.beginSession();
            sessionActive = true;
        } catch (Exception E) {
        }
    }

    /**
     * Finnish current session
     */
    private synchronized void stopSessionTiming() {
        try {
            // Nothing is timed before startTracking or after an earlier stop.
            if (!sessionActive) {
                return;
            }
            double nowSeconds = System.currentTimeMillis() / 1000.0;
            accumulatedSeconds += nowSeconds - sessionStartTime;

            // Whole seconds go to finishSession, which adds the total saved by earlier ticks and
            // then clears it.
            int sessionDuration = (int) accumulatedSeconds;
            eventSender.finishSession(sessionDuration);
            accumulatedSeconds = accumulatedSeconds - sessionDuration;

            sessionActive = false;
        } catch (Exception E) {
        }
    }

    /**
     * Update current session duration
     */
    private synchronized void accumulateTime() {
        if (sessionActive == true) {
            try {
                double nowSeconds = System.currentTimeMillis() / 1000.0;

                // Example: with 0.4 left over and 30.3 seconds since the last tick, the sum is
                // 30.7, so 30 is saved and 0.7 is kept.
                accumulatedSeconds += nowSeconds - sessionStartTime;
                // Moving the start to now makes the next tick, stop or Session_End count only the
                // time after this tick.
                sessionStartTime = nowSeconds;

                int accumulatedIntSeconds = (int) accumulatedSeconds;
                // saveSessionDuration adds this to the running total in preferences, so a later
                // end can report time counted before a restart.
                eventSender.saveSessionDuration(accumulatedIntSeconds);
                accumulatedSeconds = accumulatedSeconds - accumulatedIntSeconds;
            } catch (Exception E) {
            }
        }
    }

    /**
     * Intitialize timer function to calculate current session duration and save it locally
     */
    private Timer timer = null;

    public void startTracking() {

        try {
            // Any earlier timer is cancelled first so that only one tick task runs.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }

            timer = new Timer();

            // - setup timer for periodic session activity checks
            long intervalMilis = 30 * 1000;
            
            // The first tick comes one interval after scheduling, then every 30 seconds, on the
            // Timer's own thread; that is why the tick method is synchronized.
            timer.schedule(new TimerTask() {
                public void run() {
                    accumulateTime();
                }
            }, intervalMilis, intervalMilis);

        } catch (Exception E) {
        }

        try {
            // Runs after the timer is scheduled; a tick that fires before sessionActive is set
            // does nothing.
            startSessionTiming();
        } catch (Exception e) {
        }

    }

    /**
     * Save sdk configuration
     */
    public void initialize(Context context, String appKey, String appId, String apiKey,
                           String userId, String deviceId, String androidId, boolean trackingEnabled) {


        // Must run before any event is queued, because the sender's request methods write to the
        // store set here and otherwise fail inside their own catch blocks.
        try {
            // -- Initialize
            this.store = new ConnectionStore(context);

            appContext = context;
            // The flag sets EventSender's static trackingEnabled, which is shared by every
            // EventSender.
            eventSender.setTrackingEnabled(trackingEnabled);
            eventSender.setContext(context);
            eventSender.setUserId(userId);
            eventSender.setAppKey(appKey);
            eventSender.setAppId(appId);
            eventSender.setApiKey(apiKey);
            eventSender.setDeviceId(deviceId);
            eventSender.setAndroidId(androidId);
            eventSender.setStore(this.store);
        } catch (Exception E) {
        }
    }

    public void setCustomerId(String newcustomerId) {
        try {
            // An unchanged non-empty id is skipped; while the stored id is empty, any new value is
            // taken and passed to the sender.
            if (customerId.length() > 0
                    && newcustomerId.equals(customerId)) {
            } else {

                customerId = newcustomerId;
                eventSender.setCustomerId(customerId);

            }
        } catch (Exception E) {
        }
    }

    public void recordAppEvent(String key, String childId, int duration) {
        try {
            EventData eventData = new EventData();
            eventData.key = key;
            eventData.childAppId = childId;
            eventData.duration = duration;
            // Timestamps are whole epoch seconds; duration is only used on the CSession_Start and
            // CSession_End route in queueEvent.
            eventData.timestamp = System.currentTimeMillis() / 1000;
            queueEvent(eventData);
        } catch (Exception E) {
        }
    }

    public void recordEventWithSegmentation(String key,
                                            Map<String, String> segmentation, int count, double sum) {

        try {
            EventData eventData = new EventData();
            eventData.key = key;
            eventData.segmentation = segmentation;
            eventData.timestamp = System.currentTimeMillis() / 1000;
            queueEvent(eventData);
        } catch (Exception E) {
        }
    }

    public void recordCampaignEvent(String key, String campId, Map<String, String> segmentation, int count, double sum) {
        try {
            EventData eventData = new EventData();
            eventData.key = key;
            eventData.campaignId = campId;
            eventData.segmentation = segmentation;
            eventData.timestamp = System.currentTimeMillis() / 1000;
            queueEvent(eventData);
        } catch (Exception E) {
        }
    }

    public void queueEvent(EventData eventData) {
        try {

            String metrics = "";
            int removeDuration = 0;
            JSONArray jsonArray = new JSONArray();

            JSONObject jsonObject = null;

            try {
                // Each event starts from the device context JSON built by AnalyticsPayload, then
                // gets the key, the session id from preferences and the timestamp.
                String contextJson = AnalyticsPayload.buildContextJson(appContext, false);

                jsonObject = new JSONObject(contextJson);
                jsonObject.put("key", eventData.key);
                try {
                    // A failure to read the session id only drops the sid field.
                    jsonObject.put("sid", SharedPrefs.getString("sessionUniqueIDValue", appContext));
                } catch (Exception E) {
                }
                jsonObject.put("timestamp", eventData.timestamp);

                try {
                    // For Session_End, a _remove_duration entry is taken out and its number is
                    // subtracted from the session time, and the whole segmentation is then dropped
                    // so it is not sent. If the number does not parse, removeDuration stays 0 and
                    // the segmentation, that entry included, is still sent.
                    if (eventData.key.equalsIgnoreCase("Session_End")) {
                    if(eventData.segmentation!=null){
                        String removeDurationText = eventData.segmentation.get("_remove_duration");
                        if (removeDurationText != null && removeDurationText.length() > 0) {
                            removeDuration = Integer.parseInt(removeDurationText);
                            eventData.segmentation.remove("_remove_duration");
                            eventData.segmentation = null;
                        }
                    }
                       }
                } catch (Exception E) {

                }

                try {
                    if (eventData.campaignId != null) {
                        jsonObject.put("campid", eventData.campaignId);
                    }
                } catch (Exception E) {

                }

                try {
                    if (eventData.childAppId != null) {
                        jsonObject.put("appid", eventData.childAppId);
                    }
                } catch (Exception E) {

                }
                if (eventData.segmentation != null) {
                    jsonObject.put("segmentation", new JSONObject(eventData.segmentation));
                }

            } catch (JSONException e) {
            }

            jsonArray.put(jsonObject);

            // The single event is wrapped in an array and URL-encoded as UTF-8 for the query
            // string; if encoding fails, the raw JSON text is passed on.
            metrics = jsonArray.toString();
            try {
                metrics = java.net.URLEncoder.encode(metrics, "UTF-8");
            } catch (UnsupportedEncodingException e) {

            } catch (Exception E) {

            }

            // Key matching is case-insensitive, and any key not listed here falls through to
            // sendEvents.
            if (eventData.key.equalsIgnoreCase("Session_End")) {

                // Held against the timer's tick, so a tick cannot save seconds counted here too.
                synchronized (this) {
                    double nowSeconds = System.currentTimeMillis() / 1000.0;
                    // Only the time since the last tick is measured here, because endSession adds
                    // the saved total. Example: start 1000.0, now 1012.7 and _remove_duration 5
                    // give (int) 12.7 - 5 = 7.
                    int sessionDuration = (int) (nowSeconds - sessionStartTime)-removeDuration;
                    eventSender.endSession(metrics, sessionDuration);
                }
            } else if (eventData.key.equalsIgnoreCase("Session_Start")) {
                eventSender.startSessionWithEvents(metrics);
            } else if (eventData.key.equalsIgnoreCase("CSession_Start") || eventData.key.equalsIgnoreCase("CSession_End")) {
                // These child-session keys carry the duration given to recordAppEvent.
                eventSender.sendEventsWithDuration(metrics, eventData.duration);
            } else {
                eventSender.sendEvents(metrics, eventData.key);
            }
        } catch (Exception E) {
        }
    }

    /**
     * Finish current session, stop timer and activity monitoring
     */
    public void stopTracking() {

        try {
            // The timer is stopped first, then the time since the last tick is passed on by
            // stopSessionTiming.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception E) {
        }

        try {
            stopSessionTiming();
        } catch (Exception e) {
        }

    }
}
