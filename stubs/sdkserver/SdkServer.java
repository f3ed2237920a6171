// Replacement for the SDK's servers (the hosts under *.example can't be reached): a small working
// server on the JDK's HttpServer, loopback only, any free port. It answers the GET calls the SDK
// makes at the paths it names, keeps what each device sent, and builds its answers from that and
// from its data file (server-data.json: apps, campaigns, competing apps, profile data, modules).
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {

    /** What the server holds for one device. */
    public static class Device {
        public final String deviceId;
        public boolean registered = false;
        public int registrations = 0;
        public String androidId = "";
        public JSONObject registration = new JSONObject();
        public final JSONObject metadata = new JSONObject();
        public final List<JSONObject> metadataUpdates = new ArrayList<JSONObject>();
        public final JSONObject appMetadata = new JSONObject();
        public JSONObject user = new JSONObject();
        public final List<JSONObject> events = new ArrayList<JSONObject>();
        public final List<Map<String, String>> eventRequests = new ArrayList<Map<String, String>>();
        public final List<JSONObject> responses = new ArrayList<JSONObject>();
        public JSONArray installedApps = new JSONArray();
        public int appUploads = 0;
        public long lastUpdated = 0;

        Device(String deviceId) {
            this.deviceId = deviceId;
        }

        /** The keys of the events the device sent, in order. */
        public List<String> eventKeys() {
            List<String> keys = new ArrayList<String>();
            for (JSONObject event : events) {
                keys.add(event.optString("key"));
            }
            return keys;
        }
    }

    private final JSONObject data;
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final List<String> requests = new ArrayList<String>();
    private volatile HttpServer server;

    public SdkServer(JSONObject data) {
        this.data = data;
    }

    /** The server's own data file. */
    public static JSONObject defaultData() {
        try (InputStream in = SdkServer.class.getResourceAsStream("server-data.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("server-data.json", e);
        }
    }

    public JSONObject data() {
        return data;
    }

    public synchronized SdkServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Not synchronized: the exchanges it waits for may need the lock. */
    public void stop() {
        HttpServer running = server;
        if (running != null) {
            running.stop(0);
        }
    }

    /** The base URL the SDK's setting names, for example http://127.0.0.1:40123. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized Device device(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<Device>(devices.values());
    }

    /** Paths of the requests received so far, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "application/json";
        int status = 200;
        try {
            synchronized (this) {
                requests.add(path);
            }
            if (path.startsWith("/media/")) {
                body = image(path.substring("/media/".length()));
                type = path.endsWith(".gif") ? "image/gif" : "image/png";
            } else if (path.equals("/o/V1/modules/download")) {
                body = moduleFile(query);
                type = "application/octet-stream";
            } else {
                body = answer(path, query).getBytes(StandardCharsets.UTF_8);
            }
        } catch (NotFound e) {
            status = 404;
            body = "{\"result\":\"Failure\",\"reason\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = ("{\"result\":\"Failure\",\"reason\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class NotFound extends Exception {
    }

    private synchronized String answer(String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/i/V1/initialize":
                return initialize(q);
            case "/i/V1/updateDeviceMetaData":
                return deviceMetadata(q);
            case "/i/V1/updateAppMetaData":
                return appMetadata(q);
            case "/i/V1/updateUserInfo":
                return userInfo(q);
            case "/i/V1/updateInstalledApps":
                return installedApps(q);
            case "/i/V1/events":
                return events(q);
            case "/i/V1/campaigns/bulkResponse":
                return bulkResponse(q);
            case "/o/V1/apps/getCompetingApps":
                return app(q) == null ? failure("unknown app") : data.getJSONArray("competingApps").toString();
            case "/o/profile":
                return profile(q);
            case "/o/V1/campaigns/getAllRules":
                return rules(q);
            case "/o/V1/modules/getVersions":
                return app(q) == null ? failure("unknown app") : moduleVersions().toString();
            default:
                throw new NotFound();
        }
    }

    private static String success() {
        return "{\"result\":\"Success\"}";
    }

    private static String failure(String reason) {
        return "{\"result\":\"Failure\",\"reason\":" + JSONObject.quote(reason) + "}";
    }

    /** The app the request's keys name, or null when they name none. */
    private JSONObject app(Map<String, String> q) throws JSONException {
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("app_key").equals(q.get("app_key"))
                    && app.getString("app_id").equals(q.get("app_id"))
                    && app.getString("api_key").equals(q.get("api_key"))) {
                return app;
            }
        }
        return null;
    }

    private Device deviceOf(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            device = new Device(deviceId);
            devices.put(deviceId, device);
        }
        device.lastUpdated = System.currentTimeMillis();
        return device;
    }

    /** The args JSON of a well-formed device request from a known app, else null. */
    private JSONObject deviceArgs(Map<String, String> q) throws JSONException {
        if (app(q) == null || empty(q.get("device_id")) || q.get("args") == null) {
            return null;
        }
        try {
            return new JSONObject(q.get("args"));
        } catch (JSONException e) {
            return null;
        }
    }

    private String initialize(Map<String, String> q) throws JSONException {
        JSONObject args = deviceArgs(q);
        if (args == null) {
            return failure("malformed registration");
        }
        Device device = deviceOf(q.get("device_id"));
        device.registered = true;
        device.registrations++;
        device.androidId = q.getOrDefault("android_id", "");
        device.registration = args;
        merge(device.metadata, args);
        return success();
    }

    private String deviceMetadata(Map<String, String> q) throws JSONException {
        JSONObject args = deviceArgs(q);
        if (args == null) {
            return failure("malformed metadata");
        }
        Device device = deviceOf(q.get("device_id"));
        device.metadataUpdates.add(args);
        merge(device.metadata, args);
        return success();
    }

    private String appMetadata(Map<String, String> q) throws JSONException {
        JSONObject args = deviceArgs(q);
        if (args == null) {
            return failure("malformed app metadata");
        }
        merge(deviceOf(q.get("device_id")).appMetadata, args);
        return success();
    }

    private String userInfo(Map<String, String> q) throws JSONException {
        JSONObject args = deviceArgs(q);
        if (args == null) {
            return failure("malformed user info");
        }
        Device device = deviceOf(q.get("device_id"));
        JSONObject user = new JSONObject(device.user.toString());
        merge(user, args);
        device.user = user;
        return success();
    }

    private String installedApps(Map<String, String> q) throws JSONException {
        JSONObject args = deviceArgs(q);
        if (args == null || args.optJSONArray("apps") == null) {
            return failure("malformed app list");
        }
        Device device = deviceOf(q.get("device_id"));
        device.installedApps = args.getJSONArray("apps");
        device.appUploads++;
        return success();
    }

    private String events(Map<String, String> q) throws JSONException {
        if (app(q) == null || empty(q.get("device_id")) || q.get("events") == null) {
            return failure("malformed events");
        }
        JSONArray events;
        try {
            events = new JSONArray(q.get("events"));
        } catch (JSONException e) {
            return failure("malformed events");
        }
        Device device = deviceOf(q.get("device_id"));
        device.eventRequests.add(q);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null) {
                if (q.containsKey("duration")) {
                    event.put("duration", Integer.parseInt(q.get("duration")));
                }
                device.events.add(event);
            }
        }
        return success();
    }

    private String bulkResponse(Map<String, String> q) throws JSONException {
        JSONObject args = deviceArgs(q);
        if (args == null || args.optJSONArray("cmpids") == null || !args.has("type")) {
            return failure("malformed response");
        }
        deviceOf(q.get("device_id")).responses.add(args);
        return success();
    }

    /** The profile array: this device's entry, from what it sent and the data file. */
    private String profile(Map<String, String> q) throws JSONException {
        JSONObject app = app(q);
        if (app == null || q.get("args") == null) {
            return failure("malformed profile request");
        }
        String deviceId = new JSONObject(q.get("args")).optString("device_id");
        Device device = devices.get(deviceId);
        if (device == null || !device.registered) {
            return "[]";
        }
        JSONObject profiles = data.getJSONObject("profiles");
        JSONObject base = profiles.has(deviceId) ? profiles.getJSONObject(deviceId) : profiles.getJSONObject("*");
        JSONObject profile = new JSONObject(base.toString());
        profile.put("did", deviceId);
        profile.put("gender", device.user.optString("g", ""));
        profile.put("Interests", interests(device));
        String locale = device.metadata.optString("l", "");
        String country = locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "";
        JSONObject geo = data.getJSONObject("geo").optJSONObject(country);
        if (geo != null) {
            profile.put("geo", geo);
        }
        profile.put("pushInterval", app.optInt("pushInterval", 0));
        profile.put("refname", device.metadata.optString("_ref", ""));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        profile.put("lastupdated", new JSONObject().put("date", format.format(new Date(device.lastUpdated))));
        return new JSONArray().put(profile).toString();
    }

    /** The categories of the apps the device sent, through the data file's category table. */
    private JSONArray interests(Device device) throws JSONException {
        JSONObject categories = data.getJSONObject("interestCategories");
        JSONArray interests = new JSONArray();
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < device.installedApps.length(); i++) {
            String category = categories.optString(device.installedApps.optString(i), "");
            if (!category.isEmpty() && !seen.contains(category)) {
                seen.add(category);
                interests.put(category);
            }
        }
        return interests;
    }

    /** The app's campaigns, or the one args.rid names. */
    private String rules(Map<String, String> q) throws JSONException {
        if (app(q) == null) {
            return failure("unknown app");
        }
        String ruleId = "";
        if (q.get("args") != null) {
            ruleId = new JSONObject(q.get("args")).optString("rid", "");
        }
        JSONArray campaigns = data.getJSONArray("campaigns");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (ruleId.isEmpty() || ruleId.equals(campaign.optString("_id"))) {
                answer.put(campaign);
            }
        }
        return answer.toString();
    }

    private JSONArray moduleVersions() throws JSONException {
        JSONArray modules = data.getJSONArray("modules");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.getJSONObject(i);
            answer.put(new JSONObject()
                    .put("name", module.getString("name"))
                    .put("version", module.getInt("version"))
                    .put("zip", module.getBoolean("zip"))
                    .put("url", "/o/V1/modules/download?name=" + module.getString("name")));
        }
        return answer;
    }

    /** A module's content, gzip-compressed when the data file says zip. */
    private byte[] moduleFile(Map<String, String> q) throws Exception {
        JSONArray modules = data.getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.getJSONObject(i);
            if (module.getString("name").equals(q.get("name"))) {
                byte[] content = module.getString("content").getBytes(StandardCharsets.UTF_8);
                if (!module.getBoolean("zip")) {
                    return content;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                    gzip.write(content);
                }
                return bytes.toByteArray();
            }
        }
        throw new NotFound();
    }

    /** A small solid image, its colour taken from its name; PNG, or GIF for a .gif name. */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(name.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, name.endsWith(".gif") ? "gif" : "png", bytes);
        return bytes.toByteArray();
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (from.isNull(key)) {
                into.remove(key);
            } else {
                into.put(key, from.get(key));
            }
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
