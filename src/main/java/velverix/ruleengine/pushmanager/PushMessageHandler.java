/*
 * Dispatches a GCM message string by its prefix. Rule and campaign notices schedule a profile
 * download and start a non-forced rule gather, and "#MODULEUPDATE" forces a native library version
 * check. Anything else is parsed as JSON and shown as a notification when its pushtype is
 * "direct".
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONObject;

import velverix.context.counthandler.ProfileSyncer;
import velverix.context.utility.Notifications;
import velverix.jni.connector.ConnectorManager;
import velverix.ruleengine.gather.RuleGatherTask;

/**
 * <p>
 * Push Handler helper
 * </p>
 */
public class PushMessageHandler {

    /**
     * A null or empty message is ignored.
     */
    public void handle(String message, Context context) {

        if (message != null && !message.isEmpty()) {

            boolean triggerFetch = false;
            String ruleId = "", ruleAction = "";
            boolean moduleUpdate = false;

            // Only the two exact commands compare case-insensitively; the prefixes are
            // case-sensitive. Whatever follows a prefix becomes the rule id, e.g.
            // "#getallrules#delete#42" gives action "deleted" and rule id "42".
            if (message.equalsIgnoreCase("#CAMPAIGNUPDATE")) {
                triggerFetch = true;
            } else if (message.startsWith("#getallrules#update#")) {
                triggerFetch = true;
                ruleAction = "updated";
                ruleId = message.substring("#getallrules#update#".length());
            } else if (message.startsWith("#getallrules#delete#")) {
                triggerFetch = true;
                ruleAction = "deleted";
                ruleId = message.substring("#getallrules#delete#".length());
            } else if (message.startsWith("#ATRISK#")) {
                triggerFetch = true;
                ruleAction = "atrisk";
                ruleId = message.substring("#ATRISK#".length());
            } else if (message.startsWith("#FUNNEL#")) {
                triggerFetch = true;
                ruleAction = "funnel";
                ruleId = message.substring("#FUNNEL#".length());
            } else if (message.equalsIgnoreCase("#MODULEUPDATE")) {
                moduleUpdate = true;
            }

            if (triggerFetch) {
                ProfileSyncer profileSyncer = new ProfileSyncer(context);
                profileSyncer.scheduleDownload();

                Intent intent = new Intent();
                intent.putExtra("RuleId", ruleId);
                intent.putExtra("RuleAction", ruleAction);
                // Forced "false" separates push-triggered gathers from the forced one that
                // GcmRegistrationManager.start runs.
                intent.putExtra("Forced", "false");

                RuleGatherTask ruleGatherTask = new RuleGatherTask(intent, context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ruleGatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    ruleGatherTask.execute();
                }
            } else if (moduleUpdate) {

                ConnectorManager.getInstance(context).forceLibVersionCheck();

            }else {
                try {
                    // Malformed JSON, or a missing pushtype or content object, throws and the
                    // message is dropped silently; only the serialized "content" object is passed
                    // to showNotification.
                    JSONObject jsonObject = new JSONObject(message);

                    String pushtype = jsonObject.getString("pushtype");
                    if (pushtype.equalsIgnoreCase("direct")) {
                        new Notifications().showNotification(context, "", jsonObject.getJSONObject("content").toString(), "", 0);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
