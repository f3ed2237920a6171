package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Uploads the user's profile.
 */
public class UserInfoUpdateTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final JSONObject changedData;
    private final JSONObject userData;

    public UserInfoUpdateTask(Context context, JSONObject changedData, JSONObject userData) {
        this.context = context;
        this.changedData = changedData;
        this.userData = userData;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
