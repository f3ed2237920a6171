/*
 * One process-wide instance serves every caller. A start prunes the stored version map to modules
 * whose files are non-empty, then calls back. A version check runs on a pool thread, synchronized
 * on that instance so checks never overlap, replacing each newer module's file; versions and the
 * check time are saved only after the whole list is handled.
 */
package velverix.jni.connector;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.Iterator;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

import common.log.AppLogger;
import velverix.a.net.HttpRequester;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.SharedPrefs;

/**
 * The connector modules: files the server hands out, kept in the app's files under modules/, with
 * their versions in "connectorModuleVersions". The start loads what was downloaded before; the
 * sync asks the server for newer versions at most once a day, a #MODULEUPDATE push at once.
 */
public class ConnectorManager {

    private static final String HOST = "https://a.sdkhost.example";
    private static final String VERSIONS_URL = HOST + "/o/V1/modules/getVersions?";
    private static final long CHECK_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;

    private static ConnectorManager instance = null;
    private Context context;

    private ConnectorManager(Context context) {
        this.context = context;
    }

    public static ConnectorManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectorManager(context);
        }
        // Replaced on each call, so file paths and preferences use the most recent Context.
        instance.context = context;
        return instance;
    }

    /**
     * Loads the modules already downloaded, then tells the callback.
     */
    public static ConnectorManager getInstance(Context context, ConnectorCallback callback) {
        // Pruning and the callback both run on the calling thread before the instance is returned.
        ConnectorManager manager = getInstance(context);
        manager.loadModules();
        callback.encryptModuleLoaded();
        return manager;
    }

    private File moduleFile(String name) {
        File dir = new File(context.getFilesDir(), "modules");
        dir.mkdirs();
        return new File(dir, name);
    }

    private JSONObject storedVersions() {
        try {
            String stored = SharedPrefs.getString("connectorModuleVersions", context);
            // A key never written reads as "", giving an empty map; unparsable JSON also gives an
            // empty map.
            return stored.length() > 0 ? new JSONObject(stored) : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * A module whose file is gone loses its version, so the next check downloads it again.
     */
    private void loadModules() {
        JSONObject versions = storedVersions();
        Iterator<String> names = versions.keys();
        JSONObject loaded = new JSONObject();
        try {
            while (names.hasNext()) {
                String name = names.next();
                // length() is 0 for a missing or empty file, so either drops the module.
                if (moduleFile(name).length() > 0) {
                    loaded.put(name, versions.get(name));
                    AppLogger.log("Connector module loaded : " + name + " v" + versions.get(name));
                }
            }
        } catch (Exception e) {
        }
        // Written even after an exception, keeping only the modules checked before it.
        SharedPrefs.putString("connectorModuleVersions", loaded.toString(), context);
    }

    public void checkLibVersions() {
        long lastCheck = SharedPrefs.getLong("connectorLastCheckTime", context);
        // Example: last check at T; at T+23h, 23h is under 24h and the check is skipped; at T+25h
        // it runs. A never-written time reads -1 and always runs.
        if (lastCheck > 0 && System.currentTimeMillis() - lastCheck < CHECK_INTERVAL_MILLIS) {
            return;
        }
        forceLibVersionCheck();
    }

    public void forceLibVersionCheck() {
        // No throttle here; returns at once and the request runs on AsyncTask's shared pool.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                updateModules();
            }
        });
    }

    /**
     * Downloads each module the server lists with a version newer than the stored one: gzip'd
     * ones through zipRequest, others through fileRequest.
     */
    private synchronized void updateModules() {
        HttpRequester requester = new HttpRequester(context);
        String response = requester.getRequest(VERSIONS_URL, "args=" + SdkUtils.urlEncode("{}") + SdkUtils.requestParams(context), false);
        // Returns before the time stamp, so the next checkLibVersions call retries.
        if (requester.getStatusCode() != HttpStatus.SC_OK) {
            return;
        }
        try {
            JSONArray modules = new JSONArray(response);
            JSONObject versions = storedVersions();
            for (int i = 0; i < modules.length(); i++) {
                JSONObject module = modules.getJSONObject(i);
                String name = module.getString("name");
                int version = module.getInt("version");
                // A name not stored counts as version 0; stored 3 and listed 3 skips, listed 4
                // downloads.
                if (version <= versions.optInt(name, 0)) {
                    continue;
                }
                String url = module.getString("url");
                // A relative path gets HOST prefixed; both http and https URLs pass unchanged.
                if (!url.startsWith("http")) {
                    url = HOST + url;
                }
                File file = moduleFile(name);
                // The old file goes before the download; when it fails or leaves an empty file,
                // the stored version stays the old one, so a later check requests it again.
                file.delete();
                boolean done = module.optBoolean("zip") ? requester.zipRequest(url, file) : requester.fileRequest(url, file);
                if (done && file.length() > 0) {
                    versions.put(name, version);
                }
            }
            // An exception earlier in the loop skips both writes, so that run's downloads go
            // unrecorded and the next check tries again.
            SharedPrefs.putString("connectorModuleVersions", versions.toString(), context);
            SharedPrefs.putLong("connectorLastCheckTime", System.currentTimeMillis(), context);
        } catch (Exception e) {
        }
    }
}
