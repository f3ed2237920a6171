/*
 * Handles a tap on, or dismissal of, an SDK notification, driven entirely by the extras of the
 * incoming Intent. For "ClickHandle" it tags a click event for the rule, cancels the notification
 * and closes system dialogs, and reports a tapped action button through BulkResponseTask. It then
 * chooses what to open from "RFor", "ExtTy" and "ExtUrl": a view intent, a broadcast to the host
 * app, or the app's launcher activity. For "DeleteHandle" it only tags a deletion event, and any
 * other or missing "For" value does nothing.
 */
package velverix.ruleengine.pushmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import velverix.activitysdk.ContextSdk;
import velverix.model.Types;
import velverix.ruleengine.gather.BulkResponseTask;

/**
 * <p>
 * Action handler helper class for notification actions
 * </p>
 */
public class NotificationActionHandler {

    /**
     * The notification cancel, the button report and the external-url launch each sit in their own
     * try block, so a failure in one does not stop the steps after it.
     */
    public void handleAction(Context ctx, Intent intent) {
        Bundle actionBundle = intent.getExtras();
        String forAction = actionBundle.getString("For");

        if (forAction != null && !forAction.isEmpty()) {

            String ruleId = actionBundle.getString("RuleId");
            if (forAction.equalsIgnoreCase("ClickHandle")) {

                if (ruleId != null && ruleId.length() > 0)
                    ContextSdk.tagEvent(Types.CampaignTypes.CampaignType.CmpTypeClicked.getLabel(), ruleId, null);

                String redirectTo = actionBundle.getString("RFor");
                String redirectUrl = intent.getStringExtra("ExtUrl");

                String extTy = actionBundle.getString("ExtTy");

                try {
                    // getInt returns 0 when "NotifId" is absent, so then no notification is
                    // cancelled.
                    int notificationId = actionBundle.getInt("NotifId");

                    if (notificationId > 0) {
                        NotificationManager notificationManager = (NotificationManager) ctx
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.cancel(notificationId);

                        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so that the
                        // screen opened next is visible.
                        ctx.sendBroadcast(new Intent(
                                Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    }

                } catch (Exception er) {

                }


                try {
                    // Report the clicked button for this campaign
                    int buttonId = actionBundle.getInt("ButtonId");
                    // As with NotifId, a missing "ButtonId" reads as 0 and skips reporting.
                    if (buttonId > 0) {

                        Types.CampaignTypes.CampaignType campaignType = Types.CampaignTypes.CampaignType.CmpPushTypeBtn1;

                        // Ids 2001, 2002 and 2003 map to buttons 1, 2 and 3; any other positive id
                        // keeps the default of button 1.
                        switch (buttonId) {
                            case 2001:
                                campaignType = Types.CampaignTypes.CampaignType.CmpPushTypeBtn1;
                                break;
                            case 2002:
                                campaignType = Types.CampaignTypes.CampaignType.CmpPushTypeBtn2;
                                break;
                            case 2003:
                                campaignType = Types.CampaignTypes.CampaignType.CmpPushTypeBtn3;
                                break;
                            default:
                                break;
                        }

                        String buttonText = actionBundle.getString("ButtonTxt");
                        // A button response is sent only when the button text is non-empty, with a
                        // one-element list holding this rule id.
                        if (buttonText != null && buttonText.length() > 0) {
                            ArrayList<String> campaignIds = new ArrayList<>();
                            campaignIds.add(ruleId);
                            BulkResponseTask responseTask = new BulkResponseTask(ctx, campaignIds, campaignType, buttonText);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                responseTask.execute();
                        }
                    }

                } catch (Exception e) {

                }

                if (redirectTo != null && !redirectTo.isEmpty()) {

                    if (redirectTo.equalsIgnoreCase("expand")) {
                        // Nothing to launch for an expand action
                    } else {
                        // For "exturl", ExtTy "lp" and "dl" both build an ACTION_VIEW intent for
                        // the url; any other non-empty ExtTy leaves launchIntent null, so the
                        // broadcast branch below runs.
                        if (redirectTo.equalsIgnoreCase("exturl")) {
                            try {
                                Intent launchIntent = null;

                                if (extTy != null && extTy.length() > 0) {
                                    if (extTy.equalsIgnoreCase("lp")) {
                                        launchIntent = new Intent(
                                                Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    } else if (extTy.equalsIgnoreCase("dl")) {
                                        Uri uri = Uri.parse(redirectUrl);
                                        launchIntent = new Intent(
                                                Intent.ACTION_VIEW, uri);
                                        launchIntent.setData(uri);
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    }

                                } else {
                                    if (redirectUrl != null && (redirectUrl.startsWith("http://") || redirectUrl.startsWith("https://"))) {
                                        launchIntent = new Intent(
                                                Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    } else if (redirectUrl != null && redirectUrl.length() > 0 && redirectUrl.contains("://")) {
                                        Uri uri = Uri.parse(redirectUrl);
                                        launchIntent = new Intent(Intent.ACTION_VIEW, uri);
                                        launchIntent.setData(uri);
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    }
                                }

                                if (launchIntent != null) {
                                    try {
                                        ctx.startActivity(launchIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        try {
                                            redirectUrl = "http://" + redirectUrl;
                                            launchIntent = new Intent(
                                                    Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            ctx.startActivity(launchIntent);

                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                } else {

                                    // With nothing to view, the host app gets a
                                    // com.velverix.CampaignEvent broadcast carrying the url with
                                    // its double quotes removed, but only if some receiver
                                    // matches. Otherwise the app's launcher activity opens.
                                    Intent clickIntent = new Intent();
                                    clickIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                    clickIntent.setAction("com.velverix.CampaignEvent");
                                    clickIntent.putExtra("Clicked", "True");
                                    if (redirectUrl != null)
                                        redirectUrl = redirectUrl.replaceAll("\\\"", "");
                                    clickIntent.putExtra("Exturl", redirectUrl);

                                    boolean receiverFound = false;
                                    try {
                                        PackageManager pmgr = ctx.getPackageManager();
                                        // An exception during the receiver lookup counts as no
                                        // receiver found, which leads to the launcher fallback.
                                        List<ResolveInfo> receivers = pmgr.queryBroadcastReceivers((clickIntent), 0);

                                        if (receivers != null && receivers.size() > 0)
                                            receiverFound = true;
                                    } catch (Exception e) {
                                    }

                                    if (receiverFound) {
                                        ctx.sendBroadcast(clickIntent);
                                    } else {
                                        launchIntent = ctx.getPackageManager()
                                                .getLaunchIntentForPackage(ctx.getPackageName());
                                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ctx.startActivity(launchIntent);
                                    }

                                }

                            } catch (Exception e) {

                                e.printStackTrace();

                            }
                        } else {
                            // Any other RFor value opens the app's launcher activity with NEW_TASK
                            // and RESET_TASK_IF_NEEDED.
                            Intent launchIntent = ctx.getPackageManager()
                                    .getLaunchIntentForPackage(ctx.getPackageName());
                            launchIntent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                            ctx.startActivity(launchIntent);
                        }
                    }
                } else {
                    // A missing or empty RFor also opens the launcher activity.
                    Intent launchIntent = ctx.getPackageManager()
                            .getLaunchIntentForPackage(ctx.getPackageName());
                    launchIntent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
                    ctx.startActivity(launchIntent);
                }


            } else if (forAction.equalsIgnoreCase("DeleteHandle")) {

                // A dismissal is tagged only when a rule id is present; nothing is opened.
                if (ruleId != null && ruleId.length() > 0)
                    ContextSdk.tagEvent(Types.CampaignTypes.CampaignType.CmpTypeDeleted.getLabel(), ruleId, null);
            }
        }
    }
}
