package velverix.ruleengine.gather;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

import velverix.a.net.HttpRequester;
import velverix.activitysdk.Api;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;
import velverix.model.Types.ProfileFields.ProfileField;

/**
 * Fetches the app's campaigns into the database. The intent's extras: RuleId (one campaign's _id,
 * "" for all), RuleAction ("" or "updated": the general table EAppPushCmpTbl, "atrisk":
 * EAppAtRiskCmpTbl, "funnel": EAppFunnelCmpTbl, "deleted": RuleId is removed, nothing fetched)
 * and Forced ("true" at the start: the rules run afterwards even when nothing changed). A row is
 * keyed by the campaign's _id, so a campaign fetched again keeps its show count and times; a full
 * fetch of the general table also drops the campaigns the server no longer names. A failed fetch
 * changes nothing.
 */
public class RuleGatherTask extends AsyncTask<Void, Void, Boolean> {

    public static final String RULES_URL = "https://a.sdkhost.example/o/V1/campaigns/getAllRules?";
    private static final CacheTable[] CAMPAIGN_TABLES = {CacheTable.EAppPushCmpTbl,
            CacheTable.EAppAtRiskCmpTbl, CacheTable.EAppFunnelCmpTbl};

    private final Intent intent;
    private final Context context;

    public RuleGatherTask(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    private static String extra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value != null ? value : "";
    }

    /**
     * The campaigns the server answers, or null when the call or its answer failed.
     */
    private JSONArray fetch(String ruleId) {
        try {
            String query = "args=" + SdkUtils.urlEncode(new JSONObject().put("rid", ruleId).toString())
                    + SdkUtils.requestParams(context);
            HttpRequester requester = new HttpRequester(context);
            String response = requester.getRequest(RULES_URL, query, true);
            if (requester.getStatusCode() == HttpStatus.SC_OK) {
                return new JSONArray(response);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Writes the campaigns into the table; returns true when a row was added, changed or dropped.
     */
    private boolean store(ContextDatabase db, CacheTable table, JSONArray campaigns, boolean dropOthers) {
        boolean changed = false;
        List<UsageRecord> rows = db.getRecords(table, 0, "");
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.optJSONObject(i);
            String id = campaign != null ? campaign.optString("_id", "") : "";
            if (id.length() <= 0) {
                continue;
            }
            UsageRecord row = null;
            for (UsageRecord r : rows) {
                if (id.equals(r.getKey())) {
                    row = r;
                }
            }
            String data = campaign.toString();
            if (row == null) {
                row = new UsageRecord();
                row.setTableName(table.toString());
                row.setKey(id);
                row.setTag(campaign.optString("t", ""));
                row.setCreatedAt(System.currentTimeMillis() / 1000);
                row.setLastUpdated(System.currentTimeMillis() / 1000);
                row.setData(data);
                db.insertRecord(row);
                changed = true;
            } else {
                rows.remove(row);
                if (!data.equals(row.getData())) {
                    row.setData(data);
                    row.setTag(campaign.optString("t", ""));
                    row.setLastUpdated(System.currentTimeMillis() / 1000);
                    db.update(row);
                    changed = true;
                }
            }
        }
        if (dropOthers) {
            for (UsageRecord r : rows) {
                changed |= db.deleteRecord(r) > 0;
            }
        }
        return changed;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String ruleId = extra(intent, "RuleId");
        String ruleAction = extra(intent, "RuleAction");
        boolean changed = false;
        try {
            ContextDatabase db = ContextDatabase.getInstance(context);
            if (ruleAction.equalsIgnoreCase("deleted")) {
                for (CacheTable table : CAMPAIGN_TABLES) {
                    if (ruleId.length() > 0) {
                        for (UsageRecord r : db.getRecords(table, 0, ruleId)) {
                            changed |= db.deleteRecord(r) > 0;
                        }
                    }
                }
            } else {
                JSONArray campaigns = fetch(ruleId);
                if (campaigns != null) {
                    CacheTable table = CacheTable.EAppPushCmpTbl;
                    if (ruleAction.equalsIgnoreCase("atrisk")) {
                        table = CacheTable.EAppAtRiskCmpTbl;
                    } else if (ruleAction.equalsIgnoreCase("funnel")) {
                        table = CacheTable.EAppFunnelCmpTbl;
                    }
                    changed = store(db, table, campaigns,
                            table == CacheTable.EAppPushCmpTbl && ruleId.length() <= 0);
                }
            }
            int stored = 0;
            for (CacheTable table : CAMPAIGN_TABLES) {
                stored += db.getRecords(table, 0, "").size();
            }
            SharedPrefs.putBoolean("isRulesActive", stored > 0, context);
        } catch (Exception e) {
        }
        return changed || extra(intent, "Forced").equalsIgnoreCase("true");
    }

    /**
     * On the main thread: the push tick follows the stored campaigns, and the rules run (TIME)
     * when they changed or the gather was forced.
     */
    @Override
    protected void onPostExecute(Boolean runRules) {
        TimeTickReceiver.setupTimeTickReceiver(context, true);
        if (runRules) {
            try {
                Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type",
                        ProfileField.TIME.toString());
            } catch (Exception e) {
            }
        }
    }
}
