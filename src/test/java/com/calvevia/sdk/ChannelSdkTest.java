package com.calvevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.calvevia.sdk.bean.ProductConfig;
import com.calvevia.sdk.cancellation.CancellationActivity;
import com.calvevia.sdk.config.Configurationer;
import com.calvevia.sdk.constant.UrlHome;
import com.calvevia.sdk.customer.CustomerManager;
import com.calvevia.sdk.manager.ChannelSdkManager;
import com.calvevia.sdk.net.Utils;
import com.galravex.lib.network.net.HttpConstant;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The channel SDK's init config, login and role report against a platform stand-in on this
 * machine, which UrlHome's hosts point at.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    private HttpServer server;
    private final Map<String, String> replies = new HashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Integer> results = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(path + "?" + (query != null ? query : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String reply = replies.get(path);
            byte[] out = (reply == null ? "{\"code\":404}" : reply).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        UrlHome.setHosts(host, host + "/bak");
        HttpConstant.SECURITY_HOST = host;
        Configurationer.getInstance().load(new JSONObject("{\"game_appid\":\"g1\",\"sdk_channel\":\"sc\","
                + "\"channel_id\":\"c1\",\"package_id\":\"p1\",\"game_type\":\"native\",\"app_key\":\"k\","
                + "\"channel_conf\":{\"channel_sdk_version\":\"2.1\"}}"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void initFetchesConfigAndKeepsIt() throws Exception {
        replies.put("/api/sdk/init", "{\"status\":0,\"data\":{\"customer_link\":\"https://kf.example/c\","
                + "\"cancel_link\":\"https://kf.example/cancel\",\"application_name\":\"Game\","
                + "\"params\":\"{}\",\"open_yidun\":1}}");
        ChannelSdk.getInstance().init(activity, (code, message, data) -> results.add(code));

        waitFor(() -> "https://kf.example/cancel".equals(CancellationActivity.url)
                && "Game".equals(activity.getSharedPreferences("calvevia_sdk", Context.MODE_PRIVATE)
                .getString("appName", "")) && ProductConfig.INSTANCE.getM996_init());
        assertEquals("https://kf.example/c", CustomerManager.getInstance().getUrl());
        String request = requests.get(0);
        assertTrue(request, request.startsWith("/api/sdk/init?application_name="));
        String sorted = request.substring("/api/sdk/init?".length(), request.indexOf("&sign="));
        assertTrue(sorted, sorted.endsWith("&channel_id=c1&game_appid=g1&sdk_channel=sc"));
        assertEquals(Utils.md5(sorted + "k"), request.substring(request.indexOf("&sign=") + 6));
    }

    @Test
    public void loginKeepsUserAndTellsGame() throws Exception {
        replies.put("/api/sdk/login", "{\"status\":0,\"data\":{\"uid\":\"u1\",\"token\":\"t1\"}}");
        ChannelSdk.getInstance().init(activity, (code, message, data) -> results.add(code));
        ChannelSdk.getInstance().login();

        waitFor(() -> !results.isEmpty());
        assertEquals(Integer.valueOf(0), results.get(0));
        assertEquals("u1", ChannelSdkManager.getInstance().getUserInfo().getUid());
        assertEquals("t1", ChannelSdkManager.getInstance().getUserInfo().getToken());
        // 登录成功后启动易盾
        waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("/shield/api/sdk/security/init?")));
    }

    @Test
    public void loginOfCancelledAccountReports999WithoutRetry() throws Exception {
        replies.put("/api/sdk/login", "{\"status\":142003,\"msg\":\"cancelled\"}");
        ChannelSdk.getInstance().init(activity, (code, message, data) -> results.add(code));
        ChannelSdk.getInstance().login();

        waitFor(() -> !results.isEmpty());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(999), results.get(0));
        assertEquals(1, requests.stream().filter(r -> r.contains("/api/sdk/login")).count());
    }

    @Test
    public void roleReportCarriesCommonAndRoleFields() throws Exception {
        replies.put("/api/sdk/role/upload", "{\"status\":0}");
        ChannelSdk.getInstance().init(activity, (code, message, data) -> results.add(code));
        ChannelSdkManager.getInstance().setUserInfo(new ChannelSdkManager.UserInfo("u9", "t", null));
        Map<String, Object> role = new LinkedHashMap<>();
        role.put("type", "create");
        role.put("server_id", "3");
        role.put("role_id", "r1");
        role.put("role_name", "hero");
        role.put("level", 1);
        ChannelSdk.getInstance().uploadRole(role);

        waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("/api/sdk/role/upload")));
        String body = URLDecoder.decode(requests.stream()
                .filter(r -> r.startsWith("/api/sdk/role/upload")).findFirst().get(), "UTF-8");
        for (String field : new String[]{"APIVersion=0.6.0", "user_id=u9", "game_appid=g1", "channel_id=c1",
                "sdk_channel=sc", "package_id=p1", "channel_sdk_version=2.1", "device=android",
                "role_id=r1", "role_name=hero", "server_id=3", "type=create", "level=1", "sign="}) {
            assertTrue(field + " in " + body, body.contains(field));
        }
    }
}
