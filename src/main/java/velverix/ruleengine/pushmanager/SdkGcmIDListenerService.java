/*
 * Handles an instance-ID token refresh by forcing a full re-registration through
 * GcmRegistrationManager, which fetches, subscribes and saves a new token.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;

import com.google.android.gms.iid.InstanceIDListenerService;

import common.log.AppLogger;

/**
 * <p>
 * SdkGCM service class for handling GCM token refreshes
 * </p>
 */

public class SdkGcmIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        AppLogger.log("Appice - token referesh Listener service");
        try {
            GcmRegistrationManager.getInstance(getApplicationContext()).refresh(true);
        } catch (Exception e) {
        }
    }


    /**
     * Runs the same forced refresh for callers outside the service lifecycle that pass their own
     * Context; errors are swallowed.
     */
    public void onTokenRefresh(Context ctx) {
        AppLogger.log("Appice - onToken referesh Listener service");
        try {
            GcmRegistrationManager.getInstance(ctx).refresh(true);
        } catch (Exception e) {
        }
    }


}
