/*
 * Holds one snapshot of device context: cached location fields, network state, stored custom
 * variables and JSON blobs for device, geo, profile and interest data. Values come in through the
 * setters and go out through the getters, with no other logic between them. The constructor sets
 * most strings to "" and the interest array to an empty array, so those getters return non-null
 * until a setter passes null. The JSON blobs and the variables map stay null until they are set. A
 * few getters normalize the raw strings: the confidence is parsed to a float and the type is
 * mapped to an enum.
 */
package velverix.activitysdk;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.model.Types.LocationTypes.LocationType;

public class ContextData {
 private String competingApps;
 private long date;
 private JSONObject deviceMetricsData;
 private String eventData;
 private JSONObject geoMetricsData;
 private Location homeLocation;
 private JSONArray interestData;
 private String locationConfidence;
 private String locationProvider;
 private long locationTime;
 private String locationType;
 private boolean networkRoaming;
 private String networkType;
 private Location officeLocation;
 private JSONObject profileData;
 private String pendingKey;
 private String pendingNote;
 private String pendingValue;
 /**
  * Stays null until setVariablesData runs, and then holds that method's own map of the entries.
  */
 private HashMap<String,Object> variablesData;

 /**
  * date, homeLocation and officeLocation are not set here, so they keep Java defaults: 0 for date
  * and null for both locations.
  */
 public ContextData()
  {
   this.pendingNote = "";
   this.interestData = new JSONArray();
   this.eventData = "";
   this.variablesData = null;
   this.deviceMetricsData = null;
   this.geoMetricsData = null;
   this.profileData = null;
   this.competingApps = "";
   this.locationProvider = "";
   this.pendingKey = "";
   this.pendingValue = "";
   this.locationType = "";
   this.locationTime = 0;
   this.locationConfidence = "";
   this.networkRoaming = false;
   this.networkType = "";
  }

 public String getCompetingApps()
  {
   return this.competingApps;
  }

 public long getDate()
  {
   return this.date;
  }

 public JSONObject getDeviceMetricsData()
  {
   return this.deviceMetricsData;
  }

 public String getEventData()
  {
   return this.eventData;
  }

 public JSONObject getGeoMetricsData()
  {
   return this.geoMetricsData;
  }

 public Location getHomeLocation()
  {
   return this.homeLocation;
  }

 /**
  * Any failure falls back to 0.0f, whether the string is null, empty or unparsable. For example,
  * "0.75" gives 0.75f and "high" gives 0.0f.
  */
 public float getLocationConfidence()
  {
   float loc=0.0f;
   if (this.locationConfidence!=null && this.locationConfidence.length()>0)
    {
     try
      {
       loc = Float.parseFloat (this.locationConfidence);
      }
     catch (Exception e)
     {
      //ignore
     }
    }
   return loc;
  }

 public String getLocationProvider()
  {
   // Maps a null provider to "" so callers can compare the result without a null check.
   return (this.locationProvider!=null && this.locationProvider.length()>0)? this.locationProvider:"";
  }

 public long getLocationTime()
  {
   return this.locationTime;
  }

 /**
  * Matching ignores case, so "Transit" gives TRANSPORT. An empty or unrecognized string gives
  * OTHER. A null field is also written back as "" as a side effect.
  */
 public LocationType getLocationType()
  {
   if (this.locationType==null)
    this.locationType = "";
   LocationType locationType = LocationType.OTHER;
   if (this.locationType.equalsIgnoreCase("home"))
    locationType = LocationType.HOME;
   else
    if (this.locationType.equalsIgnoreCase("office"))
     locationType = LocationType.OFFICE;
    else
     if (this.locationType.equalsIgnoreCase("other"))
      locationType = LocationType.OTHER;
     else
      if (this.locationType.equalsIgnoreCase("transit"))
       locationType = LocationType.TRANSPORT;
   return locationType;
  }

 /**
  * Returns the roaming flag set by setNetworkStatus, not whether a network is connected.
  */
 public boolean getNetworkStatus()
  {
   return this.networkRoaming;
  }

 public String getNetworkType()
  {
   return this.networkType;
  }

 public Location getOfficeLocation()
  {
   return this.officeLocation;
  }

 public JSONObject getProfileData()
  {
   return this.profileData;
  }

 public JSONArray getUserInterestData()
  {
   return this.interestData;
  }

 public HashMap<String,Object> getVariablesData()
  {
   return this.variablesData;
  }

 public void setCompetingApps(String competingApps)
  {
   this.competingApps = competingApps;
  }

 public void setDate(long date)
  {
   this.date = date;
  }

 public void setDeviceMetricsData(JSONObject deviceMetricsData)
  {
   this.deviceMetricsData = deviceMetricsData;
  }

 public void setEventData(String eventData)
  {
   this.eventData = eventData;
  }

 public void setGeoMetricsData(JSONObject geoMetricsData)
  {
   this.geoMetricsData = geoMetricsData;
  }

 public void setHomeLocation(Location homeLocation)
  {
   this.homeLocation = homeLocation;
  }

 public void setInterestData(JSONArray interestData)
  {
   this.interestData = interestData;
  }

 public void setLocationConfidence(String locationConfidence)
  {
   this.locationConfidence = locationConfidence;
  }

 public void setLocationProvider(String locationProvider)
  {
   this.locationProvider = locationProvider;
  }

 public void setLocationTime(long locationTime)
  {
   this.locationTime = locationTime;
  }

 public void setLocationType(String locationType)
  {
   this.locationType = locationType;
  }

 public void setNetworkStatus(boolean roamingNetwork)
  {
   this.networkRoaming = roamingNetwork;
  }

 public void setNetworkType(String networkType)
  {
   this.networkType = networkType;
  }

 public void setOfficeLocation(Location officeLocation)
  {
   this.officeLocation = officeLocation;
  }

 public void setProfileData(JSONObject profileData)
  {
   this.profileData = profileData;
  }

 /**
  * Copies each entry into a new HashMap, so later changes to the passed map do not show here,
  * although the value objects themselves are shared. A null argument throws NullPointerException
  * at entrySet().
  */
 public void setVariablesData(Map<String,?> variablesData)
  {
   this.variablesData = new HashMap<String,Object> ();
   for (Map.Entry<String,?> keyData : variablesData.entrySet())
    {
     this.variablesData.put(keyData.getKey(), keyData.getValue());
    }
  }
}
