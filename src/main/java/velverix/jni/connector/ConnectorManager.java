package velverix.jni.connector;

import android.content.Context;

/**
 * Loads the connector modules and keeps them up to date.
 */
public class ConnectorManager {

    private static ConnectorManager instance = null;
    private Context context;

    private ConnectorManager(Context context) {
        this.context = context;
    }

    public static ConnectorManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectorManager(context);
        }
        instance.context = context;
        return instance;
    }

    public static ConnectorManager getInstance(Context context, ConnectorCallback callback) {
        ConnectorManager manager = getInstance(context);
        callback.encryptModuleLoaded();
        return manager;
    }

    public void checkLibVersions() {
    }

    public void forceLibVersionCheck() {
    }
}
