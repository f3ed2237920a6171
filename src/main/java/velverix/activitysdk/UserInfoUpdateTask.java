package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

import velverix.a.net.HttpRequester;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;

/**
 * Uploads the user's profile; the user is saved as sent ("lastUserInfoDataSent", which getUser
 * reads) only on a "Success" reply, so a failed upload is made again by the next setUser.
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
        String query = "args=" + SdkUtils.urlEncode(changedData.toString()) + SdkUtils.requestParams(context);
        HttpRequester requester = new HttpRequester(context);
        String response = requester.getRequest("https://a.sdkservice.example/i/V1/updateUserInfo?", query, true);
        if (requester.getStatusCode() == HttpStatus.SC_OK) {
            try {
                if (new JSONObject(response).getString("result").equalsIgnoreCase("Success")) {
                    SharedPrefs.putString("lastUserInfoDataSent", userData.toString(), context);
                }
            } catch (Exception e) {
            }
        }
        return null;
    }
}
