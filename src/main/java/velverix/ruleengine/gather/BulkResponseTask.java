package velverix.ruleengine.gather;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

import velverix.a.net.HttpRequester;
import velverix.context.rule.ContextDatabase;
import velverix.context.utility.SdkUtils;
import velverix.model.Types;
import velverix.model.Types.CampaignTypes.CampaignType;

/**
 * Sends campaign responses to the server: args {"cmpids": [...], "type": the type's code,
 * "response": the answer (a button's text, a rating, or the survey's JSON array)}. A call that
 * gets no 200 answer is queued in ECachedApiCallsTbl (GET / CMP_REPORTAPI) with the query it sent,
 * which DataSyncReceiver replays to the same URL.
 */
public class BulkResponseTask extends AsyncTask<Void, Void, Void> {

    /** The URL DataSyncReceiver replays a queued response to. */
    public static final String RESPONSE_URL = "https://a.sdkhost.example/i/V1/campaigns/bulkResponse?";

    private final Context context;
    private final ArrayList<String> campaignIds;
    private final CampaignType type;
    private final Object response;

    public BulkResponseTask(Context context, ArrayList<String> campaignIds, CampaignType type, String response) {
        this.context = context;
        this.campaignIds = campaignIds;
        this.type = type;
        this.response = response;
    }

    public BulkResponseTask(Context context, ArrayList<String> campaignIds, CampaignType type, JSONArray response) {
        this.context = context;
        this.campaignIds = campaignIds;
        this.type = type;
        this.response = response;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            JSONObject args = new JSONObject();
            args.put("cmpids", new JSONArray(campaignIds));
            args.put("type", type.getCode());
            args.put("response", response);
            String query = "args=" + SdkUtils.urlEncode(args.toString()) + SdkUtils.requestParams(context);
            HttpRequester requester = new HttpRequester(context);
            requester.getRequest(RESPONSE_URL, query, true);
            if (requester.getStatusCode() != HttpStatus.SC_OK) {
                ContextDatabase.getInstance(context).queueApiCall(Types.ApiTypes.ApiType.CMP_REPORTAPI, query);
            }
        } catch (Exception e) {
        }
        return null;
    }
}
