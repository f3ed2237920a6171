package velverix.activitysdk;

import android.app.Application;
import android.content.Context;

/**
 * The host app's Application class: keeps the application context for the SDK's static paths.
 */
public class ContextApplication extends Application {

    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
