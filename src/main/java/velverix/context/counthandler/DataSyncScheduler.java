/*
 * Registers a repeating fifteen-minute wakeup alarm that broadcasts to DataSyncReceiver, but only
 * once a device id is available, and can cancel that alarm. scheduleSync offsets the first firing
 * from the stored "appLastTickedTime", while cancelSync rebuilds an equal PendingIntent (same
 * receiver, request code 100) so AlarmManager can match and remove the alarm scheduleSync set.
 */
package velverix.context.counthandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import velverix.activitysdk.Api;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SharedPrefs;

public class DataSyncScheduler {

    private static Context context = null;

    private static int maxBatchSize = 50;
    int tickCount = 0;
    int syncCount = 0;

    public DataSyncScheduler(Context context) {
        this.context = context;
    }

    /**
     * Until a device id exists, this polls once a second, each time on a new Timer that ends once
     * its one task runs.
     */
    public void scheduleSync() {
        // Delay in milliseconds before the first alarm; the 10-second default holds when no tick
        // time above 0 is stored or the last tick is fifteen minutes or more ago.
        long diffTime = 10000;

        String deviceId = Api.getDeviceId(context);
        if (deviceId != null && deviceId.length() > 0) {

            long lastTickedTime = SharedPrefs.getLong("appLastTickedTime", context);
            long timeInMillis = System.currentTimeMillis();

            // Within the 15-minute interval the delay is the time left until the next tick
            if(lastTickedTime > 0) {
                // Example: a last tick 6 minutes ago gives dif = 360000, so diffTime = 900000 -
                // 360000 = 540000 and the first alarm fires in 9 minutes.
                long dif = timeInMillis - lastTickedTime;
                if((timeInMillis - lastTickedTime) < AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
                    if((timeInMillis - lastTickedTime) < AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
                        diffTime = AlarmManager.INTERVAL_FIFTEEN_MINUTES - dif;
                    }
                }
            }

            Intent i = new Intent(context,  DataSyncReceiver.class);

            PendingIntent pi = PendingIntent.getBroadcast(context, 100, i, 0);

            AlarmManager mgr = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // The delay, computed from wall-clock times, is added to the boot-relative elapsed
            // clock; setRepeating replaces any alarm already set for this PendingIntent, so
            // repeated calls do not stack alarms.
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + diffTime, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
        }
        else {
            // Device id not available yet, retry in a second
            Timer timer = new Timer();

            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    // Runs on the Timer's own thread, so the retry happens off the original
                    // caller's thread.
                    scheduleSync();
                }
            }, 1000);
        }
    }

    public void cancelSync() {
        Intent i = new Intent(context, DataSyncReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 100, i, 0);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pi);
    }

    int lastState = -1;
    int pendingState = -1;
    int errorState = -1;
    String tag = "";

    List<UsageRecord> records = null;

    int recordIndex = -1;
    int recordLimit = -1;
    String label = "";

    long lastSyncTime = -1;
    long nextSyncTime = -1;
}
