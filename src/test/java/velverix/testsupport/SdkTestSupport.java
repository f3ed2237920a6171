package velverix.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selnevan.commandomission2.HostLauncherActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import sdkserver.SdkServer;
import velverix.activitysdk.Api;
import velverix.context.utility.SharedPrefs;

/**
 * Shared test set-up. Robolectric gives every test a new application, so the SDK's static state
 * from the test before is dropped; the server replacement runs in-process and the setting points
 * the SDK at it; Robolectric plays the host, so it also runs the service the SDK asks to start.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void resetSdkState() {
        android.database.sqlite.SQLiteOpenHelper db =
                (android.database.sqlite.SQLiteOpenHelper) getStatic("velverix.context.rule.ContextDatabase", "instance");
        if (db != null) {
            db.close();
        }
        setStatic("velverix.context.rule.ContextDatabase", "instance", null);
        setStatic("velverix.activitysdk.Api", "instance", null);
        setStatic("velverix.activitysdk.Api", "appContext", null);
        setStatic("velverix.activitysdk.Api", "deviceIdVal", "");
        setStatic("velverix.activitysdk.Api", "androidIdVal", "");
        setStatic("velverix.activitysdk.Api", "limitedTracking", false);
        setStatic("velverix.activitysdk.Api", "isLimitedTrackingFound", false);
        setStatic("velverix.jni.connector.ConnectorManager", "instance", null);
        setStatic("velverix.ruleengine.pushmanager.GcmRegistrationManager", "instance", null);
        setStatic("velverix.ruleengine.pushmanager.GcmRegistrationManager", "playServiceErrorShown", false);
        setStatic("velverix.analytics.handler.EventRecorder", "instance", null);
        setStatic("velverix.analytics.handler.EventSender", "isSending", false);
        setStatic("velverix.analytics.handler.SessionTracker", "initialized", false);
        setStatic("velverix.analytics.handler.SessionTracker", "sessionActive", false);
        setStatic("velverix.analytics.handler.SessionTracker", "sessionEvents", new org.json.JSONArray());
        setStatic("velverix.ruleengine.gather.CampaignRunner", "inProgress", false);
        setStatic("velverix.context.utility.UIEeventsHandler", "isCmpgVisible", false);
        setStatic("velverix.analytics.handler.SessionTracker", "lastPushTargetId", "");
        setStatic("velverix.context.counthandler.ProfileSyncer", "downloading", false);
        Timer retry = (Timer) getStatic("velverix.activitysdk.DeviceRegisterTask", "retryTimer");
        if (retry != null) {
            retry.cancel();
        }
        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        if (originalOut != null) {
            System.setOut(originalOut);
            originalOut = null;
        }
        contextChanges.clear();
    }

    private static java.io.PrintStream originalOut = null;

    /** The fields CampaignRunner was handed since recordContextChanges, from the line it prints. */
    public static final java.util.List<String> contextChanges =
            Collections.synchronizedList(new java.util.ArrayList<String>());

    public static void recordContextChanges() {
        originalOut = System.out;
        final String prefix = "CampaignSdk : handleContextChangeEvent : ";
        System.setOut(new java.io.PrintStream(originalOut, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith(prefix)) {
                    contextChanges.add(line.substring(prefix.length()));
                }
                super.println(line);
            }
        });
    }

    /** Waits until no rule pass runs, so the next context change is not dropped. */
    public static void awaitRulesIdle() throws Exception {
        await("rules idle", SdkTestSupport::rulesIdle);
    }

    public static Object getStatic(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(className + "." + fieldName, e);
        }
    }

    public static void setStatic(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(className + "." + fieldName, e);
        }
    }

    /** Starts the server replacement with its own data file and points the SDK at it. */
    public static SdkServer startServer() throws Exception {
        return startServer(SdkServer.defaultData());
    }

    public static SdkServer startServer(JSONObject data) throws Exception {
        SdkServer server = new SdkServer(data).start();
        pointAt(server.baseUrl());
        return server;
    }

    /** The host app's setting that sends every SDK request to the given server. */
    public static void pointAt(String baseUrl) {
        Bundle metaData = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
        metaData.putString("com.velverix.analytics.server", baseUrl);
    }

    /** The host's launcher activity starts the SDK; the host then runs the service it asked for. */
    public static Api startSdk() {
        Robolectric.buildActivity(HostLauncherActivity.class).setup();
        return runStartedService();
    }

    /** Runs the Api service the SDK last asked to start, as the system would. */
    public static Api runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertTrue("the SDK asked for its service", intent != null
                && Api.class.getName().equals(intent.getComponent().getClassName()));
        Api api = Robolectric.buildService(Api.class, intent).create().startCommand(0, 1).get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = intent.getComponent();
        shadowOf((ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        return api;
    }

    /** Runs the activity the SDK asked to start once it has asked, as the system would. */
    public static <T extends android.app.Activity> ActivityController<T> runStartedActivity(Class<T> activity) throws Exception {
        await("the SDK asked for " + activity.getSimpleName(), () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Lets background tasks and the main looper run until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Installs a launchable app of the given package, as the host device would have it. */
    public static void installApp(String packageName) throws Exception {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Ends a test that ran the SDK: the host stops it, the SDK's background work still running
     * (tasks in the pool, one-second timers) ends, then the server stops. Robolectric hands the
     * next test's package settings to a context of this test, so work left running would reach the
     * next test's server.
     */
    public static void finish(SdkServer server) throws Exception {
        try {
            Api.stopContext(app());
        } catch (RuntimeException e) {
            // a service the system never ran can't stop itself
        }
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        await("background work done", () -> pool.getActiveCount() == 0);
        Thread.sleep(1100);
        await("background work done", () -> pool.getActiveCount() == 0);
        server.stop();
    }

    /**
     * Starts the SDK against the server and waits for its registration and modules, then for the
     * start's one-off work: the first profile download and the rules gathered and run.
     */
    public static Api startRegistered(SdkServer server) throws Exception {
        startSdk();
        await("registration and modules", () -> Api.isDeviceRegistered(app())
                && Api.getInstance().getContextHandler() != null);
        await("the start's profile and rules", () -> SharedPrefs.getLong("appLastDataDownloadTime", app()) > 0
                && !(Boolean) getStatic("velverix.context.counthandler.ProfileSyncer", "downloading")
                && server.requests().contains("/o/V1/campaigns/getAllRules") && rulesIdle());
        return Api.getInstance();
    }

    /** No pass of the rules (CampaignRunner) in progress. */
    public static boolean rulesIdle() {
        return !(Boolean) getStatic("velverix.ruleengine.gather.CampaignRunner", "inProgress");
    }

    /** The alarm set for the given receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm scheduledAlarm(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
