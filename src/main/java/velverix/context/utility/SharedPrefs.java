/*
 * Static wrappers over a single private preferences file: each put writes one key with commit, and
 * each get reads it back with a fixed default, so callers across the SDK share values by key
 * alone.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own settings, all in one preferences file. The getters answer "" , -1, -1 and false
 * for a key never written.
 */
public class SharedPrefs {

    private static final String PREFS_NAME = "VelverixSdkPrefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value, Context context) {
        // commit writes to disk before returning; its success flag is ignored, so a failed write
        // goes unnoticed.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static int getInt(String key, Context context) {
        // A stored -1 reads the same as a key never written.
        return prefs(context).getInt(key, -1);
    }

    public static long getLong(String key, Context context) {
        // ConnectorManager reads connectorLastCheckTime here; the -1 default makes its first check
        // run.
        return prefs(context).getLong(key, -1L);
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }
}
