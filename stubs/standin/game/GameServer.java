/*
 * Stand-in for a game's servers (a game's servers are not rebuilt): the account and guide API of
 * the game layer (/account/..., /cloudphone/pt/api/sdk/guideTraffic/...), the statistics service
 * (/statis/api/sdk/...), the risk service (/shield/api/sdk/security/...) and the channel SDK's
 * platform (/api/sdk/init, /api/sdk/login, /api/sdk/role/upload). It answers them on this machine
 * in the shapes their callers read ({code:200, msg, data}; the channel's {status:0, msg, data}),
 * with small in-memory state: accounts and their login, online time, guides, events received,
 * roles and risk flags. A refused login and a flagged role are set by its own calls.
 *
 * The game layer's parameters arrive RSA-encrypted (rsa_params) under the platform's public key,
 * whose private half no stand-in holds: this one can't read them, so it serves one player, the
 * account of the first game login, and answers its data in plain JSON (which the SDK keeps as it
 * is when it can't decrypt it). Online time counts from that login.
 */
package standin.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GameServer {

    public static final int DEFAULT_PORT = 18090;
    private static final String HOST = "127.0.0.1";
    private static final String GUIDE = "/cloudphone/pt/api/sdk/guideTraffic/S1031/";
    // the start failure (CloudSdk's status) and the platform code in its message the guides know
    private static final int START_FAILURE = 5021102;
    private static final int DEVICE_UNAVAILABLE = 10001;

    private final int requestedPort;
    private HttpServer server;

    // "METHOD path?params" of every request, in order
    private final List<String> requests = new ArrayList<>();
    // the game layer's one player: uid, username, login time
    private JsonObject account;
    private long loginAt;
    private int needMinutes;
    private Integer refusedCode;
    private String refusedMsg;
    // channel accounts: device_id + game_appid -> uid, and uid -> token
    private final Map<String, String> channelUids = new HashMap<>();
    private final Map<String, String> channelTokens = new HashMap<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private final List<Map<String, String>> roles = new ArrayList<>();
    // risk: roles whose environment is abnormal, and roles whose SDK data the service holds
    private final Set<String> flaggedRoles = new HashSet<>();
    private final Set<String> knownRoles = new HashSet<>();

    public GameServer() {
        this(DEFAULT_PORT);
    }

    /**
     * @param port the port to bind on 127.0.0.1; 0 picks a free one
     */
    public GameServer(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, requestedPort), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    // Not under the lock: stop waits for the dispatcher, which may be waiting for it in serve.
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /**
     * The host the settings name: telribex.host, HttpConstant.STATIS_HOST and SECURITY_HOST,
     * UrlHome.setHosts.
     */
    public String getBaseUrl() {
        return "http://" + HOST + ":" + (server != null ? server.getAddress().getPort() : requestedPort);
    }

    /**
     * Every later login (game or channel) is refused with this code and message.
     */
    public synchronized void refuseLogin(int code, String msg) {
        refusedCode = code;
        refusedMsg = msg;
    }

    /**
     * The online minutes the game layer's gate waits for before it opens (0 by default: open).
     */
    public synchronized void setShowIconNeedMinute(int minutes) {
        needMinutes = minutes;
    }

    /**
     * The risk service finds this role's environment abnormal: its reports answer 1 (kick).
     */
    public synchronized void flagRole(String roleId) {
        flaggedRoles.add(roleId);
    }

    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<Map<String, String>> getRoles() {
        return new ArrayList<>(roles);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String raw = query != null ? query : body;
        Map<String, String> params = new LinkedHashMap<>();
        // a JSON body (the game layer's encrypted one) holds nothing it can read
        for (String pair : raw.startsWith("{") ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject reply;
        synchronized (this) {
            requests.add(ex.getRequestMethod() + " " + path + "?" + raw);
            reply = handle(path, params);
        }
        byte[] out = (reply == null ? "{\"code\":404,\"msg\":\"no such api " + path + "\"}" : reply.toString())
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * @return the reply for path, or null when it names no endpoint
     */
    private JsonObject handle(String path, Map<String, String> p) {
        String base = getBaseUrl();
        switch (path) {
            // ---- the game layer
            case "/account/pb/api/sdk/user/S1000/sdkLogin":
            case "/account/pb/api/sdk/user/S1000/outGameLogin": {
                if (refusedCode != null) {
                    return answer("code", refusedCode, refusedMsg, null);
                }
                if (account == null) {
                    account = new JsonObject();
                    account.addProperty("uid", "u1");
                    account.addProperty("username", "player1");
                    loginAt = System.currentTimeMillis();
                }
                JsonObject data = account.deepCopy();
                data.addProperty("serverToken", UUID.randomUUID().toString());
                data.addProperty("proId", "pro-u1");
                data.addProperty("memId", "mem-u1");
                data.addProperty("appLicenseId", "lic-u1");
                data.addProperty("h5Url", base + "/h5/user");
                data.addProperty("h5CustomerUrl", base + "/h5/customer");
                return ok(data);
            }
            case "/account/df/api/sdk/user/S1000/onlineTimeCheck":
            case "/account/df/api/sdk/user/S1000/onlineTimeCheckForPeriod": {
                if (account == null) {
                    return answer("code", 401, "not logged in", null);
                }
                int minutes = (int) ((System.currentTimeMillis() - loginAt) / 60_000);
                JsonObject data = new JsonObject();
                data.addProperty("onlineMinute", minutes);
                data.addProperty("open", minutes >= needMinutes ? 1 : 0);
                data.addProperty("showIconNeedMinute", needMinutes);
                data.addProperty("openReason", minutes >= needMinutes ? "onlineTime" : "");
                return ok(data);
            }
            case "/account/df/api/sdk/user/S1000/clickHoverBall":
            case "/account/df/api/sdk/user/S1000/gameData/collect":
                return ok(true);
            case "/account/pb/api/sdk/user/S1011/getGameExitGuildConfig": {
                JsonObject data = new JsonObject();
                data.addProperty("id", "1");
                data.addProperty("isOpen", 1);
                data.addProperty("dailyMaxPopTimes", 1);
                data.addProperty("pageUrl", base + "/h5/exit");
                data.addProperty("pageName", "exit");
                return ok(data);
            }
            case GUIDE + "listGameSdkErrorCode": {
                JsonObject code = new JsonObject();
                code.addProperty("errorCode", DEVICE_UNAVAILABLE);
                code.addProperty("errorDesc", "device unavailable");
                JsonArray codes = new JsonArray();
                codes.add(code);
                JsonObject type = new JsonObject();
                type.addProperty("typeCode", START_FAILURE);
                type.addProperty("typeDesc", "start failure");
                type.add("errorCodes", codes);
                JsonArray typeList = new JsonArray();
                typeList.add(type);
                JsonObject data = new JsonObject();
                data.add("typeList", typeList);
                return ok(data);
            }
            case GUIDE + "getGamePullSdkFailGuideShow": {
                JsonObject data = new JsonObject();
                data.addProperty("showSdkFailGuide", true);
                data.addProperty("errorPageUrl", base + "/h5/fail");
                data.addProperty("pullSdkFailBindPhonePageUrl", base + "/h5/bindPhone");
                return ok(data);
            }
            case GUIDE + "getDeviceConsoleGuideData": {
                JsonObject data = new JsonObject();
                data.addProperty("btnShow", account != null);
                data.addProperty("hasBoundPhone", false);
                data.addProperty("canReceiveBindReward", true);
                data.addProperty("rewardTagShow", true);
                data.addProperty("freeTrialDuration", 60);
                data.addProperty("bindPhonePageUrl", base + "/h5/bindPhone");
                data.addProperty("openAppPageUrl", base + "/h5/openApp");
                return ok(data);
            }
            case GUIDE + "isBindPhone":
                return ok(false);
            // ---- statistics
            case "/statis/api/sdk/init":
                return p.getOrDefault("appId", "").isEmpty() ? answer("code", 500, "unknown app", null) : ok(true);
            case "/statis/api/sdk/event":
                events.add(p);
                return ok(true);
            // ---- risk service
            case "/shield/api/sdk/security/init": {
                JsonObject data = new JsonObject();
                data.addProperty("productId", "htp-" + p.get("gameId"));
                data.addProperty("htpBusinessId", "biz-" + p.get("appId"));
                // FireShield on (0), with credentials of the game's own ids; it reports to this host
                data.addProperty("hdSwitch", 0);
                data.addProperty("hdAppId", "fs-" + p.get("appId"));
                data.addProperty("hdAppSecret", secretOf("fs-" + p.get("appId")));
                data.addProperty("hdBaseUrl", base);
                data.addProperty("hdTenantId", "tenant-" + p.get("gameId"));
                return ok(data);
            }
            case "/shield/api/sdk/security/enterGame":
                knownRoles.add(p.get("roleId"));
                return ok(flaggedRoles.contains(p.get("roleId")) ? 1 : 0);
            case "/shield/api/sdk/security/roleInfo": {
                String role = p.get("roleId");
                if (flaggedRoles.contains(role)) {
                    return ok(1);
                }
                // a role it holds no data of: it asks for the SDK's data, by a key the SDK sends back
                return knownRoles.contains(role) ? ok(0) : answer("code", 400, "need sdk data", "sd-" + role);
            }
            case "/shield/api/sdk/security/sdkData": {
                String role = p.getOrDefault("sdkData", "").replaceFirst("^sd-", "");
                knownRoles.add(role);
                return ok(flaggedRoles.contains(role) ? 1 : 0);
            }
            // ---- the channel SDK's platform
            case "/api/sdk/init": {
                String game = p.get("game_appid");
                JsonObject data = new JsonObject();
                data.addProperty("customer_link", base + "/h5/kf?game_appid=" + game);
                data.addProperty("cancel_link", base + "/h5/cancel?game_appid=" + game);
                String name = p.getOrDefault("application_name", "");
                data.addProperty("application_name", name.isEmpty() ? game : name);
                // the statistics app of this game, which /statis/api/sdk/init accepts
                JsonObject params = new JsonObject();
                params.addProperty("statis_app_id", "st-" + game);
                params.addProperty("statis_app_key", secretOf("st-" + game));
                data.addProperty("params", params.toString());
                data.addProperty("open_yidun", 1);
                return answer("status", 0, "ok", data);
            }
            case "/api/sdk/login": {
                if (refusedCode != null) {
                    return answer("status", refusedCode, refusedMsg, null);
                }
                String uid = p.get("uid");
                if (uid == null || uid.isEmpty() || !p.getOrDefault("token", "").equals(channelTokens.get(uid))) {
                    String key = p.get("device_id") + "/" + p.get("game_appid");
                    uid = channelUids.computeIfAbsent(key, k -> "c" + (channelUids.size() + 1));
                }
                String token = UUID.randomUUID().toString();
                channelTokens.put(uid, token);
                JsonObject data = new JsonObject();
                data.addProperty("uid", uid);
                data.addProperty("token", token);
                return answer("status", 0, "ok", data);
            }
            case "/api/sdk/role/upload":
                roles.add(p);
                return answer("status", 0, "ok", null);
            default:
                return null;
        }
    }

    /** The key this stand-in gives an app it names: derived from the app's id. */
    private static String secretOf(String appId) {
        return UUID.nameUUIDFromBytes(appId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static JsonObject ok(Object data) {
        return answer("code", 200, "ok", data);
    }

    private static JsonObject answer(String codeName, int code, String msg, Object data) {
        JsonObject root = new JsonObject();
        root.addProperty(codeName, code);
        root.addProperty("msg", msg);
        if (data instanceof JsonObject) {
            root.add("data", (JsonObject) data);
        } else if (data instanceof Boolean) {
            root.addProperty("data", (Boolean) data);
        } else if (data instanceof Number) {
            root.addProperty("data", (Number) data);
        } else if (data != null) {
            root.addProperty("data", data.toString());
        }
        return root;
    }
}
