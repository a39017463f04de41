/*
 * Stand-in for the cloud platform's HTTP API server (the service that runs and hands out cloud
 * phones). It is not the platform: it answers, on this machine, each API path the SDK calls
 * (the api_* strings under access_url_* + access_app_*, and the CPC paths of request/cpc/CpcApi)
 * with the JSON shape the SDK's parsing code reads, filled from the request, and keeps the small
 * state the flows need: started sessions, the devices of each userPhoneId (with their classify,
 * location, apps and root), batch tasks and swaps, the queue, shares, captured screenshots,
 * uploaded files and the FireShield strategies of a tenant. Ports it hands out point at this machine.
 */
package standin.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class PlatformServer {

    public static final int DEFAULT_PORT = 18080;
    private static final String HOST = "127.0.0.1";
    // Prefixes of the clientToken / rtsa variants of the same endpoint.
    private static final String[] VARIANTS = {"client/token/rtsa/", "client/token/", "rtsa/", "client/"};

    private final int requestedPort;
    private int streamPort;
    private HttpServer server;
    private ExecutorService executor;
    private final AtomicInteger seq = new AtomicInteger();

    // roomSession -> stream data of a started session
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    // taskId of an async start -> roomSession
    private final Map<String, String> tasks = new HashMap<>();
    // userPhoneId -> device record
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    // queueToken -> {userPhoneId, pkg} of each waiter, in queue order; the head goes in first
    private final Map<String, String[]> queue = new LinkedHashMap<>();
    // shareId -> share record
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    // category (client model) -> last codec it recorded
    private final Map<String, String> codecs = new HashMap<>();
    // path under /obs/ -> bytes put there (uploads, screenshots, backups)
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<JsonObject> uploadRecords = new ArrayList<>();
    // install results the SDK reported for its hot-fix patches
    private final List<JsonObject> sdkFixReports = new ArrayList<>();
    // the areas a device's location can be moved to (AreaInfo's fields)
    private final List<JsonObject> areas = new ArrayList<>(Arrays.asList(
            area(1101, "北京市", "北京市", "朝阳区", 116.44, 39.92),
            area(4403, "广东省", "深圳市", "南山区", 113.93, 22.53),
            area(4401, "广东省", "广州市", "天河区", 113.36, 23.12)));
    // taskId -> batch task over several devices
    private final Map<String, JsonObject> batchTasks = new LinkedHashMap<>();
    private final List<JsonObject> swaps = new ArrayList<>();
    // FireShield tenant -> the strategy keys it checks; speed-shield collect reports
    private final Map<String, List<String>> fireShieldStrategies = new HashMap<>();
    private final List<JsonObject> shieldReports = new ArrayList<>();

    public PlatformServer() {
        this(DEFAULT_PORT);
    }

    /**
     * @param port the port to bind on 127.0.0.1; 0 picks a free one
     */
    public PlatformServer(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /**
     * The host URL the SDK's access_url_* strings must name.
     */
    public String getBaseUrl() {
        return "http://" + HOST + ":" + getPort() + "/";
    }

    /**
     * The stream port handed out as "aport" (a device stand-in listens there); default port + 1.
     */
    public void setStreamPort(int streamPort) {
        this.streamPort = streamPort;
    }

    public synchronized List<JsonObject> getUploadRecords() {
        return new ArrayList<>(uploadRecords);
    }

    /**
     * Serves an SDK hot-fix patch: a zip holding its config (sdkModelName.json with the base
     * sdkVersionCode and the sdkFixVersion[Code] it brings). The update check names the newest one.
     */
    public synchronized void publishSdkFix(byte[] zip) {
        files.put("/obs/sdkfix/patch-" + seq.incrementAndGet() + ".zip", zip);
    }

    public synchronized List<JsonObject> getSdkFixReports() {
        return new ArrayList<>(sdkFixReports);
    }

    /**
     * Puts count others in the queue; a start that joins after them waits behind them. The queue
     * lets its head in each time a waiter asks for its place.
     */
    public synchronized void setQueueAhead(int count) {
        for (int i = 0; i < count; i++) {
            queue.put("waiter-" + seq.incrementAndGet(), new String[]{"", ""});
        }
    }

    /**
     * The strategy keys a FireShield tenant checks: the strategy init hands them out, and a
     * strategy check of one of them answers forbidden.
     */
    public synchronized void setFireShieldStrategies(String tenantId, String... keys) {
        fireShieldStrategies.put(tenantId, Arrays.asList(keys));
    }

    // ------------------------------------------------------------------ transport

    private static final class Req {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> headers = new HashMap<>();
        JsonObject json = new JsonObject();
        byte[] body;

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        // SQC sends "pkg", CPC the bundle's "pkgName"
        String pkg() {
            return get("pkg").isEmpty() ? get("pkgName") : get("pkg");
        }

        String userPhoneId() {
            String id = get("userPhoneId");
            if (id.isEmpty()) {
                id = get("uid");
            }
            if (id.isEmpty()) {
                id = headers.getOrDefault("phone_id", "");
            }
            return id;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Req req = new Req();
        try {
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                req.headers.put(h.getKey().toLowerCase(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
            }
            req.body = readAll(ex.getRequestBody());
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
            String text = new String(req.body, StandardCharsets.UTF_8).trim();
            boolean cpc = req.path.contains("/cpc/") || req.path.contains("/openapi/");
            if (text.startsWith("{")) {
                req.json = JsonParser.parseString(text).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : req.json.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        String v = e.getValue().getAsString();
                        // IRequestV2 url-encodes the values it puts in a JSON body; CPC does not
                        req.params.put(e.getKey(), cpc ? v : URLDecoder.decode(v, "UTF-8"));
                    } else if (!e.getValue().isJsonNull()) {
                        req.params.put(e.getKey(), e.getValue().toString());
                    }
                }
            } else if (!"PUT".equals(req.method)) {
                parseForm(text, req.params);
            }
            if (req.path.startsWith("/obs/")) {
                serveFile(ex, req);
                return;
            }
            JsonElement reply = null;
            String[] seg = req.path.replaceAll("^/+|/+$", "").split("/");
            for (int i = 0; i < seg.length && reply == null; i++) {
                String op = String.join("/", Arrays.copyOfRange(seg, i, seg.length));
                synchronized (this) {
                    reply = handle(op, req);
                    if (reply == null && i > 0) {
                        reply = handle(variant(op), req);
                    }
                }
            }
            if (reply == null) {
                send(ex, 404, fail(404, "no such api " + req.path).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, fail(500, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String variant(String op) {
        for (String prefix : VARIANTS) {
            if (op.startsWith(prefix)) {
                return op.substring(prefix.length());
            }
        }
        return op;
    }

    private synchronized void serveFile(HttpExchange ex, Req req) throws IOException {
        if ("PUT".equals(req.method) || "POST".equals(req.method)) {
            files.put(req.path, req.body);
            send(ex, 200, new byte[0]);
        } else if (files.containsKey(req.path)) {
            send(ex, 200, files.get(req.path));
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", body.length > 0 && body[0] == '{' ? "application/json;charset=UTF-8" : "application/octet-stream");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static JsonObject ok(Object data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", "1");
        root.addProperty("message", "success");
        if (data instanceof JsonElement) {
            root.add("data", (JsonElement) data);
        } else if (data instanceof Boolean) {
            root.addProperty("data", (Boolean) data);
        } else {
            root.addProperty("data", String.valueOf(data));
        }
        return root;
    }

    private static JsonObject fail(int code, String message) {
        JsonObject root = new JsonObject();
        root.addProperty("code", String.valueOf(code));
        root.addProperty("message", message);
        return root;
    }

    // ------------------------------------------------------------------ endpoints

    /**
     * @return the reply for op, or null when op names no endpoint
     */
    private JsonElement handle(String op, Req req) {
        switch (op) {
            // ---- init / config
            case "sdk/config/init":
            case "openapi/v1/moStartFlowConfig/getInit": {
                JsonObject data = new JsonObject();
                String tenant = req.get("tenantId");
                if (tenant.matches("\\d+")) {
                    data.addProperty("fkTenantId", Long.parseLong(tenant));
                }
                data.addProperty("channel", req.headers.getOrDefault("channel", ""));
                data.addProperty("imei", req.get("imei"));
                return ok(data);
            }
            case "query/config/info":
                return ok(new JsonArray());
            case "get/install/black/list":
            case "cpc/v1/installBlackList": {
                JsonObject data = new JsonObject();
                data.addProperty("appGroupCode", req.get("appGroupCode"));
                data.add("installBlacklist", new JsonArray());
                return ok(data);
            }
            case "get/alert/message": {
                JsonObject data = new JsonObject();
                data.addProperty("tenantId", req.get("tenantId"));
                return ok(data);
            }
            case "get/switch":
                return ok(false);

            // ---- token
            case "auth/token":
            case "get/token":
            case "openapi/v1/auth/tempToken": {
                String access = req.headers.getOrDefault("access_token", req.headers.getOrDefault("accesskey", req.get("accessToken")));
                if (access.isEmpty()) {
                    return fail(-401, "no access token");
                }
                JsonObject data = new JsonObject();
                data.addProperty("rtcAccessToken", "rtc-" + UUID.nameUUIDFromBytes(access.getBytes(StandardCharsets.UTF_8)));
                data.addProperty("rtcSecretKey", UUID.randomUUID().toString().replace("-", ""));
                return ok(data);
            }
            case "renewal/token":
            case "cpc/v1/clientToken/renewal":
                return req.headers.getOrDefault("access_token", "").isEmpty() && req.headers.getOrDefault("accesskey", "").isEmpty()
                        ? fail(-401, "no access token") : ok(true);

            // ---- queue
            case "queue/get":
            case "join/queue": {
                String token = queueTokenOf(req.userPhoneId());
                if ("queue/get".equals(op) && !queue.isEmpty() && !queue.keySet().iterator().next().equals(token)) {
                    queue.remove(queue.keySet().iterator().next());
                }
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    queue.put(token, new String[]{req.userPhoneId(), req.pkg()});
                }
                JsonObject data = new JsonObject();
                data.addProperty("queueIndex", new ArrayList<>(queue.keySet()).indexOf(token));
                data.addProperty("queueToken", token);
                data.addProperty("optimalType", "");
                return ok(data);
            }
            case "queue/token/check":
                return ok(queue.containsKey(req.get("queueToken")));
            case "queue/quit":
            case "queue/refuse":
                queue.values().removeIf(w -> w[0].equals(req.userPhoneId()));
                return ok(true);
            case "queue/list/get": {
                JsonObject root = ok(new JsonArray());
                JsonArray queued = new JsonArray();
                queue.values().forEach(w -> queued.add(w[1]));
                root.add("result", queued);
                return root;
            }

            // ---- launch
            case "start":
            case "cpc/v1/streaming/startFlow": {
                queue.values().removeIf(w -> w[0].equals(req.userPhoneId()));
                JsonObject session = startSession(req);
                if (session == null) {
                    return fail(10001, "device unavailable");
                }
                if ("true".equals(req.get("async"))) {
                    String taskId = "task-" + seq.incrementAndGet();
                    tasks.put(taskId, session.get("roomSession").getAsString());
                    JsonObject data = new JsonObject();
                    data.addProperty("taskId", taskId);
                    return ok(data);
                }
                return ok(op.startsWith("cpc/") ? flowData(session) : session);
            }
            case "device/get/asyn/autostream": {
                String room = tasks.remove(req.get("taskId"));
                return room == null ? fail(15003, "task not finished") : ok(sessions.get(room));
            }
            case "state/query":
            case "batchStorage":
                return sessions.containsKey(req.get("roomSession")) ? ok("true") : fail(10004, "no such session");
            case "open/streaming":
            case "cpc/v1/streaming/open": {
                JsonObject session = sessions.get(req.get("roomSession"));
                if (session == null) {
                    return fail(10004, "no such session");
                }
                session.addProperty("transportMode", req.get("transportMode"));
                session.addProperty("frameAspect", req.get("frameAspect"));
                JsonObject data = new JsonObject();
                data.addProperty("roomSession", req.get("roomSession"));
                return ok(data);
            }
            case "join": {
                JsonObject session = sessions.get(req.get("roomSession"));
                return session == null ? fail(10004, "no such session") : ok(viewerOf(session));
            }
            case "check/token/reconnect": {
                JsonObject data = new JsonObject();
                boolean live = false;
                for (JsonObject s : sessions.values()) {
                    live |= s.get("roomPlayerSession").getAsString().equals(req.get("token"));
                }
                JsonObject device = devices.get(req.userPhoneId());
                boolean frozen = device != null && "frozen".equals(device.get("status").getAsString());
                data.addProperty("result", live && !frozen);
                data.addProperty("type", frozen ? 2 : 1);
                if (frozen) {
                    data.addProperty("msg", "device frozen");
                }
                return ok(data);
            }
            case "device/check/support/dec/optimization": {
                JsonObject data = new JsonObject();
                data.addProperty("supported", false);
                data.addProperty("mediaType", codecs.getOrDefault(req.get("model"), ""));
                return ok(data);
            }
            case "record/codec":
            case "cpc/v1/streaming/recordCodec":
                codecs.put(req.get("category"), req.get("coding"));
                return ok(true);
            case "last/profile/codec": {
                JsonObject data = new JsonObject();
                data.addProperty("coding", codecs.getOrDefault(req.get("category"), ""));
                return ok(data);
            }
            case "get/profile": {
                JsonObject data = new JsonObject();
                data.addProperty("category", req.get("category"));
                return ok(data);
            }
            case "get/user/phone/ip":
            case "cpc/v1/phone/ip": {
                JsonObject device = device(req.userPhoneId());
                JsonObject data = new JsonObject();
                data.add("external", endpoint());
                // the CPC reply carries them flat (UserPhoneIpHelper)
                data.add("address", endpoint().get("address"));
                data.add("aport", endpoint().get("aport"));
                data.addProperty("deviceId", device.get("deviceId").getAsString());
                data.addProperty("supplierType", 0);
                return ok(data);
            }
            case "cpc/v1/phone/info": {
                JsonObject device = device(req.userPhoneId());
                String type = req.get("cloud_type");
                JsonObject data = new JsonObject();
                data.addProperty("deviceId", device.get("deviceId").getAsString());
                data.addProperty("instanceId", device.get("deviceId").getAsString());
                data.addProperty("bindStatus", 1);
                data.addProperty("supplierType", 0);
                data.addProperty("guajiModeStatus", 0);
                data.addProperty("startFlowBizType", "cloudapp".equals(type) ? 1 : "cloudgame".equals(type) ? 2 : 3);
                data.addProperty("startFlowPkg", req.pkg());
                data.addProperty("shareStatus", shareOf(req.userPhoneId()) != null ? 1 : 0);
                return ok(data);
            }

            // ---- devices
            case "device/list":
            case "get/available/devices":
            case "openapi/v1/device/list": {
                JsonArray list = new JsonArray();
                String user = req.get("userId");
                for (JsonObject d : devices.values()) {
                    if (user.isEmpty() || user.equals(d.get("userId").getAsString())) {
                        list.add(d);
                    }
                }
                JsonObject data = new JsonObject();
                data.addProperty("total", list.size());
                data.add("list", list);
                return ok(data);
            }
            case "device/distribute":
            case "openapi/v1/device/distribute":
            case "device/renewal": {
                JsonObject device = device(req.userPhoneId().isEmpty() ? "phone-" + seq.incrementAndGet() : req.userPhoneId());
                for (Map.Entry<String, String> e : req.params.entrySet()) {
                    if (!e.getKey().equals("sign") && !e.getKey().equals("t")) {
                        device.addProperty(e.getKey(), e.getValue());
                    }
                }
                device.addProperty("status", "running");
                return ok(device);
            }
            case "device/freeze":
            case "device/recycle":
            case "openapi/v1/device/recycle": {
                JsonObject device = devices.get(req.userPhoneId());
                if (device == null) {
                    return fail(10002, "no such device");
                }
                if (op.endsWith("freeze")) {
                    device.addProperty("status", "frozen");
                } else {
                    devices.remove(req.userPhoneId());
                    sessions.values().removeIf(s -> s.get("userPhoneId").getAsString().equals(req.userPhoneId()));
                }
                return ok(device);
            }
            case "reboot":
            case "restart":
            case "cpc/v1/phone/reboot": {
                JsonObject device = devices.get(req.userPhoneId());
                if (device == null) {
                    return fail(10002, "no such device");
                }
                device.addProperty("reboots", device.has("reboots") ? device.get("reboots").getAsInt() + 1 : 1);
                // a location change in progress takes effect with the restart
                JsonObject location = device.getAsJsonObject("location");
                if (location != null && location.get("status").getAsInt() == 1) {
                    location.addProperty("status", 2);
                }
                return ok(device);
            }
            case "root":
            case "cpc/v1/phone/root": {
                // RootSwitchCallback takes data true as done
                JsonObject device = deviceOf(req);
                if (device == null) {
                    return fail(10002, "no such device");
                }
                device.addProperty("root", req.get("status"));
                return ok(true);
            }
            case "device/set/afk/time":
                device(req.userPhoneId()).addProperty("hangUpTime", req.get("hangUpTime"));
                return ok(device(req.userPhoneId()));
            case "install/apk": {
                JsonObject data = new JsonObject();
                data.addProperty("taskId", req.get("taskId"));
                data.addProperty("userPhoneId", req.userPhoneId());
                return ok(data);
            }

            case "cpc/v1/cloudApp/apply": {
                // the app the device streams; PlayerLauncher takes code "1" as applied
                if (req.pkg().isEmpty()) {
                    return fail(10001, "no app to apply");
                }
                JsonObject device = device(req.userPhoneId());
                device.addProperty("pkg", req.pkg());
                JsonObject data = new JsonObject();
                data.add("userPhoneId", device.get("userPhoneId"));
                data.addProperty("pkgName", req.pkg());
                return ok(data);
            }
            // ---- device management: classify, location, apps, batch tasks, swaps
            case "cpc/v1/phone/classify/list":
            case "cpc/v1/phone/classify/switch": {
                JsonObject device = deviceOf(req);
                if (device == null) {
                    return fail(10002, "no such device");
                }
                if (op.endsWith("switch")) {
                    if (req.get("classify").isEmpty()) {
                        return fail(10007, "no classify to switch to");
                    }
                    device.addProperty("classify", req.get("classify"));
                }
                // PhoneClassifyCallback reads data.classify
                JsonObject data = new JsonObject();
                data.add("userPhoneId", device.get("userPhoneId"));
                data.addProperty("classify", device.has("classify") ? device.get("classify").getAsString() : "mobile");
                return ok(data);
            }
            case "cpc/v1/device/location/areas": {
                // AreaInfo.fromJson reads each entry; a country or province narrows the list
                JsonArray list = new JsonArray();
                for (JsonObject area : areas) {
                    if ((req.get("country").isEmpty() || req.get("country").equals(area.get("country").getAsString()))
                            && (req.get("province").isEmpty() || req.get("province").equals(area.get("province").getAsString()))) {
                        list.add(area);
                    }
                }
                return ok(list);
            }
            case "cpc/v1/device/location/status": {
                // ModifyAreaHelper reads data.status: 0 none, 1 changing (until the device restarts), 2 done
                JsonObject device = deviceOf(req);
                if (device == null) {
                    return fail(10002, "no such device");
                }
                JsonObject location = device.getAsJsonObject("location");
                JsonObject data = location == null ? new JsonObject() : location.deepCopy();
                if (location == null) {
                    data.addProperty("status", 0);
                }
                data.remove("previous");
                return ok(data);
            }
            case "cpc/v1/device/location/modify": {
                JsonObject device = deviceOf(req);
                JsonObject area = null;
                for (JsonObject a : areas) {
                    if (a.get("id").getAsString().equals(req.get("areaId"))) {
                        area = a;
                    }
                }
                if (device == null || area == null) {
                    return fail(device == null ? 10002 : 10008, device == null ? "no such device" : "no such area " + req.get("areaId"));
                }
                JsonObject location = area.deepCopy();
                location.addProperty("areaId", area.get("id").getAsLong());
                location.addProperty("status", 1);
                if (device.has("location")) {
                    location.add("previous", device.getAsJsonObject("location"));
                }
                device.add("location", location);
                return ok(true);
            }
            case "cpc/v1/device/location/cancel": {
                JsonObject device = deviceOf(req);
                JsonObject location = device == null ? null : device.getAsJsonObject("location");
                if (location == null || location.get("status").getAsInt() != 1) {
                    return fail(10009, "no location change to cancel");
                }
                device.remove("location");
                if (location.has("previous")) {
                    device.add("location", location.get("previous"));
                }
                return ok(true);
            }
            case "cpc/v1/device/batchTask/create": {
                String type = req.get("taskType");
                if (!Arrays.asList("install", "uninstall", "reboot").contains(type) || (!type.equals("reboot") && req.pkg().isEmpty())) {
                    return fail(10010, "unknown task " + type + " " + req.pkg());
                }
                JsonObject task = new JsonObject();
                task.addProperty("taskId", "batch-" + seq.incrementAndGet());
                task.addProperty("taskType", type);
                task.addProperty("pkgName", req.pkg());
                JsonArray done = new JsonArray();
                JsonArray failed = new JsonArray();
                for (String id : ids(req)) {
                    JsonObject device = devices.get(id);
                    (device == null ? failed : done).add(id);
                    if (device != null) {
                        applyTask(device, type, req.pkg());
                    }
                }
                task.add("successList", done);
                task.add("failList", failed);
                batchTasks.put(task.get("taskId").getAsString(), task);
                return ok(task);
            }
            case "cpc/v1/device/appIntersect": {
                // the apps installed on every given device
                List<String> common = null;
                for (String id : ids(req)) {
                    JsonObject device = devices.get(id);
                    if (device == null) {
                        return fail(10002, "no such device " + id);
                    }
                    List<String> apps = new ArrayList<>();
                    if (device.has("apps")) {
                        device.getAsJsonArray("apps").forEach(a -> apps.add(a.getAsString()));
                    }
                    if (common == null) {
                        common = apps;
                    } else {
                        common.retainAll(apps);
                    }
                }
                JsonArray list = new JsonArray();
                if (common != null) {
                    common.forEach(list::add);
                }
                JsonObject data = new JsonObject();
                data.addProperty("total", list.size());
                data.add("list", list);
                return ok(data);
            }
            case "cpc/v1/device/realDeviceId/refresh": {
                JsonArray list = new JsonArray();
                for (String id : ids(req)) {
                    if (devices.containsKey(id)) {
                        JsonObject pair = new JsonObject();
                        pair.addProperty("userPhoneId", id);
                        pair.add("deviceId", devices.get(id).get("deviceId"));
                        list.add(pair);
                    }
                }
                return ok(list);
            }
            case "cpc/v1/phone/swapMachine": {
                // the cloud phone moves to another machine: a new deviceId, its state kept
                JsonObject device = deviceOf(req);
                if (device == null) {
                    return fail(10002, "no such device");
                }
                JsonObject swap = new JsonObject();
                swap.add("userPhoneId", device.get("userPhoneId"));
                swap.add("fromDeviceId", device.get("deviceId"));
                device.addProperty("deviceId", "dev-" + seq.incrementAndGet());
                swap.add("deviceId", device.get("deviceId"));
                swaps.add(swap);
                return ok(swap);
            }
            case "openapi/v1/allInOne/info": {
                // all a user's devices with their whole state (classify, location, apps, root)
                JsonArray list = new JsonArray();
                for (JsonObject d : devices.values()) {
                    if (req.get("userId").isEmpty() || req.get("userId").equals(d.get("userId").getAsString())) {
                        list.add(d);
                    }
                }
                JsonObject data = new JsonObject();
                data.addProperty("userId", req.get("userId"));
                data.addProperty("total", list.size());
                data.addProperty("swaps", swaps.size());
                data.add("list", list);
                return ok(data);
            }

            // ---- FireShield and speed shield (tenant in the headers)
            case "fireShield/v1/strategy/init": {
                // SpeedShieldManager parses data as a JSON array of strategy keys
                JsonArray keys = new JsonArray();
                fireShieldStrategies.getOrDefault(req.headers.getOrDefault("tenantid", ""), new ArrayList<>()).forEach(keys::add);
                return ok(keys);
            }
            case "fireShield/v1/check/realDevice": {
                JsonObject data = new JsonObject();
                data.addProperty("result", fireShieldStrategies.getOrDefault(req.headers.getOrDefault("tenantid", ""), new ArrayList<>())
                        .contains(req.get("strategyData")));
                return ok(data);
            }
            case "fireShield/v1/collect/report": {
                JsonObject report = new JsonObject();
                report.addProperty("tenantId", req.headers.getOrDefault("tenantid", ""));
                report.addProperty("collectData", req.get("collectData"));
                shieldReports.add(report);
                return ok(true);
            }
            case "speedShield/v1/check": {
                // the box's fingerprint is its tenant and device id hashed as the player's native part does
                JsonObject data = new JsonObject();
                data.addProperty("result", !req.get("token").isEmpty() && req.get("token").equals(fingerprint(req.get("tenantId"), req.get("deviceId"))));
                return ok(data);
            }

            // ---- screenshots
            case "screenshot":
            case "cpc/v1/screenshot/notify":
                device(req.userPhoneId()).addProperty("screenshotCallbackUrl", req.get("url"));
                return ok(device(req.userPhoneId()));
            case "capture/screenshot":
            case "get/room/screenshot/url": {
                JsonObject session = sessionOf(req);
                JsonObject data = new JsonObject();
                if (session == null) {
                    data.addProperty("status", 0);
                    return ok(data);
                }
                String path = "/obs/shot/" + session.get("roomSession").getAsString() + ".png";
                files.put(path, png());
                data.addProperty("status", 50);
                data.addProperty("url", getBaseUrl() + path.substring(1));
                return ok(data);
            }

            // ---- uploads
            case "get/osb/tmp/url":
            case "get/log/upload/url":
            case "cpc/v1/log/uploadUrl": {
                String name = op.startsWith("get/osb") ? req.pkg() : req.userPhoneId() + "_logs.zip";
                JsonObject data = new JsonObject();
                data.addProperty("fileName", name);
                data.addProperty("url", getBaseUrl() + "obs/" + req.userPhoneId() + "/" + name);
                return ok(data);
            }
            case "report/obs/save/log/record":
            case "obs/upload":
            case "cpc/v1/log/record": {
                JsonObject record = new JsonObject();
                for (Map.Entry<String, String> e : req.params.entrySet()) {
                    record.addProperty(e.getKey(), e.getValue());
                }
                String url = req.get("url");
                boolean stored = url.startsWith(getBaseUrl()) && files.containsKey("/" + url.substring(getBaseUrl().length()));
                if (!url.isEmpty() && !stored) {
                    return fail(10005, "nothing uploaded to " + url);
                }
                uploadRecords.add(record);
                return ok(true);
            }
            case "download/backup/files": {
                String path = "/obs/backup/" + req.userPhoneId() + "/" + req.pkg() + ".zip";
                return files.containsKey(path) ? ok(getBaseUrl() + path.substring(1)) : fail(10006, "no backup of " + req.pkg());
            }

            // ---- share and control rights
            case "create/share": {
                JsonObject session = sessionOf(req);
                if (session == null) {
                    return fail(10004, "no session to share");
                }
                JsonObject share = new JsonObject();
                share.addProperty("shareId", "share-" + seq.incrementAndGet());
                share.addProperty("userPhoneId", req.userPhoneId());
                share.addProperty("roomSession", session.get("roomSession").getAsString());
                shares.put(share.get("shareId").getAsString(), share);
                return ok(share);
            }
            case "finish/share": {
                JsonObject share = shares.remove(req.get("shareId"));
                if (share == null) {
                    share = shareOf(req.userPhoneId());
                    if (share != null) {
                        shares.remove(share.get("shareId").getAsString());
                    }
                }
                return ok(share != null);
            }
            case "get/sharing/list":
            case "get/devices/sharing/list":
            case "get/sharing/devices":
            case "get/sheared/devices": {
                JsonArray list = new JsonArray();
                shares.values().forEach(list::add);
                return ok(list);
            }
            case "share/devices/check/reconnect":
                return ok(shareOf(req.userPhoneId()) != null);
            case "sheared/device/openstream": {
                JsonObject session = sessionOf(req);
                return session == null ? fail(10004, "device not shared") : ok(viewerOf(session));
            }
            case "room/right/grant":
            case "room/right/refresh": {
                JsonObject session = sessionOf(req);
                if (session == null) {
                    return fail(10004, "no such room");
                }
                if (req.json.has("rights")) {
                    session.add("rights", req.json.get("rights"));
                }
                JsonObject data = new JsonObject();
                data.add("rights", session.has("rights") ? session.get("rights") : new JsonArray());
                return ok(data);
            }
            case "grant/ctrl":
            case "acquire/ctr":
            case "ctrl/audit":
            case "countermand/ctrl":
            case "kick/user":
            case "kick/all/users": {
                JsonObject session = sessionOf(req);
                if (session != null) {
                    session.addProperty("lastControl", op + " " + req.get("rights") + " " + req.get("visitorUid"));
                }
                return ok(session != null);
            }
            // ---- sdk hot fix
            case "openapi/v1/sdk/fixVersion/latest":
                return ok(latestSdkFix(req));
            case "openapi/v1/sdk/fixVersion/report":
                sdkFixReports.add(req.json);
                return ok(true);
            default:
                return null;
        }
    }

    // The newest published patch for the caller's base version; with none newer, the caller's own
    // fix version (nothing to update).
    private JsonObject latestSdkFix(Req req) {
        JsonObject data = new JsonObject();
        for (String key : new String[]{"channel", "sdkVersion", "sdkVersionCode"}) {
            data.addProperty(key, req.get(key));
        }
        data.addProperty("newSdkFixVersion", req.get("sdkFixVersion"));
        data.addProperty("newSdkFixVersionCode", Long.parseLong(req.get("sdkFixVersionCode")));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            JsonObject config = file.getKey().startsWith("/obs/sdkfix/") ? zipConfig(file.getValue()) : null;
            if (config != null && req.get("sdkVersionCode").equals(config.get("sdkVersionCode").getAsString())
                    && config.get("sdkFixVersionCode").getAsLong() > data.get("newSdkFixVersionCode").getAsLong()) {
                data.add("newSdkFixVersion", config.get("sdkFixVersion"));
                data.add("newSdkFixVersionCode", config.get("sdkFixVersionCode"));
                data.addProperty("packageUrl", getBaseUrl() + file.getKey().substring(1));
                data.addProperty("packageMd5", md5(file.getValue()));
            }
        }
        return data;
    }

    // The patch config: the zip's top-level .json entry
    private static JsonObject zipConfig(byte[] zip) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.getName().contains("/") && e.getName().endsWith(".json")) {
                    return JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
        } catch (Exception e) {
            // not a patch
        }
        return null;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ state

    private JsonObject device(String userPhoneId) {
        JsonObject device = devices.get(userPhoneId);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("userPhoneId", userPhoneId);
            device.addProperty("deviceId", "dev-" + seq.incrementAndGet());
            device.addProperty("userId", "");
            device.addProperty("status", "running");
            devices.put(userPhoneId, device);
        }
        return device;
    }

    // The device a request names by userPhoneId, else by deviceId
    private JsonObject deviceOf(Req req) {
        if (devices.containsKey(req.userPhoneId())) {
            return devices.get(req.userPhoneId());
        }
        for (JsonObject d : devices.values()) {
            if (!req.get("deviceId").isEmpty() && req.get("deviceId").equals(d.get("deviceId").getAsString())) {
                return d;
            }
        }
        return null;
    }

    // The devices of a multi-device request: userPhoneIds as a JSON array or comma list, else the one userPhoneId
    private static List<String> ids(Req req) {
        String list = req.get("userPhoneIds");
        List<String> ids = new ArrayList<>();
        if (list.startsWith("[")) {
            JsonParser.parseString(list).getAsJsonArray().forEach(e -> ids.add(e.getAsString()));
        } else if (!list.isEmpty()) {
            ids.addAll(Arrays.asList(list.split(",")));
        } else {
            ids.add(req.userPhoneId());
        }
        return ids;
    }

    private static void applyTask(JsonObject device, String type, String pkg) {
        JsonArray apps = device.has("apps") ? device.getAsJsonArray("apps") : new JsonArray();
        apps.remove(new JsonPrimitive(pkg));
        if ("install".equals(type)) {
            apps.add(pkg);
        } else if ("reboot".equals(type)) {
            device.addProperty("reboots", device.has("reboots") ? device.get("reboots").getAsInt() + 1 : 1);
        }
        device.add("apps", apps);
    }

    private static JsonObject area(long id, String province, String city, String district, double longitude, double latitude) {
        JsonObject area = new JsonObject();
        area.addProperty("id", id);
        area.addProperty("country", "中国");
        area.addProperty("province", province);
        area.addProperty("city", city);
        area.addProperty("district", district);
        area.addProperty("timezone", "Asia/Shanghai");
        area.addProperty("language", "zh-CN");
        area.addProperty("longitude", longitude);
        area.addProperty("latitude", latitude);
        return area;
    }

    // FNV-1a 64 of "tenantId|deviceId" in hex, the fingerprint the native player stand-in makes
    private static String fingerprint(String tenantId, String deviceId) {
        long h = 0xcbf29ce484222325L;
        for (byte b : (tenantId + "|" + deviceId).getBytes(StandardCharsets.UTF_8)) {
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        }
        return String.format("%016x", h);
    }

    private String queueTokenOf(String userPhoneId) {
        for (Map.Entry<String, String[]> w : queue.entrySet()) {
            if (w.getValue()[0].equals(userPhoneId)) {
                return w.getKey();
            }
        }
        return null;
    }

    private JsonObject endpoint() {
        JsonObject ep = new JsonObject();
        ep.addProperty("address", HOST);
        ep.addProperty("aport", streamPort > 0 ? streamPort : getPort() + 1);
        ep.addProperty("atype", 0);
        return ep;
    }

    private JsonObject startSession(Req req) {
        String userPhoneId = req.userPhoneId();
        JsonObject device = device(userPhoneId);
        if ("frozen".equals(device.get("status").getAsString())) {
            return null;
        }
        if (!req.headers.getOrDefault("user_id", "").isEmpty()) {
            device.addProperty("userId", req.headers.get("user_id"));
        }
        int n = seq.incrementAndGet();
        JsonObject s = new JsonObject();
        s.addProperty("roomSession", req.get("sessionId").isEmpty() ? "room-" + n : req.get("sessionId"));
        s.addProperty("roomPlayerSession", "player-" + n);
        s.addProperty("jobStatus", 1);
        s.addProperty("reconnectionFlag", 0);
        s.addProperty("pkg", req.pkg());
        s.addProperty("bizType", req.get("bizType"));
        s.addProperty("userPhoneId", userPhoneId);
        s.addProperty("deviceId", req.get("boxId").isEmpty() ? device.get("deviceId").getAsString() : req.get("boxId"));
        s.addProperty("buildDevice", device.get("deviceId").getAsString());
        s.add("external", endpoint());
        s.add("internal", endpoint());
        JsonObject rtsa = new JsonObject();
        rtsa.addProperty("rtsaAppid", "standin");
        rtsa.addProperty("rtsaRoomId", s.get("roomSession").getAsString());
        rtsa.addProperty("rtsaUserId", userPhoneId);
        rtsa.addProperty("rtsaCTime", System.currentTimeMillis() / 1000);
        rtsa.addProperty("rtsaToken", s.get("roomPlayerSession").getAsString());
        s.add("rtsaSignature", rtsa);
        sessions.put(s.get("roomSession").getAsString(), s);
        device.addProperty("pkg", req.pkg());
        files.put("/obs/backup/" + userPhoneId + "/" + req.pkg() + ".zip", zip(req.pkg(), s.toString()));
        return s;
    }

    // The CPC reply carries the stream fields flat; CpcApi.applyReply copies them into the bundle.
    private static JsonObject flowData(JsonObject session) {
        JsonObject data = new JsonObject();
        for (String key : new String[]{"roomSession", "deviceId", "userPhoneId"}) {
            data.add(key, session.get(key));
        }
        JsonObject ep = session.getAsJsonObject("external");
        data.add("address", ep.get("address"));
        data.add("aport", ep.get("aport"));
        data.add("atype", ep.get("atype"));
        data.add("token", session.get("roomPlayerSession"));
        data.addProperty("supplierType", 0);
        return data;
    }

    // A joining viewer gets the room's stream with a player session of its own.
    private JsonObject viewerOf(JsonObject session) {
        JsonObject viewer = session.deepCopy();
        viewer.addProperty("roomPlayerSession", "viewer-" + seq.incrementAndGet());
        return viewer;
    }

    private JsonObject sessionOf(Req req) {
        for (String key : new String[]{"roomSession", "roomPlayerSession", "token"}) {
            for (JsonObject s : sessions.values()) {
                JsonElement v = s.get(key.equals("token") ? "roomPlayerSession" : key);
                if (!req.get(key).isEmpty() && v != null && v.getAsString().equals(req.get(key))) {
                    return s;
                }
            }
        }
        JsonObject last = null;
        for (JsonObject s : sessions.values()) {
            if (s.get("userPhoneId").getAsString().equals(req.userPhoneId())) {
                last = s;
            }
        }
        return last;
    }

    private JsonObject shareOf(String userPhoneId) {
        for (JsonObject share : shares.values()) {
            if (share.get("userPhoneId").getAsString().equals(userPhoneId)) {
                return share;
            }
        }
        return null;
    }

    // The captured screen: a blank frame of the stream, as the device would upload it.
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(72, 128, BufferedImage.TYPE_INT_RGB), "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] zip(String name, String content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry((name.isEmpty() ? "data" : name) + ".json"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
