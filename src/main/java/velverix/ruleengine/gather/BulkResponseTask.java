package velverix.ruleengine.gather;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;

import velverix.model.Types.CampaignTypes.CampaignType;

/**
 * Sends campaign responses to the server.
 */
public class BulkResponseTask extends AsyncTask<Void, Void, Void> {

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
        return null;
    }
}
