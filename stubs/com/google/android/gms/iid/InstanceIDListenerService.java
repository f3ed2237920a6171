// Stand-in for Google Play services' instance id listener (not served): started with the
// instance id intent, it drops the tokens handed out so far, as a refresh does, and calls
// onTokenRefresh.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            getSharedPreferences(InstanceID.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
