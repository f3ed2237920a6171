package velverix.ruleengine.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the click, button and delete intents of the SDK's notifications (see Notifications)
 * and hands them to NotificationActionHandler.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            new NotificationActionHandler().handleAction(context, intent);
        } catch (Exception e) {
        }
    }
}
