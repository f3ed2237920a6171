/*
 * Runs the SDK as a sticky Android service that keeps one static instance, caches device
 * identifiers and drives a set of feature modules. startContext saves the configuration to shared
 * preferences and starts the service. onStartCommand records the instance, applies the stored
 * debug flag to the static helpers and loads the connector modules, whose callback calls
 * registerDevice; that either runs a registration task or goes straight to initModules. The static
 * fields appContext and instance and the status flags are shared by every method, and the module
 * getters read through instance. stopContext clears the run flag and stops the modules, while
 * onDestroy stops them only when isIdle reports all three preference flags false.
 */
package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

import common.log.AppLogger;
import velverix.a.net.HttpRequester;
import velverix.analytics.handler.AnalyticsPayload;
import velverix.analytics.handler.FeedbackReceiver;
import velverix.analytics.handler.SessionTracker;
import velverix.context.counthandler.CountHandlerManager;
import velverix.context.voting.VotingManager;
import velverix.context.network.TrackingManager;
import velverix.context.rule.ContextDatabase;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;
import velverix.jni.connector.ConnectorCallback;
import velverix.jni.connector.ConnectorManager;
import velverix.ruleengine.gather.CampaignRunner;
import velverix.ruleengine.pushmanager.GcmRegistrationManager;

public class Api extends Service {
	
	private static String tag = "Api";

	/**
	 * Overwritten by applyDebugState with the stored debug flag, so its initial value only lasts
	 * until the modules are initialised.
	 */
	public static boolean DEBUG = false;
	/**
	 * Set by onCreate, onStartCommand, startContext and stopContext; initModules and isIdle read
	 * preferences and build modules through it.
	 */
	private static Context appContext = null;
	private static Api instance = null;
	/**
	 * Set false by onStartCommand and by getInstance when an instance already exists; set true by
	 * every stop path.
	 */
	public static boolean isApiServiceStopped = true;
	/**
	 * Both identifier caches treat null or empty as not yet loaded and are then filled from
	 * preferences or the platform.
	 */
	public static String deviceIdVal = "";
	public static String androidIdVal = "";
	/**
	 * Written only by the background task in getIsLimitedTracking and returned by later calls to
	 * it.
	 */
	private static boolean limitedTracking = false;
	public static boolean isPlayServiceWorking = true;
	/**
	 * Becomes true once a limited-tracking lookup finishes, whether or not the lookup threw.
	 */
	public static boolean isLimitedTrackingFound = false;
	
	
	//Modules
	private VotingManager votingManager = null;
	/**
	 * The six modules are null until initModules creates them and are read through instance by the
	 * getters.
	 */
	private GcmRegistrationManager pushManager = null;
	private CampaignRunner ruleManager = null;
	private CountHandlerManager countHandler = null;
	private SessionTracker analyticsHandler = null;
	private TrackingManager contextHandler = null;
	
	
	/**
	 * Writes the config under the same preference keys that getSdkConfigInfo reads, so
	 * handlePhoneRestartState can rebuild the config after a reboot.
	 */
	private static void saveSdkConfig(SdkConfig cfg, Context context){
		
		if(DEBUG){
		}
		
		SharedPrefs.putBoolean("analyticsallowedstate", cfg.getAnalyticsTrackingStateAllowed(), context);
		SharedPrefs.putBoolean("ruleallowedstate", cfg.getRuleEngineEventAllowedState(), context); 
		SharedPrefs.putBoolean("debugallowedstate", cfg.getDebuggingStateAllowed(), context); 
				
		SharedPrefs.putString("gcmsenderid", cfg.getGcmSenderId(),  context);
		
		
	}
	
	/**
	 * Pushes one flag into the enabled or running state of all six modules and of the static
	 * helpers. If a module is still null, the exception ends the remaining calls and is swallowed,
	 * so this has to run after every module exists.
	 */
	private void applyDebugState(boolean debuggingStateAllowed) {
		DEBUG = debuggingStateAllowed;
		try{
		votingManager.setEnabled(debuggingStateAllowed);
		pushManager.setGcmRegistrationEnabled(debuggingStateAllowed);
		ruleManager.setRunning(debuggingStateAllowed);
		countHandler.setEnabled(debuggingStateAllowed);
		analyticsHandler.setEnabled(debuggingStateAllowed);
		contextHandler.setEnabled(debuggingStateAllowed);
		HttpRequester.setDebug(debuggingStateAllowed);
		SdkUtils.setEnabled(debuggingStateAllowed);
		ContextDatabase.setDebug(debuggingStateAllowed);
		}catch(Exception ex){}
	}

	/**
	 * Looks in three places in order: the in-memory cache, the "sdkAndroidId" preference, then
	 * Settings.Secure.ANDROID_ID. A non-empty platform value is persisted so later processes skip
	 * the lookup. If every source fails, the returned value can be empty or null.
	 */
	public static String getAndroidId(final Context cm){
		if(androidIdVal == null || androidIdVal.length() <= 0){
			String val = SharedPrefs.getString("sdkAndroidId", cm);
			if(val != null && val.length() > 0){
				androidIdVal = val;
			}else{
				if(androidIdVal == null || androidIdVal.length() <= 0){
					try{
						androidIdVal = Settings.Secure.getString(cm.getContentResolver(), Settings.Secure.ANDROID_ID);
					}catch(Exception ex){}	
				}
				if(androidIdVal != null && androidIdVal.length() > 0){
					SharedPrefs.putString("sdkAndroidId", androidIdVal,  cm);
				}
			}
		}
		return androidIdVal;
	}
	
	
	/**
	 * Uses the same cache-then-preference order as getAndroidId, but the platform lookup runs in a
	 * background task. The call that starts the task returns whatever deviceIdVal holds at that
	 * moment, which is empty on a first run. Later calls get the value from the field or from the
	 * "sdkDeviceId" preference once the task has stored it.
	 */
	public static String getDeviceId(final Context cm){
		if(deviceIdVal == null || deviceIdVal.length() <= 0){
			String val = SharedPrefs.getString("sdkDeviceId", cm);
			if(val != null && val.length() > 0){
				deviceIdVal = val;
			}else{
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
		                    // The advertising ID comes from Google Play services; any failure here
		                    // marks the service as not working and leaves the fallback below to
		                    // fill the ID.
		                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(cm);
		                    deviceIdVal = adInfo.getId();
		                    isPlayServiceWorking = true;
		 
		                } catch (IOException e) {
		                	isPlayServiceWorking = false;
		                } catch (GooglePlayServicesNotAvailableException e) {
		                	isPlayServiceWorking = false;
		                } catch (GooglePlayServicesRepairableException e) {
		                	isPlayServiceWorking = false;
		                } catch (IllegalStateException e) {
		                	isPlayServiceWorking = false;
		                } catch(Exception ex){
		                	isPlayServiceWorking = false;
		                }
						
						// Falls back to ANDROID_ID when the advertising ID is missing or empty.
						if(deviceIdVal == null || deviceIdVal.length() <= 0){
							try{
								deviceIdVal = Settings.Secure.getString(cm.getContentResolver(), Settings.Secure.ANDROID_ID);
							}catch(Exception ex){}	
						}
						
						if(deviceIdVal != null && deviceIdVal.length() > 0){
							SharedPrefs.putString("sdkDeviceId", deviceIdVal,  cm);
						}
						return null;
					}
				};
				
				// From Honeycomb onward, plain execute() queues tasks serially on one background
				// thread; the thread pool lets this lookup run alongside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        }else{
		            task.execute();
		        }	
			}
		}
		return deviceIdVal;
	}
	
	/**
	 * With no current instance, constructs one, runs onStartCommand on it directly, and then marks
	 * the service as stopped. With an existing instance it marks the service as running instead.
	 */
	public static Api getInstance(){
		if(instance == null){
			instance = new Api();
			instance.onStartCommand(null, 0, 0);
			isApiServiceStopped = true;
		}else{
			isApiServiceStopped = false;
		}
		return instance;
	}
	
	
	/**
	 * Starts a new lookup but returns the value left by an earlier finished lookup, so the first
	 * call returns false. Callers can check isLimitedTrackingFound to know a result has arrived.
	 */
	public static boolean getIsLimitedTracking(final Context context) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(context);
					limitedTracking = adInfo.isLimitAdTrackingEnabled();
				} catch (IOException e) {
				} catch (GooglePlayServicesNotAvailableException e) {
				} catch (GooglePlayServicesRepairableException e) {
				} catch (IllegalStateException e) {
				} catch (Exception e) {}
				// Set even when the lookup threw; in that case limitedTracking keeps its previous
				// value.
				isLimitedTrackingFound= true;
				return null;
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

		return limitedTracking;
	}
	
	
	public static SdkConfig getSdkConfigInfo(Context context){
		
		SdkConfig cfg = new SdkConfig();
		
		cfg.setAnalyticsTrackingAllowedState(SharedPrefs.getBoolean("analyticsallowedstate", context));
		cfg.setRuleEngineEventStateAllowed(SharedPrefs.getBoolean("ruleallowedstate", context));
		cfg.setDebuggingStateAllowed(SharedPrefs.getBoolean("debugallowedstate", context));
		
		cfg.setGcmSenderId(SharedPrefs.getString("gcmsenderid",  context));
				
		return cfg;
		
	}
	
	/**
	 * Restarts the SDK only if startContext left isDevRunActive true (stopContext clears it) and
	 * the service is not already running. It reuses the stored config, which startContext writes
	 * back unchanged.
	 */
	public static void handlePhoneRestartState(Context context){
		boolean isDevRunActiveState = SharedPrefs.getBoolean("isDevRunActive", context);
		if(!isDevRunActiveState){return;}
		
		if(!isServiceRunning(Api.class.getName(), context)){
			SdkConfig cfg = getSdkConfigInfo(context);
			startContext(context, cfg);
		}		
	}
	
	public static boolean isDeviceRegistered(Context context){
		// The meta-data uploads and registerDevice all check this flag.
		return SharedPrefs.getBoolean("deviceFirstRegister", context);
	}
	
	/**
	 * Requires both the class name and this app's package to match, so a same-named service in
	 * another app does not count. Any exception, such as a missing ActivityManager, yields false.
	 */
	public static boolean isServiceRunning(String serviceClassName, Context context){
		try{
		final String apppkgname = context.getApplicationContext().getPackageName();
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if(serviceClassName.equals(runningServiceInfo.service.getClassName())){
				if(apppkgname.equals(runningServiceInfo.service.getPackageName())){
					return true;
				}
			}
		}
		}catch(Exception ex){}
		return false;
	}
	
	private void stopIfIdle(){
		if(instance != null){
			isApiServiceStopped = true;
			// The service's modules are stopped only when no feature still needs it; otherwise
			// they keep running after destruction.
			boolean isIdle = instance.isIdle();
			if(isIdle){
				stopModules();
			}
		}
	}
	
	/**
	 * Each module is stopped in its own try, so a null or failing module does not skip the rest.
	 * Push and rule managers are reset rather than stopped.
	 */
	private void stopModules(){
		try{
			Api.getInstance().getAnalyticsHandler().stop();
		}catch(Exception ex){}
		
		try{
			Api.getInstance().getVotingManager().stop();
		}catch(Exception ex){}
		
		try{
			Api.getInstance().getContextHandler().stop();
		}catch(Exception ex){}
		
		try{
			Api.getInstance().getPushManager().reset();
		}catch(Exception ex){}
		
		try{
			Api.getInstance().getCountHandler().stop();
		}catch(Exception ex){}
		
		try{
			Api.getInstance().getRuleManager().reset();
		}catch(Exception ex){}
		
		// Clearing instance makes the next getInstance or onStartCommand build a fresh object with
		// no modules. The flag is set here because the getInstance calls above set it false.
		stopSelf(); instance = null; isApiServiceStopped = true;
	}
	
	/**
	 * Writes each custom variable only when it is empty, so an existing referrer or installer
	 * value is kept. For example, a sideloaded app with no installer package gets "_installer" set
	 * to "self".
	 */
	public static void setDefaultInstallRef (Context cm){
		try{
			String oldRefVal = (String)ContextSdk.getCustomVariable("_ref", cm);
			if(oldRefVal == null || oldRefVal.length() <= 0){
				ContextSdk.setCustomVariable("_ref", "self", cm);
			}
		}catch(Exception ex){}
		try{
			String oldRefVal = (String)ContextSdk.getCustomVariable("_installer",cm);
			if(oldRefVal == null || oldRefVal.length() <= 0){
				String ref = cm.getPackageManager().getInstallerPackageName(cm.getPackageName());
				if(ref != null && ref.length() > 0){
					ContextSdk.setCustomVariable("_installer", ref, cm);
				}else{
					ContextSdk.setCustomVariable("_installer", "self", cm);
				}
			}
		}catch(Exception ex){}
	}
	
	/**
	 * Only for registered devices, a background task builds {pkg, _tz} and compares it with the
	 * last snapshot the server accepted. Only the difference is uploaded, and the full snapshot is
	 * stored only after a "Success" reply.
	 */
	public static void startAppMetaDataRegister(Context context){
		boolean isDeviceRegistered = isDeviceRegistered(context);
		if(isDeviceRegistered){
			AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
				@Override
				protected Void doInBackground(Object... contextsent) {
					Context context = (Context)contextsent[0];
					JSONObject newMapObj = new JSONObject();
					JSONObject outPutJobObj = new JSONObject();
					
					boolean doSaveAnalytics = true;
					try{
				
						outPutJobObj.put("pkg", context.getPackageName());
						// Offset in seconds including daylight saving, e.g. UTC+5:30 gives
						// 19800000 ms / 1000 = 19800.
						int tz = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000;
						outPutJobObj.put("_tz", tz);

					}catch(Exception ex){

					}
					
					String prevMapStr = SharedPrefs.getString("lastAppMetaDataSaved", context);
					
					// Cases: no stored snapshot or an empty one sends everything; an unparsable
					// one skips the upload; an empty diff skips it as nothing changed.
					if(prevMapStr != null && prevMapStr.length() > 0){
						try{
							JSONObject prevMapObj = new JSONObject(prevMapStr);
							if(prevMapObj != null && prevMapObj.length() > 0){
								doSaveAnalytics = true;
								newMapObj = SdkUtils.diffJsonObjects(prevMapObj, outPutJobObj);
								if(newMapObj != null && newMapObj.length() > 0){
									doSaveAnalytics = true;
								}else{
									doSaveAnalytics = false;
								}
							}else{
								newMapObj = outPutJobObj;
							}
						}catch(Exception ex){
							doSaveAnalytics = false;
						}
					}else{
						newMapObj = outPutJobObj;
					}
					
					if(doSaveAnalytics){
						String appKey = "";
						String apiKey = "";
						String appId = "";
						try{
						    // Keys come from the manifest meta-data; a missing package leaves them
						    // empty, and an app with no meta-data bundle throws a
						    // NullPointerException that the outer catch absorbs.
						    ApplicationInfo appInfo = null;
						    try {
						        appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
						        Bundle metaData=appInfo.metaData;
						        appKey = metaData.getString("com.velverix.analytics.appkey");
						        apiKey = metaData.getString("com.velverix.analytics.apikey");
						        appId = metaData.getString("com.velverix.analytics.appid");
						    } catch (PackageManager.NameNotFoundException e) {
						    }
						}catch(NullPointerException e){
							
						}
						
						String arguments = "&app_key="+appKey;
						arguments = arguments + "&app_id="+appId;
						arguments = arguments + "&api_key="+apiKey;
						arguments = arguments +"&device_id="+Api.getDeviceId(context);
						arguments = arguments +"&android_id="+Api.getAndroidId(context);
						String childId = ContextSdk.getChildId(context);
						arguments = arguments +"&childAppId="+childId;
						arguments = arguments +"&sdk_version=SDK_v2.1.5";
						arguments = arguments +"&sdk_i_version=215";
						// The URL-encoded JSON diff goes first, so the query reads
						// "args=...&app_key=...&app_id=...".
						arguments = "args="+SdkUtils.urlEncode(newMapObj.toString()) + arguments;
						HttpRequester httpRequester = new HttpRequester(context);
						String serverResp = httpRequester.getRequest("https://a.sdkservice.example/i/V1/updateAppMetaData?", arguments, true);
						
						// A body of two characters or fewer, such as "{}", is treated as no
						// answer. Without an explicit "Success" nothing is stored, so the same
						// diff is sent again on the next call.
						if(httpRequester.getStatusCode() == HttpStatus.SC_OK && serverResp != null && serverResp.length() > 2){
							try{
							JSONObject resultObj = new JSONObject(serverResp);
							if(resultObj != null){
								String result = resultObj.getString("result");
								if(result != null && result.length() > 0 && result.equalsIgnoreCase("Success")){
									// The full snapshot is stored, not the diff, so the next
									// comparison is against the complete accepted state.
									SharedPrefs.putString("lastAppMetaDataSaved", outPutJobObj.toString(), context);
								}
							}
							}catch(Exception ex){
							}
						}
						
					}
					return null;
				}
			};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	            // The context is passed as the task parameter and read back as contextsent[0].
	            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
	        }else{
	            task.execute(context);
	        }	
		}
	
	}
	
	/**
	 * Saves the config before starting the service so that onStartCommand reads the new debug
	 * flag. Setting isDevRunActive keeps isIdle false and allows handlePhoneRestartState to
	 * restart the SDK.
	 */
	public static void startContext(Context context, SdkConfig cfg){
		
		appContext = context;
		if(cfg != null){
			saveSdkConfig(cfg, context);
		}
		
		FeedbackReceiver.scheduleFeedback(context);
		context.startService(new Intent(context, Api.class));
		
		setDefaultInstallRef(context);
		
		SharedPrefs.putBoolean("isDevRunActive", true, context);
		
	}
	
	/**
	 * Works like startAppMetaDataRegister, but the snapshot is the analytics payload and it uses
	 * its own preference key and endpoint.
	 */
	public static void startDeviceMetaDataRegister(Context context){
		boolean isDeviceRegistered = isDeviceRegistered(context);
		if(isDeviceRegistered){
			AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
				@Override
				protected Void doInBackground(Object... contextsent) {
					Context context = (Context)contextsent[0];
					JSONObject newMapObj = new JSONObject();
					JSONObject outPutJobObj = (JSONObject)AnalyticsPayload.buildPayload(context, false, false);
					
					boolean doSaveAnalytics = true;
					
					String prevMapStr = SharedPrefs.getString("lastDeviceMetaDataSaved", context);
					
					if(prevMapStr != null && prevMapStr.length() > 0){
						try{
							JSONObject prevMapObj = new JSONObject(prevMapStr);
							if(prevMapObj != null && prevMapObj.length() > 0){
								doSaveAnalytics = true;
								newMapObj = SdkUtils.diffJsonObjects(prevMapObj, outPutJobObj);
								if(newMapObj != null && newMapObj.length() > 0){
									doSaveAnalytics = true;
								}else{
									doSaveAnalytics = false;
								}
							}else{
								newMapObj = outPutJobObj;
							}
						}catch(Exception ex){
							doSaveAnalytics = false;
						}
					}else{
						newMapObj = outPutJobObj;
					}
					
					if(doSaveAnalytics){
						String appKey = "";
						String apiKey = "";
						String appId = "";
						try{
						    ApplicationInfo appInfo = null;
						    try {
						        appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
						        Bundle metaData=appInfo.metaData;
						        appKey = metaData.getString("com.velverix.analytics.appkey");
						        apiKey = metaData.getString("com.velverix.analytics.apikey");
						        appId = metaData.getString("com.velverix.analytics.appid");
						    } catch (PackageManager.NameNotFoundException e) {
						    }
						}catch(NullPointerException e){
							
						}
						
						String arguments = "&app_key="+appKey;
						arguments = arguments + "&app_id="+appId;
						arguments = arguments + "&api_key="+apiKey;
						arguments = arguments +"&device_id="+Api.getDeviceId(context);
						arguments = arguments +"&android_id="+Api.getAndroidId(context);
						String childId = ContextSdk.getChildId(context);
						arguments = arguments +"&childAppId="+childId;
						arguments = arguments +"&sdk_version=SDK_v2.1.5";
						arguments = arguments +"&sdk_i_version=215";
						arguments = "args="+SdkUtils.urlEncode(newMapObj.toString()) + arguments;
						HttpRequester httpRequester = new HttpRequester(context);
						String serverResp = httpRequester.getRequest("https://a.sdkservice.example/i/V1/updateDeviceMetaData?", arguments, true);
						
						if(httpRequester.getStatusCode() == HttpStatus.SC_OK && serverResp != null && serverResp.length() > 2){
							try{
							JSONObject resultObj = new JSONObject(serverResp);
							if(resultObj != null){
								String result = resultObj.getString("result");
								if(result != null && result.length() > 0 && result.equalsIgnoreCase("Success")){
									SharedPrefs.putString("lastDeviceMetaDataSaved", outPutJobObj.toString(), context);
								}
							}
							}catch(Exception ex){
							}
						}
						
					}
					return null;
				}
			};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
	        }else{
	            task.execute(context);
	        }	
		}
	
	}
	
	/**
	 * Clearing isDevRunActive stops reboot restarts. getInstance creates an instance first if none
	 * exists, so stopModules always has a target.
	 */
	public static void stopContext(Context context){
		isApiServiceStopped = true;
		appContext = context;
		if(appContext != null){
			
			SharedPrefs.putBoolean("isDevRunActive", false, appContext);
		
			getInstance().stopModules();
		}
	}
	
	
	/**
	 * Each module is created only while its field is null, so repeated registerDevice calls keep
	 * the existing modules. appContext must already be set.
	 */
	public void initModules(){

		if(votingManager == null){
			votingManager = new VotingManager(appContext);
		}
		
		if(pushManager == null){
			pushManager = GcmRegistrationManager.getInstance(appContext);
			// Push and count modules start disabled; applyDebugState at the end enables them
			// according to the debug flag.
			pushManager.setGcmRegistrationEnabled(false);
			pushManager.refresh(false);
			pushManager.start();
		}
		
		if(countHandler == null){
			countHandler =  new CountHandlerManager(appContext);
			// Called only to start the device ID lookup early; its return value is ignored.
			getDeviceId(appContext);
			countHandler.setEnabled(false);
			countHandler.start();
		}
		
		boolean isDebugStateAllowed = SharedPrefs.getBoolean("debugallowedstate", appContext);
		
		if(ruleManager == null){
			ruleManager = new CampaignRunner(appContext);
		}
		
		if(analyticsHandler == null){
			analyticsHandler = new SessionTracker(appContext);
			
			// The analytics preference decides between start and stop, while the debug flag alone
			// decides enabled.
			if(SharedPrefs.getBoolean("analyticsallowedstate", appContext)){
				analyticsHandler.setEnabled(isDebugStateAllowed);
				analyticsHandler.start();
				}else{
				analyticsHandler.setEnabled(isDebugStateAllowed);
				analyticsHandler.stop();
			}			
		}
		
		if(contextHandler == null){
			contextHandler =  new TrackingManager(appContext);
		}
		
		// Must come last because applyDebugState needs all six modules to be non-null.
		applyDebugState(isDebugStateAllowed);
	}
	
	
	/**
	 * Routes by case-insensitive action type and passes tagtype on. Unknown types do nothing, and
	 * exceptions such as a null action or uninitialised module are swallowed.
	 */
	public void dispatchEvent(String actionType, String actionValue, String tagtype){
		
		try{
			if(actionType.equalsIgnoreCase("votingmgr_start_voting")){
				getVotingManager().startVoting(tagtype);
			}else if(actionType.equalsIgnoreCase("votingmgr_already_voted")){
				getVotingManager().markAlreadyVoted(tagtype);
			}else if(actionType.equalsIgnoreCase("rulemgr_context_change_event")){
				getRuleManager().handleContextChangeEvent(tagtype);
			}
		}catch(Exception ex){}
		
		}
	
	/**
	 * registerDevice runs only from the callback, after the connector reports its module loaded.
	 */
	public void loadConnectorModules(){
		System.out.println("Nimbo load modules");
		ConnectorManager.getInstance(getApplicationContext(), new ConnectorCallback() {
			
			@Override
			public void encryptModuleLoaded() {
				System.out.println("Nimbo modules loaded");
				registerDevice();
			}
		});
	}
	
	/**
	 * On a first run it hands appContext and instance to DeviceRegisterTask; once registered it
	 * goes straight to initModules.
	 */
	public void registerDevice(){
		boolean isDeviceRegistered = SharedPrefs.getBoolean("deviceFirstRegister", appContext);
		if(!isDeviceRegistered ){
			System.out.println("Nimbo register device");
			DeviceRegisterTask task = new DeviceRegisterTask(appContext, instance);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    }else{
		        task.execute();
		    }
		}else{
			System.out.println("Nimbo device registered");
			initModules();
		}
	}
	
	
	
	/** Get the modules **/
	public VotingManager getVotingManager(){
		// All getters read the static instance rather than this object, and they throw if instance
		// is null; stopModules catches that.
		return instance.votingManager;
	}
	
	public GcmRegistrationManager getPushManager(){
		return instance.pushManager;
	}
	
	public CampaignRunner getRuleManager(){
		return instance.ruleManager;
	}
	
	public CountHandlerManager getCountHandler(){
		return instance.countHandler;
	}
	
	public SessionTracker getAnalyticsHandler(){
		return instance.analyticsHandler;
	}
	
	public TrackingManager getContextHandler(){
		return instance.contextHandler;
	}
	
	
	
	/**
	 * True only when all three preference flags are false; e.g. after stopContext with
	 * isRulesActive still true it returns false.
	 */
	public boolean isIdle(){
		boolean isDemoCacheFullState = SharedPrefs.getBoolean("isDemoCacheFull", appContext);
		boolean isRulesActiveState = SharedPrefs.getBoolean("isRulesActive", appContext);
		boolean isDevRunActiveState = SharedPrefs.getBoolean("isDevRunActive", appContext);
		if(!isDemoCacheFullState && !isRulesActiveState && !isDevRunActiveState){
			return true;
		}else{
			return false;
		}
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		try{
		appContext = getApplicationContext();
		instance = this;
		}catch(Exception ex){
		}
	}



	@Override
	public void onDestroy() {
		// Stops the modules only when isIdle finds no remaining work.
		stopIfIdle();
	}



	/**
	 * START_STICKY makes the system recreate the service after it is killed, calling this with a
	 * null intent, which the method does not use. The debug flag reaches only the static helpers
	 * here; the modules receive it in initModules.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			appContext = getApplicationContext();
			instance = this;
			
			AppLogger.log("Nimbo Service invoked : "+flags + " , " +startId);
			boolean isDebugStateAllowed = SharedPrefs.getBoolean("debugallowedstate", appContext);
			HttpRequester.setDebug(isDebugStateAllowed);
			SdkUtils.setEnabled(isDebugStateAllowed);
			ContextDatabase.setDebug(isDebugStateAllowed);
			isApiServiceStopped = false;
			loadConnectorModules();
			}catch(Exception ex){
			}
		
		return START_STICKY;
	}
}
