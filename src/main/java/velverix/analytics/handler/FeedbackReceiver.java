package velverix.analytics.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Delivers what the analytics queue still holds, so events queued offline go out without waiting
 * for the next event.
 */
public class FeedbackReceiver extends BroadcastReceiver {

    /**
     * Arms an inexact alarm that brings the receiver back every fifteen minutes; the same intent
     * and request code replace an earlier alarm.
     */
    public static void scheduleFeedback(Context context) {
        Intent i = new Intent(context, FeedbackReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
    }

    /**
     * EventSender's own dispatch over the persistent queue: it starts nothing while another
     * dispatch runs, and sends only when registered and online. It reads EventRecorder.appContext.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        EventRecorder.getInstance(context.getApplicationContext());
        EventSender sender = new EventSender();
        sender.setStore(new ConnectionStore(context.getApplicationContext()));
        sender.sendPending();
    }
}
