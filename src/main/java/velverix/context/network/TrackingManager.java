package velverix.context.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import common.log.AppLogger;
import velverix.activitysdk.Api;
import velverix.context.rule.ContextDatabase;
import velverix.context.rule.ContextDatabase.CacheTable;
import velverix.context.rule.UsageRecord;
import velverix.context.utility.SdkUtils;
import velverix.model.Types.LocationTypes.LocationType;
import velverix.model.Types.ProfileFields.ProfileField;

/**
 * Decides where the device is, from the Wi-Fi network it is on against the profile's wifi hulls
 * (EWifiFrequentTbl) and from its last known location against the profile's location hulls
 * (ELocationFrequentTbl): home, office, transit (moving, in no hull) or other. The answer is the
 * one ELocationCachedTbl row ({"type","conf","provider"}); a change of type runs the rules with
 * LOCATION. It tracks from its creation on network changes and location updates, until stop().
 */
public class TrackingManager {

    /** Speed, in metres a second, from which a location in no hull counts as transit. */
    private static final float TRANSIT_SPEED = 5.0f;

    private final Context context;
    private boolean enabled = false;
    private boolean tracking = false;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            update();
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            update();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public TrackingManager(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(networkReceiver, filter);
        try {
            LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locations.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000L, 50f, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
        }
        tracking = true;
        update();
    }

    /** Logging only. */
    public void setEnabled(boolean yes) {
        enabled = yes;
    }

    public void stop() {
        if (!tracking) {
            return;
        }
        tracking = false;
        try {
            context.unregisterReceiver(networkReceiver);
        } catch (Exception e) {
        }
        try {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        } catch (Exception e) {
        }
    }

    private void update() {
        if (!tracking) {
            return;
        }
        try {
            JSONObject place = wifiPlace();
            if (place == null) {
                place = locationPlace();
            }
            if (place == null) {
                place = new JSONObject().put("type", LocationType.OTHER.toString()).put("conf", "0").put("provider", "none");
            }
            save(place);
        } catch (Exception e) {
            if (enabled) {
                AppLogger.log("TrackingManager update failed : " + e);
            }
        }
    }

    /** The wifi hull of the network the device is on, or null. */
    private JSONObject wifiPlace() throws Exception {
        NetworkInfo network = SdkUtils.getActiveNetworkInfo(context);
        if (network == null || !network.isConnected() || network.getType() != ConnectivityManager.TYPE_WIFI) {
            return null;
        }
        WifiInfo wifi = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        if (wifi == null) {
            return null;
        }
        String ssid = wifi.getSSID() != null ? wifi.getSSID().replace("\"", "") : "";
        String bssid = wifi.getBSSID() != null ? wifi.getBSSID() : "";
        for (UsageRecord record : rows(CacheTable.EWifiFrequentTbl)) {
            JSONObject hull = new JSONObject(record.getData());
            if (bssid.equalsIgnoreCase(hull.optString("bssid")) || ssid.equals(hull.optString("ssid"))) {
                return new JSONObject().put("type", hull.getString("type")).put("conf", hull.optString("conf", "1")).put("provider", "wifi");
            }
        }
        return null;
    }

    /** The location hull the last known location lies in, transit when moving in none, or null. */
    private JSONObject locationPlace() throws Exception {
        Location location = lastKnownLocation();
        if (location == null) {
            return null;
        }
        for (UsageRecord record : rows(CacheTable.ELocationFrequentTbl)) {
            JSONObject hull = new JSONObject(record.getData());
            if (inside(hull.getJSONArray("hull"), location.getLatitude(), location.getLongitude())) {
                return new JSONObject().put("type", hull.getString("type")).put("conf", hull.optString("conf", "1")).put("provider", location.getProvider());
            }
        }
        if (location.hasSpeed() && location.getSpeed() >= TRANSIT_SPEED) {
            return new JSONObject().put("type", LocationType.TRANSPORT.toString()).put("conf", "1").put("provider", location.getProvider());
        }
        return null;
    }

    private Location lastKnownLocation() {
        Location newest = null;
        try {
            LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locations.getProviders(false)) {
                Location location = locations.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (Exception e) {
        }
        return newest;
    }

    /** Ray casting over the hull's [latitude, longitude] corners. */
    private static boolean inside(JSONArray hull, double lat, double lng) throws Exception {
        boolean inside = false;
        for (int i = 0, j = hull.length() - 1; i < hull.length(); j = i++) {
            double latI = hull.getJSONArray(i).getDouble(0), lngI = hull.getJSONArray(i).getDouble(1);
            double latJ = hull.getJSONArray(j).getDouble(0), lngJ = hull.getJSONArray(j).getDouble(1);
            if ((lngI > lng) != (lngJ > lng) && lat < (latJ - latI) * (lng - lngI) / (lngJ - lngI) + latI) {
                inside = !inside;
            }
        }
        return inside;
    }

    private List<UsageRecord> rows(CacheTable table) {
        return ContextDatabase.getInstance(context).getRecords(table, 0L, "");
    }

    /** Replaces the cached place; a new type runs the rules with LOCATION. */
    private void save(JSONObject place) throws Exception {
        ContextDatabase db = ContextDatabase.getInstance(context);
        String previousType = "";
        for (UsageRecord record : rows(CacheTable.ELocationCachedTbl)) {
            previousType = new JSONObject(record.getData()).optString("type");
            db.deleteRecord(record);
        }
        UsageRecord record = new UsageRecord();
        record.setTableName(CacheTable.ELocationCachedTbl.toString());
        record.setCreatedAt(System.currentTimeMillis() / 1000);
        record.setData(place.toString());
        db.insertRecord(record);
        if (!previousType.equals(place.getString("type"))) {
            Api.getInstance().dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", ProfileField.LOCATION.toString());
        }
    }
}
