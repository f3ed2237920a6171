/*
 * Builds form-encoded request strings for session begins, periodic duration saves, session ends
 * and event batches, and starts a background task that sends stored requests one at a time.
 * endSession, sendEvents, sendEventsWithDuration and startSessionWithEvents write their requests
 * to the ConnectionStore before sending. Session time lives in two preference keys,
 * lastAnalyticsDuration and lastAnalyticsTimeStamp, where -1 means no saved total:
 * saveSessionDuration adds to them on each tick, and endSession and finishSession fold them into
 * the reported duration and reset them. beginSession uses a leftover saved total to close the
 * previous session first. A static flag keeps sendPending from starting a new dispatch task while
 * one is marked as running.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.a.net.HttpRequester;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;

/**
 * Sends events to server - either instantly or as cache in case of no internet connectivity
 */
class EventSender {

    private Context context;
    /**
     * Set by setStore from EventRecorder.initialize; the request methods and the dispatch task
     * both use it, so it must be set before any event is sent.
     */
    private ConnectionStore store;
    public static boolean trackingEnabled = false;
    private Thread worker = null;
    private String appKey;
    private String appId;
    private String apiKey;
    private String deviceId;
    private String androidId;
    private String userId;
    private String customerId;
    private static String tag = "ContextAnalytics";
    /**
     * Static, so it covers every EventSender; it is set before a task starts and cleared in the
     * task's onPostExecute.
     */
    private static boolean isSending = false;

    /**
     * Calls made while a task is marked running start nothing, so their stored entries wait for
     * that task's loop or a later call.
     */
    void sendPending() {
        if (!isSending) {
            isSending = true;
            EventDispatchTask eventDispatchTask = new EventDispatchTask();

            // From Honeycomb on, the thread-pool executor is named explicitly, so the task does
            // not queue behind other AsyncTasks on the default serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                eventDispatchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                eventDispatchTask.execute();
        }

    }

    /**
     * Description: Normalize session duration
     *
     * @param duration duration (in seconds) to normalize
     * @return normalized duration (in seconds)
     */
    private int normalizeDuration(int duration) {
        // -- Get valid session duration value
        if (duration < 0) {
            // Values below -3600 are read as a negated epoch-seconds timestamp and turned into the
            // seconds elapsed since it.
            if (duration < -3600) {
                // -  Approximate session duration in seconds
                duration = (int) ((System.currentTimeMillis() / 1000) - duration * -1);
                // An elapsed time that is negative or above 10000 seconds is replaced by 60.
                if (duration < 0 || duration > 10000) {
                    duration = 60;
                }
            } else {
                // - This must be the  duration (in seconds), so remove negative sign (-)
                duration = duration * -1;
            }
        } else if (duration > 10000) {
            // Example: -120 is not below -3600, so it becomes 120; a positive 20000 becomes 60,
            // not 10000.
            duration = 60;
        }

        return duration;
    }

    public void beginSession() {
        try {
            long last = SharedPrefs.getLong("lastAnalyticsDuration", context);


            // A saved total left by ticks means the previous session was never closed;
            // finishSession(0) queues its end and resets both keys before this session begins.
            if (last != -1) {
                finishSession(0);
            }

            String requestData = "app_key=" + appKey;
            requestData += "&app_id=" + appId;
            requestData += "&api_key=" + apiKey;
            requestData += "&device_id=" + deviceId;
            requestData += "&android_id=" + androidId;
            requestData += "&timestamp=" + (System.currentTimeMillis() / 1000);
            requestData += "&sdk_version=SDK_v2.1.5";
            requestData += "&sdk_i_version=215";
            requestData += "&begin_session=1";
            requestData += "&childAppId=" + ContextSdk.getChildId(context);
            requestData += "&metrics=" + AnalyticsPayload.buildContextJson(context, true);

            // Flushes whatever the store holds, including any end queued just above.
            sendPending();
        } catch (Exception E) {
        }
    }


    public void saveSessionDuration(int duration) {
        try {

            long timenow = System.currentTimeMillis() / 1000;
            String requestData = "app_key=" + appKey;
            requestData += "&app_id=" + appId;
            requestData += "&api_key=" + apiKey;
            requestData += "&device_id=" + deviceId;
            requestData += "&android_id=" + androidId;
            requestData += "&timestamp=" + timenow;

            requestData += "&session_duration=" + duration;

            requestData += "&childAppId=" + ContextSdk.getChildId(context);
            // The tick time is saved so that a later end is stamped with the moment the total was
            // last updated.
            SharedPrefs.putLong("lastAnalyticsTimeStamp", timenow, context);


            long last = SharedPrefs.getLong("lastAnalyticsDuration", context);
            int newduration = duration;
            // -1 means no saved total. Example: with no total, a tick of 30 stores 30; the next
            // tick of 30 stores 60.
            if (last != -1) {
                newduration = (int) (last + duration);
            }
            SharedPrefs.putLong("lastAnalyticsDuration", newduration, context);


        } catch (Exception E) {
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Description: Finish current session, save record in the db
     *
     * @param sessionDuration duration of current session in seconds
     */

    public void endSession(String metrics, int sessionDuration) {
        try {
            long timenow = System.currentTimeMillis() / 1000;


            // A saved total from ticks is added to the seconds counted since the last tick.
            // Example: a saved 90 and 7 give 97.
            long last = SharedPrefs.getLong("lastAnalyticsDuration", context);
            long lastTimeStamp = timenow;
            if (last != -1) {
                sessionDuration = (int) (last + sessionDuration);
                lastTimeStamp = SharedPrefs.getLong("lastAnalyticsTimeStamp", context);
            }

            // Both keys return to -1 so a later beginSession finds no open session.
            SharedPrefs.putLong("lastAnalyticsTimeStamp", -1, context);
            SharedPrefs.putLong("lastAnalyticsDuration", -1, context);


            String requestData = "app_key=" + appKey;
            requestData += "&app_id=" + appId;
            requestData += "&api_key=" + apiKey;
            requestData += "&device_id=" + deviceId;
            requestData += "&android_id=" + androidId;
            // With a saved total, the end is stamped with the time that total was last saved.
            requestData += "&timestamp=" + lastTimeStamp;

            requestData += "&childAppId=" + ContextSdk.getChildId(context);

            // Normalizing happens after the saved total is added, so the 10000-second limit
            // applies to the whole session.
            sessionDuration = normalizeDuration(sessionDuration);
            requestData += "&duration=" + sessionDuration;

            requestData += "&end_session=1";
            requestData += "&events=" + metrics;

            // The request is stored before sending, so it stays queued if the send fails.
            store.insertConnection(requestData);
            sendPending();
        } catch (InternalError E) {
        } catch (Exception E) {
        }
    }

    /**
     * Description: Record custom events
     *
     * @param metrics   url-encoded json array of the events to send
     * @param eventName event name description
     */

    public void sendEvents(String metrics, String eventName) {
        try {
            String requestData = "app_key=" + appKey;
            requestData += "&app_id=" + appId;
            requestData += "&api_key=" + apiKey;
            requestData += "&device_id=" + deviceId;
            requestData += "&android_id=" + androidId;
            requestData += "&timestamp=" + (System.currentTimeMillis() / 1000);

            requestData += "&childAppId=" + ContextSdk.getChildId(context);

            requestData += "&events=" + metrics;
            // As with the other stored requests, the entry stays until the dispatch task gets a
            // success reply for it.
            store.insertConnection(requestData);

            sendPending();
        } catch (InternalError E) {
        } catch (Exception E) {
        }
    }

    public void setStore(ConnectionStore store) {
        this.store = store;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        EventSender.trackingEnabled = trackingEnabled;
    }

    /**
     * Description: End current session and clear the saved session duration
     *
     * @param sessionDuration duration of current session in seconds
     */
    public void finishSession(int sessionDuration) {
        try {

            String metrics = "";
            long timenow = System.currentTimeMillis() / 1000;
            // With no saved total, the given duration is used as it is and the timestamp is the
            // current time.
            long last = SharedPrefs.getLong("lastAnalyticsDuration", context);
            long lastTimeStamp = timenow;
            if (last != -1) {
                int totalDuration = (int) (sessionDuration + last);
                lastTimeStamp = SharedPrefs.getLong("lastAnalyticsTimeStamp", context);

                JSONArray jsonArray = new JSONArray();

                JSONObject jsonObject = null;

                try {
                    // The Session_End event carries the device context and the time the total was
                    // last saved, not the current time.
                    String eventData = AnalyticsPayload.buildContextJson(context, false);

                    jsonObject = new JSONObject(eventData);
                    jsonObject.put("key", "Session_End");
                    jsonObject.put("timestamp", lastTimeStamp);
                } catch (JSONException e) {
                }

                jsonArray.put(jsonObject);

                metrics = jsonArray.toString();
                try {
                    metrics = java.net.URLEncoder.encode(metrics, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                } catch (Exception E) {

                }

                // A zero duration comes from beginSession closing a leftover session, and only
                // then is the end queued. endSession adds the saved total itself, because the keys
                // are reset only further below, so it is passed the zero alone.
                if (sessionDuration == 0) {
                    endSession(metrics, sessionDuration);
                }
                sessionDuration = totalDuration;

            }

            // Reset on every path, so a later beginSession does not close this session a second
            // time.
            SharedPrefs.putLong("lastAnalyticsTimeStamp", -1, context);
            SharedPrefs.putLong("lastAnalyticsDuration", -1, context);


            String requestData = "app_key=" + appKey;
            requestData += "&app_id=" + appId;
            requestData += "&api_key=" + apiKey;
            requestData += "&device_id=" + deviceId;
            requestData += "&android_id=" + androidId;
            requestData += "&timestamp=" + lastTimeStamp;
            requestData += "&end_session=1";
            requestData += "&duration=" + normalizeDuration(sessionDuration);
            requestData += "&childAppId=" + ContextSdk.getChildId(context);
            requestData += "&metrics=" + AnalyticsPayload.buildContextJson(context, true);
            requestData += "&events=" + metrics;


            sendPending();
        } catch (Exception E) {

        }
    }

    public void sendEventsWithDuration(String metrics, int duration) {
        try {
            String requestData = "app_key=" + appKey;
            requestData += "&app_id=" + appId;
            requestData += "&api_key=" + apiKey;
            requestData += "&device_id=" + deviceId;
            requestData += "&android_id=" + androidId;
            requestData += "&timestamp=" + (System.currentTimeMillis() / 1000);

            requestData += "&childAppId=" + ContextSdk.getChildId(context);

            // A zero or negative duration is left out of the request.
            if (duration > 0)
                requestData += "&duration=" + duration;

            requestData += "&events=" + metrics;
            store.insertConnection(requestData);

            sendPending();

        } catch (InternalError E) {
        } catch (Exception E) {
        }
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }


    public void startSessionWithEvents(String metrics) {
        try {
            String requestData = "app_key=" + appKey;
            requestData += "&app_id=" + appId;
            requestData += "&api_key=" + apiKey;
            requestData += "&device_id=" + deviceId;
            requestData += "&android_id=" + androidId;
            requestData += "&timestamp=" + (System.currentTimeMillis() / 1000);

            requestData += "&childAppId=" + ContextSdk.getChildId(context);
            // The stored request marks a session begin and carries the event array with it.
            requestData += "&begin_session=1";
            requestData += "&events=" + metrics;
            store.insertConnection(requestData);

            sendPending();

        } catch (InternalError E) {
        } catch (Exception E) {
        }
    }

    /**
     * Runs sendAll off the main thread when the store has entries; onPostExecute clears the static
     * flag so later sendPending calls can start a new task.
     */
    class EventDispatchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            if (!store.isConnectionTableEmpty()) {
                sendAll();
            }

            return null;
        }

        private void sendAll() {
            try {
                // Without a network or a registered device the entries stay stored for a later
                // run; an exception thrown by these checks is ignored and sending goes ahead.
                if (!SdkUtils.isNetworkConnected(EventRecorder.appContext) || !Api.isDeviceRegistered(EventRecorder.appContext)) {

                    return;
                }
            } catch (Exception E) {

            }
            while (true) {
                try {
                    // Element 0 is the entry id and element 1 its request string; a null request
                    // means the store has no more entries.
                    String[] connection = store.getLastConnection();
                    String id = connection[0];
                    String requestData = connection[1];

                    if (requestData == null) {
                        // - No more entries left
                        break;
                    }

                    String serverUrl = "";
                    if (requestData.contains("events=")) {
                        serverUrl += "https://collector.example/i/V1/events?";
                    }

                    HttpRequester httpRequester = null;
                    String responseString = "";
                    try {
                        httpRequester = new HttpRequester(EventRecorder.appContext);
                        responseString = httpRequester.getRequest(serverUrl, requestData, false);

                        // An entry is deleted only after a 200 response whose JSON has a result of
                        // success, in any letter case; any other status, body or exception ends
                        // the loop and keeps the entry for a later run.
                        if (httpRequester != null && httpRequester.getStatusCode() == HttpStatus.SC_OK) {
                            try {

                                if (responseString != null) {
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    if (jsonObject == null || jsonObject.keys() == null || !jsonObject.keys().hasNext()) {
                                        break;
                                    } else {
                                        String result = jsonObject.optString("result");
                                        if (result == null || result.length() <= 0 || !result.equalsIgnoreCase("success")) {
                                            break;
                                        } else {
                                            store.deleteConnection(id);
                                            Thread.sleep(500);

                                        }
                                    }
                                } else {
                                    break;
                                }
                            } catch (InternalError E) {
                                break;

                            } catch (Exception E) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } catch (InternalError E) {
                        break;
                    } catch (Exception E) {
                        break;
                    }
                } catch (InternalError E) {
                    break;

                } catch (Exception E) {

                    break;
                }
            }


        }

        /**
         * Runs on the main thread after doInBackground, including when sendAll returned early or
         * broke out of its loop.
         */
        protected void onPostExecute(Void result) {
            isSending = false;
        }
    }

}
