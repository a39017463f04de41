package com.galravex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Waits.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.galravex.lib.authentication.LoginModuleInterface;
import com.galravex.lib.authentication.SDKServiceUtil;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.util.GMFastClickUtil;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The anti-cheat scene check against a risk-service stand-in on this machine, which
 * HttpConstant.SECURITY_HOST points at.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKSecurityManagerTest {
    private HttpServer server;
    private final Map<String, String> replies = new HashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger logouts = new AtomicInteger();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + "?" + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            String reply = replies.get(path);
            byte[] out = (reply == null ? "{\"code\":404}" : reply).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        HttpConstant.SECURITY_HOST = "http://127.0.0.1:" + server.getAddress().getPort();
        replies.put("/shield/api/sdk/security/init",
                "{\"code\":200,\"data\":{\"productId\":\"p1\",\"htpBusinessId\":\"b1\",\"hdSwitch\":1}}");
        SDKServiceUtil.registerLoginService(new LoginModuleInterface() {
            @Override
            public String getUserId() {
                return "u1";
            }

            @Override
            public void logout() {
                logouts.incrementAndGet();
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKSecurityManager.INSTANCE.initSecurity(activity, "g1", "a1", "k1", "c1", false);
        waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("/shield/api/sdk/security/init?")));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // the clock restarts with each test: forget the last scene check's time
        Field last = GMFastClickUtil.class.getDeclaredField("lastYDPostTime");
        last.setAccessible(true);
        last.setLong(null, -10_000L);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void abnormalEnvironmentShowsNoticeThenLogsOut() throws Exception {
        replies.put("/shield/api/sdk/security/roleInfo", "{\"code\":200,\"data\":1}");
        SDKSecurityManager.INSTANCE.postSceneDataCheck("r1", "hero", 3);

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String report = requests.stream().filter(r -> r.startsWith("/shield/api/sdk/security/roleInfo?"))
                .findFirst().get();
        for (String field : new String[]{"uid=u1", "roleId=r1", "serverId=3", "mrData=b1:", "appId=a1",
                "gameId=g1", "channelId=c1", "sign="}) {
            assertTrue(field + " in " + report, report.contains(field));
        }
        assertEquals(0, logouts.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, logouts.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
    }

    @Test
    public void answer400SendsTheRequestedSdkData() throws Exception {
        replies.put("/shield/api/sdk/security/roleInfo", "{\"code\":400,\"msg\":\"need\",\"data\":\"sd-7\"}");
        SDKSecurityManager.INSTANCE.postSceneDataCheck("r1", "hero", 3);

        waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("/shield/api/sdk/security/sdkData?")
                && r.contains("sdkData=sd-7")));
    }
}
