// Stand-in for Google Play services' GCM (not served): the scope the SDK asks tokens for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
