/*
 * Each test starts a local GameServer, points SECURITY_HOST at it, and registers a login service
 * whose user is "u1" and whose logout only counts calls. It then initialises the shared
 * SDKSecurityManager.INSTANCE with ids g1, a1, k1 and c1. Because that singleton outlives each
 * test, setUp first logs out, then waits for the init request. It resets the scene-check throttle
 * by reflection so the first check in each test goes out. request() finds recorded requests by
 * path and URL-decodes them, so form fields can be matched as plain text.
 */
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

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.game.GameServer;

/**
 * The anti-cheat init, role scene checks and kick against the risk service's stand-in on this machine,
 * which HttpConstant.SECURITY_HOST points at.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKSecurityManagerTest {
    private GameServer server;
    /**
     * Counts calls to logout; the kick test expects 0 before the delay and 1 after it.
     */
    private final AtomicInteger logouts = new AtomicInteger();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back through getBaseUrl.
        server = new GameServer(0);
        server.start();
        HttpConstant.SECURITY_HOST = server.getBaseUrl();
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
        // an earlier test's session ends, so this init starts FireShield anew
        SDKSecurityManager.INSTANCE.logOutForYiDun();
        SDKSecurityManager.INSTANCE.initSecurity(activity, "g1", "a1", "k1", "c1", false);
        waitFor(() -> request("/shield/api/sdk/security/init?") != null);
        // The short sleep lets the init answer arrive, and idling the main looper runs anything it
        // posted there.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // the clock restarts with each test: forget the last scene check's time
        Field last = GMFastClickUtil.class.getDeclaredField("lastYDPostTime");
        last.setAccessible(true);
        // Minus ten seconds on the test clock puts the last check far enough back that the next
        // postSceneDataCheck is not held back as too soon.
        last.setLong(null, -10_000L);
    }

    @After
    public void tearDown() {
        // The singleton is not reset here; the next setUp logs out before initialising again.
        server.stop();
    }

    /** The first request to the path, its form body decoded. */
    private String request(String path) throws Exception {
        for (String r : server.getRequests()) {
            // Matching on "POST " plus the path, including its trailing "?", picks only that exact
            // endpoint with a query; the first match wins.
            if (r.startsWith("POST " + path)) {
                // The whole raw request is decoded, so the form body's fields appear as plain
                // "name=value" text.
                return URLDecoder.decode(r, "UTF-8");
            }
        }
        return null;
    }

    @Test
    public void abnormalEnvironmentShowsNoticeThenLogsOut() throws Exception {
        // Only r1 is flagged; the test expects that to produce the notice dialog.
        server.flagRole("r1");
        SDKSecurityManager.INSTANCE.postSceneDataCheck("r1", "hero", 3);

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String report = request("/shield/api/sdk/security/roleInfo?");
        for (String field : new String[]{"uid=u1", "roleId=r1", "serverId=3", "mrData=biz-a1:", "appId=a1",
                "gameId=g1", "channelId=c1", "sign="}) {
            assertTrue(field + " in " + report, report.contains(field));
        }
        assertEquals(0, logouts.get());
        // Five seconds of main-looper time run the delayed logout, which raises the count from 0
        // to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, logouts.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dismissed so the dialog does not stay on top into the next test.
        dialog.dismiss();
    }

    @Test
    public void answer400SendsTheRequestedSdkData() throws Exception {
        // a role the risk service holds no data of
        SDKSecurityManager.INSTANCE.postSceneDataCheck("r2", "hero", 3);

        waitFor(() -> request("/shield/api/sdk/security/sdkData?") != null);
        // The data sent carries the role id, as "sd-r2".
        assertTrue(request("/shield/api/sdk/security/sdkData?").contains("sdkData=sd-r2"));
    }

    /** Whether the anti-cheat log holds a line that starts with the text. */
    private static boolean logged(String text) {
        // Matches on the start of the message, so a prefix of the log line is enough.
        return ShadowLog.getLogsForTag("SDKConfigure").stream().anyMatch(l -> l.msg.startsWith(text));
    }

    @Test
    public void fireShieldStartsReportsEachRoleAndStopsAtLogout() throws Exception {
        waitFor(() -> logged("FireShieldSdk initialize callback success"));
        SDKSecurityManager.INSTANCE.setRoleInfo("r3", "hero", "acc3", "s1", 1, "g1");

        waitFor(() -> logged("火盾SDK fireShieldSDKReport resultRaw="));
        // The report carries the role id from setRoleInfo and a tenant id built from game id g1.
        assertTrue(ShadowLog.getLogsForTag("SDKConfigure").stream().anyMatch(l -> l.msg.contains("\"roleId\":\"r3\"")
                && l.msg.contains("\"tenantId\":\"tenant-g1\"")));
        SDKSecurityManager.INSTANCE.logOutForYiDun();
        // Checked straight after the call with no wait, so the stop line must be logged within
        // logOutForYiDun itself.
        assertTrue(logged("火盾SDK Stop"));
    }
}
