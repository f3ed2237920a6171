/*
 * Runs the SDK's periodic work each time this receiver gets a broadcast. It records the tick time
 * and handles restart state. It then checks native library versions and starts interest upload,
 * profile download, rule gathering, a time event dispatch, replay of cached API calls, a
 * competing-apps check on registered devices, metadata registration and a heartbeat. Each step has
 * its own try block, so a failing step does not stop the later ones. The replay runs on a
 * background task that sends stored initialize and report calls one by one and deletes each one
 * the server answers with result success.
 */
package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.context.interest.InterestUploader;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;
import velverix.a.net.HttpRequester;
import velverix.model.Types;
import velverix.jni.connector.ConnectorManager;
import velverix.ruleengine.gather.RuleGatherTask;

public class DataSyncReceiver extends BroadcastReceiver {

	
	/**
	 * Replays cached calls in the order the database returns them, stopping at the first non-200
	 * status or non-success result so that record and later ones wait for the next tick.
	 */
	private void sendCachedCalls(final Context ctx) {
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			Context context;

			@Override
			protected Void doInBackground(Object... params) {
				try {
					// onReceive passes the application context, so the background task holds a
					// context that outlives the broadcast.
					context = (Context) params[0];
					if (context == null || !SdkUtils.isNetworkConnected(context))
						return null;
					ContextDatabase db = ContextDatabase.getInstance(context);
					List<UsageRecord> uRecords = db.getRecords(ContextDatabase.CacheTable.ECachedApiCallsTbl, 0L, "");
					if (uRecords != null && uRecords.size() > 0) {
						for (UsageRecord u : uRecords) {
							if (u == null)
								continue;
							long urlType = u.getUrlType();
							long callType = u.getCallType();
							HttpRequester req = new HttpRequester(context);
							String response = "";
							// Only GET records with the initialize or report call type issue a
							// request; a record with empty data is deleted without one.
							if (urlType == Types.UrlTypes.UrlType.GET_UrlType.getCode()) {
								// Get Call
								if (callType == Types.ApiTypes.ApiType.FRST_INITIALIZE_API.getCode()) {
									//initialize API
									String postParams = u.getData();
									if (postParams != null && postParams.length() > 0) {
										String initUrl = "https://a.sdkhost.example/i/V1/initialize?";
										response = req.getRequest(initUrl, postParams, true);
									} else {
										//Not a valid call.. so delete it
										db.deleteRecord(u);
									}
								} else if (callType == Types.ApiTypes.ApiType.CMP_REPORTAPI.getCode()) {
									// Report API
									String postParams = u.getData();
									if (postParams != null && postParams.length() > 0) {
										String repUrl = "https://a.sdkhost.example/i/V1/campaigns/bulkResponse?";
										response = req.getRequest(repUrl, postParams, true);
									} else {
										//Not a valid call.. so delete it
										db.deleteRecord(u);
									}
								}
							}
							// Stopping here rather than continuing keeps the remaining records and
							// their order for a later replay.
							int statusCode = req.getStatusCode();
							if (statusCode != HttpStatus.SC_OK) {
								break;
							}
							try {
								// A body that does not parse is caught, the record is kept, and
								// the loop moves on to the next record.
								JSONObject responseObj = new JSONObject(response);
								String result = responseObj.getString("result");
								if (result != null && result.equalsIgnoreCase("success")) {
									//Good response
									db.deleteRecord(u);
								} else {
									break;
								}
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
				}
				return null;
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ctx);
		} else {
			task.execute(ctx);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Stored first, so the tick time is recorded even if every later step fails.
		SharedPrefs.putLong("appLastTickedTime", System.currentTimeMillis(), context);
		Api.handlePhoneRestartState(context);
        try {
            ConnectorManager manager = ConnectorManager.getInstance(context);
            manager.checkLibVersions();
        } catch (Exception e){}

        try {
            // gather interests...
            InterestUploader interestUploader = new InterestUploader(context);
            interestUploader.startUpload();
        } catch (Exception e){}

        try {
            ProfileSyncer ps = new ProfileSyncer(context);
            ps.scheduleDownloadIfDue();
        } catch (Exception ex){}

        try {
            // schedule rule processor to get called
            Intent i = new Intent();
            // The rule id and action are empty, and Forced is passed as the string false, not a
            // boolean.
            i.putExtra("RuleId", "");
            i.putExtra("RuleAction", "");
            i.putExtra("Forced", "false");
            RuleGatherTask ruleGatherTask = new RuleGatherTask(i, context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ruleGatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                ruleGatherTask.execute(new Void[0]);
            }
        } catch (Exception e){}



        try {
            String profileField = Types.ProfileFields.ProfileField.TIME.toString();
            Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type", profileField);
        } catch (Exception e){}
        try {
            // The application context is used because the receiver's own context is only meant for
            // the duration of onReceive.
            sendCachedCalls(context.getApplicationContext());
        } catch (Exception e){}

        // Fetch Competing apps API call
        try {
            boolean deviceReg = Api.isDeviceRegistered(context);
            if(deviceReg) {
                // Not forced here, so the three-hour window in CompetingAppsTask limits how often
                // this tick reaches the server.
                CompetingAppsTask competingAppsTask = new CompetingAppsTask(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    competingAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    competingAppsTask.execute(new Void[0]);
                }
            }
        } catch (Exception e){}
		
		try {
			Api.startAppMetaDataRegister(context);
		    Api.startDeviceMetaDataRegister(context);
		}catch (Exception e){}
		// Heart beat task..
		try {
				// The heartbeat also gets the application context, for the same reason as the
				// cached-call replay.
				HeartBeatTask heartBeatTask = new HeartBeatTask(context.getApplicationContext());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						heartBeatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						heartBeatTask.execute(new Void[0]);
					}
			}catch(Exception e) {}
		
	}

	
}
