package com.galravex.telribex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Looper;

import com.galravex.lib.network.net.HttpConstant;
import com.galravex.telribex.callback.CloudExitGuideCallback;
import com.galravex.telribex.callback.TelriBexInitCallback;
import com.galravex.telribex.view.CloudGameFailedConfigurationPop;
import com.galravex.telribex.view.TelriBexFloatPopup;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game-side init against a platform server on this machine: login, the online-time gate, the
 * cloud SDK's init and the answer the game gets.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKTelriBexManagerTest {

    private static final String LOGIN = "/account/pb/api/sdk/user/S1000/sdkLogin";
    private static final String ONLINE_TIME = "/account/df/api/sdk/user/S1000/onlineTimeCheck";
    private static final String EXIT_GUIDE = "/account/pb/api/sdk/user/S1011/getGameExitGuildConfig";
    private static final String ERROR_CODES = "/cloudphone/pt/api/sdk/guideTraffic/S1031/listGameSdkErrorCode";

    private HttpServer server;
    private String loginAnswer;
    private String onlineAnswer = "{\"code\":200,\"data\":{\"open\":1,\"onlineMinute\":30,\"openReason\":\"time\"}}";
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private Activity activity;
    private String statisHost;

    private final TelriBexInitCallback callback = new TelriBexInitCallback() {
        @Override
        public void initSuccess() {
            answers.add("success");
        }

        @Override
        public void initError(int code, String msg) {
            answers.add(code + " " + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            String body = path.equals(LOGIN) ? loginAnswer
                    : path.equals(ONLINE_TIME) ? onlineAnswer
                    : path.equals(EXIT_GUIDE) ? "{\"code\":200,\"data\":{\"isOpen\":1,\"dailyMaxPopTimes\":1,\"pageUrl\":\"http://127.0.0.1/exit\"}}"
                    : "{\"code\":500,\"msg\":\"not here\"}";
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("telribex.host", host);
        statisHost = HttpConstant.STATIS_HOST;
        HttpConstant.STATIS_HOST = host;
        SDKTelriBexManager.INSTANCE.initInApplication(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SDKTelriBexManager.INSTANCE.finishCloudSDK(activity);
        System.clearProperty("telribex.host");
        HttpConstant.STATIS_HOST = statisHost;
        server.stop(0);
    }

    /** The game's asset xqhy_telriBex_sdk.json, as the host app would ship it. */
    private void addConfigAsset() throws Exception {
        File apk = File.createTempFile("game-assets", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/xqhy_telriBex_sdk.json"));
            zip.write("{\"gameId\":\"g1\",\"appId\":\"a1\",\"appKey\":\"k1\",\"hideFloatPop\":\"0\"}".getBytes("UTF-8"));
            zip.closeEntry();
        }
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), apk.getPath());
    }

    private String awaitAnswer() throws InterruptedException {
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.isEmpty() ? null : answers.get(0);
    }

    private void login() throws Exception {
        addConfigAsset();
        loginAnswer = "{\"code\":200,\"msg\":\"ok\",\"data\":{\"uid\":\"u1\",\"username\":\"player\","
                + "\"serverToken\":\"st\",\"proId\":\"p1\",\"memId\":\"m1\",\"appLicenseId\":\"l1\"}}";
        SDKTelriBexManager.INSTANCE.init(activity, "cu1", "jwt", "ch1", 1, callback);
    }

    private void loginAndOpen() throws Exception {
        login();
        assertEquals("success", awaitAnswer());
    }

    /** The host's exit-guide check, answered on the main thread. */
    private Boolean checkExitGuide() throws InterruptedException {
        List<Boolean> shown = new CopyOnWriteArrayList<>();
        SDKTelriBexManager.INSTANCE.checkShowExitGuide(new CloudExitGuideCallback() {
            @Override
            public void isShowPop(boolean isShow) {
                shown.add(isShow);
            }

            @Override
            public void exitGame() {
            }
        });
        for (int i = 0; i < 200 && shown.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void loginOpensCloudSdkShowsFloatBallAndAnswersSuccess() throws Exception {
        loginAndOpen();
        assertTrue(paths.toString(), paths.contains(ONLINE_TIME));
        assertTrue(TelriBexFloatPopup.Companion.getInstance(activity).isShowing());
    }

    @Test
    public void cloudSdkFailureMessageShowsFailedPop() throws Exception {
        loginAndOpen();
        // A token error seen by the cloud SDK reaches the game layer as onFailureConnect.
        CloudSdk.notifyInvalidToken((CloudSdk) CloudSdk.getInstance(), "{\"code\":\"401\"}");
        for (int i = 0; i < 200 && !(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                instanceof CloudGameFailedConfigurationPop); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(paths.toString(), paths.contains(ERROR_CODES));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof CloudGameFailedConfigurationPop);
    }

    @Test
    public void closedGateNeverOpensCloudSdk() throws Exception {
        onlineAnswer = "{\"code\":200,\"data\":{\"open\":-1,\"onlineMinute\":30}}";
        login();
        for (int i = 0; i < 200 && !paths.contains(ONLINE_TIME); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(paths.toString(), paths.contains(ONLINE_TIME));
        assertEquals(null, awaitAnswer());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void exitGuideShowsOncePerDayLimit() throws Exception {
        loginAndOpen();
        assertEquals(Boolean.TRUE, checkExitGuide());
        SDKTelriBexManager.INSTANCE.showUserGuideWindow();
        SDKTelriBexManager.INSTANCE.closeGuidePop();
        Thread.sleep(600);
        // dailyMaxPopTimes is 1 and the guide was shown once today.
        assertEquals(Boolean.FALSE, checkExitGuide());
    }

    @Test
    public void refusedLoginAnswers402() throws Exception {
        addConfigAsset();
        loginAnswer = "{\"code\":403,\"msg\":\"refused\"}";
        SDKTelriBexManager.INSTANCE.init(activity, "cu1", "jwt", "ch1", 1, callback);
        assertEquals("402 refused", awaitAnswer());
        assertTrue(paths.toString(), !paths.contains(ONLINE_TIME));
    }

    @Test
    public void missingConfigAnswers400WithoutLogin() throws Exception {
        loginAnswer = "{\"code\":200,\"data\":{\"uid\":\"u1\"}}";
        SDKTelriBexManager.INSTANCE.init(activity, "cu1", "jwt", "ch1", 1, callback);
        assertTrue(awaitAnswer().startsWith("400 "));
        assertTrue(paths.toString(), !paths.contains(LOGIN));
    }
}
