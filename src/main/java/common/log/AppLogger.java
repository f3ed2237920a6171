package common.log;

import android.util.Log;

/**
 * The SDK's one log line writer.
 */
public class AppLogger {

    private static final String TAG = "Velverix";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
