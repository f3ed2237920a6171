package velverix.analytics.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Delivers what the analytics queue still holds.
 */
public class FeedbackReceiver extends BroadcastReceiver {

    public static void scheduleFeedback(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
