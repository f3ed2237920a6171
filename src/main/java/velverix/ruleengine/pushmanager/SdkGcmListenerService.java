/*
 * Receives GCM downstream messages and passes the "message" extra to PushMessageHandler after
 * logging the sender. The framework callback uses the application context. The two public
 * overloads let other code supply a Context, one taking sender and data directly and one taking a
 * raw RECEIVE intent.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import common.log.AppLogger;

/**
 * <p>
 * SdkGCM service class for handling push message from GCM server
 * </p>
 */
public class SdkGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        try {

            AppLogger.log("GCM message received : " + from + " , " + message);
            PushMessageHandler handler = new PushMessageHandler();
            handler.handle(message, getApplicationContext());

        } catch (Exception e) {
        }
    }


    public void onMessageReceived(String from, Bundle data, Context ctx) {
        try {
            String message = data.getString("message");
            AppLogger.log("GCM message received with context: " + from + " , " + message);
            PushMessageHandler handler = new PushMessageHandler();
            handler.handle(message, ctx);
        } catch (Exception e) {
        }
    }

    public void onReceive(Context context, Intent intent) {
        try {
            AppLogger.log("GCM message onReceive : " + intent.getAction());
            // Only the com.google.android.c2dm.intent.RECEIVE action is handled; a null action
            // throws, and the catch swallows it.
            if (intent.getAction().equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE")) {
                Bundle data = intent.getExtras();
                String from = data.getString("from");
                String message = data.getString("message");
                AppLogger.log("GCM message onReceive : " + from + " , " + message);
                PushMessageHandler handler = new PushMessageHandler();
                handler.handle(message, context);
            }
        } catch (Exception e) {
        }
    }

}
