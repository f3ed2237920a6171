/*
 * Exposes the SDK's public API as one facade over app preferences, manifest meta-data, a context
 * cache database and the running analytics service. Custom variables all live in the
 * "AnalyticsCustomData" preferences file: writes go through storeCustomVariable, which triggers a
 * device metadata registration and dispatches an event. getCurrentContext reads that same file,
 * together with several cache tables, into a ContextData. User info and the device id are compared
 * with their last stored values and uploaded on AsyncTasks only when they change. Events go to the
 * live session tracker when one exists, otherwise straight to EventRecorder. Nearly every method
 * catches its exceptions and returns a default.
 */
package velverix.activitysdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.handler.AnalyticsPayload;
import velverix.analytics.handler.SessionTracker;
import velverix.analytics.handler.EventRecorder;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;
import velverix.ruleengine.pushmanager.GcmRegistrationManager;
import velverix.model.Types.ProfileFields.ProfileField;

public class ContextSdk
{
 /**
  * Used only by the instance getters; the static methods take their own Context.
  */
 Context context = null;

 public ContextSdk (Context context)
 {
  this.context = context;
 }

 /**
  * Decides between adding and updating, writes only String, Integer, Float, Long or Boolean
  * values, then always dispatches the variables event, even when nothing was written. If a key
  * already holds a value of a different class, a removal is queued on the same editor before the
  * new put.
  */
 private static void storeCustomVariable (String variableName,Object variableData,Context context)
  {
   boolean addKey = false;
   boolean updateKey = false;
   SharedPreferences sharedPrefs = context.getSharedPreferences ("AnalyticsCustomData", Context.MODE_PRIVATE);
   SharedPreferences.Editor editor = sharedPrefs.edit();
   // A present key sets updateKey in both branches below, so a write follows whenever the key is
   // found. Only an exception during the scan leaves both flags false and skips the write.
   if (!sharedPrefs.contains(variableName))
    {
     addKey = true;
    }
   else
    {
     try
      {
       Map<String,?> allPrefs = sharedPrefs.getAll();
       for (Map.Entry<String, ?> entry : allPrefs.entrySet())
        {
         if (entry.getKey().equals(variableName))
          {
           // Compares runtime class names. For example, a stored Integer 5 and a new Long 5L
           // differ, so the key is removed before being written again.
           if (variableData.getClass().getName().equals(entry.getValue().getClass().getName()))
            {
             //same type, overwrite value
             updateKey =  true;
            }
           else
            {
             //remove and add key
             editor.remove (variableName);
             updateKey =  true;
            }
           break;
          }
        }
      }
     catch (Exception e)
      {
       //ignore
      }
    }
   if (addKey || updateKey)
    {
     try
      {
       // A value of any other class falls through without a put, yet commit and the metadata
       // registration still run.
       Class<?> c = variableData.getClass();
       String className = c.getName();
       if (className.equals(String.class.getName()))
        editor.putString(variableName,(String)variableData);
       else
        if (className.equals(Integer.class.getName()))
         editor.putInt(variableName,(Integer)variableData);
        else
         if (className.equals(Float.class.getName()))
          editor.putFloat(variableName,(Float)variableData);
         else
          if (className.equals(Long.class.getName()))
           editor.putLong(variableName,(Long)variableData);
          else
           if (className.equals(Boolean.class.getName()))
            editor.putBoolean(variableName,(Boolean)variableData);
       // commit() is synchronous, so the value is persisted before registration starts, unlike the
       // apply() used in removeCustomVariable.
       editor.commit();
       //register user data
       Api.startDeviceMetaDataRegister(context);
      }
     catch (Exception exception)
      {
       //ignore
      }
    }
   //request newly added keys
   try
    {
     // Runs on every call, whether or not a value was stored. A NullPointerException here means
     // the Api instance is not available, and it is swallowed.
     Api.getInstance().dispatchEvent ("votingmgr_already_voted","votingmgr_voting_type",ProfileField.VARIABLES.toString());
    }
   catch (NullPointerException exception)
    {
     //ignore sdk is not running
    }
   catch (Exception exception)
    {
     //ignore exception
    }
  }

 /**
  * Acts only below API 14. On newer devices it does nothing, and it sends the same trackEvent call
  * with the activity class name as openSession.
  */
 public static void closeSession(Activity activity)
  {
   if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
     try
      {
       Api.getInstance().getAnalyticsHandler().trackEvent(activity.getClass().getName());
      }
     catch (Exception e)
     {
      //donothing
     }
    }
  }

 /**
  * Returns null if the intent, its data, the data string or the path is missing, or if the URI has
  * no query parameters. Otherwise it maps each parameter name to its first value, so a query of
  * a=1&b=2 gives {a=1, b=2}. Exceptions from opaque URIs are caught and also give null.
  */
 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
 public static HashMap<String,Object> gatherDeepLinkData (Intent i)
  {
   HashMap<String,Object> mapInfo = null;
   try
    {
     if ((i!=null) && i.getData()!=null && i.getData().toString().length()>0)
      {
       // Repeats the null checks from the outer condition and adds the path check.
       if (i!=null && i.getData()!=null && i.getData().getPath()!=null)
        {
         Set<String> parameters = i.getData().getQueryParameterNames();
         if (parameters!=null && parameters.size()>0)
          {
           mapInfo = new HashMap<String,Object>();
           for (String key:parameters)
            mapInfo.put (key, i.getData().getQueryParameter(key));
          }
        }
      }
    }
   catch (Exception e)
   {
    //ignore
   }
   return mapInfo;
  }

 public String getAndroidId ()
  {
   String androidId ="";
   try
    {
     androidId = Api.getAndroidId(context);
    }
   catch (Exception e)
   {
    //ignore
   }
   return androidId;
  }

 /**
  * Reads application meta-data from the manifest. A missing meta-data bundle throws
  * NullPointerException and leaves "". A missing key makes Bundle.getString return null, so the
  * result can be null.
  */
 public String getApiKey ()
  {
   String apiKey ="";
   try
    {
     apiKey = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.velverix.analytics.apikey");
    }
   catch (PackageManager.NameNotFoundException |  NullPointerException e)
   {

   }
   return apiKey;
  }

 /**
  * Same lookup as getApiKey with a different meta-data key, and the same "" or null results.
  */
 public String getAppId ()
  {
   String appIdVal="";
   try
    {
     appIdVal = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.velverix.analytics.appid");
    }
   catch (PackageManager.NameNotFoundException |  NullPointerException e)
   {
    //do nothing
   }
   return appIdVal;
  }

 /**
  * Same lookup as getApiKey with a different meta-data key, and the same "" or null results.
  */
 public String getAppKey ()
  {
   String appKey="";
   try
    {
     appKey = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.velverix.analytics.appkey");
    }
   catch (PackageManager.NameNotFoundException |  NullPointerException e)
   {
    //ignore
   }
   return appKey;
  }

 /**
  * A stored value that is not a String throws ClassCastException, which is caught, so the result
  * is "" for both a missing and a wrongly typed value.
  */
 public static String getAlias(Context context)
  {
   String alias = "";
   try
    {
     alias = (String)getCustomVariable("_alias",context);
     if (alias==null)
      alias = "";
    }
   catch (Exception e)
   {
    //ignore
   }
   return alias;
  }

 /**
  * Same handling as getAlias, reading the "_childId" custom variable.
  */
 public static String getChildId(Context context)
  {
   String childId = "";
   try
    {
     childId = (String)getCustomVariable("_childId",context);
     if (childId==null)
      childId = "";
    }
   catch (Exception e)
   {
    //ignore
   }
   return childId;
  }

 /**
  * Builds the snapshot step by step from the cache database, the preferences and system services.
  * An exception that escapes an inner try stops the remaining steps, but the partly filled object
  * is still returned rather than null.
  */
 public ContextData getCurrentContext ()
  {
   ContextData contextData = new ContextData();
   try
    {
     ContextDatabase database = ContextDatabase.getInstance(context);
     List<UsageRecord> values = database.getRecords (CacheTable.ELocationCachedTbl, 0L,"");
     // Every record overwrites the location fields, so the last record returned wins. A record
     // missing a key throws at that key, after the earlier setters for that record have already
     // run.
     for (UsageRecord record:values)
      {
       try
        {
         JSONObject jsonLocation = new JSONObject (record.getData());
         contextData.setLocationTime(record.getCreatedAt());
         contextData.setLocationType(jsonLocation.getString("type"));
         contextData.setLocationConfidence(jsonLocation.getString ("conf"));
         contextData.setLocationProvider(jsonLocation.getString ("provider"));
        }
       catch (Exception e)
       {
        //ignore
       }
      }
     // Only the first frequent-events record is used, because the loop below breaks after one
     // pass.
     values = database.getRecords (CacheTable.EEventsFrequentTbl,0L,"");
     if (values!=null && values.size()>0)
      {
       try
        {
         for (UsageRecord record:values)
          {
           contextData.setEventData(record.getData());
           break;
          }
        }
       catch (Exception e)
       {
        //ignore
       }
      }
     SharedPreferences sharedPrefs = context.getSharedPreferences ("AnalyticsCustomData", Context.MODE_PRIVATE);
     // Passes every entry in the file, including SDK-internal keys such as "_alias", "_ref" and
     // "notificationSmallIcon", since they are stored alongside user variables.
     contextData.setVariablesData (sharedPrefs.getAll());
     contextData.setDeviceMetricsData(AnalyticsPayload.getDeviceMetrics(context));
     values = database.getRecords (CacheTable.EGeoFrequentTbl, 0L,"");
     if (values!=null && values.size()>0)
      {
       try
        {
         JSONObject geoInfo = new JSONObject (values.get(0).getData());
         contextData.setGeoMetricsData(geoInfo);
        }
       catch (Exception e)
       {
        //ignore
       }
      }
     try
      {
       TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService (Context.TELEPHONY_SERVICE);
       // A null TelephonyManager throws here, which is caught, leaving roaming false.
       contextData.setNetworkStatus (telephonyManager.isNetworkRoaming());
      }
     catch (Exception e)
     {
      //ignore
     }
     try
      {
       // With no active network, the null network info throws NullPointerException, which is
       // caught, and networkType keeps "".
       contextData.setNetworkType (SdkUtils.getActiveNetworkInfo(context).getTypeName());
      }
     catch (Exception e)
     {
      //ignore
     }
     values = database.getRecords (CacheTable.EUserProfileTbl, 0L,"");
     if (values!=null && values.size()>0)
      {
       // Not wrapped in its own try, so malformed profile JSON jumps to the outer catch and skips
       // the competing-apps and interest steps.
       JSONObject profileInfo = new JSONObject(values.get(0).getData());
       contextData.setProfileData(profileInfo);
      }
     contextData.setCompetingApps (SharedPrefs.getString ("competingAppLastRecv",context));
     values = database.getRecords (CacheTable.EInterestFrequentTbl, 0L,"");
     if (values!=null)
      {
       JSONArray interestData = null;
       // Only the first interest record is parsed. A parse failure here also reaches the outer
       // catch.
       for (UsageRecord record:values)
        {
         interestData = new JSONArray (record.getData());
         contextData.setInterestData(interestData);
         break;
        }
      }
    }
   catch (Exception e)
   {
    //ignore any issue
   }
   return contextData;
  }

 /**
  * Returns null when the key is absent or any exception occurs. Only String, Integer, Float, Long
  * or Boolean values are returned; any other stored type yields null.
  */
 public static Object getCustomVariable (String variableName,Context context)
  {
   try
    {
     SharedPreferences sharedPrefs = context.getSharedPreferences ("AnalyticsCustomData", Context.MODE_PRIVATE);
     if (sharedPrefs.contains(variableName))
      {
       // Scans getAll() instead of calling a typed getter, so the caller does not need to know
       // which type was stored.
       Map<String,?> allPrefs = sharedPrefs.getAll();
       for (Map.Entry<String, ?> entry : allPrefs.entrySet())
        {
         if (entry.getKey().equals(variableName))
          {
           String className = entry.getValue().getClass().getName();
           if (className.equals(String.class.getName()))
            {
             return entry.getValue();
            }
           else
            if (className.equals(Integer.class.getName()))
             {
              return entry.getValue();
             }
            else
             if (className.equals(Float.class.getName()))
              {
               return entry.getValue();
              }
             else
              if (className.equals(Long.class.getName()))
               {
                return entry.getValue();
               }
              else
               if (className.equals(Boolean.class.getName()))
                {
                 return entry.getValue();
                }
          }
        }
      }
    }
   catch (Exception e)
   {
    //ignore exception
   }
   return null;
  }

 public String getDeviceId()
  {
   String deviceId ="";
   try
    {
     deviceId = Api.getDeviceId(context);
    }
   catch (Exception e)
   {
    //ignore
   }
   return deviceId;
  }

 /**
  * Unlike getAlias, there is no null check, so a missing variable returns null. A non-String value
  * is caught and returns "".
  */
 public static String getInstallReferrer(Context context)
  {
   String ref = "";
   try
    {
     ref = (String)getCustomVariable("_installAtt",context);
    }
   catch (Exception e)
   {
    //ignore
   }
   return ref;
  }

 /**
  * Same behavior as getInstallReferrer for the "_installer" variable: null when missing, "" when
  * the stored value is not a String.
  */
 public static String getInstaller (Context context)
  {
   String installer = "";
   try
    {
     installer = (String)getCustomVariable("_installer",context);
    }
   catch (Exception e)
   {
    //ignore
   }
   return installer;
  }

 /**
  * Same behavior as getInstallReferrer for the "_ref" variable: null when missing, "" when the
  * stored value is not a String.
  */
 public static String getReferrer(Context context)
  {
   String ref = "";
   try
    {
     ref = (String)getCustomVariable("_ref",context);
    }
   catch (Exception e)
   {
    //ignore
   }
   return ref;
  }

 public static int getSdkIntVersion()
  {
   return 215;
  }

 public static String getSdkVersion ()
  {
   return "SDK_v2.1.5";
  }

 /**
  * A stored value of 0 or more replaces the default of 30. A negative stored value or a read
  * failure keeps 30. setSessionTimeout clamps negative input to 0, so values written there are
  * never negative.
  */
 public static int getSessionTimeout (Context context)
  {
   int sessionTimeout = 30;
   try
    {
     int storedTimeout = SharedPrefs.getInt ("lastSessionTimeout", context);
     if (storedTimeout>=0)
      sessionTimeout = storedTimeout;
    }
   catch (Exception e)
   {
    //ignore exception
   }
   return sessionTimeout;
  }

 /**
  * Parses the JSON that setUser saves under "lastUserInfoDataSent", using the same short keys.
  * Missing fields get empty or zero defaults. Absent or malformed data returns a User with only
  * its constructor defaults.
  */
 public static User getUser (Context context)
  {
   User user = new User();
   try
    {
     String data = SharedPrefs.getString("lastUserInfoDataSent",context);
     if (data!=null && data.length()>0)
      {
       JSONObject jsonData = new JSONObject (data);
       user.setName(jsonData.optString("n", ""));
       user.setEmail(jsonData.optString ("e", ""));
       user.setPhone(jsonData.optString ("p",""));
       user.setGender(jsonData.optString ("g",""));
       user.setDob(jsonData.optLong ("d",0));
       user.setEmployed(jsonData.optBoolean ("em",false));
       user.setEmploymentType(jsonData.optString ("emt",""));
       user.setEducationType(jsonData.optString ("edt",""));
       user.setMarried(jsonData.optBoolean ("m",false));
       user.setAge(jsonData.optInt ("a",0));
      }
    }
   catch (Exception e)
   {
    //ignore
   }
   return user;
  }

 public static boolean isVelverixSensing(Context context)
  {
   boolean result = false;
   try
    {
     result = Api.isServiceRunning (Api.class.getName(),context);
    }
   catch (Exception e)
   {
    //ignore
   }
   return result;
  }

 public static void openPlayServiceUpdate (Context context)
  {
   // Resets the flag even when context is null. FLAG_ACTIVITY_NEW_TASK is required because the
   // context may not be an Activity.
   GcmRegistrationManager.playServiceErrorShown = false;
   if (context!=null)
    {
     try
      {
       Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=com.google.android.gms"));
       i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       context.startActivity(i);
      }
     catch (Exception e)
     {
      //ignore
     }
    }
  }

 public static void openSession(Activity activity)
  {
   if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
     try
      {
       Api.getInstance().getAnalyticsHandler().trackEvent(activity.getClass().getName());
      }
     catch (Exception e)
     {
      //donothing
     }
    }
  }

 /**
  * The metadata registration runs only when the key existed, but the variables event below is
  * dispatched on every call. apply() writes asynchronously, unlike the commit() in
  * storeCustomVariable.
  */
 public static void removeCustomVariable(String variableName, Context context)
  {
   try
    {
     SharedPreferences sharedPrefs = context.getSharedPreferences ("AnalyticsCustomData", Context.MODE_PRIVATE);
     if (sharedPrefs.contains(variableName))
      {
       SharedPreferences.Editor editor = sharedPrefs.edit();
       editor.remove(variableName);
       editor.apply();
       //register user data
       Api.startDeviceMetaDataRegister(context);
      }
    }
   catch (Exception e)
   {
    //ignore
   }
   try
    {
     Api.getInstance().dispatchEvent ("votingmgr_already_voted","votingmgr_voting_type",ProfileField.VARIABLES.toString());
    }
   catch (NullPointerException exception)
    {
     //ignore sdk is not running
    }
   catch (Exception exception)
    {
     //ignore exception
    }
  }

 /**
  * Delegates to the String overload, so the alias follows storeCustomVariable's add, update and
  * dispatch steps.
  */
 public static void setAlias(String alias,Context context)
  {
   try
    {
     setCustomVariable("_alias", alias, context);
    }
   catch (Exception e)
   {
    //ignore exception
   }
  }

 public static void setChildId(String child, Context context)
  {
   try
    {
     setCustomVariable("_childId", child, context);
    }
   catch (Exception e)
   {
    //ignore exception
   }
  }

 /**
  * These overloads restrict callers to the five types storeCustomVariable can write, and each one
  * swallows any exception it throws.
  */
 public static void setCustomVariable(String variableName,Boolean variableData,Context context)
  {
   try
    {
     storeCustomVariable (variableName, variableData,context);
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 public static void setCustomVariable(String variableName,Float variableData,Context context)
  {
   try
    {
     storeCustomVariable (variableName, variableData,context);
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 public static void setCustomVariable(String variableName,Integer variableData,Context context)
  {
   try
    {
     storeCustomVariable (variableName, variableData,context);
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 public static void setCustomVariable(String variableName,Long variableData,Context context)
  {
   try
    {
     storeCustomVariable (variableName, variableData,context);
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 public static void setCustomVariable(String variableName,String variableData,Context context)
  {
   try
    {
     storeCustomVariable (variableName, variableData,context);
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 /**
  * A null or empty id is ignored. A new id is sent only when it differs from the stored one,
  * ignoring case, so "ABC" after "abc" triggers nothing. The id is stored first, then registration
  * runs in the background.
  */
 public static void setDeviceId(Context context,String deviceIdVal)
  {
   if (deviceIdVal!=null && deviceIdVal.length()>0)
    {
     String lastSentDeviceId = SharedPrefs.getString ("sdkDeviceId", context);
     boolean forceSend = false;
     if (lastSentDeviceId!=null && lastSentDeviceId.length()>0)
      {
       if (!deviceIdVal.equalsIgnoreCase(lastSentDeviceId))
        {
         forceSend = true;
        }
      }
     else
      {
       forceSend = true;
      }
     if (forceSend)
      {
       //update
       Api.deviceIdVal = deviceIdVal;
       SharedPrefs.putString("sdkDeviceId",deviceIdVal,context);
       Api.setDefaultInstallRef(context);
       DeviceRegisterTask deviceRegisterTask = new DeviceRegisterTask(false,context);
       // From API 11, plain execute() runs tasks one at a time, so the thread pool lets
       // registration run alongside other AsyncTasks.
       if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB )
        {
         deviceRegisterTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
        }
       else
        {
         deviceRegisterTask.execute();
        }
      }
    }
  }

 public static void setInstallReferrer (String referrer,Context context)
  {
   try
    {
     setCustomVariable("_installAtt", referrer, context);
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 public static void setInstaller (String installer,Context context)
  {
   try
    {
     setCustomVariable("_installer", installer, context);
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 public static void setReferrer( String referrer, Context context)
  {
   try
    {
     setCustomVariable("_ref", referrer, context);
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 /**
  * A negative timeout is stored as 0, so -5 becomes 0. The method returns false only when the
  * write throws.
  */
 public static boolean setSessionTimeout (int timeOut,Context context)
  {
   boolean success = false;
   if (timeOut<0)
    timeOut = 0;
   try
    {
     SharedPrefs.putInt ("lastSessionTimeout", timeOut, context);
     success = true;
    }
   catch (Exception e)
   {
    //ignore exception
   }
   return success;
  }

 /**
  * Stored as an ordinary custom variable, so it also shows up in ContextData's variables and
  * triggers registration and dispatch.
  */
 public static void setSmallIcon(String resourceName,Context context)
  {
   try
    {
     setCustomVariable("notificationSmallIcon", resourceName, context);
    }
   catch (Exception e)
   {
    //ignore exception
   }
  }

 /**
  * Serializes the user under short keys that match getUser, then uploads only when no previous
  * value exists, the previous value is an empty object, or SdkUtils.diffJsonObjects reports a
  * difference. A null user throws at the first getter and is swallowed.
  */
 public static void setUser(User objUser,Context context)
  {
   try
    {
     boolean doUpload = false;
     JSONObject jsonData = new JSONObject();
     jsonData.put("n", objUser.getName());
     jsonData.put("e", objUser.getEmail());
     jsonData.put("p", objUser.getPhone());
     jsonData.put("g", objUser.getGender());
     jsonData.put("d", objUser.getDob());
     jsonData.put("em", objUser.isEmployed());
     jsonData.put("emt", objUser.getEmploymentType());
     jsonData.put("edt", objUser.getEducationType());
     jsonData.put ("m", objUser.isMarried());
     jsonData.put("a", objUser.getAge());
     JSONObject jsonUserData = new JSONObject();
     String lastSetValue = SharedPrefs.getString ("lastUserInfoDataSent", context);
     // Treats an empty stored string the same as a missing one, which forces an upload.
     if (lastSetValue==null || lastSetValue.length()<=0)
      {
       doUpload = true;
       jsonUserData = jsonData;
      }
     else
      {
       // If the previous value cannot be parsed, the exception is caught, doUpload stays false and
       // nothing is uploaded.
       try
        {
         JSONObject lastSetJsonObject = new JSONObject (lastSetValue);
         // The constructor never returns null, so only the length test matters here: a stored "{}"
         // forces an upload.
         if (lastSetJsonObject!=null && lastSetJsonObject.length()>0)
          {
           JSONObject changedData = SdkUtils.diffJsonObjects (lastSetJsonObject, jsonData);
           if (changedData!=null && changedData.length()>0)
            {
             doUpload = true;
             jsonUserData = jsonData;
            }
          }
         else
          {
           jsonUserData = jsonData;
           doUpload = true;
          }
        }
       catch (Exception e)
       {
        //ignore
       }
      }
     if (doUpload==true)
      {
       // When an upload happens, jsonUserData always refers to jsonData, so both task arguments
       // are the same object.
       UserInfoUpdateTask userInfoUpdateTask = new UserInfoUpdateTask(context,jsonUserData,jsonData);
       if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        {
         userInfoUpdateTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
        }
       else
        {
         userInfoUpdateTask.execute();
        }
      }
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 /**
  * Takes one of three paths. With a live tracker, the event goes to it. With a known device id,
  * the tracker is initialized and the event recorded on the caller's thread. Otherwise the same
  * work runs on a background AsyncTask. Any exception, including one from Api.getInstance(), drops
  * the event.
  */
 public static void tagEvent (String eventName,String type,int count)
  {
   try
    {
     Context serviceContext = null;
     SessionTracker sessionTracker = Api.getInstance().getAnalyticsHandler();
     if (sessionTracker!=null)
      sessionTracker.trackAppEvent (eventName, type, count);
     else
      {
       serviceContext = ContextApplication.appContext;
       String deviceId = Api.getDeviceId (serviceContext);
       if (deviceId!=null && deviceId.length()>0)
        {
         SessionTracker.initialize(serviceContext);
         EventRecorder.getInstance(serviceContext).recordAppEvent(eventName, type, count);
        }
       else
        {
         // The params array carries the context, name, type and boxed count in that order, and
         // doInBackground casts them back by position.
         AsyncTask<Object,Void,Void> bgThread = new AsyncTask<Object, Void, Void>()
          {
           @Override
           protected Void doInBackground (Object... params)
            {
             Context context = (Context)params[0];
             String eventName = (String)params[1];
             String type = (String)params[2];
             int count = (Integer)params[3];
             SessionTracker.initialize(context);
             EventRecorder.getInstance(context).recordAppEvent(eventName, type, count);
             return null;
            }
          };
         if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
          {
           bgThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,serviceContext,eventName,type,count);
          }
         else
          {
           bgThread.execute(serviceContext,eventName,type,count);
          }
        }
      }
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 /**
  * Same three paths as the count overload, but records a campaign event with the segmentation map
  * and fixed count 1 and sum 1.0.
  */
 public static void tagEvent (String eventName,String type,Map<String,String> segmentation)
  {
   try
    {
     Context serviceContext = null;
     SessionTracker sessionTracker = Api.getInstance().getAnalyticsHandler();
     if (sessionTracker!=null)
      sessionTracker.trackCampaignEvent (eventName, type, segmentation);
     else
      {
       serviceContext = ContextApplication.appContext;
       String deviceId = Api.getDeviceId (serviceContext);
       if (deviceId!=null && deviceId.length()>0)
        {
         SessionTracker.initialize(serviceContext);
         EventRecorder.getInstance(serviceContext).recordCampaignEvent(eventName, type, segmentation,1,1.0);
        }
       else
        {
         AsyncTask<Object,Void,Void> bgThread = new AsyncTask<Object, Void, Void>()
          {
           @Override
           protected Void doInBackground (Object... params)
            {
             Context context = (Context)params[0];
             String eventName = (String)params[1];
             String type = (String)params[2];
             // The cast is unchecked. It holds only because segmentation is passed fourth in the
             // execute call below.
             Map<String,String> segmentation = (Map<String,String>)params[3];
             SessionTracker.initialize(context);
             EventRecorder.getInstance(context).recordCampaignEvent(eventName, type, segmentation,1,1.0);
             return null;
            }
          };
         if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
          {
           bgThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,serviceContext,eventName,type,segmentation);
          }
         else
          {
           bgThread.execute(serviceContext,eventName,type,segmentation);
          }
        }
      }
    }
   catch (Exception e)
   {
    //ignore
   }
  }

 /**
  * Same three paths again, recording an event with segmentation but no type, with count 1 and sum
  * 1.0.
  */
 public static void tagEvent (String eventName, Map<String,String> segmentation)
  {
   try
    {
     Context serviceContext = null;
     SessionTracker sessionTracker = Api.getInstance().getAnalyticsHandler();
     if (sessionTracker!=null)
      sessionTracker.trackEventWithData (eventName, segmentation);
     else
      {
       serviceContext = ContextApplication.appContext;
       String deviceId = Api.getDeviceId (serviceContext);
       if (deviceId!=null && deviceId.length()>0)
        {
         SessionTracker.initialize(serviceContext);
         EventRecorder.getInstance(serviceContext).recordEventWithSegmentation(eventName, segmentation, 1, 1.0);
        }
       else
        {
         AsyncTask<Object,Void,Void> bgThread = new AsyncTask<Object, Void, Void>()
          {
           @Override
           protected Void doInBackground (Object... params)
            {
             Context context = (Context)params[0];
             String eventName = (String)params[1];
             Map<String,String> segmentation = (Map<String,String>)params[2];
             SessionTracker.initialize(context);
             EventRecorder.getInstance(context).recordEventWithSegmentation(eventName, segmentation, 1, 1.0);
             return null;
            }
          };
         if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
          {
           bgThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,serviceContext,eventName,segmentation);
          }
         else
          {
           bgThread.execute(serviceContext,eventName,segmentation);
          }
        }
      }
    }
   catch (Exception e)
   {
    //ignore
   }
  }

}
