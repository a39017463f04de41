/*
 * Robolectric tests that drive ChannelSdk against a local GameServer. setUp points the platform,
 * backup, security and statistics hosts at the server, loads a fixed channel config and builds an
 * activity. Each test then waits for requests recorded on the server or for codes sent to the
 * callback. results gathers every code given to the init callback, so login outcomes show up there
 * as well.
 */
package com.calvevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.calvevia.sdk.manager.ThirdManager;
import com.calvevia.sdk.net.Utils;
import com.calvevia.sdk.utils.ResourceUtils;
import com.galravex.lib.network.net.HttpConstant;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.game.GameServer;

/**
 * The channel SDK's init config, login and role report against the channel platform's stand-in
 * on this machine, which UrlHome's hosts point at.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSdkTest {
    private GameServer server;
    private final List<Integer> results = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new GameServer(0);
        server.start();
        // The backup host is the primary URL plus /bak, so retried calls can be told apart by that
        // path prefix.
        UrlHome.setHosts(server.getBaseUrl(), server.getBaseUrl() + "/bak");
        HttpConstant.SECURITY_HOST = server.getBaseUrl();
        HttpConstant.STATIS_HOST = server.getBaseUrl();
        // a new game process: its statistics SDK starts at its first login
        ThirdManager.is996Init = false;
        // app_key k is the signing key: the init test expects the sign to be the MD5 of the sorted
        // parameters followed by k.
        Configurationer.getInstance().load(new JSONObject("{\"game_appid\":\"g1\",\"sdk_channel\":\"sc\","
                + "\"channel_id\":\"c1\",\"package_id\":\"p1\",\"game_type\":\"native\",\"app_key\":\"k\","
                + "\"channel_conf\":{\"channel_sdk_version\":\"2.1\"}}"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The requests to the path, as path?params. */
    private List<String> requests(String path) {
        // A recorded line such as "GET /api/sdk/init?a=1" becomes "/api/sdk/init?a=1". The match
        // is a plain prefix test.
        return server.getRequests().stream().map(r -> r.substring(r.indexOf(' ') + 1))
                .filter(r -> r.startsWith(path)).collect(Collectors.toList());
    }

    @Test
    public void initFetchesConfigAndKeepsIt() throws Exception {
        ChannelSdk.getInstance().init(activity, (code, message, data) -> results.add(code));

        // Init runs asynchronously, so the test waits until the cancellation URL, the saved
        // appName and ProductConfig's m996 init flag are all set.
        waitFor(() -> (server.getBaseUrl() + "/h5/cancel?game_appid=g1").equals(CancellationActivity.url)
                && !activity.getSharedPreferences("calvevia_sdk", Context.MODE_PRIVATE)
                .getString("appName", "").isEmpty() && ProductConfig.INSTANCE.getM996_init());
        assertEquals(server.getBaseUrl() + "/h5/kf?game_appid=g1", CustomerManager.getInstance().getUrl());
        String request = requests("/api/sdk/init?").get(0);
        assertTrue(request, request.startsWith("/api/sdk/init?application_name="));
        String sorted = request.substring("/api/sdk/init?".length(), request.indexOf("&sign="));
        // The signed content ends with these three config fields in key order; sign comes after
        // them and is not part of the content.
        assertTrue(sorted, sorted.endsWith("&channel_id=c1&game_appid=g1&sdk_channel=sc"));
        // Adding 6 skips the six characters of "&sign=", leaving only the hash.
        assertEquals(Utils.md5(sorted + "k"), request.substring(request.indexOf("&sign=") + 6));
    }

    @Test
    public void loginKeepsUserAndTellsGame() throws Exception {
        ChannelSdk.getInstance().init(activity, (code, message, data) -> results.add(code));
        // Waits until the init config has been saved, so that login starts after init.
        waitFor(() -> ResourceUtils.getStringSP("channel_params").contains("statis_app_id"));
        ChannelSdk.getInstance().login();

        waitFor(() -> !results.isEmpty());
        assertEquals(Integer.valueOf(0), results.get(0));
        assertEquals("c1", ChannelSdkManager.getInstance().getUserInfo().getUid());
        assertFalse(ChannelSdkManager.getInstance().getUserInfo().getToken().isEmpty());
        // 登录成功后启动易盾
        waitFor(() -> !requests("/shield/api/sdk/security/init?").isEmpty());
        // and the statistics app the init config names, which gets the role events
        waitFor(() -> ShadowLog.getLogsForTag("CalveviaSdk").stream().anyMatch(l -> l.msg.equals("996 sdk init true")));
        assertTrue(requests("/statis/api/sdk/init?").get(0).contains("appId=st-g1"));
        for (String type : new String[]{"create", "start"}) {
            Map<String, Object> role = new LinkedHashMap<>();
            role.put("type", type);
            role.put("server_id", "3");
            role.put("role_id", "r1");
            role.put("role_name", "hero");
            ChannelSdk.getInstance().uploadRole(role);
        }
        // Two uploads produce three events, so at least one type yields two. The set comparison
        // ignores order and counts each name once.
        waitFor(() -> server.getEvents().size() == 3);
        assertEquals(Set.of("role_create", "create_role", "enter_game"),
                server.getEvents().stream().map(e -> e.get("eventName")).collect(Collectors.toSet()));
    }

    @Test
    public void loginOfCancelledAccountReports999WithoutRetry() throws Exception {
        // The server answers login with 142003; the SDK is expected to report 999 and send no
        // second login request.
        server.refuseLogin(142003, "cancelled");
        ChannelSdk.getInstance().init(activity, (code, message, data) -> results.add(code));
        ChannelSdk.getInstance().login();

        waitFor(() -> !results.isEmpty());
        // The pause and the main-looper idle let any late callback or retry arrive before the
        // assertions, so extra results or requests would be caught.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(999), results.get(0));
        assertEquals(1, requests("/api/sdk/login").size());
    }

    @Test
    public void failedLoginRetriesTheBackupHostAndReportsOnce() throws Exception {
        server.refuseLogin(500, "busy");
        ChannelSdk.getInstance().init(activity, (code, message, data) -> results.add(code));
        ChannelSdk.getInstance().login();

        // Only calls to the /bak host match this prefix, and two are expected there.
        waitFor(() -> requests("/bak/api/sdk/login").size() == 2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one code may arrive: the retries must not each report their own failure.
        assertEquals(List.of(1), results);
    }

    @Test
    public void roleReportCarriesCommonAndRoleFields() throws Exception {
        ChannelSdk.getInstance().init(activity, (code, message, data) -> results.add(code));
        // A user is set directly instead of logging in, so the report carries user_id u9 without a
        // login round trip.
        ChannelSdkManager.getInstance().setUserInfo(new ChannelSdkManager.UserInfo("u9", "t", null));
        Map<String, Object> role = new LinkedHashMap<>();
        role.put("type", "create");
        role.put("server_id", "3");
        role.put("role_id", "r1");
        role.put("role_name", "hero");
        role.put("level", 1);
        ChannelSdk.getInstance().uploadRole(role);

        waitFor(() -> !server.getRoles().isEmpty());
        String body = URLDecoder.decode(requests("/api/sdk/role/upload").get(0), "UTF-8");
        // The common fields come from the loaded config (channel_sdk_version from channel_conf)
        // and the role fields from the map. contains ignores field order and any extra fields.
        for (String field : new String[]{"APIVersion=0.6.0", "user_id=u9", "game_appid=g1", "channel_id=c1",
                "sdk_channel=sc", "package_id=p1", "channel_sdk_version=2.1", "device=android",
                "role_id=r1", "role_name=hero", "server_id=3", "type=create", "level=1", "sign="}) {
            assertTrue(field + " in " + body, body.contains(field));
        }
    }
}
