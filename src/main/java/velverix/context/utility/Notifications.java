package velverix.context.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import velverix.ruleengine.pushmanager.NotificationActionReceiver;

/**
 * Resource lookups by name and the SDK's notifications. A notification is built from the campaign
 * data: "nh" title, "nd" text, "rfor" / "aurl" / "ety" what a click opens, "buttons" up to three
 * of {"at": text, and its own "rfor" / "aurl" / "ety" if it opens something else}. Its click,
 * delete and button intents go to NotificationActionReceiver with the extras
 * NotificationActionHandler reads.
 */
public class Notifications {

    public static final String CHANNEL_ID = "velverix_campaigns";

    /**
     * The id of the named resource of the app's package, or -1 when there is none.
     */
    public static int getResourceId(Context context, String type, String name) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        return id != 0 ? id : -1;
    }

    /**
     * A campaign's push: icon is the large icon, image the expanded picture (either may be null).
     */
    public void showNotificationWithImages(Context context, String cmpId, String cmpData, Bitmap icon, Bitmap image) {
        show(context, cmpId, cmpData, icon, image, 0);
    }

    /**
     * A direct push: cmpData is the push's content, with the same keys; it carries no images, so
     * image is not read. notifId 0 gives the notification an id of its own.
     */
    public void showNotification(Context context, String cmpId, String cmpData, String image, int notifId) {
        show(context, cmpId, cmpData, null, null, notifId);
    }

    private PendingIntent actionIntent(Context context, String forAction, String cmpId, int notifId, int buttonId,
                                       String buttonText, String rFor, String extUrl, String extTy) {
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        // The action keeps each notification's and button's PendingIntent apart.
        intent.setAction(forAction + "#" + notifId + "#" + buttonId);
        intent.putExtra("For", forAction);
        intent.putExtra("RuleId", cmpId);
        intent.putExtra("NotifId", notifId);
        if (buttonId > 0) {
            intent.putExtra("ButtonId", buttonId);
            intent.putExtra("ButtonTxt", buttonText);
        }
        intent.putExtra("RFor", rFor);
        intent.putExtra("ExtUrl", extUrl);
        intent.putExtra("ExtTy", extTy);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The small icon: the drawable named by ContextSdk.setSmallIcon, else the app's icon.
     */
    private int smallIcon(Context context) {
        Object name = ContextSdk.getCustomVariable("notificationSmallIcon", context);
        int id = name instanceof String ? getResourceId(context, "drawable", (String) name) : -1;
        return id != -1 ? id : context.getApplicationInfo().icon;
    }

    private void show(Context context, String cmpId, String cmpData, Bitmap icon, Bitmap image, int notifId) {
        try {
            JSONObject data = new JSONObject(SdkUtils.replaceCustomVariables(cmpData, context));
            if (notifId == 0) {
                notifId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
            }
            String text = data.optString("nd", "");
            String rFor = data.optString("rfor", "");
            String extUrl = data.optString("aurl", "");
            String extTy = data.optString("ety", "");
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Campaigns",
                        NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(smallIcon(context))
                    .setContentTitle(data.optString("nh", ""))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(actionIntent(context, "ClickHandle", cmpId, notifId, 0, "", rFor, extUrl, extTy))
                    .setDeleteIntent(actionIntent(context, "DeleteHandle", cmpId, notifId, 0, "", "", "", ""));
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
            if (image != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(image).setSummaryText(text));
            }
            JSONArray buttons = data.optJSONArray("buttons");
            for (int i = 0; buttons != null && i < buttons.length() && i < 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; i++) {
                JSONObject button = buttons.getJSONObject(i);
                String buttonText = button.optString("at", "");
                builder.addAction(0, buttonText, actionIntent(context, "ClickHandle", cmpId, notifId, 2001 + i, buttonText,
                        button.optString("rfor", rFor), button.optString("aurl", extUrl), button.optString("ety", extTy)));
            }
            manager.notify(notifId, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification());
        } catch (Exception e) {
        }
    }
}
