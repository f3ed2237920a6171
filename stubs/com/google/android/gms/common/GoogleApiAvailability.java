// Stand-in for Google Play services (not served, and a host app's service): availability answers
// SUCCESS unless a test's own call sets another status.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static int status = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** For tests: the status every later availability check answers. */
    public static void setStatus(int newStatus) {
        status = newStatus;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }
}
