package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Registers the device with the server.
 */
public class DeviceRegisterTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final Api api;

    public DeviceRegisterTask(Context context, Api api) {
        this.context = context;
        this.api = api;
    }

    public DeviceRegisterTask(boolean firstRun, Context context) {
        this.context = context;
        this.api = null;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return false;
    }
}
