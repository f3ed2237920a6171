// Stand-in for Google Play services' GCM topics (not served): a subscription is kept in this
// app's own preferences, "topic" -> token, so the app's subscriptions can be read back.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {
    public static final String PREFS = "gms_gcm_pubsub";
    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context;
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty() || topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic or token");
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(topic, registrationToken).commit();
    }
}
