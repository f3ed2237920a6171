package velverix.context.network;

import android.content.Context;

/**
 * Tracks where the device is.
 */
public class TrackingManager {

    private final Context context;
    private boolean enabled = false;

    public TrackingManager(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean yes) {
        enabled = yes;
    }

    public void stop() {
    }
}
